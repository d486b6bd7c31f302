/*
 * Stores and reads named byte blobs in MIDP record stores and keeps an index of installed apps on
 * top of them. recordNames caches the names of existing stores. readRecord, writeRecord and
 * deleteStore consult it, so reloadStoreList must run before them; writeRecord and deleteAppStores
 * refresh it afterwards. The app index lives in the 'applist' store as parallel arrays of name,
 * code, type and size. Each app's resources are packed into numbered stores 'app_<code>0',
 * 'app_<code>1' and so on, found through a directory in 'app_<code>list', and findResource
 * decompresses an entry unless it is PNG data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordCache {
    /**
     * Names of existing record stores as last listed; null until reloadStoreList runs.
     */
    private static Vector recordNames;
    /**
     * Parallel arrays where index i of each describes one app; all four are null when no list is
     * loaded.
     */
    private static String[] appNames;
    private static int[] appCodes;
    private static int[] appTypes;
    private static int[] appSizes;

    // Waits about 100 ms regardless of the argument.
    private static void pause(int millis) {
        try {
            long deadline = System.currentTimeMillis() + 100;
            while (System.currentTimeMillis() <= deadline) {
                Thread.yield();
                Thread.sleep(50);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tries up to three times with a pause between attempts, and skips the delete when the cached
     * list lacks the name. After three failures one last delete is made with errors ignored. The
     * cached list is not refreshed here.
     */
    private static boolean deleteStore(String name, boolean force) {
        boolean deleted = false;
        for (int attempt = 0; attempt < 3; attempt++) {
            deleted = false;
            try {
                if (recordNames.contains(name)) {
                    RecordStore.deleteRecordStore(name);
                }
                deleted = true;
                break;
            } catch (Exception e) {
                pause(100);
            }
        }

        if (!deleted) {
            try {
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }
        }
        return true;
    }

    public static int writeRecord(String name, byte[] data, int offset, int length, boolean replace) {
        // Names are case-insensitive and a leading '/' is dropped, so '/Save' and 'save' name the
        // same store.
        String recordName = name.toLowerCase();
        if (recordName.charAt(0) == '/') {
            recordName = recordName.substring(1);
        }
        // Deleting an existing store first means the record written below starts in a fresh store.
        if (recordNames.contains(recordName)) {
            deleteStore(recordName, false);
        }

        RecordStore store = null;
        // Status codes: 0 written, 3 store full, 4 illegal argument, 5 any other error. Only 5 is
        // retried, up to three attempts in all.
        int status = 5;
        for (int attempt = 0; attempt < 3; attempt++) {
            try {
                store = RecordStore.openRecordStore(recordName, true);
                if (store.getNumRecords() > 0) {
                    store.setRecord(0, data, 0, length);
                } else {
                    store.addRecord(data, 0, length);
                }
                status = 0;
            } catch (RecordStoreFullException e) {
                status = 3;
            } catch (IllegalArgumentException e) {
                status = 4;
            } catch (Exception e) {
                status = 5;
            }

            if (status == 0 || status == 3 || status == 4) {
                break;
            }

            pause(100);
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // Refreshes the cached list so readRecord can see a newly created store.
        reloadStoreList();
        return status;
    }

    public static InputStream openStream(String name) {
        byte[] data = readRecord(name);
        if (data == null) {
            return null;
        }
        return new ByteArrayInputStream(data);
    }

    public static void reloadStoreList() {
        recordNames = new Vector();
        String[] stores = RecordStore.listRecordStores();
        if (stores != null) {
            for (int i = 0; i < stores.length; i++) {
                recordNames.addElement(stores[i]);
            }
        }
    }

    public static byte[] readRecord(String name) {
        String recordName = name.toLowerCase();
        if (recordName.charAt(0) == '/') {
            recordName = recordName.substring(1);
        }
        // Returns null for a name missing from the cached list, and for any error while reading.
        if (!recordNames.contains(recordName)) {
            return null;
        }
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, false);
            // The ID just before the next one to be assigned is the most recently added record.
            int recordId = store.getNextRecordID() - 1;
            byte[] data = store.getRecord(recordId);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the absolute code, so -7 and 7 both give 'app_7'.
     */
    private static String storeNameFor(int appCode) {
        int code = appCode;
        if (code < 0) {
            code = -code;
        }
        return new StringBuffer().append("app_").append(code).toString();
    }

    /**
     * Code 0 falls back to 1000038 when it is not listed; any other unlisted code gives -1.
     */
    public static int getAppType(int appCode) {
        if (appTypes == null) {
            if (appCode == 0) {
                return 1000038;
            }
            return -1;
        }
        for (int i = 0; i < appTypes.length; i++) {
            if (appCodes[i] == appCode) {
                return appTypes[i];
            }
        }
        if (appCode == 0) {
            return 1000038;
        }
        return -1;
    }

    public static void loadAppList() {
        // A missing 'applist' store leaves all four arrays null.
        appNames = null;
        appCodes = null;
        appTypes = null;
        appSizes = null;
        try {
            InputStream stream = openStream("applist");
            if (stream == null) {
                return;
            }
            // The list must begin with a zero int. Any other value, like any read error, wipes the
            // stores through resetAppStores.
            if (Engine.readInt(stream) != 0) {
                resetAppStores();
                return;
            }
            int count = Engine.readInt(stream);
            appNames = new String[count];
            appCodes = new int[count];
            appTypes = new int[count];
            appSizes = new int[count];
            for (int i = 0; i < count; i++) {
                appNames[i] = Engine.readString(stream, 2, 1);
                appCodes[i] = Engine.readInt(stream);
                appTypes[i] = Engine.readInt(stream);
                appSizes[i] = Engine.readInt(stream);
            }
        } catch (Exception e) {
            resetAppStores();
        }
    }

    /**
     * Writes the layout loadAppList reads: a zero int, the count, then per app its name string and
     * three ints. The in-memory arrays are replaced before writing, so they hold the new list even
     * when the write fails and false is returned.
     */
    private static boolean saveAppList(String[] names, int[] codes, int[] types, int[] sizes) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Engine.writeInt(stream, 0);
        Engine.writeInt(stream, names.length);
        for (int i = 0; i < names.length; i++) {
            Engine.writeString(stream, names[i], 2, 1);
            Engine.writeInt(stream, codes[i]);
            Engine.writeInt(stream, types[i]);
            Engine.writeInt(stream, sizes[i]);
        }
        appNames = names;
        appCodes = codes;
        appTypes = types;
        appSizes = sizes;
        byte[] data = stream.toByteArray();
        if (writeRecord("applist", data, 0, data.length, true) == 0) {
            return true;
        }
        return false;
    }

    public static boolean removeApp(int appCode) {
        int index;
        String appName = "";
        if (appCodes != null) {
            for (index = 0; index < appCodes.length; index++) {
                if (appCodes[index] == appCode) {
                    appName = appNames[index];
                    break;
                }
            }
        }
        // An unknown code leaves the name empty and nothing is removed.
        if (appName.length() == 0) {
            return false;
        }

        String storePrefix = storeNameFor(appCode);
        String[] names = appNames;
        int[] codes = appCodes;
        int[] types = appTypes;
        int[] sizes = appSizes;
        // The new arrays are one entry shorter and receive every entry whose code differs.
        String[] newNames = new String[names.length - 1];
        int[] newCodes = new int[codes.length - 1];
        int[] newTypes = new int[codes.length - 1];
        int[] newSizes = new int[codes.length - 1];
        int out = 0;
        for (index = 0; index < codes.length; index++) {
            if (codes[index] != appCode) {
                newNames[out] = names[index];
                newCodes[out] = codes[index];
                newTypes[out] = types[index];
                newSizes[out] = sizes[index];
                out++;
            }
        }
        // The 'c4m' store name uses the signed code, unlike storeNameFor.
        deleteStore(new StringBuffer().append("c4m").append(appCode).toString(), false);
        deleteAppStores(storePrefix);
        if (!saveAppList(newNames, newCodes, newTypes, newSizes)) {
            return false;
        }
        return true;
    }

    /**
     * Deletes the directory and 'reg' stores, then numbered data stores from 0 upward, stopping at
     * the first number missing from the cached list.
     */
    private static void deleteAppStores(String storePrefix) {
        deleteStore(new StringBuffer().append(storePrefix).append("list").toString(), false);
        deleteStore(new StringBuffer().append(storePrefix).append("reg").toString(), false);
        for (int index = 0; recordNames.contains(new StringBuffer().append(storePrefix).append(index).toString()); index++) {
            deleteStore(new StringBuffer().append(storePrefix).append(index).toString(), false);
        }
        reloadStoreList();
    }

    public static InputStream openResource(int appCode, String resourceName) {
        return findResource(appCode, resourceName);
    }

    private static InputStream findResource(int appCode, String resourceName) {
        String targetName = resourceName.toLowerCase();
        String storePrefix = storeNameFor(appCode);
        try {
            String listStore = new StringBuffer().append(storePrefix).append("list").toString();
            InputStream listStream = openStream(listStore);
            if (listStream == null) {
                return null;
            }
            // Each directory entry is a name string followed by three ints: data store number,
            // byte offset and length. A non-matching entry skips those 12 bytes.
            int count = Engine.readInt(listStream);
            for (int i = 0; i < count; i++) {
                // Entry names get a leading '/' and are compared exactly with the lowercased
                // request, so resources are looked up with a leading slash.
                String entryName = new StringBuffer().append("/").append(Engine.readString(listStream, 1, 1)).toString();
                if (entryName.compareTo(targetName) == 0) {
                    int recordIndex = Engine.readInt(listStream);
                    int offset = Engine.readInt(listStream);
                    int size = Engine.readInt(listStream);
                    if (size <= 0) {
                        return null;
                    }
                    String recordStore = new StringBuffer().append(storePrefix).append(recordIndex).toString();
                    InputStream dataStream = openStream(recordStore);
                    if (dataStream == null) {
                        return null;
                    }
                    // Copies size bytes of the blob out of the numbered store, starting at offset.
                    dataStream.skip(offset);
                    byte[] data = new byte[size];
                    dataStream.read(data, 0, size);
                    byte[] result = null;
                    // PNG data is returned as stored; anything else is decompressed first
                    if (data[0] == -119 && data[1] == 80 && data[2] == 78 && data[3] == 71) {
                        return new ByteArrayInputStream(data);
                    }
                    try {
                        result = Decompressor.decompress(data);
                    } catch (IOException e) {
                        return null;
                    }
                    return new ByteArrayInputStream(result);
                }
                listStream.skip(12);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Deletes every record store whose name doesn't contain 'IA', then reloads the store list and
     * the app list.
     */
    private static void resetAppStores() {
        String[] storeNames = RecordStore.listRecordStores();
        if (storeNames == null) {
            return;
        }
        for (int i = 0; i < storeNames.length; i++) {
            if (storeNames[i].indexOf("IA") == -1) {
                deleteStore(storeNames[i], false);
            }
        }
        reloadStoreList();
        loadAppList();
    }
}
