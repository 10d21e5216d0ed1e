/*
 * Sets up a screen on the same layout as WeChat01ViewController, with a transparent status bar,
 * bound banner views and a back button that closes it. Unlike that screen, it fills in no text or
 * image. The permission code only asks for write storage access; after a grant,
 * onRequestPermissionsResult calls addPicToGallery again, and with permission now granted that
 * call does nothing further.
 */
package kr.co.cytevik.ahc;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;

public class WeChat02ViewController extends BaseActivity {

    ImageView bannerViewbanner;
    TextView bannerViewInfo1, bannerViewInfo2;
    String request_id;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with WeChat01ViewController, so the same view ids resolve here.
        setContentView(R.layout.activity_we_chat01_view_controller);
        request_id = getIntent().getStringExtra("request_id");
        // These flags let content draw under the transparent status bar and switch the status bar
        // icons to dark for a light background.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        bannerViewbanner = findViewById(R.id.bannerViewbanner);
        bannerViewInfo1 = findViewById(R.id.bannerViewInfo1);
        bannerViewInfo2 = findViewById(R.id.bannerViewInfo2);

        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    String openurl;
    Bitmap mBitmap;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 25022502;

    /**
     * Only asks for the permission when it is missing; when it is already granted this method does
     * nothing.
     */
    public void addPicToGallery(Context context, Bitmap finalBitmap) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    private void galleryAddPic(String path) {
        File f = new File(path);
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{f.toString()}, null, null);
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks, closing it through
     * try-with-resources.
     */
    public byte[] getBytes(Uri uri) throws IOException {
        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];

            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);

            }
            return byteBuffer.toByteArray();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The current permission state is checked rather than grantResults.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && permissionCheck == PackageManager.PERMISSION_GRANTED) {
            addPicToGallery(getApplicationContext(), mBitmap);
        }
    }

    @Override
    protected void onPause() {
        // Passing 0 for both animations turns off the transition when this screen is left.
        overridePendingTransition(0, 0);
        super.onPause();
    }
}
