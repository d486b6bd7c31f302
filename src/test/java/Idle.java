import javax.microedition.midlet.MIDlet;

// The MIDlet that the tests' host starts: it does nothing, so that the tests drive the engine themselves.
public final class Idle extends MIDlet {
    /**
     * Empty, so the host starts no loop of its own.
     */
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
