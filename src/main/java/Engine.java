/*
 * Holds the engine's shared static state (the bytecode, which is also script memory, plus the
 * camera, tile map, draw layers, string table and overlay flags) and the helpers the game thread
 * calls on it. Resources and records use little-endian numbers and length-prefixed strings, read
 * and written by readNumber and writeNumber. switchScene loads a map resource and pre-renders it
 * into mapImage through rebuildMap. refreshRange then copies the camera's view of that image onto
 * layers[pendingLayer]. Strings live in fixed slots of stringChars; setString marks a slot's width
 * stale so that stringWidth measures it again on the next call. queryString blocks its caller
 * until queryAnswer is set and the text box's monitor is notified.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

abstract class Engine {
    static final int saveDataSize = 256;
    static final int localVarCount = 60;
    static final int maxObjects = 64;
    static final byte charSpacing = 1;
    static int baseTileWidth = 16;
    static int baseTileHeight = 16;
    short tileWidth;
    short tileHeight;

    // the bytecode, which is also the scripts' data memory
    static byte[] code;
    static Random random = new Random();
    static int currentObject;
    static int rootObject;
    static int screenWidth;
    static int screenHeight;
    static boolean paused;
    static boolean loading;
    static int progress;
    static boolean needsRepaint;
    static boolean exclusiveMode;
    static int exclusiveObject;
    static int updateAllMode;
    static int outsideCellAttribute;
    static int storedValue;
    static byte displayMode;
    static byte currentOption;
    static int cursorX;
    static int cursorY;

    // camera: cameraX/Y in pixels, the others in 1/128 pixel
    static int cameraX;
    static int cameraY;
    static int cameraFixedX;
    static int cameraFixedY;
    static int targetCameraX;
    static int targetCameraY;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static int cameraSpeedX;
    static int cameraSpeedY;
    static boolean cameraReady;

    // tile map: one tile and one attribute byte (cellAttributes) per cell
    static int mapWidth;
    static int mapHeight;
    /**
     * Cells are stored row by row, so cell = row * mapWidth + column; on a 20-wide map, cell 103
     * is column 3 of row 5.
     */
    static int mapSize;
    /**
     * Chooses whether tileBytes or tileShorts holds the tiles; switchScene allocates both, but it
     * fills only the chosen one.
     */
    static boolean byteTiles;
    static byte[] tileBytes;
    static short[] tileShorts;
    static byte[] cellAttributes;
    static boolean mapChanged;
    static boolean mapCacheValid;
    static boolean mapFrozen;
    /**
     * The whole map drawn at full pixel size; while it is null, rebuildMap returns early and
     * refreshRange leaves the band black.
     */
    private static Image mapImage;

    // scripts draw on layers[pendingLayer] while the canvas shows layers[activeLayer]
    static Image[] layers;
    static int activeLayer = 0;
    static int pendingLayer = 1;
    static Graphics graphics;
    static SpriteSheet sprites;
    static SpriteSheet fontSprites;
    static BitmapFont font;
    static short colorRed;
    static short colorGreen;
    static short colorBlue;

    // string table: fixed slots in stringChars, measured widths in stringCache (-1 = measure again)
    static byte[] stringChars;
    static int[] stringOffsets;
    static int[] stringCache;
    static String textA;
    static String textB;
    static String textC;
    static String textD;
    static String statusText;
    static String textF;
    static String popupText;
    static String textKey;
    static String textValue;
    static boolean textReady;
    static boolean textPending;
    static int queryAnswer;

    // overlays that MainCanvas draws over the game
    static boolean flashActive;
    static boolean popupActive;
    static boolean popupModal;
    static int popupType;
    static int popupColor;
    static int popupDelay;
    static int popupX;
    static int popupY;
    static boolean fadeActive;
    static int fadeLevel;
    static short fadeRed;
    static short fadeGreen;
    static short fadeBlue;

    static String userAgent;
    static boolean connectionActive;
    private static HttpDownloader downloader;

    /**
     * Returns null for a missing resource, and switchScene relies on that to leave the current map
     * in place.
     */
    static InputStream openResource(String name) {
        return Engine.class.getResourceAsStream(name);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toByteArray();
    }

    // little-endian, as in the bytecode
    static int readNumber(InputStream in, int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            value |= b << (i << 3);
        }
        return value;
    }

    static int readInt(InputStream in) throws IOException {
        return readNumber(in, 4);
    }

    /**
     * The length comes first in lengthBytes bytes, then each char in charBytes bytes; with
     * charBytes = 1, only chars 0-255 can round-trip.
     */
    static String readString(InputStream in, int lengthBytes, int charBytes) throws IOException {
        int length = readNumber(in, lengthBytes);
        StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            buffer.append((char)readNumber(in, charBytes));
        }
        return buffer.toString();
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so shifting by 8 * i emits byte i;
     * for example, 300 in 2 bytes becomes 0x2C then 0x01.
     */
    private static void writeNumber(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (i << 3));
        }
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        writeNumber(out, value, 4);
    }

    static void writeString(ByteArrayOutputStream out, String text, int lengthBytes, int charBytes) {
        writeNumber(out, text.length(), lengthBytes);
        for (int i = 0; i < text.length(); i++) {
            writeNumber(out, text.charAt(i), charBytes);
        }
    }

    /**
     * Reads until the slot ends or a zero byte appears, whichever comes first; masking with 0xFF
     * maps each byte to char 0-255 rather than to a negative value. The id must have a following
     * entry in stringOffsets.
     */
    static String getString(int id) {
        StringBuffer buffer = new StringBuffer();
        for (int i = stringOffsets[id]; i < stringOffsets[id + 1] && stringChars[i] != 0; i++) {
            buffer.append((char)(stringChars[i] & 0xFF));
        }
        return buffer.toString();
    }

    /**
     * Each char is stored as its low byte and cut off at the slot's end, and the rest of the slot
     * is zero-filled. For example, "Hi" in a 64-byte slot leaves 62 zeros, so no earlier, longer
     * text survives.
     */
    static void setString(int id, String text) {
        int position = stringOffsets[id];
        for (int i = 0; position < stringOffsets[id + 1]; i++, position++) {
            stringChars[position] = i < text.length() ? (byte)text.charAt(i) : 0;
        }
        stringCache[id] = -1;
    }

    /**
     * Empty, non-numeric or out-of-range text all give 0, so callers cannot tell "0" from a failed
     * parse.
     */
    static int stringValue(int id) {
        try {
            return Integer.parseInt(getString(id).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Sums the font's advance for each char up to end or to the first zero byte, matching how
     * getString finds the end of the text.
     */
    private static int textWidth(int start, int end) {
        int width = 0;
        for (int i = start; i < end && stringChars[i] != 0; i++) {
            width += font.charAdvance(stringChars[i]);
        }
        return width;
    }

    /**
     * Measures only when the cache holds -1, which setString sets; callers that write stringChars
     * directly must reset the cache themselves.
     */
    static int stringWidth(int id) {
        if (stringCache[id] < 0) {
            stringCache[id] = textWidth(stringOffsets[id], stringOffsets[id + 1]);
        }
        return stringCache[id];
    }

    /**
     * Every string gets the same height, the font's line height.
     */
    static int stringHeight(int id) {
        return font.getHeight();
    }

    /**
     * Draws at x, y on the current graphics exactly as given, without adding any camera offset.
     */
    static void drawFrame(boolean fixed, int frame, int x, int y) {
        sprites.drawFrame(graphics, frame, x, y);
    }

    // hAlign and vAlign: 0 left/top, 1 centre, 2 right/bottom; extra >= 0 limits the characters drawn
    static void drawString(boolean fixed, int type, int x, int y, int hAlign, int vAlign, int id, int extra) {
        int start = stringOffsets[id];
        int end = stringOffsets[id + 1];
        int width;
        // A limit that reaches or passes the slot's end falls back to the whole string and its
        // cached width; only a real cut is measured afresh.
        if (extra >= 0 && start + extra < end) {
            end = start + extra;
            width = textWidth(start, end);
        } else {
            width = stringWidth(id);
        }
        int height = font.getHeight();
        // For example, with width 30 and hAlign 1, x moves left by 15 so that the text is centred
        // on the given point.
        x -= hAlign == 1 ? width >> 1 : hAlign == 2 ? width : 0;
        y -= vAlign == 1 ? height >> 1 : vAlign == 2 ? height : 0;
        font.drawText(graphics, stringChars, start, end - start, x, y, false);
    }

    /**
     * Only shapes 6, 7 and 13 draw or clip, and any other value just sets the colour. The clip
     * from 13 stays on graphics for every later draw until it is changed.
     */
    static void fillShape(boolean fixed, int shape, int x, int y, int width, int height) {
        graphics.setColor(colorRed, colorGreen, colorBlue);
        switch (shape) {
            case 6:
                graphics.fillRect(x, y, width, height);
                break;
            case 7:
                // Subtracting 1 makes the outline cover exactly width by height pixels, because
                // drawRect spans width + 1 pixels.
                graphics.drawRect(x, y, width - 1, height - 1);
                break;
            case 13:
                graphics.setClip(x, y, width, height);
                break;
        }
    }

    /**
     * Later drawString, drawFrame and fillShape calls draw on this layer, because they all use
     * graphics.
     */
    static void selectLayer(int layer) {
        graphics = layers[layer].getGraphics();
    }

    /**
     * Clears the image to black and then draws each non-zero tile at its column and row times the
     * tile size, so tile 0 stays black. With 16 by 16 tiles on a 20-wide map, cell 21 lands at
     * (16, 16).
     */
    static void rebuildMap() {
        if (mapImage == null) {
            return;
        }
        Graphics g = mapImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
        for (int cell = 0; cell < mapSize; cell++) {
            int tile = byteTiles ? tileBytes[cell] & 0xFF : tileShorts[cell];
            if (tile != 0) {
                sprites.drawFrame(g, tile, cell % mapWidth * baseTileWidth, cell / mapWidth * baseTileHeight);
            }
        }
        mapCacheValid = true;
    }

    // the map seen from the camera becomes the background of the next frame
    static void refreshRange(int firstRow, int lastRow) {
        Graphics g = layers[pendingLayer].getGraphics();
        int top = firstRow * baseTileHeight;
        int height = (lastRow - firstRow + 1) * baseTileHeight;
        g.setClip(0, top, screenWidth, height);
        g.setColor(0);
        g.fillRect(0, top, screenWidth, height);
        if (mapImage != null) {
            g.drawImage(mapImage, -cameraX, -cameraY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The limits are shifted by 7 because targets are in 1/128 pixel. A 320-wide map on a 240-wide
     * screen gives maxX = 80 << 7 = 10240. A map narrower than the screen gives a negative limit,
     * which the outer max turns into 0.
     */
    static void clampCamera() {
        int maxX = (mapWidth * baseTileWidth - screenWidth) << 7;
        int maxY = (mapHeight * baseTileHeight - screenHeight) << 7;
        targetCameraX = Math.max(0, Math.min(targetCameraX, maxX));
        targetCameraY = Math.max(0, Math.min(targetCameraY, maxY));
    }

    static void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
    }

    /**
     * The resource holds four ints (map width, height, tile width and tile height), then a flag
     * byte that is 1 for byte tiles, then mapSize tiles of 1 or 2 bytes, then mapSize attribute
     * bytes.
     */
    static void switchScene(int scene) {
        InputStream in = openResource(new StringBuffer().append("/m").append(scene).toString());
        if (in == null) {
            return;
        }
        try {
            mapWidth = readInt(in);
            mapHeight = readInt(in);
            baseTileWidth = readInt(in);
            baseTileHeight = readInt(in);
            mapSize = mapWidth * mapHeight;
            byteTiles = in.read() == 1;
            tileBytes = new byte[mapSize];
            tileShorts = new short[mapSize];
            for (int cell = 0; cell < mapSize; cell++) {
                if (byteTiles) {
                    tileBytes[cell] = (byte)readNumber(in, 1);
                } else {
                    tileShorts[cell] = (short)readNumber(in, 2);
                }
            }
            cellAttributes = new byte[mapSize];
            for (int cell = 0; cell < mapSize; cell++) {
                cellAttributes[cell] = (byte)readNumber(in, 1);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The image is rebuilt after every load, so the cache always matches the new tiles and
        // tile size.
        mapImage = Image.createImage(mapWidth * baseTileWidth, mapHeight * baseTileHeight);
        rebuildMap();
    }

    static void setProgress(int percent) {
        progress = percent;
        // serviceRepaints makes the paint happen before this returns, so the loading bar advances
        // even while the game thread is busy loading.
        CGame.canvas.repaint();
        CGame.canvas.serviceRepaints();
    }

    static void setStatusText(String text) {
        statusText = text;
    }

    /**
     * A single downloader is created on first use and reused by later requests; connectionActive
     * is raised before the request starts.
     */
    static void processRequest(String url) {
        if (downloader == null) {
            downloader = new HttpDownloader();
        }
        connectionActive = true;
        downloader.request(url);
    }

    // the game thread waits until CGame.commandAction answers: 1 for OK, 0 for Cancel
    static int queryString(int constraints, int titleId, int textId, int maxSize) {
        String text = getString(textId);
        // The initial text is cut to maxSize because TextBox rejects text longer than its maximum
        // size.
        TextBox box = new TextBox(getString(titleId), text.length() > maxSize ? text.substring(0, maxSize) : text, maxSize, constraints);
        box.addCommand(new Command("OK", Command.OK, 1));
        box.addCommand(new Command("Cancel", Command.CANCEL, 1));
        box.setCommandListener(CGame.instance);
        Display display = Display.getDisplay(CGame.midlet);
        synchronized (box) {
            // The answer is reset before the box is shown, so an answer left over from an earlier
            // query cannot end this wait at once.
            queryAnswer = -1;
            display.setCurrent(box);
            // Looping on the answer rather than returning after one wait copes with spurious
            // wake-ups; an interrupt is ignored, and the thread simply waits again.
            while (queryAnswer < 0) {
                try {
                    box.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        if (queryAnswer == 1) {
            setString(textId, box.getString());
        }
        display.setCurrent(CGame.canvas);
        return queryAnswer;
    }
}
