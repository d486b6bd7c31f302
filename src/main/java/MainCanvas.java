/*
 * Runs full screen and links the key events to the game thread and its frames to the display.
 * keyPressed and keyReleased latch keys into pressed and held, under the same class lock that the
 * static synchronized updateInput uses. updateInput turns those latches into flags and counters
 * once per frame. paint draws layers[activeLayer] and then the status line, popup, fade, flash and
 * loading bar in that order, so each later overlay covers the earlier ones.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shows the game's frames with its overlays, and records the keys for the scripts.
final class MainCanvas extends Canvas {
    // per key index: its game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, GAME_A-D 9-12) and its key code 1-127
    static byte[] flags = new byte[128];
    static int[] counters = new int[128];
    static int frameCounter;
    static int tick;
    static int sleepUntil;
    /**
     * A press stays latched until updateInput takes it, so a key pressed and released within one
     * frame still reaches the scripts.
     */
    private static boolean[] pressed = new boolean[128];
    private static boolean[] held = new boolean[128];

    MainCanvas() {
        this.setFullScreenMode(true);
    }

    /**
     * A key is recorded under its game action and, when its code is between 1 and 127, under its
     * code too; both share one array.
     */
    private void recordKey(int keyCode, boolean down) {
        synchronized (MainCanvas.class) {
            int action = this.getGameAction(keyCode);
            if (action != 0) {
                held[action] = down;
                // The OR only ever sets the latch, so a release does not undo a press that
                // updateInput has not yet seen.
                pressed[action] |= down;
            }
            if (keyCode > 0 && keyCode < 128) {
                held[keyCode] = down;
                pressed[keyCode] |= down;
            }
        }
        // Any key press closes a popup whose delay is 0, straight from the event thread and
        // without waiting for a frame.
        if (down && Engine.popupDelay == 0) {
            Engine.popupActive = false;
        }
    }

    protected final void keyPressed(int keyCode) {
        this.recordKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        this.recordKey(keyCode, false);
    }

    // flags: 1 = pressed since the script last took it; counters: the frame it went down, 0 once released
    static synchronized void updateInput(boolean unused) {
        for (int i = 1; i < 128; i++) {
            if (pressed[i]) {
                pressed[i] = false;
                flags[i] = 1;
                counters[i] = frameCounter + 1;
            } else if (!held[i]) {
                counters[i] = 0;
            }
        }
    }

    protected final void showNotify() {
        Engine.paused = false;
    }

    protected final void paint(Graphics g) {
        int width = Engine.screenWidth;
        int height = Engine.screenHeight;
        g.drawImage(Engine.layers[Engine.activeLayer], 0, 0, Graphics.TOP | Graphics.LEFT);
        Font font = g.getFont();
        if (Engine.statusText != null) {
            g.setColor(0);
            g.fillRect(0, height - font.getHeight(), width, font.getHeight());
            g.setColor(0xFFFFFF);
            g.drawString(Engine.statusText, 0, height, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (Engine.popupActive) {
            // The box is 8 pixels wider and taller than the text, giving 4 pixels of padding, and
            // it is centred on popupX and popupY.
            int boxWidth = font.stringWidth(Engine.popupText) + 8;
            int boxHeight = font.getHeight() + 8;
            int left = Engine.popupX - (boxWidth >> 1);
            int top = Engine.popupY - (boxHeight >> 1);
            g.setColor(0xFFFFFF);
            g.fillRect(left, top, boxWidth, boxHeight);
            g.setColor(0);
            g.drawRect(left, top, boxWidth - 1, boxHeight - 1);
            g.drawString(Engine.popupText, Engine.popupX, top + 4, Graphics.TOP | Graphics.HCENTER);
        }
        if (Engine.fadeActive) {
            int[] row = new int[width];
            // Alpha rises with fadeLevel and reaches 255 at the last level, FADE_FRAMES - 1.
            int alpha = (Engine.fadeLevel + 1) * 255 / CGame.FADE_FRAMES;
            int color = alpha << 24 | (Engine.fadeRed & 0xFF) << 16 | (Engine.fadeGreen & 0xFF) << 8 | Engine.fadeBlue & 0xFF;
            for (int i = 0; i < width; i++) {
                row[i] = color;
            }
            // A translucent colour is applied by drawing a single-row ARGB image on every screen
            // row, because fillRect cannot blend.
            Image line = Image.createRGBImage(row, width, 1, true);
            for (int y = 0; y < height; y++) {
                g.drawImage(line, 0, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (Engine.flashActive) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
        }
        if (Engine.loading) {
            // The bar is half the screen wide, centred, and 8 pixels high at mid-height; on a
            // 240-wide screen it spans x 60 to 180, and a progress of 50 fills 60 pixels.
            int barWidth = width >> 1;
            g.setColor(0);
            g.fillRect(barWidth >> 1, height >> 1, barWidth, 8);
            g.setColor(0xFFFFFF);
            g.drawRect(barWidth >> 1, height >> 1, barWidth, 8);
            g.fillRect(barWidth >> 1, height >> 1, barWidth * Engine.progress / 100, 8);
        }
    }
}
