import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

// The test resources' /s.map maps track 0 to sound 1 (MIDI) and track 1 to sound 0 (WAV).
// (MicroEmulator's WAV player always reports its state as CLOSED.)
public class SoundTest {
    /**
     * Reads SoundPlayer's static currentPlayer by reflection, which is why get takes null.
     */
    private static Player current() throws Exception {
        Field field = SoundPlayer.class.getDeclaredField("currentPlayer");
        field.setAccessible(true);
        return (Player)field.get(null);
    }

    @Test
    public void aTrackPlaysTheSoundItIsMappedTo() throws Exception {
        Host.load(63, 198, 4, 1, 63, 198, 0, 0, 17,     // sound on, play track 0
                63, 198, 6, 21, 0, 0xBF, 2, 142, 0, 2, 0, 17);   // string 0 = position
        CGame.nextFrame();
        assertEquals("audio/midi", current().getContentType());
        assertEquals(Player.STARTED, current().getState());
        // Gives the MIDI player time to advance, so the position read on the next frame is above
        // zero.
        Thread.sleep(300);
        CGame.nextFrame();
        assertTrue(Engine.stringValue(0) > 0);
    }

    @Test
    public void soundOffStopsItAndThenNothingPlays() throws Exception {
        Host.load(63, 198, 4, 1, 63, 198, 0, 0, 17,     // sound on, play track 0
                63, 198, 4, 0, 63, 198, 0, 1, 17);       // sound off, play track 1
        CGame.nextFrame();
        Player midi = current();
        assertEquals("audio/midi", midi.getContentType());
        assertEquals(Player.STARTED, midi.getState());
        CGame.nextFrame();
        // Sound off keeps the same player instead of starting track 1's WAV, so the stopped player
        // is still current.
        assertEquals(midi, current());
        assertTrue(midi.getState() != Player.STARTED);
        // With nothing playing, the position is reported as -1.
        assertEquals(-1, SoundPlayer.getPosition());
    }
}
