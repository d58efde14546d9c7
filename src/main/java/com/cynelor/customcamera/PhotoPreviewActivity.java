/*
 * Shows the image named by the "imagePath" extra and lets the user accept or discard it. onCreate
 * binds the views, checks the path and decodes a screen-sized bitmap. It finishes with a toast
 * when the path is empty, the file is missing or decoding fails. Confirm returns RESULT_OK with
 * the same path, while retake and back delete the file first; decodeToScreen is also called by the
 * landscape preview.
 */
package com.cynelor.customcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

/**
 * 照片预览界面
 * 显示拍摄的照片，提供重新拍摄和完成按钮
 */
public class PhotoPreviewActivity extends Activity {

    private ImageView mPreviewImageView;
    private Button mConfirmButton;   // 完成
    private Button mRetakeButton;    // 重新拍摄

    /**
     * Set once in onCreate from the intent, and read by the confirm result and by
     * deleteCurrentImage.
     */
    private String mImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);

        // 获取传入的图片路径
        mImagePath = getIntent().getStringExtra("imagePath");

        // initViews must run before loadImage, which writes into mPreviewImageView. setupListeners
        // still runs after loadImage calls finish, because finish does not return from onCreate.
        initViews();
        loadImage();
        setupListeners();
    }

    private void initViews() {
        mPreviewImageView = findViewById(R.id.preview_image_view);
        mConfirmButton = findViewById(R.id.btn_confirm);
        mRetakeButton = findViewById(R.id.btn_retake);
    }

    private void loadImage() {
        if (mImagePath == null || mImagePath.isEmpty()) {
            Toast.makeText(this, "图片路径错误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        File imageFile = new File(mImagePath);
        if (!imageFile.exists()) {
            Toast.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 加载图片
        Bitmap bitmap = decodeToScreen(this, mImagePath);
        // The result is null when the file cannot be decoded as an image. The bitmap is sampled
        // down to fit the screen.
        if (bitmap != null) {
            mPreviewImageView.setImageBitmap(bitmap);
        } else {
            Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Decodes the image sampled down by powers of two until its longer side fits the screen's
     * longer side; null when the file is not a decodable image.
     */
    public static Bitmap decodeToScreen(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size into outWidth and outHeight, without allocating
        // pixels. On a decode error both are -1, so the loop never runs and the second decode
        // returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int screen = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        options.inSampleSize = 1;
        // Integer division halves the longer side until it fits. For a 4000x3000 image on a 2400
        // px screen, 4000 > 2400 but 2000 ≤ 2400, so inSampleSize ends at 2.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > screen) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private void setupListeners() {
        // 完成按钮
        mConfirmButton.setOnClickListener(v -> {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("imagePath", mImagePath);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        });

        // 重新拍摄按钮
        mRetakeButton.setOnClickListener(v -> {
            // 删除当前图片
            deleteCurrentImage();
            // The file is already deleted when the cancelled result reaches the caller.
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    /**
     * 删除当前图片
     */
    private void deleteCurrentImage() {
        // Does nothing for a null or empty path, or for a file that no longer exists.
        if (mImagePath != null && !mImagePath.isEmpty()) {
            File imageFile = new File(mImagePath);
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 返回键等同于重新拍摄
        deleteCurrentImage();
        // The image is deleted before the default back handling finishes the activity.
        super.onBackPressed();
    }
}
