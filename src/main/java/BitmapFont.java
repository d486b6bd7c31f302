/*
 * Measures and draws text with a sprite-sheet font. Each character has a glyph frame and, unless
 * the font is single-layer, a second frame 224 positions later that is drawn over it. The
 * constructor works out each glyph's horizontal advance from the sheet it is given. drawText,
 * charAdvance and getHeight read frames and advances through Engine.fontSprites, so their results
 * match only when that is the same sheet.
 */
import javax.microedition.lcdui.Graphics;

final class BitmapFont {
    byte[] advances;
    int minValue;
    private boolean singleLayer;
    private int offset;

    BitmapFont(SpriteSheet bitmapFontDefinition, int descriptor) {
        // Bit 15 of the descriptor selects single-layer mode; the low 15 bits are the frame number
        // of glyph index 0.
        this.singleLayer = (descriptor & 0x8000) != 0;
        this.offset = descriptor & 0x7FFF;
        this.advances = new byte[224];
        this.minValue = Integer.MAX_VALUE;
        for (int glyphIndex = 1; glyphIndex < 224; ++glyphIndex) {
            int baseIndex = glyphIndex + this.offset;
            int startA = bitmapFontDefinition.getOffsetX(baseIndex);
            int startB = bitmapFontDefinition.getOffsetX(baseIndex + 224);
            int endA = startA + bitmapFontDefinition.getWidth(baseIndex);
            int endB = startB + bitmapFontDefinition.getWidth(baseIndex + 224);
            // The advance is the span covered by both layers minus one pixel; an empty second
            // layer or single-layer mode uses the first layer alone. Example: first layer at x 2
            // with width 8, second at x 1 with width 8, gives 10 - 1 - 1 = 8.
            if (startB == endB || this.singleLayer) {
                this.advances[glyphIndex] = (byte)(endA - startA - 1);
                continue;
            }
            int min = startA < startB ? startA : startB;
            int max = endA > endB ? endA : endB;
            this.advances[glyphIndex] = (byte)(max - min - 1);
        }
        // Glyph 0, which serves the space and every control character, gets two thirds of the 'A'
        // advance (glyph 33) minus one, e.g. 9 gives 18 / 3 - 1 = 5; glyph 128, character code
        // 160, shares it.
        this.advances[0] = (byte)((this.advances[33] << 1) / 3 - 1);
        this.advances[128] = this.advances[0];
    }

    /**
     * Takes the character code modulo 256 and returns a glyph index in 0..223, e.g. 'A' (65)
     * becomes 33; codes below 32 fold onto 0 together with the space.
     */
    static int toGlyphIndex(int character) {
        character &= 0xFF;
        int glyphIndex = character - 32;
        if (character < 32) {
            glyphIndex = 0;
        }
        return glyphIndex;
    }

    public final int drawText(Graphics graphics, byte[] text, int offset, int length, int xpos, int ypos, boolean fixedWidth) {
        byte spacing = Engine.charSpacing;
        int drawOffsetLeft;
        int drawOffsetRight;
        int initialGlyph = text[offset] & 0xFF;
        int glyphIndex = BitmapFont.toGlyphIndex(initialGlyph);
        if (glyphIndex == 0) {
            drawOffsetRight = Engine.fontSprites.getOffsetX(this.offset + BitmapFont.toGlyphIndex(65));
        } else {
            drawOffsetLeft = Engine.fontSprites.getOffsetX(this.offset + glyphIndex);
            if (this.singleLayer) {
                drawOffsetRight = drawOffsetLeft;
            } else {
                drawOffsetRight = Engine.fontSprites.getOffsetX(this.offset + glyphIndex + 224);
                if (drawOffsetLeft < drawOffsetRight) {
                    drawOffsetRight = drawOffsetLeft;
                }
            }
        }
        // Shifts the whole run left by the first glyph's leftmost layer offset so its ink starts
        // at xpos; a leading space or control character borrows the 'A' frame's offset.
        int shift = -drawOffsetRight;
        int end = offset + length;
        for (int position = offset; position < end && text[position] != 0; ++position) {
            glyphIndex = BitmapFont.toGlyphIndex(text[position]);
            // Glyph 124 (character code 156) is neither drawn nor advanced over.
            if (glyphIndex == 124) continue;
            int frame = this.offset + glyphIndex;
            if (Engine.fontSprites.getWidth(frame) != 0) {
                Engine.fontSprites.drawFrame(graphics, frame, xpos + shift, ypos);
                Engine.fontSprites.drawFrame(graphics, frame + 224, xpos + shift, ypos);
            }
            // Fixed-width mode advances every character by glyph 16, the digit '0'.
            xpos += (fixedWidth ? this.advances[16] : this.advances[glyphIndex]) + spacing;
        }
        return xpos;
    }

    public final int charAdvance(int character) {
        int charIndex = BitmapFont.toGlyphIndex(character);
        return this.advances[charIndex] + Engine.charSpacing;
    }

    public final int getHeight() {
        // Line height is the 'A' frame's height scaled by 10/8, e.g. 16 pixels gives 20.
        return (Engine.fontSprites.getHeight(this.offset + 65 - 32) * 10) >> 3;
    }
}
