/**
 * Calls its downloader's checkTimeout about once a second until stopRequested is set; an interrupt
 * skips one check but doesn't end the loop.
 */
final class WatchdogThread extends Thread {
    boolean stopRequested;
    private final HttpDownloader owner;

    WatchdogThread(HttpDownloader httpDownloader) {
        this.owner = httpDownloader;
    }

    @Override
    public final void run() {
        do {
            try {
                Thread.sleep(1000L);
                this.owner.checkTimeout();
            } catch (InterruptedException e) {
            }
        } while (!this.stopRequested);
    }
}
