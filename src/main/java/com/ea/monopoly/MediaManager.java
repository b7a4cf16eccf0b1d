/*
 * Static media and platform support for a MIDP game: one-at-a-time sound playback through the
 * Mobile Media API, loading of chunks from packed ".v" resource files into streams, images and
 * frame data, single-record storage in RMS, translation of key codes, and a frame-time tick
 * counter. Resource data flows from loadResourceFile to openDataStream to readResource, and then
 * into loadSoundData, loadImage or loadFrameData. All state is static and shared, so init must run
 * before sound calls and ensureBuffer before the first resource load. A single Player exists at a
 * time, and the instance created in init receives its events.
 */
package com.ea.monopoly;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.ea.text.GlyphRenderer;

public final class MediaManager implements PlayerListener {

    /**
     * Sole instance, created in init and registered as the listener of every Player this class
     * creates.
     */
    private static MediaManager instance;

    private static long startTime;

    private static Random random;

    private static final String[] MIME_TYPES;

    private static boolean soundEnabled;

    /**
     * Raw sound bytes for each of 32 slots; a slot can be filled only while it is null, and
     * releaseAll empties all of them.
     */
    private static byte[][] soundData;

    /**
     * Per-slot index into MIME_TYPES; loadSoundData always stores 0.
     */
    private static int[] soundTypes;

    private static Player currentPlayer;

    // 1 while a sound is playing, 0 otherwise
    private static int playState;

    /**
     * Slot whose sound the current Player holds, or -1 when there is none.
     */
    private static int currentSlot;

    /**
     * Plays still expected after the current one; -1 means the sound loops forever, so
     * END_OF_MEDIA never clears playState.
     */
    private static int loopsRemaining;

    /**
     * The three caches keep entries until the class is unloaded; nothing in this class removes
     * them.
     */
    private static Hashtable imageCache;

    private static Hashtable frameDataCache;

    /**
     * Shared read buffer for loadResourceFile; its length is the largest resource file that can be
     * read.
     */
    private static byte[] buffer;

    /**
     * Raw bytes of each ".v" file, keyed by path such as "/3.v".
     */
    private static Hashtable resourceCache;

    // length of the chunk located by the last openDataStream call
    private static int resourceLength;

    /**
     * Set once by getKeyAction when the device reports key code -6 as game action DOWN.
     */
    private static boolean minusSixIsDown;

    private static boolean keyMapChecked;

    /**
     * Sum of the capped frame times from updateTick, in milliseconds.
     */
    private static int totalTicks;

    private static int frameDelta;

    private static int lastTickTime;

    private static int[] keyCodeMap;

    public static void init()
    {
        // Reallocates the sound tables and resets the key map, so calling init again discards all
        // loaded sounds.
        instance = new MediaManager();
        Runtime.getRuntime();
        startTime = System.currentTimeMillis();
        GlyphRenderer.loadResources();
        soundData = new byte[32][];
        soundTypes = new int[32];
        playState = 0;
        currentSlot = -1;
        loopsRemaining = 0;
        keyCodeMap = new int[128];
        for (int i = 0; i < 128; i++) {
            keyCodeMap[i] = -1;
        }
    }

    public static void sleep(long millis)
    {
        try {
            Thread.sleep(millis); } catch (InterruptedException e) {
        }
    }

    public static final void closeStream(InputStream stream) {
        try {
            if (stream != null)
                stream.close(); } catch (Exception ignored) {
        }
    }

    public static final void closeStream(OutputStream stream) {
        try {
            if (stream != null)
                stream.close(); } catch (Exception ignored) {
        }
    }

    public static final short swapBytes(short s) {
        // Swaps the two bytes of a 16-bit value, for example 0x1234 becomes 0x3412; the mask on
        // the shifted value stops sign bits from leaking in.
        return (short)(((s & 0xFF) << 8) | (s >> 8 & 0xFF));
    }

    public static int elapsedMillis() {
        return (int)(System.currentTimeMillis() - startTime);
    }

    public static int randomInt(int bound) {
        if (bound <= 0) {
            return 0;
        }
        // The sign is folded after the modulo, so the result is always within 0 to bound-1, even
        // for Integer.MIN_VALUE, which stays negative when negated.
        int i = random.nextInt();
        if (i < 0) {
            return -(i % bound);
        }
        return i % bound;
    }

    public static void setRandomSeed(int seed) {
        random.setSeed(seed);
    }

    public final void playerUpdate(Player player, String event, Object data) {
        if (event == PlayerListener.END_OF_MEDIA)
        {
            // Each END_OF_MEDIA uses up one extra play. With loops = 2, playSound sets a loop
            // count of 3, and loopsRemaining goes 2, 1, 0, so only the third end clears playState.
            if (loopsRemaining == 0) {
                playState = 0;
            }
            else if (loopsRemaining > 0)
                loopsRemaining -= 1;
        }
    }

    public static boolean isPlaying(int index)
    {
        // Reports true only for the slot that is both loaded in the Player and currently started.
        if (playState == 1 && index == currentSlot)
        {
            return true;
        }
        return false;
    }

    public static boolean loadSoundData(int resourceId, int slot) {
        // Fails without loading when the slot is out of range or already filled, so a slot must be
        // released before it can be reused.
        if (slot < 0 || slot >= 32 || soundData[slot] != null)
        {
            return false;
        }
        try {
            soundData[slot] = readResource(resourceId);
            soundTypes[slot] = 0;
            return true;
        }
        catch (IOException e) {
        }
        return false;
    }

    public static void playSound(int slot, int loops)
    {
        if (!soundEnabled || slot == -1 || soundData[slot] == null)
        {
            return;
        }
        // A different slot needs a new Player, and the old one is closed first. Requesting the
        // slot already loaded only rewinds the existing Player.
        if (currentSlot != slot)
        {
            currentSlot = -1;
            playState = 0;

            if (currentSlot != slot && playState == 0)
            {
                InputStream soundStream = null;
                try {
                    if (currentPlayer != null) {
                        currentPlayer.close();
                        currentPlayer = null;
                    }
                }
                catch (Exception ignored)
                {
                }
                try {
                    soundStream = new ByteArrayInputStream(soundData[slot]);
                    currentPlayer = Manager.createPlayer(soundStream, MIME_TYPES[soundTypes[slot]]);
                    currentPlayer.addPlayerListener(instance);
                    // realize is needed before getControl can return the volume control; 50 is the
                    // level on the 0 to 100 scale.
                    currentPlayer.realize();
                    VolumeControl volumeControl = (VolumeControl)currentPlayer.getControl("javax.microedition.media.control.VolumeControl");
                    if (volumeControl != null)
                    {
                        volumeControl.setLevel(50);
                    }
                    currentSlot = slot;
                }
                catch (Exception ignored) {
                    // On any failure the state is reset to "no sound", so the next request for
                    // this slot builds a new Player.
                    currentSlot = -1;
                    playState = 0;
                    if (currentPlayer != null) {
                        currentPlayer.close();
                        currentPlayer = null;
                    }
                }
                finally {
                    // The Player has already read from the byte stream, so the stream can be
                    // closed here.
                    closeStream(soundStream);
                }
            }
        }
        else {
            // Same sound requested again: rewind it
            try {
                currentPlayer.stop(); } catch (Exception ignored) {
            }
            try {
                // If seeking to 0 is rejected, 1 microsecond is tried as a near-start fallback.
                currentPlayer.setMediaTime(0L);
            } catch (Exception e) {
                try {
                    currentPlayer.setMediaTime(1L);
                }
                catch (Exception ignored)
                {
                }
            }
        }
        try {
            loopsRemaining = loops;
            // setLoopCount counts total plays and -1 means forever, so a request for n repeats
            // becomes n + 1 plays.
            if (loops != -1) {
                loops++;
            }

            currentPlayer.setLoopCount(loops);
            currentPlayer.start();
            // Set only after start succeeds; if start throws, the Player is closed and currentSlot
            // goes back to -1.
            playState = 1;
        }
        catch (Exception ignored) {
            currentSlot = -1;
            playState = 0;
            if (currentPlayer != null)
            {
                currentPlayer.close();
                currentPlayer = null;
            }
        }
    }

    public static void stopSound() {
        stopPlayback();
    }

    /**
     * Stops the Player but keeps it allocated, unlike releaseAll, which closes it and frees all
     * sound data.
     */
    public static void stopPlayback() {
        try {
            if (currentPlayer != null)
            {
                currentPlayer.stop();
                currentSlot = -1;
                playState = 0;
            }
        } catch (Exception ignored) {
        }
    }

    public static void releaseAll() {
        try {
            if (currentPlayer != null)
            {
                currentPlayer.close();
            }
        } catch (Exception ignored) {
        } finally {
            // The finally block resets state even when close throws, so no closed Player is left
            // referenced.
            currentSlot = -1;
            playState = 0;
            currentPlayer = null;
        }

        for (int i = 0; i < 32; i++) {
            soundData[i] = null;
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        // Stops any playing sound before the flag is cleared; once disabled, playSound returns at
        // its first check.
        if (!enabled) {
            stopPlayback();
        }
        soundEnabled = enabled;
    }

    public static void ensureBuffer(int size) {
        // Any size change replaces the buffer, and its old contents are lost.
        if (buffer == null || size != buffer.length)
        {
            buffer = new byte[size];
        }
    }

    private static byte[] loadResourceFile(int fileIndex)
        throws IOException
    {
        InputStream inputStream = null;
        byte[] fileData = null;
        // File 3, for example, is read from the class-path resource "/3.v".
        String resourcePath = new StringBuffer().append("/").append(fileIndex).append(".v").toString();
        try {
            // A cached file is returned without touching the buffer.
            if ((fileData = (byte[])resourceCache.get(resourcePath)) == null)
            {
                inputStream = resourcePath.getClass().getResourceAsStream(resourcePath);
                // Reads into the shared buffer until the end of the file, which caps a file at
                // buffer.length bytes, so ensureBuffer must run before the first load. Files are
                // cached by path, so each one is read only once.
                int bytesRead = 0;
                int count;
                while (bytesRead < buffer.length && (count = inputStream.read(buffer, bytesRead, buffer.length - bytesRead)) > 0) {
                    bytesRead += count;
                }
                // Copied out of the shared buffer so that the cached array is not overwritten by
                // the next load.
                fileData = new byte[bytesRead];
                System.arraycopy(buffer, 0, fileData, 0, bytesRead);
                resourceCache.put(resourcePath, fileData);
            }
        }
        finally {
            closeStream(inputStream);
        }
        return fileData;
    }

    // The high bits of chunkId select the file, the low 8 bits the chunk in it.
    // A file starts with the chunk count, the file size and one offset per chunk.
    public static DataInputStream openDataStream(int chunkId) {
        InputStream byteStream = null;
        DataInputStream dataStream = null;
        // Example: chunkId 0x0305 opens file 3 and reads chunk 5.
        int fileIndex = chunkId >> 8;
        try {
            try {
                byte[] fileData = loadResourceFile(fileIndex);
                byteStream = new ByteArrayInputStream(fileData);
                dataStream = new DataInputStream(byteStream);
                int chunkCount = dataStream.readInt();
                int targetChunk = chunkId & 0xFF;
                int fileSize = dataStream.readInt();
                int chunkStart = 0;
                int chunkEnd = 0;
                // Every offset is read so the stream ends up just past the header. Offsets count
                // from the start of the file: the header is 8 bytes plus 4 per chunk.
                for (int i = 0; i < chunkCount; i++) {
                    int chunkOffset = dataStream.readInt();
                    if (i == targetChunk) {
                        chunkStart = chunkOffset;
                    }
                    else if (i == targetChunk + 1)
                    {
                        chunkEnd = chunkOffset;
                    }
                }
                // The last chunk has no next offset, so it ends at the file size stored in the
                // header.
                if (chunkEnd == 0) {
                    chunkEnd = fileSize;
                }
                resourceLength = chunkEnd - chunkStart;
                // Example: 10 chunks give a 48-byte header. If chunk 5 starts at 200 and chunk 6
                // at 260, the length is 60 and 152 bytes are skipped.
                int skipBytes = chunkStart - (8 + (chunkCount << 2));
                if (skipBytes > 0)
                {
                    dataStream.skipBytes(skipBytes);
                }
            }
            finally {
                // Closing a ByteArrayInputStream has no effect, so the returned DataInputStream
                // can still be read.
                closeStream(byteStream);
            }
        }
        catch (IOException e) {
            // Rethrows the IOException unchanged while keeping it out of this method's signature.
            throw MediaManager.<RuntimeException>sneakyThrow(e);
        }
        return dataStream;
    }

    private static byte[] readResource(int chunkId) throws IOException {
        DataInputStream dataStream = null;
        byte[] chunkData = null;
        try {
            dataStream = openDataStream(chunkId);
            // Depends on resourceLength, which openDataStream has just set; any other
            // openDataStream call in between would change it.
            chunkData = new byte[resourceLength];
            dataStream.read(chunkData);
        }
        finally {
            closeStream(dataStream);
        }
        return chunkData;
    }

    public static Sprite createSprite(int imageId, int unused, int frameDataId, boolean useCache)
    {
        Image image = loadImage(imageId, useCache);
        if (image != null)
        {
            // Frame data id -1 asks for a sprite built from the image alone.
            if (frameDataId == -1)
            {
                return new Sprite(image, null);
            }
            FrameData frameData = loadFrameData(frameDataId, useCache);
            if (frameData != null) {
                return new Sprite(image, frameData);
            }
        }
        return null;
    }

    private static FrameData loadFrameData(int resourceId, boolean useCache) {
        FrameData frameData = null;
        Integer cacheKey = null;
        // With useCache false the cache is neither read nor written, so each call decodes a new
        // object.
        if (useCache) {
            cacheKey = new Integer(resourceId);
            frameData = (FrameData)frameDataCache.get(cacheKey);
        }
        if (frameData == null)
        {
            DataInputStream inputStream = openDataStream(resourceId);
            try {
                if (useCache)
                {
                    frameData = new FrameData(inputStream);
                    frameDataCache.put(cacheKey, frameData);
                }
                else
                {
                    frameData = new FrameData(inputStream);
                }
            }
            finally {
                closeStream(inputStream);
            }
        }
        return frameData;
    }

    public static Image loadImage(int resourceId, boolean useCache) {
        Image image = null;
        Integer cacheKey = null;
        if (useCache) {
            cacheKey = new Integer(resourceId);
            image = (Image)imageCache.get(cacheKey);
        }
        if (image == null) {
            byte[] imageData;
            try {
                imageData = readResource(resourceId);
            }
            catch (IOException e) {
                throw MediaManager.<RuntimeException>sneakyThrow(e);
            }
            // The whole chunk is decoded as an image in a format the platform supports; the result
            // is cached only when useCache is set.
            image = Image.createImage(imageData, 0, imageData.length);
            if (image != null && useCache)
            {
                imageCache.put(cacheKey, image);
            }
        }
        return image;
    }

    public static byte[] readRecord(String storeName, int recordId) {
        byte[] recordData = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(storeName, false);
            // Always reads record 1. The result stays null when the store does not exist, since
            // opening with false throws instead of creating it.
            recordData = recordStore.getRecord(1);
        }
        catch (RecordStoreException ignored) {
        }
        finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreException ignored) {
            } }
        return recordData;
    }

    public static int writeRecord(String storeName, int recordId, byte[] data) {
        RecordStore recordStore = null;
        int result = -1;
        try {
            // Opens the store and creates it if it is missing, then overwrites record 1.
            recordStore = RecordStore.openRecordStore(storeName, true);
            try
            {
                recordStore.setRecord(1, data, 0, data.length);
                result = 1;
            }
            catch (InvalidRecordIDException ignored)
            {
                // A new store has no record 1, so the data is added as its first record and the
                // new record id is returned. Any other store failure leaves the result at -1.
                result = recordStore.addRecord(data, 0, data.length);
            }
        }
        catch (RecordStoreException ignored) {
        }
        finally {
            try {
                if (recordStore != null)
                    recordStore.closeRecordStore();
            }
            catch (RecordStoreException ignored) {
            } }
        return result;
    }

    // Returns the key id in the high 16 bits and the game action in the low 16 bits
    public static final int getKeyAction(int keyCode)
    {
        // getGameAction is queried once, on the first key press, so MonopolyCanvas.instance must
        // exist by then.
        if (!keyMapChecked) {
            keyMapChecked = true;
            // This check runs only once. If key -6 is reported as game action DOWN, then -6 is not
            // treated as the left soft key below.
            int deviceAction = MonopolyCanvas.instance.getGameAction(-6);
            if (deviceAction == Canvas.DOWN) {
                minusSixIsDown = true;
            }
        }
        int keyId = 0;
        int gameAction = 0;

        // The number keys, star and pound map to fixed ids. Negative and other codes are soft,
        // clear and select keys as used by various handsets.
        switch (keyCode) {
        case Canvas.KEY_POUND:
            keyId = 12;
            gameAction = 11;
            break;
        case Canvas.KEY_STAR:
            keyId = 11;
            gameAction = 10;
            break;
        case Canvas.KEY_NUM0:
            keyId = 1;
            gameAction = 12;
            break;
        case Canvas.KEY_NUM1:
            keyId = 2;
            gameAction = 6;
            break;
        case Canvas.KEY_NUM2:
            keyId = 3;
            gameAction = 2;
            break;
        case Canvas.KEY_NUM3:
            keyId = 4;
            gameAction = 7;
            break;
        case Canvas.KEY_NUM4:
            keyId = 5;
            gameAction = 4;
            break;
        case Canvas.KEY_NUM5:
            keyId = 6;
            gameAction = 1;
            break;
        case Canvas.KEY_NUM6:
            keyId = 7;
            gameAction = 5;
            break;
        case Canvas.KEY_NUM7:
            keyId = 8;
            gameAction = 8;
            break;
        case Canvas.KEY_NUM8:
            keyId = 9;
            gameAction = 3;
            break;
        case Canvas.KEY_NUM9:
            keyId = 10;
            gameAction = 9;
            break;
        case -6:
        case -21:
        case 21:
            // On handsets where -6 means DOWN, the key is left unmapped here and the getGameAction
            // step below makes it a down key.
            if (minusSixIsDown && keyCode == -6) {
                break;
            }
            keyId = 17;
            gameAction = 17;
            break;
        case -7:
        case -22:
        case 22:
            keyId = 18;
            gameAction = 18;
            break;
        case -8:
        case -11:
            keyId = 21;
            gameAction = 13;
            break;
        case -5:
            keyId = 20;
            gameAction = 14;
            break;
        }

        // Keys with no fixed mapping fall back to the device's game action. getGameAction throws
        // IllegalArgumentException for codes it does not know, and those keys stay mapped to 0.
        if (keyId == 0)
        {
            try {
                switch (MonopolyCanvas.instance.getGameAction(keyCode))
                {
                case Canvas.UP:
                    keyId = 15;
                    gameAction = 2;
                    break;
                case Canvas.LEFT:
                    keyId = 13;
                    gameAction = 4;
                    break;
                case Canvas.RIGHT:
                    keyId = 14;
                    gameAction = 5;
                    break;
                case Canvas.DOWN:
                    keyId = 16;
                    gameAction = 3;
                    break;
                case Canvas.FIRE:
                    keyId = 30;
                    gameAction = 1;
                    break;
                }
            }
            catch (IllegalArgumentException ignored)
            {
            }
        }
        // Example: KEY_NUM5 gives (6 << 16) | 1 = 393217. An unmapped key returns 0.
        return keyId << 16 | gameAction;
    }

    public static int getTicks() {
        return totalTicks;
    }

    // Advances the tick counter by the time since the last call, capped at 200 ms
    public static void updateTick() {
        int ticks = elapsedMillis();
        int elapsed = ticks - lastTickTime;
        // lastTickTime moves only when time advances, so a clock that stalls or steps back adds 0.
        if (elapsed > 0)
            lastTickTime = ticks;
        else {
            elapsed = 0;
        }
        // Example: if the last tick was at 1000 and the time is now 1500, the frame counts as 200,
        // and lastTickTime becomes 1500.
        if (elapsed > 200) {
            elapsed = 200;
        }
        frameDelta = elapsed;
        totalTicks += frameDelta;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Callers pick RuntimeException for T, so the compiler requires no declaration, while the
        // real exception, here an IOException, is what gets thrown. The return type lets callers
        // write "throw".
        throw (T) thrown;
    }

    static
    {
        new StringBuffer();

        // The generator is seeded from the clock; setRandomSeed can replace the seed later.
        random = new Random(System.currentTimeMillis());

        MIME_TYPES = new String[] { "audio/midi", "audio/x-wav", "audio/mpeg", "audio/vnd.qcelp", "audio/amr", "", "" };

        imageCache = new Hashtable();
        frameDataCache = new Hashtable();
        resourceCache = new Hashtable();

        minusSixIsDown = false;
        keyMapChecked = false;

        // init allocates keyCodeMap again and fills it with -1.
        keyCodeMap = new int[128];
    }
}
