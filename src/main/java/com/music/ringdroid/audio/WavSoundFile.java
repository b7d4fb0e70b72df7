/*
 * Parses a PCM WAV file into fixed runs of sample frames, and writes a chosen run of them out as a
 * new WAV file. setFile walks the RIFF chunks and keeps the fmt chunk bytes. It then reads the
 * data chunk once, filling the inherited tables with each frame's byte offset, byte length and
 * peak-based gain. writeSegment needs a successful setFile first, because it reuses the saved fmt
 * chunk and those offsets and lengths to copy bytes straight from the source file behind a newly
 * built header.
 */
package com.music.ringdroid.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * WavSoundFile implements SoundFile for PCM WAV files.
 * <p>
 * A frame is a run of 1024 sample frames (one sample per channel each) of the data chunk; the
 * last frame may be shorter. A frame's gain is the square root of its peak sample magnitude.
 */
public class WavSoundFile extends FrameSoundFile {
    /**
     * One frame spans SAMPLES_PER_FRAME * blockAlign bytes of data, e.g. 4096 bytes for 16-bit
     * stereo with blockAlign 4.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    // The fmt chunk as found in the file (header included), written again by writeSegment
    private byte[] mFmtChunk;

    /**
     * A created instance holds no audio until setFile is called on it.
     */
    public static SoundFileFactory getFactory() {
        return new SoundFileFactory() {
            public SoundFile create() {
                return new WavSoundFile();
            }

            public String[] getExtensions() {
                return new String[]{"wav"};
            }
        };
    }

    @Override
    public String getFormatName() {
        return "WAV";
    }

    @Override
    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    @Override
    public void setFile(File newFile) throws java.io.FileNotFoundException, java.io.IOException {
        super.setFile(newFile);
        // The tables are cleared before parsing, so a parse that throws leaves an empty file
        // rather than the previous file's frames.
        mNumFrames = 0;
        mFrameOffsets = new int[0];
        mFrameLens = new int[0];
        mFrameGains = new int[0];
        mFmtChunk = null;

        mFileSize = (int) file.length();

        FileInputStream stream = new FileInputStream(file);
        try {
            byte[] header = new byte[12];
            // Bytes 0-3 must read RIFF and bytes 8-11 WAVE; the RIFF size in bytes 4-7 is not
            // checked.
            if (readFully(stream, header, 12) < 12
                    || !"RIFF".equals(new String(header, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
                throw new IOException("Not a WAV file");
            }

            // Walk the chunks up to the data chunk; the fmt chunk must come before it.
            int pos = 12;
            // The loop ends as soon as a data chunk header is read, which leaves the stream at the
            // first data byte for the frame loop below.
            int dataOffset = -1;
            int dataLen = 0;
            byte[] chunkHeader = new byte[8];
            while (dataOffset < 0) {
                if (readFully(stream, chunkHeader, 8) < 8) {
                    throw new IOException("No data chunk in WAV file");
                }
                String id = new String(chunkHeader, 0, 4, "US-ASCII");
                // The unsigned length is read into a signed int, so lengths of 2^31 or more come
                // out negative.
                int len = getLE32(chunkHeader, 4);
                pos += 8;
                if ("fmt ".equals(id)) {
                    if (len < 16) {
                        throw new IOException("Bad fmt chunk in WAV file");
                    }
                    // The copy keeps the 8-byte chunk header, so every fmt field sits at its
                    // standard offset plus 8.
                    mFmtChunk = new byte[8 + len];
                    System.arraycopy(chunkHeader, 0, mFmtChunk, 0, 8);
                    if (readFully(stream, mFmtChunk, 8, len) < len) {
                        throw new IOException("Bad fmt chunk in WAV file");
                    }
                    pos += len;
                    // Chunks are padded to an even length, so an odd-length chunk is followed by
                    // one pad byte; other chunks skip it too, e.g. len 5 skips 6.
                    if ((len & 1) != 0) {
                        stream.skip(1);
                        pos += 1;
                    }
                } else if ("data".equals(id)) {
                    dataOffset = pos;
                    // A length past the end of the file (e.g. written by a stream) means "to the end"
                    dataLen = len;
                    if (len < 0 || len > mFileSize - pos) {
                        dataLen = mFileSize - pos;
                    }
                } else {
                    int skip = len + (len & 1);
                    stream.skip(skip);
                    pos += skip;
                }
            }

            if (mFmtChunk == null) {
                throw new IOException("No fmt chunk in WAV file");
            }
            // These are the format tag, channel count, sample rate, block align and bits per
            // sample, each shifted by the 8 header bytes.
            int format = getLE16(mFmtChunk, 8);
            mChannels = getLE16(mFmtChunk, 10);
            mSampleRate = getLE32(mFmtChunk, 12);
            int blockAlign = getLE16(mFmtChunk, 20);
            int bitsPerSample = getLE16(mFmtChunk, 22);
            // 1 is PCM; 0xfffe (extensible) is taken when its sub-format is PCM too
            if (format == 0xfffe && mFmtChunk.length >= 8 + 26) {
                format = getLE16(mFmtChunk, 8 + 24);
            }
            // Rounds bits up to whole bytes, e.g. 12 bits gives 2 and 24 bits gives 3.
            int bytesPerSample = (bitsPerSample + 7) / 8;
            if (format != 1 || mChannels <= 0 || mSampleRate <= 0
                    || bytesPerSample <= 0 || bytesPerSample > 4 || blockAlign < mChannels * bytesPerSample) {
                throw new IOException("Unsupported WAV format");
            }
            // Kilobits per second, e.g. 44100 Hz with blockAlign 4 gives 44100*4*8/1000 = 1411.
            mAvgBitrate = mSampleRate * blockAlign * 8 / 1000;

            int frameBytes = SAMPLES_PER_FRAME * blockAlign;
            // Ceiling of sample frames over 1024, e.g. dataLen 10000 with blockAlign 4 is 2500
            // sample frames, so 3 frames, the last holding 452.
            int numFrames = (dataLen / blockAlign + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
            mFrameOffsets = new int[numFrames];
            mFrameLens = new int[numFrames];
            mFrameGains = new int[numFrames];

            byte[] buffer = new byte[frameBytes];
            for (int i = 0; i < numFrames; i++) {
                int offset = dataOffset + i * frameBytes;
                // The last frame is clipped to the end of the data chunk, then cut to whole sample
                // frames.
                int len = Math.min(frameBytes, dataOffset + dataLen - offset);
                len -= len % blockAlign;
                int count = readFully(stream, buffer, len);
                // If the file ends early, only the whole sample frames actually read are kept, and
                // a length of zero or less ends the loop, so mNumFrames can end below numFrames.
                if (count < len) {
                    len = count - count % blockAlign;
                }
                if (len <= 0) {
                    break;
                }

                // Peak magnitude over the frame, from the top 16 bits of each sample
                int peak = 0;
                for (int j = 0; j < len; j += blockAlign) {
                    for (int c = 0; c < mChannels; c++) {
                        int k = j + c * bytesPerSample;
                        int value;
                        if (bytesPerSample == 1) {
                            // 8-bit samples are unsigned around 128, so they are centred and
                            // scaled to the 16-bit range, e.g. 255 gives 127 << 8 = 32512.
                            value = ((buffer[k] & 0xff) - 128) << 8;
                        } else {
                            // Samples are little-endian, so the top two bytes are the last two;
                            // for 24-bit, k moves forward by one byte.
                            k += bytesPerSample - 2;
                            value = (short) ((buffer[k] & 0xff) | (buffer[k + 1] << 8));
                        }
                        if (value < 0) {
                            value = -value;
                        }
                        if (value > peak) {
                            peak = value;
                        }
                    }
                }

                mFrameOffsets[i] = offset;
                mFrameLens[i] = len;
                // A full-scale peak of 32768 gives gain 181.
                mFrameGains[i] = (int) Math.sqrt(peak);
                // Counts only frames that were filled in; after an early break, the remaining
                // table slots stay zero and lie past mNumFrames.
                mNumFrames = i + 1;

                if (progressListener != null) {
                    // Progress is the frame's start offset over the file size; a false return
                    // stops reading and keeps the frames read so far.
                    boolean keepGoing = progressListener.onProgress(offset * 1.0 / mFileSize);
                    if (!keepGoing) {
                        break;
                    }
                }
            }
        } finally {
            stream.close();
        }
    }

    /**
     * Write a segment of the file to a new soundfile.
     *
     * @param outFile    A new File to be created by segmentation
     * @param startFrame Frame to start the new segment from (where 0 is the first frame, 100 is the 101st, etc)
     * @param numFrames  Number of frames in the segment (total length is numFrames * samplesPerFrame)
     */
    @Override
    public void writeSegment(File outFile,
                             int startFrame, int numFrames)
            throws IOException {
        outFile.createNewFile();

        // The frames are contiguous in the data chunk.
        int dataLen = 0;
        // startFrame + numFrames must not pass the frames filled by setFile.
        for (int i = 0; i < numFrames; i++) {
            dataLen += mFrameLens[startFrame + i];
        }

        FileInputStream in = new FileInputStream(file);
        FileOutputStream out = new FileOutputStream(outFile);

        // RIFF header, the source's fmt chunk, then the data chunk holding the frames
        byte[] header = new byte[12];
        System.arraycopy("RIFF".getBytes("US-ASCII"), 0, header, 0, 4);
        // The RIFF size counts everything after its own 8 bytes: WAVE (4), the fmt chunk with its
        // pad, the data header (8), and the data with its pad.
        putLE32(header, 4, 4 + mFmtChunk.length + (mFmtChunk.length & 1) + 8 + dataLen + (dataLen & 1));
        System.arraycopy("WAVE".getBytes("US-ASCII"), 0, header, 8, 4);
        out.write(header);
        out.write(mFmtChunk);
        if ((mFmtChunk.length & 1) != 0) {
            out.write(0);
        }
        byte[] dataHeader = new byte[8];
        System.arraycopy("data".getBytes("US-ASCII"), 0, dataHeader, 0, 4);
        putLE32(dataHeader, 4, dataLen);
        out.write(dataHeader);

        // Sized for 4-byte samples on every channel; a longer frame gets a larger buffer below.
        byte[] buffer = new byte[SAMPLES_PER_FRAME * 4 * Math.max(mChannels, 1)];
        int pos = 0;
        for (int i = 0; i < numFrames; i++) {
            // pos follows the input position from the file start, so the first skip passes the
            // source headers and contiguous frames after it skip 0.
            int skip = mFrameOffsets[startFrame + i] - pos;
            int len = mFrameLens[startFrame + i];
            if (skip > 0) {
                in.skip(skip);
                pos += skip;
            }
            if (buffer.length < len) {
                buffer = new byte[len];
            }
            readFully(in, buffer, len);
            out.write(buffer, 0, len);
            pos += len;
        }
        // Pads an odd data length to match the size written in the RIFF header.
        if ((dataLen & 1) != 0) {
            out.write(0);
        }

        in.close();
        out.close();
    }

    private static int readFully(FileInputStream stream, byte[] buffer, int len) throws IOException {
        return readFully(stream, buffer, 0, len);
    }

    /**
     * Loops because a read may return fewer bytes than asked; the count returned is below len only
     * at end of stream.
     */
    private static int readFully(FileInputStream stream, byte[] buffer, int offset, int len)
            throws IOException {
        int total = 0;
        while (total < len) {
            int count = stream.read(buffer, offset + total, len - total);
            if (count < 0) {
                break;
            }
            total += count;
        }
        return total;
    }

    private static int getLE16(byte[] b, int i) {
        return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
    }

    /**
     * Little-endian; a set top bit makes the result negative.
     */
    private static int getLE32(byte[] b, int i) {
        return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8) | ((b[i + 2] & 0xff) << 16) | ((b[i + 3] & 0xff) << 24);
    }

    /**
     * The inverse of getLE32: the low byte goes first.
     */
    private static void putLE32(byte[] b, int i, int value) {
        b[i] = (byte) value;
        b[i + 1] = (byte) (value >> 8);
        b[i + 2] = (byte) (value >> 16);
        b[i + 3] = (byte) (value >> 24);
    }
}
