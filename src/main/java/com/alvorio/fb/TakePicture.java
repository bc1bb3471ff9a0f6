package com.alvorio.fb;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.alvorio.app.domain.CoverTemplate;
import com.alvorio.app.domain.HistorySnapshot;
import com.alvorio.app.util.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.lightbox.android.camera.OnScreenHint;
import com.polites.android.GestureImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.acra.ErrorReporter;

import roboguice.util.Ln;

/**
 * 
 * Camera callback that crops the taken picture into a Facebook cover and a
 * profile image and opens the preview.
 * 
 * 
 */

public class TakePicture implements Camera.PictureCallback, Camera.ShutterCallback {

    /**
     * Left offset of the profile frame inside the cover view, in unscaled view pixels: 9 plus 20
     * is 29.
     */
    private static final int FB_LEFT_DIST = 9 + 20;

    /**
     * Top offset of the profile frame, in unscaled view pixels: 80 plus 120 is 200.
     */
    private static final int FB_TOP_DIST = 80 + 120;

    /**
     * Edge of the square profile frame in unscaled view pixels; also the profile preview size.
     */
    public static final int FB_FRAME_SIZE = 160;
    private final DatabaseHelper databaseHelper;
    
    private final CoverTemplate coverTemplate;
 
    

    public TakePicture(com.lightbox.android.camera.activities.Camera camera, CoverTemplate coverTemplate, DatabaseHelper databaseHelper) {
        this.context = camera;
        this.coverTemplate = coverTemplate;
        this.databaseHelper = databaseHelper;

    }

    com.lightbox.android.camera.activities.Camera context;

    /**
     * Crops both images from the same JPEG bytes, layers template overlays, saves both to the
     * media store, records history, then opens the preview.
     */
    @Override
    public void onPictureTaken(byte[] img, android.hardware.Camera camera) {
        OutputStream imageFileOS;
        try {

            Bitmap coverBmp = cropFbCoverPicture(img);
            // With a cover template but no usable crop, the template image alone becomes the
            // cover.
            if(coverTemplate.getCoverImageUri() != null) {
                InputStream is = context.getContentResolver().openInputStream(
                        Uri.parse(coverTemplate.getCoverImageUri()));
                Bitmap overlay = BitmapFactory.decodeStream(is);
                is.close();
                if (coverBmp == null) {
                    coverBmp = overlay;
                } else {
                    coverBmp = applyOverLayOnCover(coverBmp, overlay);
                }
            }
            

            Bitmap profileBmp = cropFbProfilePicture(img);
            // A profile overlay is applied only when a crop exists, since there is nothing to draw
            // it onto otherwise.
            if(coverTemplate.getProfileImageUri() != null && profileBmp != null) {
                InputStream is = context.getContentResolver().openInputStream(
                        Uri.parse(coverTemplate.getProfileImageUri()));
                Bitmap overlay = BitmapFactory.decodeStream(is);
                is.close();
                profileBmp = applyOverLayOnCover(profileBmp, overlay);
            }

            // The profile check comes first, so a failure of both crops shows only the profile
            // hint.
            if (profileBmp == null) {

                OnScreenHint
                        .makeText(
                                context,
                                "No picture taken! Make sure the profile image area is completly visible on the screen. (double tap to zoom out screen)")
                        .show(5000);
            } else if (coverBmp == null) {
                OnScreenHint
                        .makeText(context,
                                "No picture taken. Whole Cover frame must be visible")
                        .show(5000);
            } else {

                // Every saved cover gets this app drawable layered on top last, after any template
                // overlay.
                String imgUri = "android.resource://com.alvorio.app/drawable/cc_cover_overlay_ad";
                InputStream is = context.getContentResolver().openInputStream(
                        Uri.parse(imgUri));
                Bitmap overlay = BitmapFactory.decodeStream(is);
                is.close();

                coverBmp = applyOverLayOnCover(coverBmp, overlay);

                // Both titles share one timestamp so a cover and its profile can be paired by
                // name.
                String timeStamp = new SimpleDateFormat(
                        "yyyy-MM-dd-HH-mm-ss").format(new Date());
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "CC_IMG_FB_Cover"
                        + timeStamp + ".jpg");

                Uri uriFbCover = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                imageFileOS = context.getContentResolver().openOutputStream(
                        uriFbCover);

                // Recycling happens only when compression succeeds; the bitmap is not used after
                // this in either case.
                if (coverBmp.compress(Bitmap.CompressFormat.JPEG, 99, imageFileOS)) {
                    coverBmp.recycle();
                }
                imageFileOS.close();

                values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "CC_IMG_FB_Profile"
                        + timeStamp + ".jpg");
                Uri uriFbProfile = context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                imageFileOS = context.getContentResolver().openOutputStream(
                        uriFbProfile);

                if (profileBmp.compress(Bitmap.CompressFormat.JPEG, 99,
                        imageFileOS)) {
                    profileBmp.recycle();
                }
                imageFileOS.close();
                
                // Runs on a background thread, so the preview can open before the history row is
                // written.
                saveHistory(uriFbCover, uriFbProfile);


                startPreviewMode(uriFbCover, uriFbProfile);
            }

        } catch (FileNotFoundException e) {
            Ln.e(e, "File Not Found:");
        } catch (IOException e) {
            Ln.e(e, "IO Exception:");
        }
    }
    
    private void saveHistory(final Uri uriFbCover, final Uri uriFbProfile) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    HistorySnapshot h = new HistorySnapshot(new Date(), uriFbCover.toString(), uriFbProfile.toString(), coverTemplate);
                    final Dao<HistorySnapshot, Integer> dao = databaseHelper.getDao(HistorySnapshot.class);
                    int rows = dao.create(h);
                    Ln.d("Saved history object %s to %d rom", h.toString(), rows);
                } catch (SQLException e) {
                    Ln.e(e);
                }
                
            }
        };
        // A plain thread per capture; nothing waits for or cancels it.
        new Thread(r).start();
    }

    /**
     * The result takes the size and config of bmp; the overlay is stretched to match, whatever its
     * aspect ratio.
     */
    private Bitmap applyOverLayOnCover(Bitmap bmp, Bitmap overlay) {
        /**
         * Create a new image bitmap and attach a brand new canvas to it
         */
        Bitmap bmOverlay = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                bmp.getConfig());
        Canvas canvas = new Canvas(bmOverlay);

        /**
         * Draw the main image
         */
        canvas.drawBitmap(bmp, new Matrix(), null);

        /**
         * Scale my overlay to the dimensions of my background then draw it on
         * the canvas
         */

        canvas.drawBitmap(Bitmap.createScaledBitmap(overlay, bmp.getWidth(),
                bmp.getHeight(), true), 0, 0, null);

        return bmOverlay;
    }

    private void startPreviewMode(Uri coverPhoto, Uri profilePhoto) {

        Intent i = new Intent("com.alvorio.fb.PREVIEW");
        i.putExtra("prifile_img_uri", profilePhoto.toString());
        i.putExtra("cover_img_uri", coverPhoto.toString());

        // send the image uri for facebook preview
        context.startActivity(i);

    }

    @Override
    public void onShutter() {


    }

    /**
     * Maps the on-screen profile frame into picture pixels and crops it, returning null when the
     * frame runs off the picture.
     */
    private Bitmap cropFbProfilePicture(byte[] takenImage) {

        GestureImageView imageV = (GestureImageView) context
                .findViewById(com.lightbox.android.camera.R.id.gestureImageView);
        
        // get image X and y relative to center
        float iScale = imageV.getScale();
        float iX = imageV.getImageX();
        float iY = imageV.getImageY();
        int iH = imageV.getImageHeight();
        int iW = imageV.getImageWidth();

        // With iX 300, iW 400, iScale 1, x1 is 300 minus 200 plus 29, giving 129 view pixels.
        float x1 =
        // image x,y relative to view center
        iX - (iW / 2) * iScale
                // + Offset for FB Canvas frame relative to view corner
                + TakePicture.FB_LEFT_DIST * iScale;

        float y1 =
        // image x,y relative to view center
        iY - (iH / 2) * iScale
                // + Offset for FB Canvas frame relative to view corner
                + TakePicture.FB_TOP_DIST * iScale;

        // //////////////////////////////////////////////////
        Options opts = new Options();
        opts.inJustDecodeBounds = true;
        opts.inInputShareable = true;
        opts.inPurgeable = true;

        // get image file object
        BitmapFactory.decodeByteArray(takenImage, 0, takenImage.length, opts);

        int bmpW = opts.outWidth;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Picture width over screen width converts view pixels to picture pixels, for example 2048
        // / 720 is about 2.84.
        float scaleFactor = (float) bmpW / metrics.widthPixels;

        x1 = x1 * scaleFactor;
        y1 = y1 * scaleFactor;

        float w = TakePicture.FB_FRAME_SIZE * iScale * scaleFactor; 
        float h = TakePicture.FB_FRAME_SIZE * iScale * scaleFactor; 
        Bitmap cropped;
        // Every edge is checked; a frame running past one makes createBitmap throw.
        if (x1 < 0 || y1 < 0 || x1 + w > bmpW || y1 + h > opts.outHeight) {
            cropped = null;
            // out of bound of image, the caller shows a hint
        } else {
            // Load a large size and scaled down. for improving the quality
            Options options = new BitmapFactory.Options();
            options.inPurgeable = true; // allow free JPG memory
            options.inInputShareable = true; // allow use of preallocated JPG
                                             // buffer
            options.inDither = false;
            // Picks the largest of 8, 4 or 2 that keeps the crop above twice the frame size; for w
            // 1400, 1400 / 320 is 4.4, so 4.
            options.inSampleSize = (w / (FB_FRAME_SIZE * 2) > 8) ? 8
                    : (w / (FB_FRAME_SIZE * 2) > 4) ? 4 : (w
                            / (FB_FRAME_SIZE * 2) > 2) ? 2 : 1;
            options.inScaled = true;
            options.inTempStorage = new byte[32 * 1024];
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // get image file object
            Bitmap bmpFull = BitmapFactory.decodeByteArray(takenImage, 0,
                    takenImage.length, options);

            // crop image
            cropped = Bitmap.createBitmap(bmpFull, Math.round(x1 / options.inSampleSize),
                    Math.round(y1 / options.inSampleSize), Math.round(w / options.inSampleSize), Math.round(h
                            / options.inSampleSize), new Matrix(), true);
            bmpFull.recycle(); // recycle the full bmp which is no longer used.
        }
        return cropped;
    }

    /**
     * Maps the visible cover frame into picture pixels and scales the crop to 851x315, returning
     * null when the frame runs off the picture.
     */
    private Bitmap cropFbCoverPicture(byte[] byteImage) {

        GestureImageView imageV = (GestureImageView) context
                .findViewById(com.lightbox.android.camera.R.id.gestureImageView);

        // get image X and y relative to center
        float iScale = imageV.getScale();
        float iX = imageV.getImageX();
        float iY = imageV.getImageY();
        int iH = imageV.getImageHeight();
        int iW = imageV.getImageWidth();

        float x1 =
        // image x,y relative to view center
        iX - (iW / 2.0f) * iScale;

        float y1 =
        // image x,y relative to view center
        iY - (iH / 2.0f) * iScale;

        // //////////////////////////////////////////////////
        Options opts = new Options();
        opts.inJustDecodeBounds = true;

        // get image file object
        BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length, opts);

        int bmpW = opts.outWidth;

        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Uses the window's display metrics, unlike the profile crop, which reads resource
        // metrics.
        float scaleFactor = (float) bmpW / metrics.widthPixels;

        int x = Math.round(x1 * scaleFactor);
        int y = Math.round(y1 * scaleFactor);
        
        float w = iW * iScale * scaleFactor;
        // the visible frame height excludes the bottom 59 pixels
        float h = (iH - 59) * iScale * scaleFactor;

        // check bound
        Bitmap cropped;
        if (x < 0 || y < 0 || x + Math.round(w) > bmpW || y + Math.round(h) > opts.outHeight) {
            //out of bound, return null, the caller shows a hint
            cropped = null;
        } else {
            // Load a image and scaled down to fit screen.
            Options options = new BitmapFactory.Options();
            options.inPurgeable = true; // allow free JPG memory
            options.inInputShareable = true; // allow use of preallocated JPG
                                             // buffer
            options.inDither = false;
            // The full picture is decoded unsampled, so memory grows with the camera resolution.
            options.inSampleSize = 1;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // get image file object
            Bitmap bmpFull = BitmapFactory.decodeByteArray(byteImage, 0,
                    byteImage.length, options);

            Matrix matrix = new Matrix();
            // The scale uses the unrounded w and h, so the output can differ from 851x315 by a
            // pixel.
            matrix.postScale(851 / w, 315 / h); // scale to the 851x315 cover size

            // crop image
            try {
                cropped = Bitmap.createBitmap(bmpFull, x, y, Math.round(w),
                        Math.round(h), matrix, true);
                bmpFull.recycle(); // recycle the full bmp which is no longer used.
            } catch (IllegalArgumentException iae) {
                // Logs every input of the crop arithmetic with the crash report before rethrowing.
                String st ="iScale:%f, iX:%f, iY:%f, iH:%d, iW:%d, " +
                        "x1:%f, y1:%f, bmpW:%d, scaleFactor:%f, x:%d, y:%d, w:%f, h:%f";
                String out = String.format(st, iScale, iX, iY, iH, iW,x1, y1, 
                        bmpW, scaleFactor,x,y,w,h);
                ErrorReporter.getInstance().putCustomData("cropFbCoverPicture_IllegalArgumentException", out);
                throw iae;
            }
        }
        return cropped;
    }

}
