/*
 * Plays one MIDI resource at a time through the MMAPI, looping it the number of times given at
 * construction. play does nothing while the static enabled switch is off. Otherwise startPlayback
 * first releases any current player and stream, then opens the resource and realizes and starts a
 * new player. stop releases without starting anything.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    private String resourcePath = null;
    static boolean enabled = true;
    public static int lastId = 0;
    private String mimeType;
    private int loopCount;
    private Player player = null;
    private InputStream stream = null;

    public MidiPlayer(int loops) {
        this.loopCount = loops;
    }

    public final void play(String path) {
        this.mimeType = "audio/midi";
        if (MidiPlayer.enabled) {
            this.startPlayback(path);
        }

    }

    /**
     * Synchronized so two starts on this object run one after the other. Load and media errors are
     * only printed, and the next start or stop releases whatever was opened.
     */
    private synchronized void startPlayback(String assetName) {
        this.release();
        this.resourcePath = assetName;
        MidiPlayer self = this;
        self.player = null;
        if (self.resourcePath != null) {
            try {
                self.stream = self.getClass().getResourceAsStream(self.resourcePath);
                self.player = Manager.createPlayer(self.stream, self.mimeType);
                self.player.realize();
                VolumeControl ctrl;
                (ctrl = (VolumeControl) ((Controllable) self.player).getControl("VolumeControl")).setLevel(80);
                self.player.setLoopCount(self.loopCount);
                self.player.start();
            } catch (IOException e) {
                IOException ioe = e;
                e.printStackTrace();
            } catch (MediaException e) {
                MediaException me = e;
                ((Throwable) e).printStackTrace();
            }
        }

    }

    private void release() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }

        if (this.stream != null) {
            // Close failures are ignored, so a failed close still lets the fields be cleared.
            try {
                this.stream.close();
            } catch (Exception e) {
            }

            this.stream = null;
        }

        this.resourcePath = null;
    }

    public final void stop() {
        this.release();
    }
}
