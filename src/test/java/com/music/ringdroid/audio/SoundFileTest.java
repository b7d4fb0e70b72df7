/*
 * Checks SoundFile's detection of formats and its parsers for MP3, AAC, WAV and Ogg Vorbis: frame
 * counts, frame layout in the file, and writeSegment's cut of a middle range. Sample files are
 * copied from the test resources to a temporary folder, plus the WAV made by Host, and each case
 * row gives the values the parser must report. Where frames are plain byte ranges, the cut is
 * compared byte for byte with the source; for Ogg it is checked through the granule position of
 * its last page.
 */
package com.music.ringdroid.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brasazo.play.videoplayer.music.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** The parsers against files made by real encoders (frame counts as ffprobe reads them). */
public class SoundFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createPicksTheFactoryByExtension() throws Exception {
        // Support is judged by the extension after the last dot, in any letter case, so a bare mp3
        // with no dot is not supported.
        assertTrue(SoundFile.isSupported("Song.MP3"));
        assertTrue(SoundFile.isSupported("a.b.ogg"));
        assertFalse(SoundFile.isSupported("song.flac"));
        assertFalse(SoundFile.isSupported("mp3"));
        File text = folder.newFile("notes.txt");
        // An unsupported type gives null, while a supported name for a file that does not exist
        // throws FileNotFoundException.
        assertNull(SoundFile.create(text.getPath(), null));
        try {
            SoundFile.create(new File(folder.getRoot(), "gone.mp3").getPath(), null);
            fail("a missing file must be reported");
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Each file's frames give the length its decoder gives; MP3, AAC and WAV frames follow each
     * other to the end of the file; a middle cut holds exactly the selected frames (their bytes,
     * or for Ogg the granule position of the last page) and reads back as that many frames.
     */
    @Test
    public void framesAndMiddleCutOfEachFormat() throws Exception {
        Host.makeDefaultMedia(folder.getRoot());
        Object[][] cases = {
                // file, frames, samples per frame, sample rate, header bytes before the frames
                {resource("cut_mpeg1.mp3"), 43, 1152, 32000, 0},
                {resource("cut_mpeg2.mp3"), 60, 576, 22050, 0},
                {resource("cut_adts.aac"), 25, 1024, 16000, 0},
                {new File(folder.getRoot(), "Bob Band/Second Album/Night Song.wav"), 32, 1024, 8000, 44},
                {resource("cut_vorbis.ogg"), 24, 1024, 16000, -1},
        };
        for (Object[] c : cases) {
            File file = (File) c[0];
            String name = file.getName();
            SoundFile sound = SoundFile.create(file.getPath(), null);
            assertEquals(name, c[1], sound.getNumFrames());
            assertEquals(name, c[2], sound.getSamplesPerFrame());
            assertEquals(name, c[3], sound.getSampleRate());
            assertEquals(name, 1, sound.getChannels());
            int n = sound.getNumFrames();
            int[] offsets = sound.getFrameOffsets();
            int[] lens = sound.getFrameLens();
            int header = (Integer) c[4];
            // Frame i must end where frame i+1 starts, and the last frame must end at the file's
            // end, so no byte between frames is skipped or counted twice.
            if (header >= 0) {
                for (int i = 0; i < n; i++) {
                    int next = i + 1 < n ? offsets[i + 1] : (int) file.length();
                    assertEquals(name + " frame " + i, next, offsets[i] + lens[i]);
                }
            }

            // The middle half: for 43 frames, start is 10 and count is 21, so frames 10 to 30.
            int start = n / 4;
            int count = n / 2;
            File cut = new File(folder.getRoot(), "cut-" + name);
            sound.writeSegment(cut, start, count);
            byte[] bytes = Files.readAllBytes(cut.toPath());
            if (header >= 0) {
                byte[] source = Files.readAllBytes(file.toPath());
                int from = offsets[start];
                // to is the end of the last selected frame, so the cut must be the header (44
                // bytes for the WAV, none otherwise) followed by exactly the source bytes
                // from..to.
                int to = offsets[start + count - 1] + lens[start + count - 1];
                assertEquals(name, header + to - from, bytes.length);
                assertArrayEquals(name, Arrays.copyOfRange(source, from, to),
                        Arrays.copyOfRange(bytes, header, bytes.length));
            } else {
                // The source's last granule is 24000, below 24 × 1024 = 24576, while the cut's
                // must be exactly count × 1024, e.g. 12 × 1024 = 12288.
                assertEquals(24000, lastGranule(Files.readAllBytes(file.toPath())));
                assertEquals((long) count * 1024, lastGranule(bytes));
            }
            // Frame sizes may differ once the cut is parsed again, so lengths are compared in
            // seconds, e.g. 21 × 1152 / 32000 = 0.756 s for the MPEG-1 file.
            SoundFile reread = SoundFile.create(cut.getPath(), null);
            assertEquals(name, (double) count * sound.getSamplesPerFrame() / sound.getSampleRate(),
                    (double) reread.getNumFrames() * reread.getSamplesPerFrame() / reread.getSampleRate(), 1e-9);
        }
    }

    private File resource(String name) throws Exception {
        File file = new File(folder.getRoot(), name);
        try (InputStream in = getClass().getResourceAsStream("/ringdroid/" + name)) {
            // REPLACE_EXISTING lets a resource be copied again over a file already in the folder.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** The granule position of the file's last Ogg page: its length in samples. */
    private static long lastGranule(byte[] ogg) {
        // An Ogg page header is at least 27 bytes, so the scan starts 27 bytes from the end and
        // walks back to the last OggS capture pattern.
        int at = ogg.length - 27;
        while (!(ogg[at] == 'O' && ogg[at + 1] == 'g' && ogg[at + 2] == 'g' && ogg[at + 3] == 'S')) at--;
        // The granule position is the 8 little-endian bytes after the 4-byte pattern, the version
        // byte and the header type byte.
        return ByteBuffer.wrap(ogg, at + 6, 8).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }
}
