package com.alvorio.fb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class PreviewResultActivity extends RoboActivity {

    private static final String GA_CATEGORY = "Preview Result";
    /**
     * Base for resource URIs of this app's drawables.
     */
    final static String RESOURCE_URI = "android.resource://com.alvorio.app/";
    final static String CLASS = PreviewResultActivity.class.getSimpleName();

    /**
     * Views are injected by tag, so the layout set in onCreate must carry these exact tags.
     */
    @InjectView(tag = "fb_preview_btn_img_upload")
    Button btnUpload;

    @InjectView(tag = "fb_preview_btn_reretake")
    Button btnRetake;

    @InjectView(tag = "fb_profile_preview_img_view")
    ImageView imageView;

    /**
     * Both URIs come from the intent extras and are forwarded unchanged to the upload screen.
     */
    String profileUri;
    String coverUri;

    LayoutInflater inflater;

    BitmapDrawable drwCover;
    BitmapDrawable drwProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // The title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.fb_img_preview);
        // preview combined image

        loadPreviewImage(getIntent().getExtras());

        // upload the result
        btnUpload.setOnClickListener(new BtnUploadListener());
        btnRetake.setOnClickListener(new BtnRetakeListener());

    }
    
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
      }
    
    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Skips loading when the profile extra is absent or both drawables were already decoded, so a
     * repeat call does not decode again.
     */
    private void loadPreviewImage(Bundle extras) {
        // handle extras
        if (!(getIntent().hasExtra("prifile_img_uri"))
                || (drwCover != null && drwProfile != null))
            return;
        // The key "prifile_img_uri" must match the spelling used by the code that sends this
        // intent.
        coverUri = extras.getString("cover_img_uri");
        profileUri = extras.getString("prifile_img_uri");
        // A missing file for either URI aborts the whole preview; the image view is then left
        // unset. Both streams are closed at the end, the cover's also when the profile is missing.
        try (InputStream coverIs = this.getContentResolver().openInputStream(
                    Uri.parse(coverUri));
                InputStream profileIs = this.getContentResolver().openInputStream(
                    Uri.parse(profileUri))) {
            // set layer for cover and profile photo
            LayerDrawable layer = (LayerDrawable) this.getResources()
                    .getDrawable(R.drawable.fb_layer_result_preview);

            // Size 0 keeps the cover at its decoded size, while the profile is forced to the 160
            // pixel frame.
            drwCover = decodeSampledBitmapFromResource(coverIs, 0);
            // profile frame is 160x160
            drwProfile = decodeSampledBitmapFromResource(profileIs,
                    TakePicture.FB_FRAME_SIZE);

            // The layer ids must exist in the layer list drawable; a false result means the layer
            // was not replaced, and it is only logged.
            boolean coverReplaced = layer.setDrawableByLayerId(
                    R.id.fb_layer_list_item_cover, drwCover);
            boolean profileReplaced = layer.setDrawableByLayerId(
                    R.id.fb_layer_list_item_profile, drwProfile);
            // set overlay preview
            imageView.setImageDrawable(layer);
            Ln.d("set photgraphs for preview profile: %b cover: %b ", profileReplaced, coverReplaced);
        } catch (FileNotFoundException e) {
            Ln.d(e,
                    "One of the two files not found Cover= %s + Profile= %s",
                    coverUri, profileUri);
        } catch (IOException e) {
            Ln.e(e);
        }
    }

    /**
     * Decode a drawable from the given stream and, unless size is 0, scale it
     * to a square of the given size.
     * 
     * @param is
     *            The stream containing the image data
     * @param size
     *            The edge length of the resulting bitmap, or 0 to keep the
     *            decoded size
     * @return A drawable anchored to the top left corner
     */
    public BitmapDrawable decodeSampledBitmapFromResource(InputStream is,
            int size) {

        Options opts = new Options();
        opts.inInputShareable = true;
        opts.inPurgeable = true;
        opts.inScaled = true;
        // get image file object
        BitmapDrawable d = (BitmapDrawable) BitmapDrawable.createFromResourceStream(
                getResources(), null, is, null, opts);
        
        // When resized, the decoded bitmap is replaced by a square of size by size, distorting
        // non-square input.
        if(size != 0) {
            //resize profile image
            d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(d.getBitmap(), size, size, true));
        }
        // Top-left gravity keeps each drawable at its layer origin instead of stretching it to the
        // layer bounds.
        d.setGravity(Gravity.LEFT | Gravity.TOP);

        return d;
    }

    class BtnUploadListener implements OnClickListener {

        @Override
        public void onClick(View v) {

            // The action must be registered for the upload activity, or startActivity throws.
            Intent i = new Intent("com.alvorio.fb.UPLOAD");
            i.putExtra("prifile_img_uri", profileUri);
            i.putExtra("cover_img_uri", coverUri);

            PreviewResultActivity.this.startActivity(i);
            EasyTracker.getTracker().trackEvent(GA_CATEGORY, "click", "upload", 0L);
            // Finishing after the upload starts removes the preview from the back stack.
            PreviewResultActivity.this.finish();

        }

    }

    class BtnRetakeListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // kill the preview activity
            EasyTracker.getTracker().trackEvent(GA_CATEGORY, "click", "retake picture", 0L);
            // Finishing returns the user to the camera screen below.
            PreviewResultActivity.this.finish();

        }

    }

}
