/*
 * Downloads the body of an HTTP POST request, following up to five redirects, and abandons a
 * transfer that stalls. request stores the URL, sets the pending state 30 and wakes the task.
 * fetch then opens the connection, sends the queued headers and reads the body, then returns the
 * state to 1 and calls onFinished. A WatchdogThread started in the constructor calls checkTimeout
 * every second, and fetch also calls it between reads. Both share lastActivity, which is zero when
 * no transfer is running and otherwise holds the time of the latest transfer step.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownloader extends BackgroundTask {
    private static boolean enabled = false;
    private HttpConnection connection;
    private int responseCode = -1;
    private int savedCode = -1;
    private String url;
    private int bytesRead;
    private boolean aborted;
    /**
     * 1 means idle and 30 means a request is waiting; fetch does network work only in state 30.
     */
    private int state;
    private Vector headerNames = new Vector();
    private Vector headerValues = new Vector();
    private WatchdogThread watchdog;
    /**
     * Milliseconds of the latest transfer step; zero disarms the timeout check.
     */
    private long lastActivity = 0;

    public HttpDownloader() {
        super(true);
        this.state = 1;
        this.connection = null;
        this.aborted = false;
        // The watchdog keeps polling for the object's lifetime until stopWatchdog is called.
        this.watchdog = new WatchdogThread(this);
        this.watchdog.start();
        this.start();
    }

    public final void request(String url) {
        this.url = url;
        this.state = 30;
        this.wake();
    }

    /**
     * Only asks the watchdog to end; it sees the flag after its current one-second sleep.
     */
    protected final void stopWatchdog() {
        if (this.watchdog != null) {
            this.watchdog.stopRequested = true;
            this.watchdog = null;
        }
    }

    /**
     * Abandons the transfer. It closes the connection ignoring errors, returns to idle, reports
     * completion through onFinished and clears lastActivity so the watchdog stops firing.
     */
    private void resetConnection() {
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Throwable e) {
        }
        this.connection = null;
        this.savedCode = -1;
        Engine.connectionActive = false;
        this.state = 1;
        this.onFinished();
        this.lastActivity = 0;
    }

    /**
     * Returns true and resets the connection once more than 20 seconds have passed since the last
     * activity. Example: lastActivity 1000 and now 21001 give 20001, which times out, while 21000
     * does not. It runs on the watchdog thread as well as inside fetch.
     */
    final boolean checkTimeout() {
        long now = System.currentTimeMillis();
        long delta = now - this.lastActivity;
        if (this.lastActivity == 0) {
            return false;
        }
        if (delta > 20000) {
            this.resetConnection();
            return true;
        }
        return false;
    }

    public final void fetch() {
        byte[] receivedData = null;
        // Each pass makes one request; only a 301, 302 or 307 response continues with the Location
        // URL, so at most five requests are made.
        for (int redirects = 0; redirects < 5; ++redirects) {
            // Spaces in the URL are sent as '+'.
            this.url = this.url.replace(' ', '+');
            switch (this.state) {
                case 30:
                    this.responseCode = -1;
                    if (this.connection != null) {
                        try {
                            this.connection.close();
                        } catch (Exception ex) {
                        }
                    }
                    try {
                        // If the open fails, resetConnection reports completion and returns to
                        // idle. The break leaves responseCode at -1, so the loop below ends.
                        this.connection = (HttpConnection) Connector.open(this.url, Connector.READ_WRITE);
                    } catch (SecurityException ex) {
                        Engine.connectionActive = false;
                        this.resetConnection();
                        this.connection = null;
                        Globals.connectionAttempted = true;
                        break;
                    } catch (Throwable t) {
                        Engine.connectionActive = false;
                        this.resetConnection();
                        this.connection = null;
                        Globals.connectionAttempted = true;
                        break;
                    }
                    Globals.connectionAttempted = true;
                    // Arms the timeout as soon as a connection exists.
                    this.lastActivity = System.currentTimeMillis();
                    try {
                        String temp;
                        if (Engine.userAgent != null) {
                            this.connection.setRequestProperty("User-Agent", Engine.userAgent);
                        }
                        this.connection.setRequestMethod("POST");
                        this.connection.setRequestProperty("Connection", "Close");
                        // Queued header values have spaces replaced by '+' and empty values are
                        // dropped. Both queues are then emptied, so a redirected request does not
                        // resend them.
                        for (int i = 0; i < this.headerNames.size(); ++i) {
                            temp = (String) this.headerValues.elementAt(i);
                            temp = temp.replace(' ', '+');
                            if (temp.length() == 0) continue;
                            this.connection.setRequestProperty((String) this.headerNames.elementAt(i), temp);
                        }
                        this.headerNames.removeAllElements();
                        this.headerValues.removeAllElements();
                        if (this.checkTimeout()) {
                            break;
                        }
                    } catch (Throwable throwable) {
                        try {
                            this.connection.close();
                        } catch (Exception exception) {
                        }
                        this.connection = null;
                        break;
                    }
                    this.bytesRead = 0;
                    try {
                        InputStream in;
                        if ((in = this.connection.openInputStream()) == null) {
                            this.connection.close();
                            this.connection = null;
                            break;
                        }
                        if (this.checkTimeout()) {
                            break;
                        }
                        // A cancellation of the base task jumps to the catch below, which still
                        // records the response code before dropping the connection.
                        if (super.cancelled) {
                            throw new IOException("");
                        }
                        int len;
                        if ((len = (int) this.connection.getLength()) > 0) {
                            ByteArrayOutputStream received = new ByteArrayOutputStream();
                            // With a known length the body is read in pieces of a fifth of it,
                            // capped at 4096 bytes. For example, 100000 bytes are read 4096 at a
                            // time and 12 bytes two at a time.
                            int chunk = len / 5;
                            if (chunk == 0) {
                                // bodies shorter than five bytes are read in one piece
                                chunk = len;
                            }
                            byte[] buffer = new byte[chunk < 4096 ? chunk : 4096];
                            int count = 0;
                            // Stops when len bytes have arrived or read returns -1. lastActivity
                            // is refreshed before each read, so the 20-second limit applies to
                            // each read rather than to the whole body.
                            for (int offset = 0; offset != len && count != -1; offset += count) {
                                this.lastActivity = System.currentTimeMillis();
                                int toRead = buffer.length;
                                if (toRead > len - offset) {
                                    toRead = len - offset;
                                }
                                count = in.read(buffer, 0, toRead);
                                if (this.checkTimeout()) {
                                    break;
                                }
                                if (count > 0) {
                                    received.write(buffer, 0, count);
                                    this.bytesRead += count;
                                }
                            }
                            receivedData = received.toByteArray();
                        } else {
                            // Without a known length the body is read a byte at a time until end
                            // of stream.
                            int b;
                            ByteArrayOutputStream received = new ByteArrayOutputStream();
                            while (true) {
                                this.lastActivity = System.currentTimeMillis();
                                if ((b = in.read()) < 0) {
                                    break;
                                }
                                received.write(b);
                                ++this.bytesRead;
                                if (this.checkTimeout()) {
                                    break;
                                }
                            }
                            receivedData = received.toByteArray();
                        }
                        in.close();
                        // The response code, read after the body, decides below whether to follow
                        // a redirect.
                        this.responseCode = this.connection.getResponseCode();
                        break;
                    } catch (Throwable t) {
                        try {
                            this.responseCode = this.connection.getResponseCode();
                            this.connection.close();
                        } catch (Exception ex) {
                        }
                        this.connection = null;
                        break;
                    }
                default:
                    break;
            }

            switch (this.responseCode) {
                case HttpConnection.HTTP_MOVED_PERM:
                case HttpConnection.HTTP_MOVED_TEMP:
                case HttpConnection.HTTP_TEMP_REDIRECT:
                    try {
                        // Following a redirect keeps state 30 so the next pass opens the new URL;
                        // if the header can't be read, the loop ends.
                        this.url = this.connection.getHeaderField("location");
                        continue;
                    } catch (Exception ex) {
                        break;
                    }
                default:
                    break;
            }
            break;
        }
        // Whatever the outcome, fetch ends idle, reports completion and disarms the timeout.
        this.state = 1;
        this.onFinished();
        this.lastActivity = 0;
    }
}
