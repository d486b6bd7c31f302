/*
 * Loads a PNG and a table of six ints per frame; the getters read fields from that table, and
 * drawFrame copies a frame's rectangle from the image to the target, shifted by that frame's
 * offset.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// An image name + ".png" and its frame table name: per frame x, y, width, height, offsetX, offsetY.
final class SpriteSheet {
    private Image image;
    private int[] frames;

    SpriteSheet(String name) throws IOException {
        this.image = Image.createImage(new StringBuffer().append(name).append(".png").toString());
        InputStream in = Engine.openResource(name);
        // The frame count comes first and is followed by six ints per frame, so a count of 2 gives
        // 12 ints.
        this.frames = new int[Engine.readInt(in) * 6];
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = Engine.readInt(in);
        }
        in.close();
    }

    final int getWidth(int frame) {
        return this.frames[frame * 6 + 2];
    }

    final int getHeight(int frame) {
        return this.frames[frame * 6 + 3];
    }

    final int getOffsetX(int frame) {
        return this.frames[frame * 6 + 4];
    }

    final int getOffsetY(int frame) {
        return this.frames[frame * 6 + 5];
    }

    final void drawFrame(Graphics graphics, int frame, int x, int y) {
        // Frame 3, for example, starts at index 18.
        int i = frame * 6;
        // The region is drawn untransformed, with its top-left corner at (x + offsetX, y +
        // offsetY).
        graphics.drawRegion(this.image, this.frames[i], this.frames[i + 1], this.frames[i + 2], this.frames[i + 3],
                Sprite.TRANS_NONE, x + this.frames[i + 4], y + this.frames[i + 5], Graphics.TOP | Graphics.LEFT);
    }
}
