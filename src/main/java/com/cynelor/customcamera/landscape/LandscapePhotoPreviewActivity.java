/*
 * Shows the image named by the "imagePath" extra, using a layout named activity_photo_preview, and
 * returns the user's choice. loadImage checks the path and decodes through
 * PhotoPreviewActivity.decodeToScreen. It finishes with a toast on an empty path, a missing file
 * or a failed decode. Confirm returns RESULT_OK with the path; retake deletes the file and returns
 * RESULT_CANCELED, and back also deletes it.
 */
package com.cynelor.customcamera.landscape;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.cynelor.customcamera.PhotoPreviewActivity;

import java.io.File;

/**
 * 照片预览界面
 * 显示拍摄的照片，提供重新拍摄和完成按钮
 */
public class LandscapePhotoPreviewActivity extends Activity {

    private ImageView mPreviewImageView;
    private Button mConfirmButton;   // 完成
    private Button mRetakeButton;    // 重新拍摄

    private String mImagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);

        // 获取传入的图片路径
        mImagePath = getIntent().getStringExtra("imagePath");

        // initViews must run before loadImage, which sets the bitmap on mPreviewImageView;
        // setupListeners still runs after loadImage has called finish.
        initViews();
        loadImage();
        setupListeners();
    }

    private void initViews() {
        mPreviewImageView = findViewById(R.id.preview_image_view);
        mConfirmButton = findViewById(R.id.btn_confirm);
        mRetakeButton = findViewById(R.id.btn_retake);
    }

    /**
     * Each failure branch finishes the activity without a result being set here.
     */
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
        Bitmap bitmap = PhotoPreviewActivity.decodeToScreen(this, mImagePath);
        // The result is null when the file is not a decodable image. The decode is sampled down
        // to fit the screen.
        if (bitmap != null) {
            mPreviewImageView.setImageBitmap(bitmap);
        } else {
            Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void setupListeners() {
        // 完成按钮
        mConfirmButton.setOnClickListener(v -> {
            Intent resultIntent = new Intent();
            // The path is returned under the same "imagePath" key it arrived with.
            resultIntent.putExtra("imagePath", mImagePath);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        });

        // 重新拍摄按钮
        mRetakeButton.setOnClickListener(v -> {
            // 删除当前图片
            deleteCurrentImage();
            // The image file is deleted before the cancelled result is set.
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    /**
     * 删除当前图片
     */
    private void deleteCurrentImage() {
        // A null or empty path, or a file that is already gone, is skipped.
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
        // The image is deleted first, then default back handling finishes the activity.
        super.onBackPressed();
    }
}
