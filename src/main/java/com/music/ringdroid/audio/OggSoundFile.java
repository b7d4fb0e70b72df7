/*
 * setFile makes one pass over the pages. It builds the byte range of the header pages, a table of
 * audio pages, and a table of packets whose sample ends are corrected by granule positions. From
 * these it derives the frame tables that FrameSoundFile hands out. writeSegment needs those tables
 * and the header range, so it works only after setFile has read a Vorbis file. writePage and crc
 * build the output pages, and the static helpers read and write little-endian numbers and Vorbis
 * bit fields.
 */
package com.music.ringdroid.audio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * OggSoundFile implements SoundFile for Ogg Vorbis files.
 * <p>
 * The file is read as the Ogg pages of its first logical stream, and those as Vorbis packets. The
 * length of each audio packet in samples follows from its block size and the one before it (the
 * block sizes of the modes are read from the setup header); each page's granule position is the
 * sample count at the end of its last packet. A frame is a run of 1024 samples: its offset and
 * length are those of the page where the packet holding its first sample starts, and its gain is
 * that packet's bitrate in kbps (at most 255). A segment is written as the three header pages
 * followed by new pages holding the segment's packets, whose granule positions make a decoder
 * give exactly the segment's samples.
 */
public class OggSoundFile extends FrameSoundFile {
    /**
     * Frames are a fixed sample count here, unlike the packets they map onto.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * Filled once by the static block. Entry i is the checksum term for a top byte of i.
     */
    private static int CRC_TABLE[] = new int[256];
    // The header pages are the bytes from mHeaderStart to mHeaderEnd
    private int mHeaderStart;
    /**
     * mHeaderStart stays -1 until the identification page is found, and mHeaderEnd stays -1 until
     * the setup header is complete. setFile uses mHeaderEnd to reject files that are not Vorbis.
     */
    private int mHeaderEnd;
    /**
     * Number of header pages. It is also the sequence number of the first audio page that
     * writeSegment writes.
     */
    private int mHeaderPages;
    // The audio pages of the stream
    private int mNumPages;
    /**
     * Index audio pages only, in file order. Packets refer to pages by this index.
     */
    private int mPageOffsets[];
    private int mPageLens[];
    // The audio packets: the sample count at each one's end, the page and segment it starts at,
    // and its size
    private int mNumPackets;
    /**
     * A packet end can fall below zero after a granule shift, which is why later reads clamp it at
     * 0.
     */
    private long mPacketEnds[];
    private int mPacketPages[];
    private int mPacketSegments[];
    private int mPacketSizes[];
    /**
     * The last packet's end, clamped at 0. writeSegment caps the segment end at it.
     */
    private long mNumSamples;

    static {
        // The Ogg checksum: CRC-32 with polynomial 0x04c11db7, no reflection, initial value 0
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) {
                // Most significant bit first: shift out the top bit, and XOR in the polynomial
                // when that bit was 1.
                r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
            }
            CRC_TABLE[i] = r;
        }
    }

    public static SoundFileFactory getFactory() {
        return new SoundFileFactory() {
            public SoundFile create() {
                return new OggSoundFile();
            }

            public String[] getExtensions() {
                return new String[]{"ogg"};
            }
        };
    }

    @Override
    public String getFormatName() {
        return "OGG";
    }

    @Override
    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    @Override
    public void setFile(File newFile) throws java.io.FileNotFoundException, java.io.IOException {
        super.setFile(newFile);
        // All tables start at 64 slots and double when full.
        mNumPages = 0;
        mPageOffsets = new int[64];
        mPageLens = new int[64];
        mNumPackets = 0;
        mPacketEnds = new long[64];
        mPacketPages = new int[64];
        mPacketSegments = new int[64];
        mPacketSizes = new int[64];
        mHeaderStart = -1;
        mHeaderEnd = -1;
        mHeaderPages = 0;
        mSampleRate = 0;
        mChannels = 0;

        mFileSize = (int) file.length();

        FileInputStream stream = new FileInputStream(file);

        byte[] kBuffer = new byte[27];
        byte[] segments = new byte[255];
        // A page has at most 255 segments of at most 255 bytes each, so these buffers hold any
        // page.
        byte[] body = new byte[255 * 255];
        // The header packets (identification, comment, setup) as they are put together
        ByteArrayOutputStream headerPacket = new ByteArrayOutputStream();
        // Counts completed header packets: 1 after the identification page, 3 once the setup
        // header is done.
        int headerPackets = 0;
        int[] blockSizes = new int[2];
        // Stays null until the setup header is parsed. Audio packets are read only after that, so
        // their mode lookup can use it.
        boolean[] modeBlockFlags = null;
        // Width of the mode number in an audio packet's first byte, derived from the mode count.
        int modeBits = 0;
        int serial = 0;
        // The packet being read: its size so far, first byte, first page and segment
        int packetSize = 0;
        int packetFirstByte = 0;
        int packetPage = 0;
        int packetSegment = 0;
        // Block size of the previous audio packet. It is 0 before the first one, so the first
        // audio packet counts no samples.
        int prevBlockSize = 0;
        long samples = 0;
        int pos = 0;
        // Number of bytes at the start of kBuffer that are still valid from the previous pass
        int numread = 0;
        boolean cancelled = false;
        // A page header is 27 bytes, so the scan stops once fewer than 27 bytes remain.
        while (pos <= mFileSize - 27) {
            boolean endOfStream = false;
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

            if (kBuffer[0] != 'O' || kBuffer[1] != 'g' || kBuffer[2] != 'g' || kBuffer[3] != 'S'
                    || kBuffer[4] != 0) {
                // Didn't find a page here
                for (int j = 0; j < 26; j++) {
                    kBuffer[j] = kBuffer[j + 1];
                }
                // Slide one byte. The 26 shifted bytes are kept, so the refill reads a single new
                // byte.
                pos += 1;
                numread = 26;
                continue;
            }

            if (progressListener != null) {
                boolean keepGoing = progressListener.onProgress(pos * 1.0 / mFileSize);
                if (!keepGoing) {
                    cancelled = true;
                    break;
                }
            }

            // Byte 26 is the segment count, and the lacing values that follow add up to the body
            // length. For example, lacing 255, 255, 10 is one packet of 520 bytes.
            int numSegments = kBuffer[26] & 0xff;
            int bodyLen = 0;
            if (readFully(stream, segments, 0, numSegments) == numSegments) {
                for (int i = 0; i < numSegments; i++) {
                    bodyLen += segments[i] & 0xff;
                }
            }
            int pageLen = 27 + numSegments + bodyLen;
            if (pos + pageLen > mFileSize || readFully(stream, body, 0, bodyLen) < bodyLen) {
                // A truncated last page
                break;
            }
            // Header fields sit at fixed offsets: flags at byte 5 (0x04 marks the stream's last
            // page), granule position at 6, serial number at 14.
            int pageSerial = getLE32(kBuffer, 14);
            long granule = getLE64(kBuffer, 6);
            boolean lastPage = (kBuffer[5] & 0x04) != 0;
            // The whole page has been read from the stream, so pos moves past it and the next pass
            // refills the header buffer from scratch.
            pos += pageLen;
            numread = 0;

            if (mHeaderStart < 0) {
                // The first page holds just the Vorbis identification header
                if ((kBuffer[5] & 0x02) == 0 || bodyLen < 30 || body[0] != 1
                        || !"vorbis".equals(new String(body, 1, 6, "US-ASCII"))) {
                    stream.close();
                    throw new IOException("Not an Ogg Vorbis file");
                }
                // Identification fields: channels at byte 11, rate at 12, and byte 28 holds two
                // 4-bit exponents of the block sizes. For example, 0xb8 would give 1 << 8 = 256
                // for the short block and 1 << 11 = 2048 for the long.
                mChannels = body[11] & 0xff;
                mSampleRate = getLE32(body, 12);
                blockSizes[0] = 1 << (body[28] & 0x0f);
                blockSizes[1] = 1 << ((body[28] & 0xf0) >> 4);
                // The first page's serial number picks the logical stream. Pages of other streams
                // are skipped below.
                serial = pageSerial;
                mHeaderStart = pos - pageLen;
                mHeaderPages = 1;
                headerPackets = 1;
                continue;
            }
            if (pageSerial != serial) {
                continue;
            }

            if (headerPackets < 3) {
                // Comment and setup headers
                int bodyPos = 0;
                for (int i = 0; i < numSegments; i++) {
                    int lace = segments[i] & 0xff;
                    // A lacing value of 255 continues the packet, possibly onto the next page, so
                    // the header packet is accumulated until a value under 255 ends it.
                    headerPacket.write(body, bodyPos, lace);
                    bodyPos += lace;
                    if (lace < 255) {
                        headerPackets++;
                        if (headerPackets == 3) {
                            // The third header packet is the setup header, whose mode list gives
                            // each mode's block flag.
                            modeBlockFlags = readModeBlockFlags(headerPacket.toByteArray());
                        }
                        headerPacket.reset();
                    }
                }
                mHeaderPages++;
                if (headerPackets >= 3) {
                    // The header byte range ends with the page that completes the setup header.
                    mHeaderEnd = pos;
                    if (modeBlockFlags == null) {
                        stream.close();
                        throw new IOException("Bad Vorbis setup header");
                    }
                    // The smallest width that can number every mode. One mode needs 0 bits, two
                    // need 1, and three or four need 2.
                    while ((1 << modeBits) < modeBlockFlags.length) {
                        modeBits++;
                    }
                }
                continue;
            }

            // An audio page
            if (mNumPages == mPageOffsets.length) {
                mPageOffsets = grow(mPageOffsets);
                mPageLens = grow(mPageLens);
            }
            // The page's start is pos minus its length, since pos was already advanced past it.
            mPageOffsets[mNumPages] = pos - pageLen;
            mPageLens[mNumPages] = pageLen;
            mNumPages++;

            // The packets that end on this page
            int firstPacket = mNumPackets;
            int bodyPos = 0;
            for (int i = 0; i < numSegments; i++) {
                int lace = segments[i] & 0xff;
                // A new packet starts at this segment, so its page, segment index and first body
                // byte are recorded. An empty packet gets 1, so it is given no block size.
                if (packetSize == 0) {
                    packetPage = mNumPages - 1;
                    packetSegment = i;
                    packetFirstByte = lace > 0 ? body[bodyPos] & 0xff : 1;
                }
                packetSize += lace;
                bodyPos += lace;
                // A 255 lacing value means the packet continues in the next segment, maybe on the
                // next page, so the packet is counted only when a shorter value ends it.
                if (lace == 255) {
                    continue;
                }

                // The packet's length in samples follows from its block size and the one before
                int blockSize = 0;
                // An audio packet has bit 0 of its first byte clear. The mode number follows in
                // the next modeBits bits and picks the short or long block size.
                if ((packetFirstByte & 0x01) == 0) {
                    int mode = (packetFirstByte >> 1) & ((1 << modeBits) - 1);
                    if (mode < modeBlockFlags.length) {
                        blockSize = blockSizes[modeBlockFlags[mode] ? 1 : 0];
                    }
                }
                // A packet yields a quarter of the previous block plus a quarter of its own. A
                // 2048 block after a 256 block gives 64 + 512 = 576 samples. A packet with no
                // block size adds 0 and leaves prevBlockSize unchanged.
                int duration = (prevBlockSize > 0 && blockSize > 0) ? prevBlockSize / 4 + blockSize / 4 : 0;
                if (blockSize > 0) {
                    prevBlockSize = blockSize;
                }

                // mPacketEnds is long, so it is doubled here by hand instead of through grow.
                if (mNumPackets == mPacketEnds.length) {
                    long[] packetEnds = new long[mNumPackets * 2];
                    System.arraycopy(mPacketEnds, 0, packetEnds, 0, mNumPackets);
                    mPacketEnds = packetEnds;
                    mPacketPages = grow(mPacketPages);
                    mPacketSegments = grow(mPacketSegments);
                    mPacketSizes = grow(mPacketSizes);
                }
                samples += duration;
                mPacketEnds[mNumPackets] = samples;
                // A packet is filed under the page and segment where it started, not where it
                // ended.
                mPacketPages[mNumPackets] = packetPage;
                mPacketSegments[mNumPackets] = packetSegment;
                mPacketSizes[mNumPackets] = packetSize;
                mNumPackets++;
                packetSize = 0;
            }

            // The granule position is the sample count at the end of the page's last packet:
            // count the page's packets back from it, except on the last page, whose granule
            // position may cut its last packet short.
            if (granule >= 0 && mNumPackets > firstPacket) {
                // A page whose granule is -1, or on which none of the counted packets ends, leaves
                // the counts alone.
                if (lastPage) {
                    for (int p = firstPacket; p < mNumPackets; p++) {
                        // Clamping only trims packets that run past the final granule; none is
                        // moved later.
                        mPacketEnds[p] = Math.min(mPacketEnds[p], granule);
                    }
                } else {
                    // Example: if the count reaches 10000 on a page whose granule is 9500, every
                    // packet ending on that page moves back by 500. Earlier pages keep their
                    // values.
                    long shift = granule - samples;
                    for (int p = firstPacket; p < mNumPackets; p++) {
                        mPacketEnds[p] += shift;
                    }
                }
                // The running count continues from the corrected end, so later pages build on it.
                samples = mPacketEnds[mNumPackets - 1];
            }
            if (lastPage) {
                break;
            }
        }
        stream.close();

        // A cancelled read returns quietly with whatever tables it has built. An uncancelled read
        // that never completed the setup header is rejected.
        if (mHeaderEnd < 0 && !cancelled) {
            throw new IOException("Not an Ogg Vorbis file");
        }

        // Frames of 1024 samples, each placed on the packet that holds its first sample
        mNumSamples = mNumPackets > 0 ? Math.max(mPacketEnds[mNumPackets - 1], 0) : 0;
        // Rounded up, so a partial last frame counts. 100000 samples give (100000 + 1023) / 1024 =
        // 98 frames.
        mNumFrames = (int) ((mNumSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME);
        mFrameOffsets = new int[mNumFrames];
        mFrameLens = new int[mNumFrames];
        mFrameGains = new int[mNumFrames];
        int packet = 0;
        long audioBytes = 0;
        for (int i = 0; i < mNumFrames; i++) {
            long sample = (long) i * SAMPLES_PER_FRAME;
            // packet only moves forward as the frames advance, so the mapping takes one pass. It
            // stops at the last packet, which takes any frame past the end.
            while (packet < mNumPackets - 1 && mPacketEnds[packet] <= sample) {
                packet++;
            }
            long duration = mPacketEnds[packet] - (packet > 0 ? mPacketEnds[packet - 1] : 0);
            // The packet's bits per second, in kbps. A 300-byte packet of 576 samples at 44100 Hz
            // gives 300 * 8 * 44100 / (576 * 1000) = 183.
            int gain = duration > 0 ? (int) (mPacketSizes[packet] * 8L * mSampleRate / (duration * 1000)) : 0;
            // All frames whose packets start on the same page share that page's offset and length.
            mFrameOffsets[i] = mPageOffsets[mPacketPages[packet]];
            mFrameLens[i] = mPageLens[mPacketPages[packet]];
            mFrameGains[i] = Math.min(gain, 255);
        }
        // Only the bytes of audio pages count toward the bitrate; header pages are left out.
        for (int i = 0; i < mNumPages; i++) {
            audioBytes += mPageLens[i];
        }
        if (mNumSamples > 0) {
            mAvgBitrate = (int) (audioBytes * 8 * mSampleRate / (mNumSamples * 1000));
        } else {
            mAvgBitrate = 0;
        }
    }

    /**
     * Write a segment of the file to a new soundfile.
     * <p>
     * The packets from the one before the segment's first sample (which the decoder needs first)
     * to the one holding its last sample are put in new pages; the first page ends with the packet
     * holding the first sample and its granule position makes the decoder drop the samples before
     * the segment, and the last page's granule position drops the samples after it.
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

        // startFrame 10 and numFrames 5 give samples 10240 to 15360, capped at the stream's total.
        long startSample = (long) startFrame * SAMPLES_PER_FRAME;
        long endSample = Math.min((long) (startFrame + numFrames) * SAMPLES_PER_FRAME, mNumSamples);

        // The first packet whose samples reach past the start, and the one holding the last sample
        int firstPacket = 0;
        // Neither search goes past the last packet, so an end beyond the stream settles on that
        // packet.
        while (firstPacket < mNumPackets - 1 && mPacketEnds[firstPacket] <= startSample) {
            firstPacket++;
        }
        int lastPacket = firstPacket;
        while (lastPacket < mNumPackets - 1 && mPacketEnds[lastPacket] < endSample) {
            lastPacket++;
        }
        int startPacket = firstPacket;
        // startPacket keeps the packet with the first sample. firstPacket steps back one, so
        // copying begins a packet earlier.
        if (firstPacket > 0) {
            firstPacket--;
        }

        FileInputStream in = new FileInputStream(file);
        FileOutputStream out = new FileOutputStream(outFile);

        // The header pages as they are
        in.skip(mHeaderStart);
        // The header pages keep their serial number, sequence numbers and checksums, so they are
        // copied byte for byte.
        byte[] buffer = new byte[mHeaderEnd - mHeaderStart];
        readFully(in, buffer, 0, buffer.length);
        out.write(buffer);
        int pos = mHeaderEnd;

        byte[] page = new byte[27 + 255 + 255 * 255];
        byte[] newPage = new byte[27 + 255 + 255 * 255];
        // The serial number is read from the copied first header page, so the new pages join that
        // stream.
        int serial = getLE32(buffer, 14);
        // New pages are numbered on from the header pages, keeping the sequence numbers gapless.
        int sequence = mHeaderPages;
        int newSegments = 0;
        int newBodyLen = 0;
        // True when the previous output page was cut inside a packet, so the next page gets the
        // continued flag 0x01.
        boolean newContinued = false;
        // -1 stays in place until a packet ends on the page being built.
        long newGranule = -1;
        int packet = firstPacket;
        // An empty segment, or a file without packets, writes only the header pages.
        boolean done = numFrames <= 0 || mNumPackets == 0;
        // Starts at the page where the packet before the segment begins. Pages are read in order,
        // and the bytes between them are skipped.
        for (int p = mNumPackets > 0 ? mPacketPages[firstPacket] : mNumPages; p < mNumPages && !done; p++) {
            int skip = mPageOffsets[p] - pos;
            int len = mPageLens[p];
            if (skip > 0) {
                in.skip(skip);
                pos += skip;
            }
            readFully(in, page, 0, len);
            pos += len;

            int numSegments = page[26] & 0xff;
            int bodyPos = 27 + numSegments;
            for (int i = 0; i < numSegments && !done; i++) {
                int lace = page[27 + i] & 0xff;
                // On the starting page, the segments before the first copied packet belong to
                // earlier packets and are passed over.
                if (p == mPacketPages[firstPacket] && i < mPacketSegments[firstPacket]) {
                    bodyPos += lace;
                    continue;
                }
                // Copy the segment into the new page
                newPage[27 + newSegments] = (byte) lace;
                // Bodies collect at byte 27 + 255, past room for a full segment table, and
                // writePage moves them down once the segment count is known.
                System.arraycopy(page, bodyPos, newPage, 27 + 255 + newBodyLen, lace);
                newSegments++;
                newBodyLen += lace;
                bodyPos += lace;
                boolean pageEnds = false;
                // Granule positions count from the segment's first sample and are clamped at 0, so
                // the packet before the start gets 0. The first page closes after startPacket: if
                // that packet ends at sample 10500 and startSample is 10240, its granule is 260.
                if (lace < 255) {
                    // A packet ends. The first page ends with the packet holding the first sample,
                    // so that the decoder drops the samples before it from that packet's output.
                    newGranule = Math.max(mPacketEnds[packet] - startSample, 0);
                    // Apart from the forced break after startPacket, a page closes at a packet end
                    // once its body reaches 4096 bytes.
                    pageEnds = packet == startPacket || newBodyLen >= 4096;
                    if (packet == lastPacket) {
                        // The last page's granule is the segment's length, for example 15360 -
                        // 10240 = 5120 samples.
                        newGranule = endSample - startSample;
                        done = true;
                    }
                    packet++;
                }
                // A page also closes at 255 segments, the most its table can list, even in the
                // middle of a packet.
                if (done || pageEnds || newSegments == 255) {
                    // Flag 0x04 marks the last page of the stream.
                    int flags = (newContinued ? 0x01 : 0) | (done ? 0x04 : 0);
                    writePage(out, newPage, flags, newGranule, serial, sequence++, newSegments, newBodyLen);
                    newContinued = lace == 255;
                    newSegments = 0;
                    newBodyLen = 0;
                    newGranule = -1;
                }
            }
        }

        in.close();
        out.close();
    }

    /**
     * Write a page whose segment table starts at byte 27 of the given buffer and whose body
     * starts at byte 27 + 255.
     */
    private static void writePage(FileOutputStream out, byte[] page, int flags, long granule, int serial,
                                  int sequence, int numSegments, int bodyLen) throws IOException {
        // Moves the body from where it was collected to just after the segment table.
        System.arraycopy(page, 27 + 255, page, 27 + numSegments, bodyLen);
        page[0] = 'O';
        page[1] = 'g';
        page[2] = 'g';
        page[3] = 'S';
        page[4] = 0;
        page[5] = (byte) flags;
        putLE64(page, 6, granule);
        putLE32(page, 14, serial);
        putLE32(page, 18, sequence);
        // The checksum is computed over the whole page with its own field zeroed, then written
        // into that field.
        putLE32(page, 22, 0);
        page[26] = (byte) numSegments;
        int len = 27 + numSegments + bodyLen;
        putLE32(page, 22, crc(page, len));
        out.write(page, 0, len);
    }

    /**
     * Find the block flag of each mode at the end of the Vorbis setup header. The fields before
     * the modes have no fixed size, so they are read back from the framing bit at the end: each
     * mode is a block flag, two 16-bit zero fields and a mapping number, and the 6-bit mode count
     * stands before them.
     *
     * @return The block flags, or null if no mode list is found.
     */
    private static boolean[] readModeBlockFlags(byte[] setup) {
        // Vorbis packs bits from the least significant bit of each byte, so bit numbers run
        // through the bytes in that order. The search skips the zero padding after the framing
        // bit.
        int bit = setup.length * 8 - 1;
        while (bit >= 0 && getBit(setup, bit) == 0) {
            bit--;
        }
        // bit is the framing bit; the last mode ends just before it
        int modeCount = 0;
        int end = bit;
        // Each mode takes 41 bits: a block flag, a 16-bit window type, a 16-bit transform type and
        // an 8-bit mapping. Counts are tried from 1 upward while the mode at that distance still
        // has zero types and a mapping of at most 63. The largest count whose 6-bit field just
        // before the modes holds count - 1 is kept.
        for (int count = 1; count <= 64 && end - count * 41 - 6 >= 0; count++) {
            int modeStart = end - count * 41;
            if (getBits(setup, modeStart + 1, 32) != 0 || getBits(setup, modeStart + 33, 8) > 63) {
                break;
            }
            if (getBits(setup, modeStart - 6, 6) + 1 == count) {
                modeCount = count;
            }
        }
        // If no count fits, as with a header too short to hold a mode list, the result is null,
        // which setFile turns into an IOException.
        if (modeCount == 0) {
            return null;
        }
        boolean[] flags = new boolean[modeCount];
        for (int i = 0; i < modeCount; i++) {
            // Mode i starts (modeCount - i) * 41 bits before the framing bit, and its first bit is
            // the block flag. With two modes, mode 0 starts 82 bits back and mode 1 starts 41 bits
            // back.
            flags[i] = getBit(setup, end - (modeCount - i) * 41) != 0;
        }
        return flags;
    }

    private static int getBit(byte[] b, int bit) {
        // Bit n is bit n & 7 of byte n >> 3.
        return (b[bit >> 3] >> (bit & 7)) & 1;
    }

    /**
     * Read a number of up to 32 bits packed from the least significant bit up, as Vorbis packs them.
     */
    private static long getBits(byte[] b, int bit, int count) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            // The first bit read becomes bit 0 of the result.
            value |= (long) getBit(b, bit + i) << i;
        }
        return value;
    }

    private static int[] grow(int[] array) {
        // Doubles the capacity and keeps the contents.
        int[] bigger = new int[array.length * 2];
        System.arraycopy(array, 0, bigger, 0, array.length);
        return bigger;
    }

    private static int crc(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            // Table-driven: the top byte of the running value, XORed with the next data byte,
            // picks the table entry.
            crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ data[i]) & 0xff];
        }
        return crc;
    }

    private static int readFully(FileInputStream stream, byte[] buffer, int offset, int len)
            throws IOException {
        int total = 0;
        while (total < len) {
            int count = stream.read(buffer, offset + total, len - total);
            // Returns less than len only when the stream ends first.
            if (count < 0) {
                break;
            }
            total += count;
        }
        return total;
    }

    private static int getLE32(byte[] b, int i) {
        return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8) | ((b[i + 2] & 0xff) << 16) | ((b[i + 3] & 0xff) << 24);
    }

    private static long getLE64(byte[] b, int i) {
        // The low word is masked so its sign does not spread into the high 32 bits.
        return (getLE32(b, i) & 0xffffffffL) | ((long) getLE32(b, i + 4) << 32);
    }

    private static void putLE32(byte[] b, int i, int value) {
        b[i] = (byte) value;
        b[i + 1] = (byte) (value >> 8);
        b[i + 2] = (byte) (value >> 16);
        b[i + 3] = (byte) (value >> 24);
    }

    private static void putLE64(byte[] b, int i, long value) {
        putLE32(b, i, (int) value);
        putLE32(b, i + 4, (int) (value >> 32));
    }
}
