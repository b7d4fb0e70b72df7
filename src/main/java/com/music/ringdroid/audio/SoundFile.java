/*
 * Base type for audio files, plus the registry that picks a subclass by file extension. A static
 * block fills EXTENSIONS and FACTORIES_BY_EXTENSION from FACTORIES. create lowercases the name,
 * takes the last dot-separated piece, asks that extension's factory for an instance, attaches the
 * progress listener, then calls setFile. The base frame getters return 0, null or -1, and
 * computeMd5 hashes up to ten frames through getFrameOffsets and getFrameLens.
 */
package com.music.ringdroid.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SoundFile is the base class that represents an audio file, and gives
 * subclasses the ability to read the file, create a new audio file from a
 * subset of another audio file, and report information about the file such as
 * the sample rate, number of channels, and frame layout.
 */

public class SoundFile {
    /**
     * A null listener means no progress reports, and Mp3SoundFile checks for null before every
     * callback.
     */
    protected ProgressListener progressListener = null;
    /**
     * Set by setFile. computeMd5 and subclasses open this file again whenever they need its bytes.
     */
    protected File file;

    /**
     * An interface for reporting progress during time-consuming operations.
     */
    public interface ProgressListener {
        /**
         * Called periodically with values between 0.0 and 1.0.
         * Return true to continue loading the file, and false to cancel.
         */
        boolean onProgress(double fractionComplete);
    }

    //
    // SoundFile factory methods
    //

    static SoundFileFactory[] FACTORIES = {
            WavSoundFile.getFactory(),
            AacSoundFile.getFactory(),
            Mp3SoundFile.getFactory(),
            OggSoundFile.getFactory(),
    };

    /**
     * EXTENSIONS keeps every extension in factory order, duplicates included. In the map, a later
     * factory replaces an earlier one for the same extension.
     */
    static ArrayList<String> EXTENSIONS = new ArrayList<String>();
    static HashMap<String, SoundFileFactory> FACTORIES_BY_EXTENSION = new HashMap<String, SoundFileFactory>();

    public interface SoundFileFactory {
        SoundFile create();

        String[] getExtensions();
    }

    static {
        // Static initializers run in textual order, so this block must stay after the FACTORIES,
        // EXTENSIONS and map declarations it reads.
        for(SoundFileFactory f : FACTORIES) {
            String[] extensions = f.getExtensions();
            for (String extension : extensions) {
                EXTENSIONS.add(extension);
                FACTORIES_BY_EXTENSION.put(extension, f);
            }
        }
    }

    /**
     * Given a filename, create the right subclass of SoundFile.
     *
     * @param filename The file's full path name.
     * @param listener A progress listener, or null if updates aren't needed.
     * @return A new SoundFile, or null if the extension is not supported.
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static SoundFile create(String filename, ProgressListener listener)
            throws java.io.FileNotFoundException, java.io.IOException {

        // First check that the file exists.
        File f = new File(filename);
        // A missing file throws FileNotFoundException instead of returning null.
        if (!f.exists()) {
            throw new FileNotFoundException(filename);
        }

        // Pick the factory registered for the file's extension.
        String[] components = f.getName().toLowerCase().split("\\.");
        // For example, "Song.Live.MP3" splits into song, live and mp3, and the factory is found
        // under mp3. A name without a dot, or one ending in a dot, yields one piece and returns
        // null.
        if (components.length < 2) {
            return null;
        }
        SoundFileFactory factory = FACTORIES_BY_EXTENSION.get(components[components.length - 1]);
        if (factory == null) {
            return null;
        }
        SoundFile soundFile = factory.create();
        // The listener is set before setFile because setFile does the scan and reports progress
        // during it.
        soundFile.setProgressListener(listener);
        // Any IOException from parsing propagates to the caller, and no partially read object is
        // returned.
        soundFile.setFile(f);

        return soundFile;
    }

    /**
     * Check if a filename is a supported audio format.  Test is based
     * solely on the extension of the filename.
     *
     * @param filename Name of the file, not the full path.
     * @return True if filename is a supported audio format.
     */
    public static boolean isSupported(String filename) {
        // Applies the same extension rule as create, but does not check that the file exists.
        String[] components = filename.toLowerCase().split("\\.");
        if (components.length < 2) {
            return false;
        }
        return FACTORIES_BY_EXTENSION.containsKey(components[components.length - 1]);
    }

    /**
     * Get the supported extensions.
     *
     * @return list of supported extensions.
     */
    public static String[] getSupportedExtensions() {
        // Returns a new array each time, so callers cannot alter the shared list through it.
        return EXTENSIONS.toArray(new String[EXTENSIONS.size()]);
    }

    /**
     * Instances come from the factories, through create.
     */
    protected SoundFile() {
    }

    /**
     * @param file the file to set
     */
    public void setFile(File file) throws FileNotFoundException, IOException {
        this.file = file;
    }

    /**
     * @param listener the listener to set
     */
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * The base implementation reports an empty file: counts of 0, null arrays, and "Unknown" as
     * the format name.
     */
    public int getNumFrames() {
        return 0;
    }

    public int getSamplesPerFrame() {
        return 0;
    }

    public int[] getFrameOffsets() {
        return null;
    }

    public int[] getFrameLens() {
        return null;
    }

    public int[] getFrameGains() {
        return null;
    }

    public int getFileSize() {
        return 0;
    }

    public int getAvgBitrate() {
        return 0;
    }

    public int getSampleRate() {
        return 0;
    }

    public int getChannels() {
        return 0;
    }

    public String getFormatName() {
        return "Unknown";
    }

    /**
     * Write a segment of the file to a new soundfile.
     * <p>
     * These methods are implemented in the subclasses.
     *
     * @param outFile    A new File to be created by segmentation
     * @param startFrame Frame to start the new segment from (where 0 is the first frame, 100 is the 101st, etc)
     * @param numFrames  Number of frames in the segment (total length is numFrames * samplesPerFrame)
     */
    public void writeSegment(File outFile, int startFrame, int numFrames) throws IOException {

    }

    //
    // Helper methods
    //
    private static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7',
                    '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Writes two lowercase hex digits per byte, high nibble first. The byte is sign-extended to
     * int and then masked, so for example (byte)-1 gives "ff" and (byte)10 gives "0a".
     */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        int byteval;
        int k = 0;
        for (int i = 0; i < bytes.length; i++) {
            byteval = bytes[i];
            chars[k++] = HEX_DIGITS[(byteval >>> 4) & 0x0f];
            chars[k++] = HEX_DIGITS[byteval & 0x0f];
        }
        return new String(chars);
    }

    /**
     * Compute an MD5 checksum over the first (up to ten) frames, for purposes of comparison.
     *
     * @return The checksum as a lowercase hex string.
     */
    public String computeMd5() throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        int[] byte_offs = getFrameOffsets();
        int[] byte_lens = getFrameLens();
        // The chunk count is capped at ten and taken from the length of the frame-length array.
        int n_md5_byte_chunks = byte_lens.length;
        if (n_md5_byte_chunks > 10) {
            n_md5_byte_chunks = 10;
        }

        // "MD5" is a standard MessageDigest algorithm. NoSuchAlgorithmException is still declared
        // because getInstance can throw it.
        MessageDigest md = MessageDigest.getInstance("MD5");
        FileInputStream in = new FileInputStream(file);
        int pos = 0;
        for (int i = 0; i < n_md5_byte_chunks; i++) {
            // Uses the same forward-only skipping as Mp3SoundFile.writeSegment. A negative skip is
            // ignored, and pos is still advanced by len.
            int skip = byte_offs[i] - pos;
            int len = byte_lens[i];
            if (skip > 0) {
                in.skip(skip);
                pos += skip;
            }
            // A fresh buffer per chunk, sized to that chunk. A chunk of length 0 adds nothing to
            // the digest.
            byte[] buffer = new byte[len];
            in.read(buffer, 0, len);
            md.update(buffer);
            pos += len;
        }
        in.close();
        // The 16-byte MD5 digest becomes a 32-character lowercase hex string.
        return toHex(md.digest());
    }

    /**
     * Get the byte offset of the given frame; the base class returns -1.
     *
     * @param frame the frame index
     */
    public int getFrameOffset(int frame) {
        // -1 means this base class has no frame layout to report.
        return -1;
    }
}
