/*
 * Tests RecordCache and the save and load ops against MicroEmulator's in-memory record stores. The
 * helpers write records through RecordCache.writeRecord and encode them with Engine's
 * little-endian writers. This is the same format in which RecordCache reads an app list (version,
 * count, then per app a name, code, type and one more int) and a resource list (count, then per
 * entry a name, an int, an offset and a length into the data store). The tests cover a save and
 * load round trip, a load with no save, resources packed raw or deflated, removing an app, and an
 * app list of another version.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StorageTest {
    /**
     * Each write must return 0; every test builds its records through this helper.
     */
    private static void write(String store, ByteArrayOutputStream data) {
        assertEquals(0, RecordCache.writeRecord(store, data.toByteArray(), 0, data.size(), true));
    }

    /**
     * Each app's type is written as 100 plus its code, which is why app 5 later reports type 105.
     */
    private static void writeAppList(int version, int... codes) {
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        Engine.writeInt(list, version);
        Engine.writeInt(list, codes.length);
        for (int i = 0; i < codes.length; i++) {
            Engine.writeString(list, "Game " + codes[i], 2, 1);
            Engine.writeInt(list, codes[i]);
            Engine.writeInt(list, 100 + codes[i]);
            Engine.writeInt(list, 0);
        }
        write("applist", list);
    }

    /**
     * listRecordStores returns null when no store exists, so null is mapped to an empty list.
     */
    private static List stores() {
        String[] names = RecordStore.listRecordStores();
        return Arrays.asList(names == null ? new String[0] : names);
    }

    @Test
    public void saveThenLoadThroughTheOps() throws Exception {
        // r0 and r1 hold the save and load results, both expected to be 1. Word 3 returns to 77
        // and strings 0 and 1 return to "Hello" and "World", even though the script changed them
        // between the save and the load.
        Host.load(63, 2, 77, 3,                          // persistent word 3 = 77
                63, 50, 0, 2, 2,                         // the save holds strings 0 and 1
                63, 38, 0, 21, 0,                        // save: r0 = result
                63, 2, 0, 3, 63, 142, 0, 2, 5,           // word 3 = 0, string 0 = "5"
                63, 38, 1, 21, 1,                        // load: r1 = result
                63, 3, 2, 3,                             // r2 = word 3
                0xBF, 2, 142, 0, 4, 0, 0xBF, 2, 142, 0, 5, 1, 0xBF, 2, 142, 0, 6, 2,   // strings 2-4 = r0-r2
                17);
        CGame.nextFrame();
        assertEquals("1", Engine.getString(2));
        assertEquals("1", Engine.getString(3));
        assertEquals("77", Engine.getString(4));
        assertEquals("Hello", Engine.getString(0));
        assertEquals("World", Engine.getString(1));
        assertFalse(Engine.loading);
    }

    @Test
    public void loadWithNoSaveGivesZero() throws Exception {
        if (stores().contains("c4m0")) {
            RecordStore.deleteRecordStore("c4m0");
        }
        Host.load(63, 38, 1, 21, 0, 0xBF, 2, 142, 0, 4, 0, 17);
        CGame.nextFrame();
        assertEquals("0", Engine.getString(2));
    }

    @Test
    public void openResourceGivesAPngAsItIsAndInflatesTheRest() throws Exception {
        Host.load(17);
        byte[] png = Engine.readAll(Engine.openResource("/sprites.png"));
        byte[] level = "level data, level data, level data".getBytes();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(png);
        DeflaterOutputStream deflater = new DeflaterOutputStream(data);
        deflater.write(level);
        deflater.close();
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        Engine.writeInt(entries, 2);
        Engine.writeString(entries, "image.png", 1, 1);
        Engine.writeInt(entries, 0);
        Engine.writeInt(entries, 0);
        Engine.writeInt(entries, png.length);
        Engine.writeString(entries, "level", 1, 1);
        Engine.writeInt(entries, 0);
        Engine.writeInt(entries, png.length);
        Engine.writeInt(entries, data.size() - png.length);
        write("app_7list", entries);
        write("app_70", data);
        assertArrayEquals(png, Engine.readAll(RecordCache.openResource(7, "/image.png")));
        assertArrayEquals(level, Engine.readAll(RecordCache.openResource(7, "/Level")));
        assertEquals(null, RecordCache.openResource(7, "/none"));
    }

    @Test
    public void removeAppDeletesItsStoresAndItsSave() throws Exception {
        Host.load(17);
        writeAppList(0, 5, 6);
        ByteArrayOutputStream some = new ByteArrayOutputStream();
        some.write(1);
        String[] names = {"app_5list", "app_5reg", "app_50", "app_51", "c4m5", "app_6list"};
        for (int i = 0; i < names.length; i++) {
            write(names[i], some);
        }
        RecordCache.loadAppList();
        assertEquals(105, RecordCache.getAppType(5));
        assertTrue(RecordCache.removeApp(5));
        for (int i = 0; i < 5; i++) {
            assertFalse(names[i], stores().contains(names[i]));
        }
        assertTrue(stores().contains("app_6list"));
        RecordCache.loadAppList();
        assertEquals(-1, RecordCache.getAppType(5));
        assertEquals(106, RecordCache.getAppType(6));
        assertFalse(RecordCache.removeApp(5));
    }

    @Test
    public void appListOfAnotherVersionClearsAllButTheIaStores() throws Exception {
        Host.load(17);
        ByteArrayOutputStream some = new ByteArrayOutputStream();
        some.write(1);
        RecordStore.openRecordStore("keepIA", true).closeRecordStore();   // RecordCache writes lower case only
        write("app_9list", some);
        writeAppList(1, 9);
        RecordCache.loadAppList();
        assertEquals(Arrays.asList(new String[] {"keepIA"}), stores());
        assertEquals(-1, RecordCache.getAppType(9));
        assertEquals(1000038, RecordCache.getAppType(0));
    }
}
