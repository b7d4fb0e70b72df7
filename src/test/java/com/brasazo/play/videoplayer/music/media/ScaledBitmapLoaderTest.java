/*
 * Checks that ScaledBitmapLoader.loadBitmap scales a JPEG to a requested height and turns it by
 * the EXIF orientation tag. It reads back both the size and the matrix Robolectric records for the
 * created bitmap. One blank 800x600 JPEG is written once and only its orientation tag is rewritten
 * for each case, so every case decodes the same pixels.
 */
package com.brasazo.play.videoplayer.music.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScaledBitmapLoaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * An 800x600 JPEG loaded at height 150 is 200x150, turned by its EXIF orientation: 90 and 270
     * make the height the width; mirrored orientations are not turned.
     */
    @Test
    public void scalesToTheHeightAndTurnsByExif() throws Exception {
        File jpeg = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        int[][] cases = {
                // EXIF orientation, degrees turned, width, height
                {ExifInterface.ORIENTATION_NORMAL, 0, 200, 150},
                {ExifInterface.ORIENTATION_ROTATE_90, 90, 150, 200},
                {ExifInterface.ORIENTATION_ROTATE_180, 180, 200, 150},
                {ExifInterface.ORIENTATION_ROTATE_270, 270, 150, 200},
                {ExifInterface.ORIENTATION_TRANSPOSE, 0, 200, 150},
        };
        for (int[] c : cases) {
            // The tag is rewritten in the file itself and saved before each load, so the loader
            // reads only the current case's orientation.
            ExifInterface exif = new ExifInterface(jpeg.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();

            Bitmap bitmap = new ScaledBitmapLoader(RuntimeEnvironment.getApplication()).loadBitmap(jpeg.getPath(), 150);
            String orientation = "orientation " + c[0];
            assertEquals(orientation, c[2], bitmap.getWidth());
            assertEquals(orientation, c[3], bitmap.getHeight());
            // Robolectric's shadow keeps the matrix the bitmap was created from; mapping the unit
            // vector (1, 0) through it shows both the turn and the scale.
            Matrix matrix = shadowOf(bitmap).getCreatedFromMatrix();
            float[] vector = {1, 0};
            matrix.mapVectors(vector);
            // atan2 gives the angle in -180..180; adding 360, rounding and taking the remainder of
            // 360 maps it to 0..359, e.g. -90 becomes 270.
            long degrees = Math.round(Math.toDegrees(Math.atan2(vector[1], vector[0])) + 360) % 360;
            assertEquals(orientation, c[1], degrees);
            // Decoded at half size (sample size 2), then scaled by 0.5
            assertEquals(orientation, 0.5f, (float) Math.hypot(vector[0], vector[1]), 1e-4f);
        }
    }
}
