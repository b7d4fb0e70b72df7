/*
 * Decodes an image file into a bitmap of a requested height, keeping its aspect ratio and turning
 * it upright from its EXIF orientation. loadBitmap runs three steps in a fixed order: it reads the
 * rotation, computes the target size from the image bounds, and then decodes. The steps pass their
 * results through the instance fields, so the decode step uses the rotationDegrees set just before
 * it.
 */
package com.brasazo.play.videoplayer.music.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

public class ScaledBitmapLoader {
    private Context context;
    private int targetWidth;
    private int targetHeight;
    float rotationDegrees;

    public ScaledBitmapLoader(Context context) {
        this.context = context;
    }

    public Bitmap loadBitmap(String bitmapPath, int maxHeight) {
        rotationDegrees = getExifRotation(bitmapPath);
        computeTargetSize(bitmapPath, maxHeight);
        return decodeSampled(bitmapPath, targetWidth, targetHeight);
    }

    /**
     * Only the bounds are decoded here. A 4000 by 3000 image with maxHeight 600 gives ratio 1.333
     * and a target of 800 by 600.
     */
    private void computeTargetSize(String bitmapPath, int maxHeight) {
        BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        boundsOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(bitmapPath, boundsOptions);
        float aspectRatio = (float) boundsOptions.outWidth / (float) boundsOptions.outHeight;
        targetWidth = (int) (aspectRatio * maxHeight);
        targetHeight = maxHeight;
    }

    private Bitmap decodeSampled(String bitmapPath, int reqWidth, int reqHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The bounds pass consumes its stream, so the real decode opens a second one.
            try (FileInputStream boundsStream = new FileInputStream(bitmapPath)) {
                BitmapFactory.decodeStream(boundsStream, null, options);
            }
            int width = options.outWidth;
            int height = options.outHeight;
            int sampleSize = 1;

            // Produces a power-of-two sample size: 4000 wide with a target of 800 stops at 1000 by
            // 750 with sampleSize 4.
            while (width / 2 > reqWidth) {
                width /= 2;
                height /= 2;
                sampleSize *= 2;
            }

            // The matrix covers the remaining scale: 800/1000 and 600/750 both give 0.8.
            float xScale = (float) reqWidth / width;
            float yScale = (float) reqHeight / height;

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = sampleSize;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap sampledSrcBitmap;
            try (FileInputStream decodeStream = new FileInputStream(bitmapPath)) {
                sampledSrcBitmap = BitmapFactory.decodeStream(decodeStream, null, options);
            }

            if (sampledSrcBitmap == null) {
                return null;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(xScale, yScale);
            // Rotation comes after scaling, so a 90 or 270 degree image comes out as 600 by 800 in
            // that example.
            matrix.postRotate(rotationDegrees);

            return Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);
        } catch (IOException e) {
            ToastUtils.showToast(context, "Image format not supported...please choose other image...",  Toast.LENGTH_SHORT);
        }
        return null;
    }

    /**
     * Maps only the 90, 180 and 270 degree tags. Any other value, and any read failure, gives 0.
     */
    private float getExifRotation(String bitmapPath) {
        ExifInterface exif;
        int orientation;
        float rotate = 0.0F;
        try {
            exif = new ExifInterface(bitmapPath);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
            return rotate;
        }
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotate = 90.0F;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotate = 180.0F;
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotate = 270.0F;
        }
        return rotate;
    }
}
