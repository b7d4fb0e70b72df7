/*
 * setFile scans the file once. It hops from one ADTS header to the next by each frame's length,
 * sliding one byte at a time past bytes that do not form a header. For each frame it records the
 * offset, length and gain, and it sets the sample rate, channel count and average bitrate.
 * writeSegment copies a run of frames using only those offsets and lengths, so setFile must have
 * completed first.
 */
package com.music.ringdroid.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * AacSoundFile implements SoundFile for AAC files in an ADTS stream (.aac).
 * <p>
 * A frame is one ADTS frame (header included) of 1024 samples. A frame's gain is its bitrate in
 * kbps (its size against its duration), at most 255: quiet or silent frames are small.
 */
public class AacSoundFile extends FrameSoundFile {
    /**
     * Indexed by the 4-bit sampling frequency field of the header. The zero entries make the last
     * three indices fail the header check.
     */
    private static int SAMPLE_RATES[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350, 0, 0, 0};
    /**
     * Capacity of the three frame arrays, which can exceed mNumFrames.
     */
    private int mMaxFrames;

    public static SoundFileFactory getFactory() {
        return new SoundFileFactory() {
            public SoundFile create() {
                return new AacSoundFile();
            }

            public String[] getExtensions() {
                return new String[]{"aac"};
            }
        };
    }

    @Override
    public String getFormatName() {
        return "AAC";
    }

    @Override
    public int getSamplesPerFrame() {
        return 1024;
    }

    @Override
    public void setFile(File newFile) throws java.io.FileNotFoundException, java.io.IOException {
        super.setFile(newFile);
        mNumFrames = 0;
        mMaxFrames = 64; // This will grow as needed

        mFrameOffsets = new int[mMaxFrames];
        mFrameLens = new int[mMaxFrames];
        mFrameGains = new int[mMaxFrames];
        long byteSum = 0;

        mFileSize = (int) file.length();

        FileInputStream stream = new FileInputStream(file);

        byte[] kBuffer = new byte[7];
        int pos = 0;
        // Number of bytes at the start of kBuffer that are still valid from the previous pass
        int numread = 0;
        // The loop needs a whole 7-byte header inside the file, so a file shorter than 7 bytes
        // yields no frames and an average bitrate of 0.
        while (pos <= mFileSize - 7) {
            boolean endOfStream = false;
            // Fills kBuffer up to 7 bytes. After a one-byte slide, only the last byte is new.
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

            if (progressListener != null) {
                boolean keepGoing = progressListener.onProgress(pos * 1.0 / mFileSize);
                if (!keepGoing) {
                    break;
                }
            }

            // An ADTS header: 12 sync bits, then layer 0, then a known sample rate
            int sampleRate = SAMPLE_RATES[((int) kBuffer[2] & 0x3c) >> 2];
            // A clear lowest bit in byte 1 means a 2-byte CRC follows the 7-byte header, so such a
            // frame must be longer than 9 bytes to count.
            int headerLen = ((kBuffer[1] & 0x01) == 0) ? 9 : 7;
            // The frame length is 13 bits, header included: the low 2 bits of byte 3, all of byte
            // 4 and the top 3 bits of byte 5.
            int frameLen = (((int) kBuffer[3] & 0x03) << 11)
                    | (((int) kBuffer[4] & 0xff) << 3)
                    | (((int) kBuffer[5] & 0xe0) >> 5);
            if (kBuffer[0] != (byte) 0xff || ((int) kBuffer[1] & 0xf6) != 0xf0
                    || sampleRate == 0 || frameLen <= headerLen) {
                // Didn't find a header here
                for (int j = 0; j < 6; j++) {
                    kBuffer[j] = kBuffer[j + 1];
                }
                // The window has slid one byte. The six kept bytes stay at the front, and numread
                // = 6 makes the refill read just one new byte.
                pos += 1;
                numread = 6;
                continue;
            }
            if (pos + frameLen > mFileSize) {
                // A truncated last frame
                break;
            }

            // Rate and channels are overwritten by every accepted frame, so the last frame's
            // values are the ones kept.
            mSampleRate = sampleRate;
            int channelConfig = (((int) kBuffer[2] & 0x01) << 2) | (((int) kBuffer[3] & 0xc0) >> 6);
            // Channel configuration 7 stands for eight channels. Values 1 to 6 are used as they
            // are, and 0 leaves mChannels at 0.
            mChannels = (channelConfig == 7) ? 8 : channelConfig;
            // Frame bits times frames per second, over 1000. A 372-byte frame at 44100 Hz gives
            // 372 * 8 * 44 / 1024 = 127 kbps; integer division first cuts the rate to 44.
            int gain = frameLen * 8 * (sampleRate / 1000) / 1024;
            if (gain > 255) {
                gain = 255;
            }

            byteSum += frameLen;
            mFrameOffsets[mNumFrames] = pos;
            mFrameLens[mNumFrames] = frameLen;
            mFrameGains[mNumFrames] = gain;
            mNumFrames += 1;
            if (mNumFrames == mMaxFrames) {
                // resize arrays, guessing the frame count from the average frame size so far
                int maxFrames = (int) (mFileSize / (byteSum / mNumFrames) * 11 / 10);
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
            // The 7 header bytes are already consumed, so skipping the rest of the frame leaves
            // the stream at the next header. numread = 0 then refills the whole buffer.
            stream.skip(frameLen - 7);
            pos += frameLen;
            numread = 0;
        }
        stream.close();

        if (mNumFrames > 0) {
            // Bits over playing time, where the playing time is frames * 1024 / rate seconds. 1000
            // frames of 372 bytes at 44100 Hz give 372000 * 8 * 44100 / (1024000 * 1000) = 128
            // kbps.
            mAvgBitrate = (int) (byteSum * 8 * mSampleRate / (mNumFrames * 1024L * 1000));
        } else {
            mAvgBitrate = 0;
        }
    }

    /**
     * Write a segment of the file to a new soundfile. ADTS frames stand alone, so they are copied
     * as they are.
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

        FileInputStream in = new FileInputStream(file);
        FileOutputStream out = new FileOutputStream(outFile);

        // The buffer is sized to the largest frame in the segment, so each frame is read whole.
        // startFrame + numFrames must not pass mNumFrames.
        int maxFrameLen = 0;
        for (int i = 0; i < numFrames; i++) {
            if (mFrameLens[startFrame + i] > maxFrameLen) {
                maxFrameLen = mFrameLens[startFrame + i];
            }
        }

        byte[] buffer = new byte[maxFrameLen];
        int pos = 0;
        for (int i = 0; i < numFrames; i++) {
            // Gaps before and between frames, such as bytes the scan slid past, are skipped, so
            // only frames reach the output.
            int skip = mFrameOffsets[startFrame + i] - pos;
            int len = mFrameLens[startFrame + i];
            if (skip > 0) {
                in.skip(skip);
                pos += skip;
            }
            int done = 0;
            while (done < len) {
                int count = in.read(buffer, done, len - done);
                if (count < 0) {
                    break;
                }
                done += count;
            }
            // The frames are written back to back, so the output is a plain ADTS stream of the
            // chosen frames.
            out.write(buffer, 0, len);
            pos += len;
        }

        in.close();
        out.close();
    }

}
