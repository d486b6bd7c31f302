import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Runs hand-written bytecode as object 0 and checks pixels of the frame the canvas shows.
 */
public class EngineTest {
    @Test
    public void scriptDrawsSpriteTextAndShapeOverTheMap() throws Exception {
        Host.load(63, 62, 0, 0,                          // camera at tile 0, 0
                18, 40, 50, 0, 25, 3,                    // sprite frame 3 at (40, 50)
                18, 20, 100, 0, 27, 2, 0, 0,             // string 0 at (20, 100)
                32, 255, 0, 0,                           // red
                18, 100, 120, 0, 63, 100, 3, 1, 0, 10, 0, 6, 0, 0, 0, 0, 0,   // filled 10 x 6 at (100, 120)
                17);
        CGame.nextFrame();
        assertEquals(0x808080, Host.pixel(8, 8));        // wall tile of map 0
        assertEquals(0xFFE000, Host.pixel(40, 50));
        assertEquals(0xFF0000, Host.pixel(104, 122));
        // Just below the 6-high rectangle (rows 120 to 125), so the map shows through.
        assertEquals(0x206020, Host.pixel(100, 126));
        int white = 0;
        // Counts white font pixels inside the string's box; this proves that text was drawn, not
        // what its shape is.
        for (int x = 20; x < 20 + Engine.stringWidth(0); x++) {
            for (int y = 100; y < 100 + Engine.stringHeight(0); y++) {
                white += Host.pixel(x, y) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue(white > 20);
    }

    @Test
    public void keyPressReachesTheScriptsBranch() throws Exception {
        Host.load(19, 8, 10, 0, 0,                       // FIRE pressed: go to 10
                17, 5, 0, 0, 0,
                63, 24);                                 // end
        CGame.nextFrame();
        assertTrue(CGame.running);
        CGame.canvas.keyPressed(CGame.canvas.getKeyCode(Canvas.FIRE));
        CGame.nextFrame();
        // The branch skipped the loop and reached the ending op.
        assertFalse(CGame.running);
    }

    @Test
    public void heldKeysKeepTheirFrameUntilReleased() throws Exception {
        Host.load(17, 5, 0, 0, 0);
        int right = CGame.canvas.getKeyCode(Canvas.RIGHT);
        CGame.canvas.keyPressed(right);
        CGame.nextFrame();
        int down = MainCanvas.frameCounter;
        // The flags are indexed by the game action constant here, not by the key code.
        assertEquals(1, MainCanvas.flags[Canvas.RIGHT]);
        // The counter holds frameCounter + 1 from the update, which is the value frameCounter has
        // once the frame is over.
        assertEquals(down, MainCanvas.counters[Canvas.RIGHT]);
        CGame.nextFrame();
        assertEquals(down, MainCanvas.counters[Canvas.RIGHT]);
        CGame.canvas.keyReleased(right);
        CGame.nextFrame();
        assertEquals(0, MainCanvas.counters[Canvas.RIGHT]);
        // a digit counts under its key code too, and a tap within one frame still reaches the script
        MainCanvas.flags['7'] = 0;
        CGame.canvas.keyPressed('7');
        CGame.canvas.keyReleased('7');
        CGame.nextFrame();
        assertEquals(1, MainCanvas.flags['7']);
    }

    @Test
    public void switchScenePutsTheMapsTilesAndCellBytesInPlace() throws Exception {
        Host.load(63, 11, 1,                             // map 1: 20 x 16 tiles of 16 bit
                63, 62, 0, 0, 17, 5, 3, 0, 0);
        CGame.nextFrame();
        assertEquals(20, Engine.mapWidth);
        assertEquals(320, Engine.mapSize);
        assertFalse(Engine.byteTiles);
        assertEquals(2, Engine.tileShorts[1]);
        assertEquals(1, Engine.tileShorts[2]);
        // The test map's cell bytes follow x * y % 7.
        assertEquals(3 * 5 % 7, Engine.cellAttributes[5 * 20 + 3]);
        CGame.nextFrame();
        assertEquals(0x000000, Host.pixel(8, 8));         // tile 0 is left black
        assertEquals(0x808080, Host.pixel(24, 8));
        assertEquals(0x206020, Host.pixel(40, 8));
    }

    @Test
    public void cameraStaysOnTheMap() throws Exception {
        Host.load(63, 4, -1 & 255,                       // never left out as off screen
                63, 11, 1, 63, 62, 50, 50, 17,           // far past the corner of the 320 x 256 map
                63, 62, -4 & 255, -4 & 255, 17);
        CGame.nextFrame();
        CGame.nextFrame();
        // Clamped to the map size minus the screen size.
        assertEquals(320 - Engine.screenWidth, Engine.cameraX);
        assertEquals(256 - Engine.screenHeight, Engine.cameraY);
        CGame.nextFrame();
        assertEquals(0, Engine.cameraX);
        assertEquals(0, Engine.cameraY);
    }

    @Test
    public void anObjectReachingPastTheFootOfTheScreenStillRuns() throws Exception {
        Host.load(18, 0, -10 & 255, 8, 25, 3,           // sprite frame 3, 10 pixels above the foot
                63, 154, 0, 0, 4, 127, 17,               // its box reaches 31 pixels down
                0, 57, 5, 0xBF, 2, 142, 0, 2, 57,        // next frame: r57 = 5, string 0 = r57
                17, 5, 22, 0, 0);
        CGame.nextFrame();
        CGame.nextFrame();
        assertTrue(CGame.running);
        assertEquals("5", Engine.getString(0));
    }

    @Test
    public void cellsAndBoxesUseTileHeightForY() throws Exception {
        Host.load(63, 1, 1, 18, 0, 100, 0,              // 8 x 8 cells of 22 x 27 on the screen
                0, 0, 0, 45, 0,                          // the target is this object
                63, 29, 1, 63, 90, 2,                    // r1 = its y cell, r2 = the target's
                0xBF, 2, 142, 0, 2, 1, 0xBF, 2, 142, 0, 3, 2, 17, 5, 30, 0, 0);
        CGame.nextFrame();
        assertEquals(Engine.getString(0), Engine.getString(1));
        Host.load(63, 1, 1, 18, 0, 0, 0, 49, 0, 32, 0, 0, 17,   // another object runs from 32
                63, 156, 0, 127, 127, 127,               // next frame: any object in x 0-43, y 51?
                21, 0, 0xBF, 2, 142, 0, 2, 0, 17, 5, 27, 0, 0,
                18, 0, 48, 0, 63, 154, 0, 0, 127, 127, 17, 5, 42, 0, 0);   // (0, 48)-(31, 79)
        CGame.nextFrame();
        CGame.nextFrame();
        assertEquals("1", Engine.getString(0));
    }
}
