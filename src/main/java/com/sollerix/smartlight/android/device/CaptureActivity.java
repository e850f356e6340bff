package com.sollerix.smartlight.android.device;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.sollerix.smartlight.android.base.BaseModuleBackActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo with the camera app. The picture is kept as a file in the app's own storage and
 * handed to onImageCaptured together with its path.
 */
public class CaptureActivity extends BaseModuleBackActivity {
    private static final int REQUEST_CODE_CAPTURE = 0x100;

    protected void takeCapture() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CAPTURE && resultCode == RESULT_OK && data != null
                && data.getExtras() != null) {
            // Without an output file the camera app returns the picture in the "data" extra.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            if (bitmap != null) {
                File file = new File(getFilesDir(), "capture_" + System.currentTimeMillis() + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    onImageCaptured(file.getAbsolutePath(), bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called with the saved picture; the base does nothing.
     */
    protected void onImageCaptured(String filePath, Bitmap bitmap) {
    }

    /**
     * Returns null when the file is missing or cannot be decoded.
     */
    protected Bitmap loadBitmap(String filePath) {
        return BitmapFactory.decodeFile(filePath);
    }
}
