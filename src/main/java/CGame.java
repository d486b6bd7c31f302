/*
 * Starts the game once, filling static Engine and ScriptInterpreter state from bundled resources,
 * then drives it from its own thread. That thread calls nextFrame, which advances the tick, runs
 * input and scripts unless they are asleep or held by a modal popup, repaints synchronously and
 * then counts down the flash, fade and popup overlays. Between frames the thread sleeps, until
 * destroyApp clears running; it then stops any sound and exits. openDialog shows an Alert over the
 * canvas, and commandAction stores OK as 1 and any other command as 0 in Engine.queryAnswer, then
 * notifies a thread waiting on that displayable.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts the engine and owns the game loop, sound and dialogs.
public final class CGame extends MIDlet implements Runnable, PlayerListener, CommandListener {
    static final int FADE_FRAMES = 8;
    static CGame instance;
    static MIDlet midlet;
    static MainCanvas canvas;
    static boolean running;
    static boolean soundEnabled = true;
    static SoundPlayer soundPlayer;

    protected final void startApp() {
        // startApp can run again after a pause, so the instance check makes every later call a
        // no-op.
        if (instance != null) {
            return;
        }
        instance = this;
        midlet = this;
        RecordCache.reloadStoreList();
        // The canvas must exist before loadGame, which reads the screen size from it.
        canvas = new MainCanvas();
        try {
            loadGame();
        } catch (IOException e) {
            e.printStackTrace();
            // If a resource fails to load, the MIDlet exits without ever showing the canvas.
            this.notifyDestroyed();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
        running = true;
        new Thread(this).start();
    }

    // The game's resources: /code, /sprites, /font, /strings and /m0; object 0 starts at pc 0.
    static void loadGame() throws IOException {
        Engine.screenWidth = canvas.getWidth();
        Engine.screenHeight = canvas.getHeight();
        Engine.layers = new Image[] {Image.createImage(Engine.screenWidth, Engine.screenHeight),
                Image.createImage(Engine.screenWidth, Engine.screenHeight)};
        Engine.code = Engine.readAll(Engine.openResource("/code"));
        Engine.sprites = new SpriteSheet("/sprites");
        Engine.fontSprites = new SpriteSheet("/font");
        Engine.font = new BitmapFont(Engine.fontSprites, 0);
        InputStream in = Engine.openResource("/strings");
        int count = Engine.readInt(in);
        // offsets holds running totals of the string lengths: lengths 3 and 5 give 0, 3, 8, and
        // stringChars gets 8 bytes.
        int[] offsets = new int[count + 1];
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) {
            offsets[i + 1] = offsets[i] + Engine.readInt(in);
            texts[i] = Engine.readString(in, 2, 1);
        }
        in.close();
        // These arrays must be in place before setString fills them.
        Engine.stringChars = new byte[offsets[count]];
        Engine.stringOffsets = offsets;
        Engine.stringCache = new int[count];
        for (int i = 0; i < count; i++) {
            Engine.setString(i, texts[i]);
        }
        Engine.switchScene(0);
        // The object tables are sized from Engine.maxObjects, read only after switchScene(0).
        ScriptInterpreter.objects = new ScriptInterpreter[Engine.maxObjects];
        ScriptInterpreter.orderIds = new short[Engine.maxObjects];
        ScriptInterpreter.sortKeys = new int[Engine.maxObjects];
        ScriptInterpreter.objects[0] = new ScriptInterpreter(0, (short)0);
        ScriptInterpreter.objectCount = 1;
        ScriptInterpreter.activeCount = 1;
        Engine.refreshRange(0, 31);
        Engine.selectLayer(Engine.pendingLayer);
    }

    public final void run() {
        while (running) {
            nextFrame();
            try {
                // The 50 ms pause comes on top of the frame's own work, so the loop runs at most
                // about 20 frames a second.
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
        // soundPlayer stays null unless initSound was called.
        if (soundPlayer != null) {
            soundPlayer.stopAll();
        }
        this.notifyDestroyed();
    }

    // one turn of the game loop: the scripts (unless asleep or held by a modal popup), then the screen
    static void nextFrame() {
        MainCanvas.tick++;
        // tick advances even when scripts are skipped, so setting sleepUntil to tick + 10 pauses
        // the scripts for ten frames.
        if (MainCanvas.tick >= MainCanvas.sleepUntil && !(Engine.popupActive && Engine.popupModal)) {
            MainCanvas.updateInput(false);
            ScriptInterpreter.updateObjects();
        }
        canvas.repaint();
        // serviceRepaints blocks until painting ends, so the overlays cleared below have already
        // been drawn this frame.
        canvas.serviceRepaints();
        // the overlays last one frame (flash), FADE_FRAMES frames (fade), popupDelay frames (popup)
        Engine.flashActive = false;
        // A fade starting at level 0 is drawn at levels 0 to 7 and ends on the eighth frame.
        if (Engine.fadeActive && ++Engine.fadeLevel == FADE_FRAMES) {
            Engine.fadeActive = false;
            Engine.fadeLevel = 0;
        }
        // A popupDelay of 3 ends the popup after three frames; a delay of 0 is never counted down
        // here.
        if (Engine.popupActive && Engine.popupDelay > 0 && --Engine.popupDelay == 0) {
            Engine.popupActive = false;
        }
    }

    static void initSound() {
        soundPlayer = new SoundPlayer();
    }

    // timeout in ms, 0 = until dismissed; the scripts stay paused until the canvas shows again
    static void openDialog(int textId, int timeout, int type) {
        Alert alert = new Alert(null, Engine.getString(textId), null, null);
        alert.setTimeout(timeout == 0 ? Alert.FOREVER : timeout);
        // When the alert closes, the canvas is shown again.
        Display.getDisplay(midlet).setCurrent(alert, canvas);
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The lock is on the displayable, so the notify reaches a thread waiting on that same
        // object.
        synchronized (displayable) {
            Engine.queryAnswer = command.getCommandType() == Command.OK ? 1 : 0;
            displayable.notify();
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        // running is read once per frame, so the loop ends after the current frame.
        running = false;
    }
}
