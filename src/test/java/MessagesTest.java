/*
 * Tests the dialog, popup, modal popup, fade, flash and status line ops by loading a script with
 * Host.load and stepping frames with CGame.nextFrame. Overlays are drawn only by the canvas, so
 * screen repaints it into an off-screen image, while Host.pixel sees only the layer beneath.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MessagesTest {
    // What the canvas shows now, with its overlays.
    private static int screen(int x, int y) {
        Image image = Image.createImage(Engine.screenWidth, Engine.screenHeight);
        CGame.canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void aDialogPausesTheScriptsUntilTheCanvasShowsAgain() throws Exception {
        Host.load(63, 191, 0, 2, 0x90, 0x01,             // dialog with string 0 for 400 ms
                63, 142, 0, 3, 7, 17);                   // then string 1 = "7"
        Thread frame = new Thread() {
            public void run() {
                CGame.nextFrame();
            }
        };
        frame.start();
        Thread.sleep(150);
        assertTrue(Engine.paused);
        assertEquals("Hello", ((Alert)Host.display.getCurrent()).getString());
        assertEquals("World", Engine.getString(1));
        frame.join(3000);
        assertFalse(frame.isAlive());
        assertEquals(CGame.canvas, Host.display.getCurrent());
        assertEquals("7", Engine.getString(1));
        assertTrue(MainCanvas.sleepUntil > MainCanvas.tick);
    }

    @Test
    public void aPopupGoesAfterItsDelayOrAKey() throws Exception {
        Host.load(63, 187, 1, 'H', 'i', 0, 0, 0, 2, 0, 17, 17,  // popup "Hi" for 2 frames
                63, 187, 1, 'H', 'o', 0, 0, 0, 0, 0, 17, 5, 22, 0, 0);   // popup "Ho" until a key
        int x = Engine.screenWidth / 2 - 6;
        int y = Engine.screenHeight / 2 - 6;
        CGame.nextFrame();
        assertEquals("Hi", Engine.popupText);
        assertEquals(0xFFFFFF, screen(x, y));
        CGame.nextFrame();
        assertFalse(Engine.popupActive);
        assertEquals(Host.pixel(x, y), screen(x, y));
        CGame.nextFrame();
        CGame.nextFrame();
        assertTrue(Engine.popupActive);
        CGame.canvas.keyPressed('1');
        assertFalse(Engine.popupActive);
    }

    @Test
    public void aModalPopupHoldsTheScripts() throws Exception {
        Host.load(63, 187, 1, 'H', 'i', 0, 0, 0, 2, 1,  // modal popup for 2 frames
                11, 60, 0xBF, 2, 142, 0, 3, 60, 17, 5, 10, 0, 0);   // each frame: string 1 = ++r60
        CGame.nextFrame();
        assertEquals("1", Engine.getString(1));
        CGame.nextFrame();
        assertEquals("1", Engine.getString(1));
        CGame.nextFrame();
        assertEquals("2", Engine.getString(1));
    }

    @Test
    public void aFadeGrowsToItsColourAFlashLastsOneFrameAndTheStatusLineStays() throws Exception {
        Host.load(63, 187, 2, 0, 0, 255, 17, 17, 17, 17, 17, 17, 17,    // fade to blue
                63, 187, 0, 17,                                         // flash
                63, 124, 'S', 'c', 'o', 'r', 'e', 0, 17);               // status line
        CGame.nextFrame();
        int first = screen(40, 40) & 0xFF;
        CGame.nextFrame();
        assertTrue((screen(40, 40) & 0xFF) > first);
        for (int i = 0; i < 5; i++) {
            CGame.nextFrame();
        }
        assertEquals(0x0000FF, screen(40, 40));
        CGame.nextFrame();                               // the fade ends; the flash op runs, for this frame only
        assertFalse(Engine.fadeActive);
        assertFalse(Engine.flashActive);
        Engine.flashActive = true;                       // as the op leaves it for the frame's paint
        assertEquals(0xFFFFFF, screen(40, 40));
        CGame.nextFrame();
        assertEquals("Score", Engine.statusText);
        boolean text = false;
        for (int x = 0; x < 40; x++) {
            text |= screen(x, Engine.screenHeight - 6) == 0xFFFFFF;
        }
        assertTrue(text);
    }
}
