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
    public short[] framePartStart;
    public byte[] partData;
    public byte[] partRefs;
    public byte[] animLengths;
    public short[] animFrameStart;
    public byte[] animFrameData;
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

    public final void parseData(byte[] data, int offset, Image image, int imageCount) {
        try {
            System.gc();
            offset += 6;
            this.entryCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
            if (this.entryCount > 0) {
                this.offsetX = new byte[this.entryCount];
                this.offsetY = new byte[this.entryCount];
                this.width = new byte[this.entryCount];
                this.height = new byte[this.entryCount];
                int i = 0;
                while (i < this.entryCount) {
                    this.offsetX[i] = data[offset++];
                    this.offsetY[i] = data[offset++];
                    this.width[i] = data[offset++];
                    this.height[i] = data[offset++];
                    ++i;
                }
            }
            int partCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
            if (partCount > 0) {
                this.partRefs = new byte[partCount << 2];
                System.arraycopy(data, offset, this.partRefs, 0, this.partRefs.length);
                offset += this.partRefs.length;
            }
            int frameCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
            if (frameCount > 0) {
                this.partCounts = new byte[frameCount];
                this.framePartStart = new short[frameCount];
                int i = 0;
                while (i < frameCount) {
                    this.partCounts[i] = data[offset++];
                    ++offset;
                    this.framePartStart[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                    ++i;
                }
                int partDataLength = frameCount << 2;
                this.partData = new byte[partDataLength];
                i = 0;
                while (i < partDataLength) {
                    this.partData[i] = data[offset++];
                    ++i;
                }
            }
            int animFrameCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
            if (animFrameCount > 0) {
                this.animFrameData = new byte[5 * animFrameCount];
                System.arraycopy(data, offset, this.animFrameData, 0, this.animFrameData.length);
                offset += this.animFrameData.length;
            }
            int animCount = (data[offset++] & 255) + ((data[offset++] & 255) << 8);
            if (animCount > 0) {
                this.animLengths = new byte[animCount];
                this.animFrameStart = new short[animCount];
                int i = 0;
                while (i < animCount) {
                    this.animLengths[i] = data[offset++];
                    ++offset;
                    this.animFrameStart[i] = (short)((data[offset++] & 255) + ((data[offset++] & 255) << 8));
                    ++i;
                }
            }
            if (this.entryCount <= 0) {
                System.gc();
                return;
            }
            this.images = new Image[imageCount];
            int i = 0;
            while (i < imageCount) {
                this.images[i] = null;
                ++i;
            }
            System.gc();
        }
        catch (Exception exception) {
            // empty catch block
        }
        SudokuCanvas.lastPaintTime = System.currentTimeMillis();
    }

    public final void loadFontResource(String path) {
        this.loadFont(path, true);
        SudokuCanvas.lastPaintTime = System.currentTimeMillis();
        System.gc();
    }

    public final void loadFont(String path, boolean loadImages) {
        try {
            if (path.equals("/font_01_01") || path.equals("/font_01_02") || path.equals("/font_01_03") || path.equals("/font_01_04") || path.equals("/font_01_05") || path.equals("/font_01_06")) {
                path = path.substring(0, path.length() - 3);
            }
            this.resourcePath = new StringBuffer().append(path).append(".dat").toString();
            InputStream stream = this.getClass().getResourceAsStream(this.resourcePath);
            byte[] countBuffer = new byte[2];
            stream.read(countBuffer);
            this.resourceCount = (countBuffer[0] & 255) | (countBuffer[1] & 255) << 8;
            this.resourceOffsets = new int[this.resourceCount];
            byte[] offsetBuffer = new byte[4];
            int i = 0;
            while (i < this.resourceCount) {
                stream.read(offsetBuffer);
                this.resourceOffsets[i] = (offsetBuffer[0] & 255) | (offsetBuffer[1] & 255) << 8 | (offsetBuffer[2] & 255) << 16 | (offsetBuffer[3] & 255) << 24;
                ++i;
            }
            byte[] sheetData = new byte[this.resourceOffsets[1] - this.resourceOffsets[0]];
            stream.read(sheetData);
            this.parseData(sheetData, 0, null, 1);
            if (loadImages) {
                this.images = new Image[1];
                byte[] imageData = new byte[this.resourceOffsets[2] - this.resourceOffsets[1]];
                stream.read(imageData);
                this.images[0] = Image.createImage(imageData, 0, this.resourceOffsets[2] - this.resourceOffsets[1]);
            }
            stream.close();
        }
        catch (Exception unused) {
            // empty catch block
        }
        SudokuCanvas.lastPaintTime = System.currentTimeMillis();
    }

    public final void drawFrame(Graphics g, int animIndex, int animFrame, int x, int y) {
        int frameRecord = 5 * (this.animFrameStart[animIndex] + animFrame);
        this.drawFrameParts(g, this.animFrameData[frameRecord] & 255, x, y);
    }

    public final void drawFrameParts(Graphics g, int frameIndex, int x, int y) {
        int partCount = this.partCounts[frameIndex] & 255;
        int i = 0;
        while (i < partCount) {
            this.drawPart(g, frameIndex, i, x, y);
            ++i;
        }
    }

    public final void drawPart(Graphics g, int frameIndex, int partInFrame, int x, int y) {
        int partOffset = (this.framePartStart[frameIndex] + partInFrame) << 2;
        this.drawImagePart(g, this.partRefs[partOffset] & 255, x + this.partRefs[partOffset + 1], y + this.partRefs[partOffset + 2]);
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
        g.drawImage(this.images[this.currentImage], x - (this.offsetX[entryIndex] & 255), y - (this.offsetY[entryIndex] & 255), Graphics.TOP | Graphics.LEFT);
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
                int glyph = this.entryCount > 15 ? this.mapChar(c) : this.mapNumeric(c);
                int entry = this.partRefs[this.framePartStart[glyph] << 2] & 255;
                cx += (this.width[entry] & 255) - this.partRefs[(this.framePartStart[glyph] << 2) + 1] + this.partRefs[1] + 1;
            } else if (c == ' ') {
                int entry = this.partRefs[this.framePartStart[this.mapChar(c)] << 2] & 255;
                cx += this.width[entry] + this.partRefs[1];
            } else if (c == '\u0001') {
                // skip the image selector that follows
                ++i;
            } else if (c == '\u0002') {
                // the next character is a raw glyph index
                ++i;
                c = text.charAt(i);
                int entry = this.partRefs[this.framePartStart[c] << 2] & 255;
                cx += (this.width[entry] & 255) - this.partRefs[(this.framePartStart[c] << 2) + 1] + this.partRefs[1] + 1;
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

    public final void drawText(Graphics g, String text, int x, int y, int anchor) {
        int lineX = x;
        int top = y - this.partRefs[2];
        if ((anchor & (Graphics.BOTTOM | Graphics.RIGHT | Graphics.VCENTER | Graphics.HCENTER)) != 0) {
            this.measureText(text);
            if ((anchor & Graphics.RIGHT) != 0) {
                lineX = x - SpriteSheet.textWidth;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                lineX = x - (SpriteSheet.textWidth >> 1);
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                top -= SpriteSheet.textHeight;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                top -= SpriteSheet.textHeight >> 1;
            }
        }
        int penX = lineX;
        int penY = top;
        int previousImage = this.currentImage;
        int start = textStart >= 0 ? textStart : 0;
        int end = textEnd >= 0 ? textEnd : text.length();
        for (int i = start; i < end; ++i) {
            char c = text.charAt(i);
            int glyph;
            if (this.entryCount > 15) {
                if (c == '^') {
                    penX = lineX;
                    penY += this.lineGap + (this.height[0] & 255);
                    continue;
                }
                if (c > ' ') {
                    glyph = this.mapChar(c);
                } else {
                    if (c == ' ') {
                        int entry = this.partRefs[this.framePartStart[this.mapChar(c)] << 2] & 255;
                        penX += this.width[entry] + this.partRefs[1];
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
                    glyph = text.charAt(i);
                }
            } else {
                glyph = this.mapNumeric(c);
            }
            int entry = this.partRefs[this.framePartStart[glyph] << 2] & 255;
            this.drawFrameParts(g, glyph, penX, penY);
            penX += (this.width[entry] & 255) - this.partRefs[(this.framePartStart[glyph] << 2) + 1] + this.partRefs[1] + 1;
        }
        this.currentImage = previousImage;
    }

    public final void drawMultilineText(Graphics g, String text, int x, int y, int anchor) {
        int[] lineEnds = new int[100];
        int lineCount = 0;
        int textLength = text.length();
        int i = 0;
        while (i < textLength) {
            if (text.charAt(i) == '^') {
                lineEnds[lineCount++] = i;
            }
            ++i;
        }
        lineEnds[lineCount++] = textLength;
        int lineHeight = this.lineGap + (this.height[0] & 255);
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineHeight * (lineCount - 1);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight * (lineCount - 1) >> 1;
        }
        int line = 0;
        while (line < lineCount) {
            textStart = line > 0 ? lineEnds[line - 1] + 1 : 0;
            textEnd = lineEnds[line];
            this.drawText(g, text, x, y + line * lineHeight, anchor);
            ++line;
        }
        textStart = -1;
        textEnd = -1;
    }

    public final int mapChar(int charCode) {
        if (charCode >= 240 && charCode < 246) {
            charCode -= this.entryCount >= 90 ? 118 : (this.entryCount == 71 ? 163 : 165);
        } else if (charCode >= '0' && charCode <= '9') {
            charCode -= 22;
        } else if (charCode >= 'a' && charCode <= 'z') {
            charCode -= 22;
        } else if (charCode >= 'A' && charCode <= 'Z') {
            charCode -= 65;
        } else if (charCode >= 191) {
            charCode = charMap[charCode - 191] + 2;
        } else if (charCode == '!') {
            charCode = 36;
        } else if (charCode == '?') {
            charCode = 37;
        } else if (charCode == ':') {
            charCode = 38;
        } else if (charCode == '-') {
            charCode = 39;
        } else if (charCode == '+') {
            charCode = 40;
        } else if (charCode == '*') {
            charCode = 41;
        } else if (charCode == '.') {
            charCode = 42;
        } else if (charCode == ' ') {
            charCode = 43;
        } else if (charCode == '#') {
            charCode = 44;
        } else if (charCode == ',') {
            charCode = 45;
        } else if (charCode == '\'') {
            charCode = 46;
        } else if (charCode == '%') {
            charCode = 47;
        } else if (charCode == '/') {
            charCode = 48;
        } else if (charCode == '"') {
            charCode = 49;
        } else if (charCode == '@') {
            charCode = 75;
        } else if (charCode == '$') {
            charCode = 76;
        } else if (charCode == 161) {
            charCode = 73;
        } else if (charCode == 176 || charCode == 186) {
            charCode = 74;
        } else {
            charCode = 37;
        }
        return charCode;
    }

    public final int mapNumeric(int charCode) {
        return charCode == ':' ? 10 : (charCode == '0' ? 9 : charCode - 49);
    }

    public final void loadImage(int imageIndex, int page, int unused, int unused2) {
        SpriteSheet.pixelOffset = SudokuCanvas.language == 1 && (this.equals(SudokuCanvas.smallFont) || this.equals(SudokuCanvas.boldFont) || this.equals(SudokuCanvas.russianFont)) ? 94 : 41;
        if (imageIndex >= this.imageSlots) {
            return;
        }
        int slot = 0;
        if (imageIndex >= 0) {
            if (this.images[imageIndex] != null) {
                return;
            }
        } else {
            while (slot < this.imageSlots && this.images[slot] != null) {
                if (slot != this.imageSlots - 1) {
                    ++slot;
                    continue;
                }
                return;
            }
        }
        try {
            byte[] buffer;
            int color;
            int checksum;
            InputStream stream = this.getClass().getResourceAsStream(this.resourcePath);
            if (SudokuCanvas.useDigitStyleImage) {
                int resource = (SudokuCanvas.digitStyle + 6 - 1) % 6 + 1;
                stream.skip(2 + this.resourceCount * 4 + this.resourceOffsets[resource]);
                buffer = new byte[this.resourceOffsets[resource + 1] - this.resourceOffsets[resource]];
            } else {
                stream.skip(2 + this.resourceCount * 4 + this.resourceOffsets[1]);
                buffer = new byte[this.resourceOffsets[2] - this.resourceOffsets[1]];
            }
            stream.read(buffer);
            // write the color and its checksum into the image data at pixelOffset
            if (imageIndex >= 0) {
                color = SudokuCanvas.palette[this.imageIds[imageIndex]];
                checksum = hashKeys[this.imageIds[imageIndex]];
                buffer[SpriteSheet.pixelOffset] = (byte)((color & 0xFF0000) >> 16);
                buffer[SpriteSheet.pixelOffset + 1] = (byte)((color & 65280) >> 8);
                buffer[SpriteSheet.pixelOffset + 2] = (byte)(color & 255);
                buffer[SpriteSheet.pixelOffset + 6] = (byte)((checksum & 0xFF000000) >> 24);
                buffer[SpriteSheet.pixelOffset + 7] = (byte)((checksum & 0xFF0000) >> 16);
                buffer[SpriteSheet.pixelOffset + 8] = (byte)((checksum & 65280) >> 8);
                buffer[SpriteSheet.pixelOffset + 9] = (byte)(checksum & 255);
                this.images[imageIndex] = Image.createImage(buffer, 0, buffer.length);
            } else {
                while (slot < this.imageSlots) {
                    color = SudokuCanvas.palette[this.imageIds[slot]];
                    checksum = hashKeys[this.imageIds[slot]];
                    buffer[SpriteSheet.pixelOffset] = (byte)((color & 0xFF0000) >> 16);
                    buffer[SpriteSheet.pixelOffset + 1] = (byte)((color & 65280) >> 8);
                    buffer[SpriteSheet.pixelOffset + 2] = (byte)(color & 255);
                    buffer[SpriteSheet.pixelOffset + 6] = (byte)((checksum & 0xFF000000) >> 24);
                    buffer[SpriteSheet.pixelOffset + 7] = (byte)((checksum & 0xFF0000) >> 16);
                    buffer[SpriteSheet.pixelOffset + 8] = (byte)((checksum & 65280) >> 8);
                    buffer[SpriteSheet.pixelOffset + 9] = (byte)(checksum & 255);
                    this.images[slot] = Image.createImage(buffer, 0, buffer.length);
                    ++slot;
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
            if (this.imageSlots > 0) {
                int i = 0;
                while (i < this.imageSlots) {
                    this.images[i] = null;
                    ++i;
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
        int slot = 0;
        while (slot < this.imageSlots) {
            if (this.imageIds[slot] == imageId) {
                this.currentImage = slot;
                return;
            }
            ++slot;
        }
    }
}
