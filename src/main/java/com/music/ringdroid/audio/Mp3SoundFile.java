/*
 * Scans an MP3 file for frame headers and records each frame's byte offset, length and a gain
 * value from 0 to 255. It also records the sample rate, channel count and average bitrate. setFile
 * does the scan and must run first; SoundFile.create calls it. writeSegment then copies a run of
 * the recorded frames byte for byte into a new file. The factory registers this class under the
 * extension "mp3".
 */
package com.music.ringdroid.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * MP3SoundFile implements SoundFile for MP3 files.
 */
public class Mp3SoundFile extends FrameSoundFile {
    /**
     * Indexed by the high nibble of the header's third byte. Entries 0 and 15 are 0, and the scan
     * rejects 0 as a false header.
     */
    private static int BITRATES_KBPS[] = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static int BITRATES_KBPS2[] = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    /**
     * Indexed by a two-bit field. Index 3 maps to 0, which is also rejected.
     */
    private static int SAMPLE_RATES[] = {44100, 48000, 32000, 0};
    private static int SAMPLE_RATES2[] = {22050, 24000, 16000, 0};
    /**
     * Running total of the bitRate of each accepted frame, used for the average.
     */
    private int mBitrateSum;
    /**
     * Current capacity of the three frame arrays. It starts at 64 and grows in setFile.
     */
    private int mMaxFrames;
    private int mMinGain;
    private int mMaxGain;
    /**
     * This is 1152 until a header is read, then set for every accepted frame, so it reflects the
     * last frame's version.
     */
    private int mSamplesPerFrame = 1152;

    public static SoundFileFactory getFactory() {
        return new SoundFileFactory() {
            public SoundFile create() {
                return new Mp3SoundFile();
            }

            public String[] getExtensions() {
                return new String[]{"mp3"};
            }
        };
    }

    @Override
    public String getFormatName() {
        return "MP3";
    }

    @Override
    public int getSamplesPerFrame() {
        return mSamplesPerFrame;
    }

    @Override
    public void setFile(File newFile) throws java.io.FileNotFoundException, java.io.IOException {
        super.setFile(newFile);
        // Resets all scan state, so calling setFile again rescans from scratch.
        mNumFrames = 0;
        mMaxFrames = 64; // This will grow as needed

        mFrameOffsets = new int[mMaxFrames];
        mFrameLens = new int[mMaxFrames];
        mFrameGains = new int[mMaxFrames];
        mBitrateSum = 0;
        // The minimum starts at 255 and the maximum at 0, so the first frame sets both; every gain
        // built below fits in 0 to 255.
        mMinGain = 255;
        mMaxGain = 0;

        // The byte count is cast to int and used both as the loop bound and for the progress
        // fraction.
        mFileSize = (int) file.length();

        FileInputStream stream = new FileInputStream(file);

        // A 12-byte sliding window over the file. numread bytes at its start carry over from the
        // previous pass, and pos is the file offset of kBuffer[0].
        byte[] kBuffer = new byte[12];
        int pos = 0;
        // Number of bytes at the start of kBuffer that are still valid from the previous pass
        int numread = 0;
        // Stops when fewer than 12 bytes lie past pos, so a header starting in the last 12 bytes
        // is never examined.
        while (pos < mFileSize - 12) {
            // read 12 bytes at a time, look for (1) 0xff byte
            // (2) some more stuff (3) a bitrate, and (4) a sample rate.
            boolean endOfStream = false;
            // read may return fewer bytes than asked, so this loops until the window is full or
            // the stream ends.
            while (numread < kBuffer.length) {
                int count = stream.read(kBuffer, numread, kBuffer.length - numread);
                if (count < 0) {
                    endOfStream = true;
                    break;
                }
                numread += count;
            }
            if (endOfStream) {
                break;
            }

            int ix;
            // Finds the first 0xff byte, which is -1 as a signed byte. If there is none, ix ends
            // at 12.
            for (ix = 0; ix < 12; ix++) {
                if (kBuffer[ix] == -1) {
                    break;
                }
            }

            if (progressListener != null) {
                // Reports pos as a fraction of the file size. Returning false stops the scan, but
                // frames found so far are kept and still averaged.
                boolean keepGoing = progressListener.onProgress(pos * 1.0 / mFileSize);
                if (!keepGoing) {
                    break;
                }
            }

            // Slides the window so the 0xff byte lands at index 0. For example, ix 5 moves bytes 5
            // to 11 to 0 to 6, with numread 7 and pos plus 5. With ix 12, the whole window is
            // dropped.
            if (ix > 0) {
                for (int j = 0; j < 12 - ix; j++) {
                    kBuffer[j] = kBuffer[ix + j];
                }
                numread = 12 - ix;
                pos += ix;
                continue;
            }

            int mpgVersion;
            // The second byte decides mpgVersion. Any other value is not a header, so the window
            // slides by one byte.
            if (kBuffer[1] == (byte) 0xfa || kBuffer[1] == (byte) 0xfb) {
                mpgVersion = 1;
            } else if (kBuffer[1] == (byte) 0xf2 || kBuffer[1] == (byte) 0xf3) {
                mpgVersion = 2;
            } else {
                // Didn't find a header here
                for (int j = 0; j < 11; j++) {
                    kBuffer[j] = kBuffer[j + 1];
                }
                pos += 1;
                numread = 11;
                continue;
            }

            int bitRateIndex;
            int sampleRateIndex;
            int bitRate;
            int sampleRate;
            if (mpgVersion == 1) {
                bitRateIndex = (((int) kBuffer[2] & 0xf0) >> 4);
                sampleRateIndex = (((int) kBuffer[2] & 0x0c) >> 2);
                bitRate = BITRATES_KBPS[bitRateIndex];
                sampleRate = SAMPLE_RATES[sampleRateIndex];
            } else {
                // mpgVersion == 2
                bitRateIndex = (((int) kBuffer[2] & 0xf0) >> 4);
                sampleRateIndex = (((int) kBuffer[2] & 0x0c) >> 2);
                bitRate = BITRATES_KBPS2[bitRateIndex];
                sampleRate = SAMPLE_RATES2[sampleRateIndex];
            }
            // A zero table entry means a false header. Byte 1 is not 0xff, so neither of the first
            // two bytes can start a header, and both are dropped.
            if (bitRate == 0 || sampleRate == 0) {
                // This was a fake header
                for (int j = 0; j < 10; j++) {
                    kBuffer[j] = kBuffer[j + 2];
                }
                pos += 2;
                numread = 10;
                continue;
            }

            // Each accepted header overwrites this, so the last frame's rate wins.
            mSampleRate = sampleRate;
            int padding = (((int) kBuffer[2] & 0x02) >> 1);
            int frameLen;
            if (mpgVersion == 1) {
                // For example, 128 at 44100 with padding 1 gives 128 * 144000 / 44100 = 417
                // (integer division) + 1 = 418 bytes.
                frameLen = bitRate * 144 * 1000 / sampleRate + padding;
            } else {
                // mpgVersion == 2: half as many samples per frame as MPEG-1
                frameLen = bitRate * 72 * 1000 / sampleRate + padding;
            }
            mSamplesPerFrame = (mpgVersion == 1) ? 1152 : 576;

            // The top two bits of byte 3 give the mode. Mode 3 means one channel, and every other
            // value means two.
            int mode = (((int) kBuffer[3] & 0xc0) >> 6);
            int gain;
            if (mode == 3) {
                // mono
                mChannels = 1;
                if (mpgVersion == 1) {
                    gain = (((int) kBuffer[10] & 0x01) << 7) +
                            (((int) kBuffer[11] & 0xfe) >> 1);
                } else {
                    // mpgVersion == 2
                    gain = (((int) kBuffer[9] & 0x03) << 6) +
                            (((int) kBuffer[10] & 0xfc) >> 2);
                }
            } else {
                mChannels = 2;
                if (mpgVersion == 1) {
                    gain = (((int) kBuffer[9] & 0x7f) << 1) +
                            (((int) kBuffer[10] & 0x80) >> 7);
                } else {
                    // Two-channel frames with mpgVersion 2 always record gain 0.
                    gain = 0;
                }
            }
            mBitrateSum += bitRate;
            // The offset is pos, where the header starts, so writeSegment copies each frame
            // starting from its header.
            mFrameOffsets[mNumFrames] = pos;
            mFrameLens[mNumFrames] = frameLen;
            mFrameGains[mNumFrames] = gain;
            if (gain < mMinGain) {
                mMinGain = gain;
            }
            if (gain > mMaxGain) {
                mMaxGain = gain;
            }
            mNumFrames += 1;
            // When the arrays are full, they are reallocated to an estimated total frame count,
            // and at least doubled.
            if (mNumFrames == mMaxFrames) {
                // resize arrays
                mAvgBitrate = mBitrateSum / mNumFrames;
                // Integer operations run left to right. For example, size 4000000, average 128 and
                // rate 44100 give 31250, then 1378125000, then 9570, then 10527.
                int maxFrames = mFileSize / mAvgBitrate * sampleRate / (1000 * 144) * 11 / 10;
                if (maxFrames < mMaxFrames * 2) {
                    maxFrames = mMaxFrames * 2;
                }
                int[] frameOffsets = new int[maxFrames];
                int frameLens[] = new int[maxFrames];
                int gains[] = new int[maxFrames];
                for (int ii = 0; ii < mNumFrames; ii++) {
                    frameOffsets[ii] = mFrameOffsets[ii];
                    frameLens[ii] = mFrameLens[ii];
                    gains[ii] = mFrameGains[ii];
                }
                mFrameOffsets = frameOffsets;
                mFrameLens = frameLens;
                mFrameGains = gains;
                mMaxFrames = maxFrames;
            }
            // Twelve bytes of the frame are already in the window, so the rest is skipped, pos
            // moves to the next frame and the window is emptied.
            stream.skip(frameLen - 12);
            pos += frameLen;
            numread = 0;
        }
        stream.close();

        // Averages only over the frames found. With none, the average is 0, which avoids dividing
        // by zero.
        if (mNumFrames > 0) {
            mAvgBitrate = mBitrateSum / mNumFrames;
        } else {
            mAvgBitrate = 0;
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
        // FileOutputStream below writes the file whether or not it already existed.
        outFile.createNewFile();

        FileInputStream in = new FileInputStream(file);
        FileOutputStream out = new FileOutputStream(outFile);

        // The buffer is sized to the largest frame in the range so one buffer serves every frame.
        // startFrame through startFrame + numFrames - 1 must be recorded frames, or the array
        // index throws.
        int maxFrameLen = 0;
        for (int i = 0; i < numFrames; i++) {
            if (mFrameLens[startFrame + i] > maxFrameLen) {
                maxFrameLen = mFrameLens[startFrame + i];
            }
        }

        byte[] buffer = new byte[maxFrameLen];
        int pos = 0;
        for (int i = 0; i < numFrames; i++) {
            // Frames are visited in offset order, so skip only moves forward over bytes between
            // frames. For the first frame, pos is 0 and skip equals its offset.
            int skip = mFrameOffsets[startFrame + i] - pos;
            int len = mFrameLens[startFrame + i];
            if (skip > 0) {
                in.skip(skip);
                pos += skip;
            }
            in.read(buffer, 0, len);
            // Each frame is written with exactly its recorded length, so the output is the chosen
            // frames back to back with nothing in between.
            out.write(buffer, 0, len);
            pos += len;
        }

        in.close();
        out.close();
    }

}
