/*
 * Plays sounds packaged as resources named '/0', '/1' and so on, chosen through a track map read
 * from '/s.map'. The map gives a sound index for each track number and a format code for each
 * sound, which setMimeType turns into a MIME type. The constructor realizes one player per sound.
 * play, however, builds a new shared currentPlayer for each request, closes the previous one, and
 * applies the shared volume and loop count. stopAll, getPosition and setPosition act on that
 * shared player.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private static int loopCount = 1;
    private static boolean stopped = false;
    private Player[] players;
    private static Player currentPlayer;
    private static byte[] trackIds;
    private static byte[] trackTypes;
    /**
     * Number of entries in trackIds; play ignores track numbers at or above it.
     */
    private static byte mapSize;
    private static byte typeCount;
    /**
     * Shared between setMimeType and createPlayer, so it must be set just before each player is
     * created.
     */
    private static String mimeType = "0";
    private int pendingTrack = -1;
    private int currentIndex = -1;
    private static int volume = 100;

    public SoundPlayer() {
        try {
            InputStream mapStream = Engine.openResource("/s.map");
            // The map is a count byte followed by that many sound indices, then a count byte
            // followed by that many format codes.
            trackIds = new byte[mapSize = (byte)mapStream.read()];
            for (int i = 0; i < mapSize; ++i) {
                trackIds[i] = (byte)mapStream.read();
            }
            trackTypes = new byte[typeCount = (byte)mapStream.read()];
            for (int j = 0; j < typeCount; ++j) {
                trackTypes[j] = (byte)mapStream.read();
            }
            mapStream.close();
        }
        catch (Exception e) {
            // A failure while reading the map leaves players null or typeCount zero, so play
            // returns early.
            return;
        }
        this.players = new Player[typeCount];
        for (int i = 0; i < typeCount; ++i) {
            SoundPlayer.setMimeType(i);
            try {
                InputStream source = Engine.openResource(new StringBuffer().append("/").append(Integer.toString(i)).toString());
                this.players[i] = Manager.createPlayer(source, mimeType);
                this.players[i].realize();
                this.players[i].addPlayerListener(CGame.instance);
            }
            catch (Exception e) {
                // One failing sound ends the set-up and leaves the later players null.
                return;
            }
        }
        loopCount = 1;
        volume = 100;
    }

    private static void setMimeType(int typeIndex) {
        // Format codes 6, 8, 7, 3 and 9 map to MIDI, MP3, WAV, tone sequence and AMR; any other
        // code keeps the previous mimeType.
        switch (trackTypes[typeIndex]) {
            case 6: {
                mimeType = "audio/midi";
                break;
            }
            case 8: {
                mimeType = "audio/mpeg";
                break;
            }
            case 7: {
                mimeType = "audio/x-wav";
                break;
            }
            case 3: {
                mimeType = "audio/x-tone";
                break;
            }
            case 9: {
                mimeType = "audio/amr";
                break;
            }
        }
    }

    public final void play(int trackIndex) {
        if (typeCount == 0) {
            return;
        }
        if (trackIndex >= mapSize) {
            return;
        }
        if (stopped) {
            return;
        }
        // A negative track number stops the current sound if it is playing instead of starting
        // one.
        if (trackIndex < 0) {
            if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                try {
                    currentPlayer.stop();
                    return;
                }
                catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            return;
        }
        // A track number maps through trackIds to a sound index, which is played only if it has a
        // preloaded player.
        int soundIndex = trackIds[trackIndex];
        if (soundIndex < 0 || soundIndex >= typeCount) {
            return;
        }
        if (this.players == null || this.players[soundIndex] == null) {
            return;
        }
        this.startPlayer(soundIndex);
    }

    public final void startPlayer(int soundIndex) {
        // Only one sound plays at a time; the previous player is closed before a new one is built
        // from the sound's resource.
        if (currentPlayer != null) {
            try {
                currentPlayer.close();
                currentPlayer = null;
            }
            catch (Exception e) {
            }
        }
        if (currentPlayer == null) {
            SoundPlayer.setMimeType(soundIndex);
            try {
                InputStream source = Engine.openResource(new StringBuffer().append("/").append(Integer.toString(soundIndex)).toString());
                currentPlayer = Manager.createPlayer(source, mimeType);
                try {
                    // Realize and prefetch failures are ignored, and start below still runs.
                    currentPlayer.realize();
                    currentPlayer.prefetch();
                }
                catch (Exception e) {
                }
                currentPlayer.addPlayerListener(CGame.instance);
                source.close();
                System.gc();
            }
            catch (Exception e) {
            }
            if (currentPlayer == null) {
                return;
            }
            try {
                currentPlayer.getControl("MIDIControl");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        VolumeControl volumeControl = (VolumeControl)currentPlayer.getControl("VolumeControl");
        if (volumeControl != null) {
            volumeControl.setLevel(volume);
        }
        // The static volume and loop count apply to every newly started sound.
        currentPlayer.setLoopCount(loopCount);
        try {
            currentPlayer.start();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        stopped = false;
    }

    /**
     * An exception from any stop ends the remaining stops.
     */
    public final void stopAll() {
        try {
            if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                currentPlayer.stop();
            }
            for (int n = 0; n < typeCount; ++n) {
                if (this.players == null || this.players[n] == null || this.players[n].getState() != Player.STARTED) continue;
                this.players[n].stop();
            }
        }
        catch (Exception e) {
        }
    }

    public static void setLoopCount(int count) {
        loopCount = count;
    }

    public static int getPosition() {
        int result;
        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
            // Media time is in microseconds, so 2500000 reports 2500 milliseconds; -1 means
            // nothing is playing.
            result = (int)(currentPlayer.getMediaTime() / 1000);
        } else {
            result = -1;
        }
        return result;
    }

    public static void setPosition(int position) {
        try {
            // Takes milliseconds; with no current player the exception is swallowed.
            currentPlayer.setMediaTime(position * 1000);
        }
        catch (Exception e) {
        }
    }
}
