// A thread that waits for work, runs the subclass's fetch() and is idle again after onFinished().
abstract class BackgroundTask extends Thread {
    /**
     * Read by run to stop a repeating task after its current fetch.
     */
    boolean cancelled;
    private final boolean repeat;
    private boolean busy;

    BackgroundTask(boolean repeat) {
        this.repeat = repeat;
    }

    abstract void fetch();

    final synchronized void wake() {
        this.busy = true;
        this.notify();
    }

    /**
     * Also clears Engine.connectionActive.
     */
    protected final synchronized void onFinished() {
        this.busy = false;
        Engine.connectionActive = false;
    }

    @Override
    public final void run() {
        do {
            synchronized (this) {
                // Looping on busy covers spurious wakeups, and a wake() called before run starts
                // waiting is not lost.
                while (!this.busy) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // fetch runs outside the lock, so wake() is not blocked; unless fetch calls
            // onFinished, busy stays true and a repeating task fetches again at once.
            this.fetch();
        } while (this.repeat && !this.cancelled);
    }
}
