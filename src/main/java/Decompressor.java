/*
 * Inflates a zlib-compressed byte array fully into a new array through Engine.readAll.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

final class Decompressor {
    // zlib inflate
    static byte[] decompress(byte[] data) throws IOException {
        return Engine.readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
    }
}
