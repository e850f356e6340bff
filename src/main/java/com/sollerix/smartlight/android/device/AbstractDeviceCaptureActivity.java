/*
 * Adds a tap-to-capture zone to CaptureActivity. Tapping the camera zone calls takeCapture, and
 * the captured bitmap becomes the background of the whole zone while the camera icon is hidden.
 */
package com.sollerix.smartlight.android.device;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.Welrerio.smartlight.R;

public class AbstractDeviceCaptureActivity extends CaptureActivity {
    protected ViewGroup mWholeViewGroup;
    protected ViewGroup mCameraViewGroup;
    protected ImageView mCameraImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * This must run before a tap can reach onClick, since it registers the listener; onCreate here
     * does not call it.
     */
    protected void setupViews() {
        mWholeViewGroup = (ViewGroup) findViewById(R.id.viewGroup_whole_zone);
        mCameraViewGroup = (ViewGroup) findViewById(R.id.viewGroup_camera_zone);
        mCameraImageView = (ImageView) findViewById(R.id.imageView_camera);
        mCameraViewGroup.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The identity check means only the camera zone starts a capture; other views registered
        // with this activity get only the super.onClick handling.
        if (v == mCameraViewGroup) {
            takeCapture();
        }
    }

    @Override
    protected void onImageCaptured(String filePath, Bitmap bitmap) {
        super.onImageCaptured(filePath, bitmap);
        showImage(bitmap);
    }

    @SuppressWarnings("deprecation")
    protected void showImage(Bitmap bitmap) {
        // A null bitmap leaves both the background and the camera icon unchanged.
        if (bitmap != null) {
            mWholeViewGroup.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
            mCameraImageView.setVisibility(View.GONE);
        }
    }
}
