/*
 * Hands a URL to the platform through MIDlet.platformRequest on its own thread once started,
 * ignoring a ConnectionNotFoundException.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

final class UrlLauncher extends Thread {
    private final MIDlet midlet;
    private final String url;

    UrlLauncher(MIDlet midlet, String url) {
        this.midlet = midlet;
        this.url = url;
    }

    public final void run() {
        try {
            this.midlet.platformRequest(this.url);
        } catch (ConnectionNotFoundException e) {
        }
    }
}
