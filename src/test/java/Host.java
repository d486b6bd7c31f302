import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

// MicroEmulator without a window, and the engine started as CGame.startApp starts it, but without
// the loop thread: a test runs the frames itself with CGame.nextFrame(). The game is the example
// one, with the test resources beside it: /strings (eight slots of 64), /m1, /s.map, /0 and /1.
final class Host {
    static Display display;

    // Loads the game again, with object 0 running the given script from pc 0.
    static void load(int... script) throws Exception {
        if (CGame.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "cgame.jad", "Idle"});
            CGame.instance = new CGame();
            CGame.midlet = CGame.instance;
            CGame.canvas = new MainCanvas();
            display = Display.getDisplay(CGame.midlet);
            display.setCurrent(CGame.canvas);
        }
        RecordCache.reloadStoreList();
        // Resets fields that an earlier test may have left set.
        Engine.cameraX = 0;
        Engine.cameraY = 0;
        Engine.cameraReady = false;
        Engine.popupActive = false;
        Engine.fadeActive = false;
        Engine.statusText = null;
        MainCanvas.sleepUntil = 0;
        CGame.loadGame();
        CGame.running = true;
        // Replaces the code after loadGame, so that only the given script runs.
        Engine.code = new byte[script.length];
        for (int i = 0; i < script.length; i++) {
            Engine.code[i] = (byte)script[i];
        }
    }

    // The colour of a pixel of the frame that the canvas shows.
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Engine.layers[Engine.activeLayer].getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so results compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
