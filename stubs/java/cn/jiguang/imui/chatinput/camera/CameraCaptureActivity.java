// Stand-in for the chat UI library's camera panel (cn.jiguang.imui.chatinput.camera), which is not served here:
// a see-through screen that runs the device's capture intent into a FileProvider file and hands the photo's
// path to the OnCameraCallbackListener.
package cn.jiguang.imui.chatinput.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

import cn.jiguang.imui.chatinput.listener.OnCameraCallbackListener;

public class CameraCaptureActivity extends Activity {

    private static final String EXTRA_PATH = "path";
    private static final int REQUEST_CAPTURE = 1;

    private static OnCameraCallbackListener pendingListener;

    public static void start(Context context, String photoPath, OnCameraCallbackListener listener) {
        pendingListener = listener;
        Intent intent = new Intent(context, CameraCaptureActivity.class).putExtra(EXTRA_PATH, photoPath);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(getIntent().getStringExtra(EXTRA_PATH)));
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(capture, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        File photo = new File(getIntent().getStringExtra(EXTRA_PATH));
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && photo.length() > 0 && pendingListener != null) {
            pendingListener.onTakePictureCompleted(photo.getAbsolutePath());
        }
        pendingListener = null;
        finish();
    }
}
