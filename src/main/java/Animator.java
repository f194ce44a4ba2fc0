/**
 * Steps one animation of a SpriteSheet and draws its current frame. advance adds speed to tick and
 * moves to the next frame once tick reaches that frame's duration; after the last frame it wraps
 * to frame 0 and sets finished. draw can advance first, then draws at the origin minus the camera,
 * unless finished is set and drawWhenDone is not. setAnimation resets progress only when the index
 * changes. frameDuration is static, so all animators share it.
 */
public final class Animator {
    public SpriteSheet sheet;
    public int originX;
    public int originY;
    public int offsetY;
    public int animIndex;
    public int animFrame;
    public int tick;
    public int speed;
    public int scale;
    public boolean finished = false;
    public boolean drawWhenDone = false;
    public static int frameDuration;

    public Animator(SpriteSheet sheet) {
        this.sheet = sheet;
        this.speed = 1;
        this.scale = 1;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final void setAnimation(int animation) {
        if (animation != this.animIndex) {
            this.tick = 0;
            this.animFrame = 0;
            this.finished = false;
        }
        this.animIndex = animation;
    }

    public final void advance(boolean loop) {
        try {
            // Byte 1 of a frame's 5-byte record is its duration. For example, frameIndex 4 and
            // previousScreen 2 read byte 1+5*6=31. A duration of 0 holds the frame forever.
            Animator.frameDuration = this.sheet.animFrameData[1 + 5 * (this.sheet.animFrameStart[this.animIndex] + this.animFrame)];
            if (frameDuration == 0) {
                return;
            }
            // With speed 2 and duration 5, tick goes 2, 4, 6, so the frame changes on the third
            // call; the overshoot is dropped when tick resets to 0.
            this.tick += this.speed;
            if (this.tick < frameDuration) {
                return;
            }
            this.tick = 0;
            if (++this.animFrame < this.sheet.animLengths[this.animIndex]) {
                return;
            }
            this.animFrame = 0;
            this.finished = true;
        }
        catch (Exception exception) {
            // empty catch block
        }
    }

    public final void draw(int cameraX, int cameraY, int unused, boolean advance) {
        if (advance) {
            this.advance(advance);
        }
        if (this.drawWhenDone || !this.finished) {
            // Only originX is multiplied by scale, while offsetY shifts the drawing from originY.
            this.sheet.drawFrame(SudokuCanvas.screenGraphics, this.animIndex, this.animFrame, this.scale * this.originX - cameraX, this.originY + this.offsetY - cameraY);
        }
    }
}
