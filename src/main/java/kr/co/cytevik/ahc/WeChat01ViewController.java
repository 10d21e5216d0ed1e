/*
 * Reads banner settings from CommonUtil.bannerInfo, shows two text lines and a banner image, and
 * copies that image into the device gallery. The image comes from a bundled drawable when
 * page_banner_type is "1". Otherwise it comes from a file cached in app storage, or is downloaded
 * by LoadImage, which then caches it under the version-based name. Every loaded bitmap goes
 * through addPicToGallery, which either asks for write permission or starts saveToGallery. mBitmap
 * keeps the latest bitmap so onRequestPermissionsResult can retry the save after a grant. Tapping
 * the banner logs a promotion event and then opens banner_open_url, falling back to appMarketUrl.
 */
package kr.co.cytevik.ahc;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

import org.json.JSONException;

public class WeChat01ViewController extends BaseActivity {

    ImageView bannerViewbanner;
    TextView bannerViewInfo1, bannerViewInfo2;

    /**
     * Passed to the time log when the banner is tapped.
     */
    String request_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_we_chat01_view_controller);
        request_id = getIntent().getStringExtra("request_id");
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        bannerViewbanner = findViewById(R.id.bannerViewbanner);
        bannerViewInfo1 = findViewById(R.id.bannerViewInfo1);
        bannerViewInfo2 = findViewById(R.id.bannerViewInfo2);

        String page_msg_1 = CommonUtil.bannerInfo.optString("page_msg_1", "");
        String page_msg_2 = CommonUtil.bannerInfo.optString("page_msg_2", "");

        // An empty message leaves the layout's own text in place.
        if (!page_msg_1.equalsIgnoreCase("")) {
            bannerViewInfo1.setText(page_msg_1);
        }
        if (!page_msg_2.equalsIgnoreCase("")) {
            bannerViewInfo2.setText(page_msg_2);
        }

        // This is the same cache name LoadImage writes to, so a version value of "3" reads and
        // writes "3_page.png".
        String fileName = CommonUtil.bannerInfo.optString("version", "") + "_page.png";
        String pageBannerUrl = CommonUtil.bannerInfo.optString("page_banne_url", "");
        if (CommonUtil.bannerInfo.optString("page_banner_type", "").equalsIgnoreCase("1")) {
            if (!pageBannerUrl.equalsIgnoreCase("")) {
                // With type "1" the URL value is treated as a drawable resource name, lowercased
                // because Android resource names are lowercase.
                int resID = getResources().getIdentifier(pageBannerUrl.toLowerCase(), "drawable", getPackageName());
                bannerViewbanner.setImageResource(resID);
                mBitmap = BitmapFactory.decodeResource(getResources(), resID);
                addPicToGallery(getApplicationContext(), mBitmap);
            }
        } else {
            if (!pageBannerUrl.equalsIgnoreCase("")) {
                // A non-empty pagebannerImgname names a file in app-private storage; if that file
                // is missing, the banner is downloaded instead.
                if (!CommonUtil.pagebannerImgname.equalsIgnoreCase("")) {
                    try {
                        Bitmap b = BitmapFactory.decodeStream(openFileInput(CommonUtil.pagebannerImgname), null, null);
                        bannerViewbanner.setImageBitmap(b);
                        mBitmap = b;
                        addPicToGallery(getApplicationContext(), mBitmap);
                    } catch (FileNotFoundException e) {
                        new LoadImage().execute(pageBannerUrl, "1");
                    }
                } else {
                    // Without a named file, the version-based cache written by an earlier download
                    // is used if it exists; otherwise the image is fetched.
                    File file = new File(getApplicationContext().getFilesDir(), fileName);
                    if (file.exists()) {
                        Bitmap b = BitmapFactory.decodeFile(file.getPath());
                        bannerViewbanner.setImageBitmap(b);
                        mBitmap = b;
                        addPicToGallery(getApplicationContext(), mBitmap);
                    } else {
                        new LoadImage().execute(pageBannerUrl, "1");
                    }
                }
            }
        }

        ImageButton btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The field is read later inside the click listener. The listener is attached only when a
        // URL is set, so with no URL the banner does not respond to taps.
        openurl = CommonUtil.bannerInfo.optString("banner_open_url", "");
        if (!openurl.equalsIgnoreCase("")) {
            bannerViewbanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A missing "id" only prints a stack trace, so navigation below still
                        // runs.
                        CommonUtil.sendTimeLogData("Promotion1", request_id, CommonUtil.bannerInfo.getString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openurl));
                        startActivity(intent);
                        finish();
                    } catch (ActivityNotFoundException e) {
                        // No app handles the link; open the market page instead
                        try {
                            // getString throws when appMarketUrl is absent, and in that case the
                            // tap ends with nothing opened.
                            String marketUrl = CommonUtil.bannerInfo.getString("appMarketUrl");

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                            startActivity(intent);
                            finish();

                        } catch (JSONException e1) {
                        }
                    }
                }
            });
        }
    }

    String openurl;
    /**
     * Holds the most recently loaded banner so a save can be retried once permission is granted.
     */
    Bitmap mBitmap;
    /**
     * Request code that links the permission request to onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 25022502;

    /**
     * Without write permission this only asks for it and returns. The later save in
     * onRequestPermissionsResult uses mBitmap, not the finalBitmap passed here.
     */
    public void addPicToGallery(Context context, Bitmap finalBitmap) {
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            saveToGallery(context, finalBitmap);
        }
    }

    /**
     * Runs off the UI thread. It writes the bitmap as a PNG to a temporary file in the cache
     * directory, reads the bytes back, and writes them into a new MediaStore image row.
     */
    public void saveToGallery(Context context, Bitmap finalBitmap) {

        // Writes the bitmap to a temp file, then copies it into a new MediaStore image entry
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The display name uses a timestamp down to the millisecond, so two saves within
                // the same second get different names.
                String fileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".png";
                File storage = getCacheDir();
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                try {
                    // createTempFile appends its own unique characters to the prefix, so temp
                    // files from the same second do not collide.
                    File tempFile = File.createTempFile(timeStamp, ".png", storage);
                    FileOutputStream out = new FileOutputStream(tempFile);
                    finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();

                    ContentValues values = new ContentValues();
                    values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/*");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // On Q and later the row is inserted as pending, so other apps do not see
                        // it until the bytes are written and the flag is cleared below.
                        values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    }

                    ContentResolver contentResolver = getContentResolver();
                    Uri item = contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    ParcelFileDescriptor pfd;
                    try {
                        // insert returns the new row's URI, and mode "w" opens it for writing the
                        // image bytes.
                        pfd = contentResolver.openFileDescriptor(item, "w", null);
                        if(pfd == null){
                            CommonUtil.consoleLog("file not found");
                        }else{
                            Uri fileuri = Uri.fromFile(new File(tempFile.getAbsolutePath()));
                            // The temp file is read back through the content resolver as a file
                            // URI.
                            byte[] imageBytes = getBytes(fileuri);

                            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                            fos.write(imageBytes);
                            fos.close();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                values.clear();
                                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                                contentResolver.update(item, values, null, null);
                            }
                            // The media scanner is given the display name, not the temp file path.
                            galleryAddPic(fileName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    private void galleryAddPic(String path) {
        File f = new File(path);
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{f.toString()}, null, null);
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks; for example, a 2500-byte file
     * arrives as 1024 + 1024 + 452. try-with-resources closes the stream.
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

        // The current permission state is checked, not grantResults, and a grant triggers a retry
        // with mBitmap.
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

    /**
     * Downloads the banner from args[0] in the background, stores it in mBitmap, and returns
     * whatever mBitmap holds after the attempt.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            try {
                mBitmap = BitmapFactory.decodeStream((InputStream) new URL(args[0]).getContent());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return mBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            // A null bitmap means nothing is shown, cached or saved.
            if (b != null) {
                runOnUiThread(() -> {
                    String fileName = "";
                    try {
                        // getString throws when version is missing, which skips both caching and
                        // display. On success, the cached file lets a later launch use the
                        // exists() branch.
                        fileName = CommonUtil.bannerInfo.getString("version") + "_page.png";
                        FileOutputStream out = getApplicationContext().openFileOutput(fileName, MODE_PRIVATE);
                        b.compress(Bitmap.CompressFormat.PNG, 100, out);

                        bannerViewbanner.setImageBitmap(b);
                        addPicToGallery(getApplicationContext(), b);

                        out.flush();
                        out.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    }
}
