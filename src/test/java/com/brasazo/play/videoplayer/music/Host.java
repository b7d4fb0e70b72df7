/*
 * Stands in for the device around the app in Robolectric tests. makeDefaultMedia writes real WAV
 * files and header-only MP4 files into a folder. fill registers the stub media store, walks the
 * folder, and reads each file's duration from its own bytes: SoundFile for audio, the mvhd box for
 * MP4. It hands that duration to the shadow MediaPlayer and MediaMetadataRetriever, keyed by
 * absolute path, and then scans the folder into the store. The playback service lives in one
 * static controller that reset drops and runServices creates on demand, replaying every start
 * intent the app queued since its last call.
 */
package com.brasazo.play.videoplayer.music;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.robolectric.RuntimeEnvironment;

import com.brasazo.play.videoplayer.music.service.PlaybackService;
import com.brasazo.play.videoplayer.music.stub.MediaStoreFiller;
import com.brasazo.play.videoplayer.music.stub.MediaStoreProvider;
import com.music.ringdroid.audio.SoundFile;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The host's part, for the tests and the start command: what Android would do around the app
 * here. It fills the stand-in media store from a folder of media files, tells Robolectric's
 * MediaPlayer and MediaMetadataRetriever each file's real duration, grants the permissions the
 * user would grant, and runs the playback service when the app starts or binds it.
 */
public final class Host {
    /**
     * The single controller that every runServices call in a test shares; null until the first run
     * and again after reset.
     */
    private static ServiceController<PlaybackService> service;

    private Host() {
    }

    /**
     * Writes the small default media folder: two songs of one album, one song of another artist
     * and two videos in two folders.
     */
    public static File makeDefaultMedia(File dir) throws IOException {
        // Paths are artist/album/title; the last two arguments are the length in seconds and the
        // tone in Hz, so this file holds 3 × 8000 = 24000 samples.
        writeWav(new File(dir, "Ann Artist/First Album/Morning Song.wav"), 3, 440);
        writeWav(new File(dir, "Ann Artist/First Album/Evening Song.wav"), 2, 660);
        writeWav(new File(dir, "Bob Band/Second Album/Night Song.wav"), 4, 330);
        // The length is in milliseconds and goes straight into the mvhd box with a time scale of
        // 1000, so mp4Duration reads back 12000.
        writeMp4(new File(dir, "Movies/Holiday Clip.mp4"), 12000);
        writeMp4(new File(dir, "Camera/Garden Walk.mp4"), 7000);
        return dir;
    }

    /** A fresh host with permissions granted and the default media in dir filled into the store. */
    public static File fillDefaults(File dir) throws IOException {
        reset();
        grantPermissions();
        fill(makeDefaultMedia(dir));
        return dir;
    }

    /** Registers the media store, fills it from the folder and gives each file its duration. */
    public static void fill(File dir) throws IOException {
        // Makes Robolectric answer the "media" authority with MediaStoreProvider before anything
        // in the folder is registered or scanned.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        register(dir);
        MediaStoreFiller.scan(RuntimeEnvironment.getApplication(), dir);
    }

    private static void register(File file) throws IOException {
        // listFiles gives null for a plain file, so a null here marks a leaf and a non-null array
        // marks a directory to descend into depth-first.
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) register(child);
            return;
        }
        long duration = duration(file);
        // Files that are not media (for example a picked cover image) get no shadow entry and are
        // left to the scan alone.
        if (duration < 0) return;
        // The shadows match on this exact absolute path string, so the app has to open the file by
        // the same path to see the duration.
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        // The second MediaInfo argument is the preparation delay, so prepare completes without
        // waiting.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) duration, 0));
        ShadowMediaMetadataRetriever.addMetadata(source,
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
    }

    /** The duration in ms read from the file itself, or -1 for a file that is no media. */
    static long duration(File file) throws IOException {
        // Lowercased so that ".MP4" or ".WAV" match just as the lowercase forms do.
        String name = file.getName().toLowerCase();
        if (name.endsWith(".mp4") || name.endsWith(".3gp")) return mp4Duration(file);
        if (!SoundFile.isSupported(name)) return -1;
        try {
            SoundFile sound = SoundFile.create(file.getAbsolutePath(), null);
            if (sound == null) return -1;
            // Frames times samples per frame gives the sample count; times 1000 over the rate
            // gives whole milliseconds, truncated. Casting to long first keeps the product from
            // overflowing int: 24000 samples at 8000 Hz gives 24000 × 1000 / 8000 = 3000 ms.
            return (long) sound.getNumFrames() * sound.getSamplesPerFrame() * 1000
                    / sound.getSampleRate();
        } catch (Exception e) {
            return -1;
        }
    }

    /** Grants what the splash screen asks the user for. */
    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Covers both the older storage permissions and the split audio/video media permissions,
        // plus recording.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Runs the playback service as Android would: created once, bound by whoever binds it, and
     * given each intent the app started it with since the last call.
     */
    public static PlaybackService runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // A service that has stopped clears PlaybackService.isRunning, so the next call builds and
        // creates a fresh one instead of reusing the dead controller.
        if (service == null || !PlaybackService.isRunning) {
            service = Robolectric.buildService(PlaybackService.class).create();
            // Every later bindService for this component receives this binder; onBind runs once
            // per created service.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PlaybackService.class), service.get().onBind(null));
        }
        Intent intent;
        // Each getNextStartedService call consumes one queued intent, so this loop drains the
        // queue; intents for other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                // Every delivery uses flags 0 and start id 1, whatever the number of earlier
                // starts.
                service.withIntent(intent).startCommand(0, 1);
            }
        }
        return service.get();
    }

    /** Forgets the service between tests, which Robolectric runs in a fresh application. */
    public static void reset() {
        // Only the reference is dropped; the next runServices creates a new service.
        service = null;
    }

    private static void writeWav(File file, int seconds, int hz) throws IOException {
        int rate = 8000;
        int samples = rate * seconds;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < samples; i++) {
            // A sine of amplitude 8000 (about a quarter of the 16-bit range) at hz cycles per
            // second, sampled at the rate.
            short v = (short) (8000 * Math.sin(2 * Math.PI * hz * i / rate));
            // Low byte first: WAV samples are little-endian.
            data.write(v & 0xff);
            data.write((v >> 8) & 0xff);
        }
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The standard 44-byte PCM WAV header. DataOutputStream writes big-endian, so every
            // number passes through reverseBytes to land little-endian. 36 + data size is the RIFF
            // chunk size, that is, the file length minus its first 8 bytes.
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + data.size()));
            out.writeBytes("WAVEfmt ");
            // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, the sample rate, a byte rate
            // of rate × 2, a block align of 2 and 16 bits per sample.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(data.size()));
            data.writeTo(out);
        }
    }

    /** An MP4 that holds only its header boxes: enough to carry a name and a duration. */
    private static void writeMp4(File file, int durationMs) throws IOException {
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // A 16-byte ftyp box: size, type, the brand "isom" and a minor version.
            out.writeInt(16);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            // The moov size covers its own 8-byte header plus the whole mvhd box (an 8-byte header
            // and a 100-byte body).
            out.writeInt(8 + 8 + 100);
            out.writeBytes("moov");
            out.writeInt(8 + 100);
            out.writeBytes("mvhd");
            out.writeInt(0); // version 0, flags
            out.writeInt(0); // creation time
            out.writeInt(0); // modification time
            out.writeInt(1000); // time scale
            out.writeInt(durationMs);
            // Pads the mvhd body to the 100 bytes its size field claims, after the 20 bytes
            // written above.
            out.write(new byte[100 - 20]);
        }
    }

    private static long mp4Duration(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // Reads at most the first 1 MiB, so an mvhd beyond that gives -1.
            byte[] bytes = new byte[(int) Math.min(in.length(), 1 << 20)];
            in.readFully(bytes);
            // ISO-8859-1 maps each byte to exactly one char, so an index in the string is the same
            // offset in the bytes.
            String text = new String(bytes, StandardCharsets.ISO_8859_1);
            int at = text.indexOf("mvhd");
            if (at < 0) return -1;
            // The buffer starts right after the four type letters, at the version byte; positions
            // stay absolute in the whole array.
            java.nio.ByteBuffer box = java.nio.ByteBuffer.wrap(bytes, at + 4, bytes.length - at - 4);
            int version = box.get() & 0xff;
            // Skips the three flag bytes.
            box.position(box.position() + 3);
            if (version == 1) {
                // Version 1 has 8-byte creation and modification times, then a 4-byte scale and an
                // 8-byte duration.
                box.position(box.position() + 16);
                int scale = box.getInt();
                return box.getLong() * 1000 / scale;
            }
            // Version 0 has 4-byte times, then a 4-byte scale and a 4-byte duration.
            box.position(box.position() + 8);
            int scale = box.getInt();
            // The 32-bit duration is read unsigned and converted to milliseconds. A written clip
            // of 12000 at scale 1000 gives 12000 × 1000 / 1000 = 12000; a scale of zero throws
            // ArithmeticException.
            return (box.getInt() & 0xffffffffL) * 1000 / scale;
        }
    }
}
