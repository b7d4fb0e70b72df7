/*
 * A format reader's setFile fills these protected fields, and the getters return them as they are,
 * arrays included. Callers therefore see the very arrays the reader built, and getFrameOffset maps
 * a frame index onto a byte position using them.
 */
package com.music.ringdroid.audio;

/**
 * The frame table that each format's sound file fills when it reads a file, and the getters that
 * hand it out; each subclass reads its own format into these fields.
 */
abstract class FrameSoundFile extends SoundFile {
    protected int mNumFrames;
    protected int mFrameGains[];
    protected int mFrameLens[];
    protected int mFrameOffsets[];
    protected int mFileSize;
    protected int mAvgBitrate;
    protected int mSampleRate;
    protected int mChannels;

    @Override
    public int getNumFrames() {
        return mNumFrames;
    }

    @Override
    public int[] getFrameOffsets() {
        return mFrameOffsets;
    }

    @Override
    public int[] getFrameLens() {
        return mFrameLens;
    }

    @Override
    public int[] getFrameGains() {
        return mFrameGains;
    }

    @Override
    public int getFileSize() {
        return mFileSize;
    }

    @Override
    public int getAvgBitrate() {
        return mAvgBitrate;
    }

    @Override
    public int getSampleRate() {
        return mSampleRate;
    }

    @Override
    public int getChannels() {
        return mChannels;
    }

    @Override
    public int getFrameOffset(int frame) {
        // Out-of-range frames are clamped. Frame 0 or less gives 0, and frame mNumFrames or more
        // gives the file size, the end of the data.
        if (frame <= 0) {
            return 0;
        }
        if (frame >= mNumFrames) {
            return mFileSize;
        }
        return mFrameOffsets[frame];
    }
}
