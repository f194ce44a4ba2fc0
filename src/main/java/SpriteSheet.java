import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    public static final int[] hashKeys = new int[]{-967309282, 1669633210, -399626584, -1243765716, -1471935269, -1256314934, 498368006, -2074666385, 922575535, 1802629404, 1628964545, 59987515, -1524585652, -1487438821, -1089295809, 1721648320, 1213960696, 281726571, -1842126117, 1060415150, 516497392, -950011454, -1045295167, 1544782380};
    private static final byte[] charMap = new byte[]{70, 48, 49, 0, 50, 51, 0, 0, 52, 53, 54, 55, 0, 57, 56, 58, 0, 0, 59, 60, 61, 62, 63, 64, 0, 0, 65, 66, 67, 68, 0, 0, 69, 99, 100, 0, 101, 102, 0, 0, 103, 104, 105, 106, 0, 108, 107, 109, 0, 0, 110, 111, 112, 113, 114, 115, 0, 0, 116, 117, 118, 119};
    public int entryCount;
    public byte[] offsetX;
    public byte[] offsetY;
    public byte[] width;
    public byte[] height;
    public byte[] partCounts;
    public short[] partIndex;
    public byte[] partData;
    public byte[] partRefs;
    public byte[] animLengths;
    public short[] frameIndex;
    public byte[] frameData;
    public int imageSlots = 1;
    public int currentImage;
    public Image[] images;
    public String resourcePath;
    public int[] resourceOffsets;
    public int resourceCount;
    public static int textWidth;
    public static int textHeight;
    public int lineGap = -2;
    public static int textStart = -1;
    public static int textEnd = -1;
    public static int pixelOffset = 41;
    public int[] imageIds = new int[]{0};

    public final void parseData(byte[] data, int offset, Image image, int flags) {
        try {
            System.gc();
            ++offset;
            ++offset;
            int n4 = 0;
            ++offset;
            ++offset;
            ++offset;
            ++offset;
            int n5 = 0;
            this.entryCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
            if (this.entryCount > 0) {
                this.offsetX = new byte[this.entryCount];
                this.offsetY = new byte[this.entryCount];
                this.width = new byte[this.entryCount];
                this.height = new byte[this.entryCount];
                int n6 = 0;
                while (n6 < this.entryCount) {
                    this.offsetX[n6] = data[offset++];
                    this.offsetY[n6] = data[offset++];
                    this.width[n6] = data[offset++];
                    this.height[n6] = data[offset++];
                    ++n6;
                }
            }
            int n7 = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
            if (n7 > 0) {
                this.partRefs = new byte[n7 << 2];
                System.arraycopy(data, offset, this.partRefs, 0, this.partRefs.length);
                offset += this.partRefs.length;
            }
            int n8 = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
            if (n8 > 0) {
                int n9;
                this.partCounts = new byte[n8];
                this.partIndex = new short[n8];
                int n10 = 0;
                while (n10 < n8) {
                    this.partCounts[n10] = data[offset++];
                    ++offset;
                    this.partIndex[n10] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                    ++n10;
                }
                this.partData = new byte[n9 = n8 << 2];
                int n11 = 0;
                while (n11 < n9) {
                    this.partData[n11] = data[offset++];
                    ++n11;
                }
            }
            int n12 = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
            if (n12 > 0) {
                this.frameData = new byte[5 * n12];
                System.arraycopy(data, offset, this.frameData, 0, this.frameData.length);
                offset += this.frameData.length;
            }
            int n13 = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
            if (n13 > 0) {
                this.animLengths = new byte[n13];
                this.frameIndex = new short[n13];
                int n14 = 0;
                while (n14 < n13) {
                    this.animLengths[n14] = data[offset++];
                    ++offset;
                    this.frameIndex[n14] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                    ++n14;
                }
            }
            if (this.entryCount <= 0) {
                System.gc();
                return;
            }
            this.images = new Image[flags];
            int n15 = 0;
            while (n15 < flags) {
                this.images[n15] = null;
                ++n15;
            }
            System.gc();
        }
        catch (Exception exception) {
            // empty catch block
        }
        SudokuCanvas.elapstime = System.currentTimeMillis();
    }

    public final void loadFontResource(String path) {
        this.loadFont(path, true);
        SudokuCanvas.elapstime = System.currentTimeMillis();
        System.gc();
    }

    public final void loadFont(String path, boolean loadImages) {
        try {
            if (path.equals("/font_01_01") || path.equals("/font_01_02") || path.equals("/font_01_03") || path.equals("/font_01_04") || path.equals("/font_01_05") || path.equals("/font_01_06")) {
                path = path.substring(0, path.length() - 3);
            }
            this.resourcePath = new StringBuffer().append(path).append(".dat").toString();
            InputStream stream = this.getClass().getResourceAsStream(this.resourcePath);
            byte[] buffer = new byte[2];
            stream.read(buffer);
            this.resourceCount = (buffer[0] & 255) | (buffer[1] & 255) << 8;
            this.resourceOffsets = new int[this.resourceCount];
            byte[] offsetBuffer = new byte[4];
            int i = 0;
            while (i < this.resourceCount) {
                stream.read(offsetBuffer);
                this.resourceOffsets[i] = (offsetBuffer[0] & 255) | (offsetBuffer[1] & 255) << 8 | (offsetBuffer[2] & 255) << 16 | (offsetBuffer[3] & 255) << 24;
                ++i;
            }
            byte[] dataBuffer2 = new byte[this.resourceOffsets[1] - this.resourceOffsets[0]];
            stream.read(dataBuffer2);
            this.parseData(dataBuffer2, 0, null, 1);
            if (loadImages) {
                this.images = new Image[1];
                byte[] dataBuffer = new byte[this.resourceOffsets[2] - this.resourceOffsets[1]];
                stream.read(dataBuffer);
                this.images[0] = Image.createImage(dataBuffer, 0, this.resourceOffsets[2] - this.resourceOffsets[1]);
            }
            stream.close();
        }
        catch (Exception unused) {
            // empty catch block
        }
        SudokuCanvas.elapstime = System.currentTimeMillis();
    }

    public final void drawFrame(Graphics g, int animIndex, int animFrame, int x, int y) {
        int n = 5 * (this.frameIndex[animIndex] + animFrame);
        this.drawFrameParts(g, this.frameData[n] & 255, x, y);
    }

    public final void drawFrameParts(Graphics g, int frameIndex, int x, int y) {
        int n = this.partCounts[frameIndex] & 255;
        int i = 0;
        while (i < n) {
            this.drawPart(g, frameIndex, i, x, y);
            ++i;
        }
    }

    public final void drawPart(Graphics g, int partTableIndex, int partDataIndex, int x, int y) {
        int n = (this.partIndex[partTableIndex] + partDataIndex) << 2;
        int n2 = 0;
        this.drawImagePart(g, this.partRefs[n] & 255, x + this.partRefs[n + 1], y + this.partRefs[n + 2]);
    }

    public final void drawImagePart(Graphics g, int entryIndex, int x, int y) {
        int entryWidth = this.width[entryIndex] & 255;
        int entryHeight = this.height[entryIndex] & 255;
        if (entryWidth <= 0 || entryHeight <= 0) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int left = x;
        int top = y;
        int right = x + entryWidth;
        int bottom = y + entryHeight;
        if (x + entryWidth < clipX || y + entryHeight < clipY || x >= clipX + clipW || y >= clipY + clipH) {
            return;
        }
        if (x < clipX) {
            left = clipX;
        }
        if (y < clipY) {
            top = clipY;
        }
        if (right > clipX + clipW) {
            right = clipX + clipW;
        }
        if (bottom > clipY + clipH) {
            bottom = clipY + clipH;
        }
        g.setClip(left, top, right - left, bottom - top);
        if (this.images[this.currentImage] == null) {
            this.loadImage(this.currentImage, 0, 0, 0);
        }
        g.drawImage(this.images[this.currentImage], x - (this.offsetX[entryIndex] & 255), y - (this.offsetY[entryIndex] & 255), 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public final int measureText(String text) {
        char c;
        SpriteSheet.textWidth = 0;
        SpriteSheet.textHeight = this.height[0] & 255;
        int cx = 0;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        int i = start;
        while (i < end) {
            c = text.charAt(i);
            if (c == '^') {
                if (cx > SpriteSheet.textWidth) {
                    SpriteSheet.textWidth = cx;
                }
                cx = 0;
                SpriteSheet.textHeight = SpriteSheet.textHeight + (this.lineGap + (this.height[0] & 255));
            } else if (c > ' ') {
                int n4 = this.entryCount > 15 ? this.mapChar(c) : this.mapNumeric(c);
                int n5 = this.partRefs[this.partIndex[n4] << 2] & 255;
                cx += (this.width[n5] & 255) - this.partRefs[(this.partIndex[n4] << 2) + 1] + this.partRefs[1] + 1;
            } else if (c == ' ') {
                int n3 = this.partRefs[this.partIndex[this.mapChar(c)] << 2] & 255;
                cx += this.width[n3] + this.partRefs[1];
            } else if (c == '\u0001') {
                // skip the image selector that follows
                ++i;
            } else if (c == '\u0002') {
                // the next character is a raw glyph index
                ++i;
                c = text.charAt(i);
                int n2 = this.partRefs[this.partIndex[c] << 2] & 255;
                cx += (this.width[n2] & 255) - this.partRefs[(this.partIndex[c] << 2) + 1] + this.partRefs[1] + 1;
            }
            ++i;
        }
        if (cx > SpriteSheet.textWidth) {
            SpriteSheet.textWidth = cx;
        }
        if (SpriteSheet.textWidth > 0) {
            SpriteSheet.textWidth -= this.partRefs[1];
        }
        return SpriteSheet.textWidth;
    }

    public final void drawText(Graphics g, String text, int x, int y, int offsetY) {
        int cx = x;
        int cy = y - this.partRefs[2];
        if ((offsetY & 43) != 0) {
            this.measureText(text);
            if ((offsetY & 8) != 0) {
                cx = x - SpriteSheet.textWidth;
            } else if ((offsetY & 1) != 0) {
                cx = x - (SpriteSheet.textWidth >> 1);
            }
            if ((offsetY & 32) != 0) {
                cy -= SpriteSheet.textHeight;
            } else if ((offsetY & 2) != 0) {
                cy -= SpriteSheet.textHeight >> 1;
            }
        }
        int nx = cx;
        int ny = cy;
        int previousImage = this.currentImage;
        int n8 = textStart >= 0 ? textStart : 0;
        int n9 = textEnd >= 0 ? textEnd : text.length();
        for (int i = n8; i < n9; ++i) {
            char c = text.charAt(i);
            int n;
            if (this.entryCount > 15) {
                if (c == '^') {
                    nx = cx;
                    ny += this.lineGap + (this.height[0] & 255);
                    continue;
                }
                if (c > ' ') {
                    n = this.mapChar(c);
                } else {
                    if (c == ' ') {
                        int n2 = this.partRefs[this.partIndex[this.mapChar(c)] << 2] & 255;
                        nx += this.width[n2] + this.partRefs[1];
                        continue;
                    }
                    if (c == '\u0001') {
                        // the next character selects the image to draw with
                        ++i;
                        this.currentImage = text.charAt(i);
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    ++i;
                    n = text.charAt(i);
                }
            } else {
                n = this.mapNumeric(c);
            }
            int n10 = this.partRefs[this.partIndex[n] << 2] & 255;
            this.drawFrameParts(g, n, nx, ny);
            nx += (this.width[n10] & 255) - this.partRefs[(this.partIndex[n] << 2) + 1] + this.partRefs[1] + 1;
        }
        this.currentImage = previousImage;
    }

    public final void drawMultilineText(Graphics g, String text, int x, int y, int offsetY) {
        int textLength;
        int[] nArray = new int[100];
        int n = 0;
        textLength = text.length();
        int n2 = 0;
        while (n2 < textLength) {
            if (text.charAt(n2) == '^') {
                nArray[n++] = n2;
            }
            ++n2;
        }
        nArray[n++] = textLength;
        int n4 = this.lineGap + (this.height[0] & 255);
        if ((offsetY & 32) != 0) {
            y -= n4 * (n - 1);
        } else if ((offsetY & 2) != 0) {
            y -= n4 * (n - 1) >> 1;
        }
        int line = 0;
        while (line < n) {
            textStart = line > 0 ? nArray[line - 1] + 1 : 0;
            textEnd = nArray[line];
            this.drawText(g, text, x, y + line * n4, offsetY);
            ++line;
        }
        textStart = -1;
        textEnd = -1;
    }

    public final int mapChar(int langCode) {
        if (langCode >= 240 && langCode < 246) {
            langCode = this.entryCount >= 90 ? (langCode -= 118) : (this.entryCount == 71 ? (langCode -= 163) : (langCode -= 165));
        } else if (langCode >= 48 && langCode <= 57) {
            langCode -= 22;
        } else if (langCode >= 97 && langCode <= 122) {
            langCode -= 22;
        } else if (langCode >= 65 && langCode <= 90) {
            langCode -= 65;
        } else if (langCode >= 191) {
            langCode = charMap[langCode - 191] + 2;
        } else if (langCode == 33) {
            langCode = 36;
        } else if (langCode == 63) {
            langCode = 37;
        } else if (langCode == 58) {
            langCode = 38;
        } else if (langCode == 45) {
            langCode = 39;
        } else if (langCode == 43) {
            langCode = 40;
        } else if (langCode == 42) {
            langCode = 41;
        } else if (langCode == 46) {
            langCode = 42;
        } else if (langCode == 32) {
            langCode = 43;
        } else if (langCode == 35) {
            langCode = 44;
        } else if (langCode == 44) {
            langCode = 45;
        } else if (langCode == 39) {
            langCode = 46;
        } else if (langCode == 37) {
            langCode = 47;
        } else if (langCode == 47) {
            langCode = 48;
        } else if (langCode == 34) {
            langCode = 49;
        } else if (langCode == 64) {
            langCode = 75;
        } else if (langCode == 36) {
            langCode = 76;
        } else if (langCode == 161) {
            langCode = 73;
        } else if (langCode == 176 || langCode == 186) {
            langCode = 74;
        } else {
            langCode = 37;
        }
        return langCode;
    }

    public final int mapNumeric(int langCode) {
        langCode = langCode == 58 ? 10 : (langCode == 48 ? 9 : (langCode -= 49));
        return langCode;
    }

    public final void loadImage(int imageIndex, int page, int unused, int unused2) {
        SpriteSheet.pixelOffset = SudokuCanvas.language == 1 && (this.equals(SudokuCanvas.smallFont) || this.equals(SudokuCanvas.boldFont) || this.equals(SudokuCanvas.russianFont)) ? 94 : 41;
        if (imageIndex >= this.imageSlots) {
            return;
        }
        int n = 0;
        if (imageIndex >= 0) {
            if (this.images[imageIndex] != null) {
                return;
            }
        } else {
            n = 0;
            while (n < this.imageSlots && this.images[n] != null) {
                if (n != this.imageSlots - 1) {
                    ++n;
                    continue;
                }
                return;
            }
        }
        try {
            byte[] buffer;
            int n2;
            int n3;
            int n4;
            InputStream stream = this.getClass().getResourceAsStream(this.resourcePath);
            if (SudokuCanvas.boldText) {
                n4 = (SudokuCanvas.currentLanguage + 6 - 1) % 6 + 1;
                stream.skip(2 + this.resourceCount * 4 + this.resourceOffsets[n4]);
                buffer = new byte[this.resourceOffsets[n4 + 1] - this.resourceOffsets[n4]];
            } else {
                n4 = 2 + this.resourceCount * 4 + this.resourceOffsets[1];
                stream.skip(n4);
                buffer = new byte[this.resourceOffsets[2] - this.resourceOffsets[1]];
            }
            stream.read(buffer);
            n4 = buffer.length;
            // write the color and its checksum into the image data at pixelOffset
            if (imageIndex >= 0) {
                n2 = SudokuCanvas.palette[this.imageIds[imageIndex]];
                n3 = hashKeys[this.imageIds[imageIndex]];
                buffer[SpriteSheet.pixelOffset] = (byte)((n2 & 0xFF0000) >> 16);
                buffer[SpriteSheet.pixelOffset + 1] = (byte)((n2 & 65280) >> 8);
                buffer[SpriteSheet.pixelOffset + 2] = (byte)(n2 & 255);
                buffer[SpriteSheet.pixelOffset + 6] = (byte)((n3 & 0xFF000000) >> 24);
                buffer[SpriteSheet.pixelOffset + 7] = (byte)((n3 & 0xFF0000) >> 16);
                buffer[SpriteSheet.pixelOffset + 8] = (byte)((n3 & 65280) >> 8);
                buffer[SpriteSheet.pixelOffset + 9] = (byte)(n3 & 255);
                this.images[imageIndex] = Image.createImage(buffer, 0, n4);
            } else {
                while (n < this.imageSlots) {
                    n2 = SudokuCanvas.palette[this.imageIds[n]];
                    n3 = hashKeys[this.imageIds[n]];
                    buffer[SpriteSheet.pixelOffset] = (byte)((n2 & 0xFF0000) >> 16);
                    buffer[SpriteSheet.pixelOffset + 1] = (byte)((n2 & 65280) >> 8);
                    buffer[SpriteSheet.pixelOffset + 2] = (byte)(n2 & 255);
                    buffer[SpriteSheet.pixelOffset + 6] = (byte)((n3 & 0xFF000000) >> 24);
                    buffer[SpriteSheet.pixelOffset + 7] = (byte)((n3 & 0xFF0000) >> 16);
                    buffer[SpriteSheet.pixelOffset + 8] = (byte)((n3 & 65280) >> 8);
                    buffer[SpriteSheet.pixelOffset + 9] = (byte)(n3 & 255);
                    this.images[n] = Image.createImage(buffer, 0, n4);
                    ++n;
                }
            }
            stream.close();
        }
        catch (Exception exception) {
            System.out.println("Create image failed");
        }
    }

    public final void resetImages(int imageCount) {
        if (null != this.images) {
            int n;
            if (this.imageSlots > 0) {
                n = 0;
                while (n < this.imageSlots) {
                    this.images[n] = null;
                    ++n;
                }
            }
            this.images = null;
        }
        System.gc();
        Thread.yield();
        this.imageSlots = imageCount;
        this.images = new Image[this.imageSlots];
        this.imageIds = new int[this.imageSlots];
    }

    public final void releaseImage(int imageIndex) {
        if (this.images[imageIndex] != null) {
            this.images[imageIndex] = null;
            System.gc();
        }
    }

    public final void setImageId(int imageIndex, int imageId) {
        if (imageId != this.imageIds[imageIndex] && this.images[imageIndex] != null) {
            this.releaseImage(imageIndex);
        }
        this.imageIds[imageIndex] = imageId;
    }

    public final void selectImage(int imageId) {
        int n = 0;
        while (n < this.imageSlots) {
            if (this.imageIds[n] == imageId) {
                this.currentImage = n;
                return;
            }
            ++n;
        }
    }
}
