import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

// The test resources' /strings: "Hello", "World", then six empty slots, each of 64 characters.
public class TextTest {
    @Test
    public void stringOpsJoinConvertCompareCopyAndClear() throws Exception {
        Host.load(63, 13, 2, 3,                          // s0 = s0 + s1 + "|"
                63, 142, 0, 4, 123,                      // s2 = "123"
                63, 177, 0, 4, 10, 0, 1, 0xBF, 2, 142, 0, 4, 0,   // s2 = value of s2 + 1
                63, 127, 2, 3, 21, 1, 0xBF, 2, 142, 0, 5, 1,      // s3 = s0 compared with s1
                63, 177, 2, 2, 0xBF, 2, 142, 0, 6, 2,    // s4 = value of s0
                63, 194, 12, 3, 10, 11,                  // r10 = width of s1
                63, 80, 7, 3, 63, 79, 3,                 // s5 = s1, s1 = "|"
                63, 194, 12, 3, 12, 13,                  // r12 = width of s1
                0xBF, 2, 142, 0, 8, 10, 0xBF, 2, 142, 0, 9, 12, 17);   // s6 = r10, s7 = r12
        CGame.nextFrame();
        assertEquals("HelloWorld|", Engine.getString(0));
        assertEquals("124", Engine.getString(2));
        // Comparison gives the difference of the first differing characters: 'H' - 'W' = -15.
        assertEquals(Integer.toString('H' - 'W'), Engine.getString(3));
        // "HelloWorld|" is not a number, so its value is 0.
        assertEquals("0", Engine.getString(4));
        assertEquals("World", Engine.getString(5));
        assertEquals("|", Engine.getString(1));
        // "World" must be wider than "|".
        assertTrue(Engine.stringValue(6) > Engine.stringValue(7));
        assertEquals(Engine.font.charAdvance('|'), Engine.stringValue(7));
        // Setting a string longer than its slot keeps only the first 64 characters.
        Engine.setString(2, "a text longer than the sixty-four characters of its slot, cut to fit");
        assertEquals(64, Engine.getString(2).length());
    }

    private static TextBox query(Command answer, String typed) throws Exception {
        // The text entry op blocks its frame until answered, so the frame runs on its own thread.
        Thread frame = new Thread() {
            public void run() {
                CGame.nextFrame();
            }
        };
        frame.start();
        // Waits up to 100 × 20 ms = 2 s for the TextBox to appear.
        for (int i = 0; i < 100 && !(Host.display.getCurrent() instanceof TextBox); i++) {
            Thread.sleep(20);
        }
        TextBox box = (TextBox)Host.display.getCurrent();
        box.setString(typed);
        // Answers as the user would, which lets the blocked frame finish.
        CGame.instance.commandAction(answer, box);
        frame.join(3000);
        // Display.setCurrent takes effect on MicroEmulator's event thread
        for (int i = 0; i < 100 && Host.display.getCurrent() != CGame.canvas; i++) {
            Thread.sleep(20);
        }
        return box;
    }

    @Test
    public void textEntryOkStoresTheTextAndCancelLeavesIt() throws Exception {
        Host.load(63, 147, 1, 0, 2, 3, 20,               // ask with title s0 and text s1, at most 20
                21, 0, 0xBF, 2, 142, 0, 4, 0, 17,        // s2 = result
                5, 0, 0, 0);
        TextBox box = query(new Command("OK", Command.OK, 1), "Ann");
        assertEquals("Hello", box.getTitle());
        assertEquals(20, box.getMaxSize());
        assertEquals("Ann", Engine.getString(1));
        assertEquals("1", Engine.getString(2));
        assertEquals(CGame.canvas, Host.display.getCurrent());
        // Cancel leaves s1 as "Ann" and gives result 0.
        query(new Command("Cancel", Command.CANCEL, 1), "Bob");
        assertEquals("Ann", Engine.getString(1));
        assertEquals("0", Engine.getString(2));
    }

    @Test
    public void jadPropertiesReachStringsAndAMissingOneGivesZero() throws Exception {
        Host.load(63, 240, 123, 2, 3, 21, 0,             // s1 = the property named by s0
                63, 240, 125, 'N', 'o', 'n', 'e', 0, 4, 21, 1,    // s2 = property "None"
                0xBF, 2, 142, 0, 5, 0, 0xBF, 2, 142, 0, 6, 1, 17);
        Engine.setString(0, "MIDlet-Vendor");
        CGame.nextFrame();
        // The test JAD gives MIDlet-Vendor the value "CGame", and the result is 1.
        assertEquals("CGame", Engine.getString(1));
        assertEquals("1", Engine.getString(3));
        // A missing property leaves the target string empty and gives 0.
        assertEquals("", Engine.getString(2));
        assertEquals("0", Engine.getString(4));
    }
}
