/*
 * Same camera screen as CameraActivity; only the preview screen opened after a shot differs,
 * LandscapePhotoPreviewActivity.
 */
package com.cynelor.customcamera.landscape;

import android.app.Activity;

import com.cynelor.customcamera.CameraActivity;

/**
 * 横屏相机界面：与 CameraActivity 相同，横屏显示（见 AndroidManifest），拍照后打开横屏预览界面
 */
public class LandscapeCameraActivity extends CameraActivity {

    @Override
    protected Class<? extends Activity> previewActivityClass() {
        return LandscapePhotoPreviewActivity.class;
    }
}
