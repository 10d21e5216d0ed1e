/*
 * Shows a successful scan over a live back-camera preview, with the serial extra written into the
 * description. A promotion banner is chosen from the JSON in CommonUtil.bannerInfo: a drawable
 * named by bannerurl, a cached image file, or a download through LoadImage that is then cached as
 * "<version>.png". Tapping the banner logs a "Promotion" event and then opens either openurl or a
 * WeChat01ViewController screen, depending on open_type. When no banner is visible at the end of
 * onCreate, a bundled muted video plays instead. The Main and Back buttons return RESULT_OK, while
 * the system Back press returns code 5 with isScanning set.
 */
package kr.co.cytevik.ahc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;
import kr.co.cytevik.util.OutlineTextView;

import org.json.JSONException;

public class ResultOk2Activity extends BaseActivity {

    VideoView screenVideoView;
    OutlineTextView txtDescription;
    Button btnReScan;
    Button btnReport;
    ImageButton btnBanner;
    ImageView imgLogo;
    /**
     * Written by LoadImage on its background thread and returned from there, so it keeps the last
     * decoded image across downloads.
     */
    Bitmap mBitmap;
    String request_id;
    /**
     * Read when the banner is tapped, so it holds the value loaded from bannerInfo in onCreate.
     */
    String openurl;

    /**
     * Resolved asynchronously; startCamera binds the preview once it completes.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ProcessCameraProvider cameraProvider;
    private ExecutorService cameraExecutor;
    PreviewView viewFinder;
    private final CameraInfo cameraInfo = null;
    private Preview preview = null;
    private Camera camera = null;
    private CameraControl cameraController = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_ok2);

        // The provider request must exist before startCamera, which attaches its listener to this
        // future.
        this.cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        this.cameraExecutor = Executors.newSingleThreadExecutor();

        viewFinder = findViewById(R.id.viewFinder);

        startCamera();

        screenVideoView = (VideoView) findViewById(R.id.screenVideoView);
        btnReScan = (Button) findViewById(R.id.btnReScan);
        btnReport = (Button) findViewById(R.id.btnReport);
        txtDescription = (OutlineTextView) findViewById(R.id.txtDescription);

        imgLogo = (ImageView) findViewById(R.id.imgLogo);
        btnBanner = (ImageButton) findViewById(R.id.btnBanner);
        // Starts disabled; each place that sets a banner image, including LoadImage, also enables
        // it.
        btnBanner.setEnabled(false);

        CommonUtil.scan_retry_count = 0;
        this.request_id = getIntent().getStringExtra("request_id");
        getIntent().getStringExtra("source");
        getIntent().getStringExtra("status");
        String serial = getIntent().getStringExtra("serial");

        // The template is read back from the view after check_app_text. For example, "Serial
        // XX-XXX-XXXXXX" with serial "AB-123-456789" becomes "Serial AB-123-456789".
        CommonUtil.check_app_text("ResultOK2", "result2Description", (TextView) findViewById(R.id.txtDescription));
        String text = txtDescription.getText().toString();
        String result = text.replace("XX-XXX-XXXXXX",serial);
        txtDescription.setText(result);

        btnReScan.setOnClickListener(arg0 -> finish());

        // Unlike the failure screens, no scan extras are forwarded here, only NOINTRO.
        btnReport.setOnClickListener(arg0 -> {
            Intent i = new Intent(getApplicationContext(), ResultFailReport1Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("NOINTRO", true);
            startActivity(i);
            finish();
        });


        Button btnMainBack = (Button) findViewById(R.id.btnMain);

        btnMainBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // RESULT_OK here differs from the code 5 that onBackPressed returns.
                setResult(RESULT_OK);
                finish();
            }
        });

        ImageButton btnBackMainView = (ImageButton) findViewById(R.id.btnBack);

        btnBackMainView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                setResult(RESULT_OK);
                finish();
            }

        });

        try {
            // org.json's getString throws JSONException for a missing key, and a null bannerInfo
            // gives a NullPointerException. Both are caught at the end, which leaves the banner
            // hidden unless an earlier step already showed it.
            if(CommonUtil.bannerInfo.getString("version") != null) {

                String bannerName = CommonUtil.bannerInfo.getString("version") + ".png";
                String bannerImg = CommonUtil.bannerInfo.getString("bannerurl");
                String banner_type = CommonUtil.bannerInfo.getString("banner_type");

                // Type "1" treats bannerurl as the name of a drawable in this app's resources; any
                // other type treats it as an image URL to download.
                if(banner_type.equalsIgnoreCase("1") == true) {
                    if(!bannerImg.equalsIgnoreCase("") ) {
                        int id = getResources().getIdentifier(bannerImg, "drawable", getPackageName());
                        btnBanner.setImageResource(id);
                        btnBanner.setVisibility(View.VISIBLE);
                        btnBanner.setEnabled(true);
                        imgLogo.setVisibility(View.INVISIBLE);
                    }
                }else {
                    if (!bannerImg.equalsIgnoreCase("")) {
                        // A non-empty CommonUtil.bannerImgname names a file in app-private
                        // storage; if that file cannot be opened, the image is downloaded instead.
                        if(!CommonUtil.bannerImgname.equalsIgnoreCase("")) {
                            try {
                                String path = CommonUtil.bannerImgname;
                                FileInputStream fis = openFileInput(path);
                                Bitmap bitmap = BitmapFactory.decodeStream(fis, null, null);
                                btnBanner.setImageBitmap(bitmap);
                                btnBanner.setVisibility(View.VISIBLE);
                                btnBanner.setEnabled(true);
                                imgLogo.setVisibility(View.INVISIBLE);
                            } catch (FileNotFoundException e) {
                                // url로 파일로드..
                                new LoadImage().execute(bannerImg,"0");
                            }
                        }else {
                            // Otherwise the cache file is "<version>.png" in the files directory,
                            // the same name LoadImage saves under; for example, version "12" gives
                            // "12.png".
                            File file = new File(getApplicationContext().getFilesDir(), bannerName);
                            if(file.exists()){
                                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                                btnBanner.setImageBitmap(bitmap);
                                btnBanner.setVisibility(View.VISIBLE);
                                btnBanner.setEnabled(true);
                                imgLogo.setVisibility(View.INVISIBLE);
                            }else {
                                new LoadImage().execute(bannerImg,"0");
                            }
                        }
                    }
                }

                // The click action is set up whichever banner branch ran, but only when openurl is
                // non-empty, and the button stays disabled until an image is shown.
                String openType = CommonUtil.bannerInfo.getString("open_type");
                openurl = CommonUtil.bannerInfo.getString("openurl");

                if(openType.equalsIgnoreCase("0")) {
                    if(!openurl.equalsIgnoreCase("")) {
                        btnBanner.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                try {
                                    // The event is logged before navigation; a JSONException here
                                    // only skips the log.
                                    CommonUtil.sendTimeLogData("Promotion",request_id,CommonUtil.bannerInfo.getString("id"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openurl));
                                    startActivity(intent);
                                    finish();
                                } catch (ActivityNotFoundException ex) {
                                    try {
                                        String appMarketUrl = CommonUtil.bannerInfo.getString("appMarketUrl");
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appMarketUrl));
                                        startActivity(intent);
                                        finish();
                                    } catch (JSONException jsonException) {
                                    }
                                }
                            }

                        });
                    }
                }else {
                    if(!openurl.equalsIgnoreCase("")) {
                        btnBanner.setOnClickListener((arg0) -> {
                            try {
                                CommonUtil.sendTimeLogData("Promotion",request_id,CommonUtil.bannerInfo.getString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Any other open_type opens WeChat01ViewController with request_id
                            // instead of the URL.
                            Intent i = new Intent(getApplicationContext(), WeChat01ViewController.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("request_id", request_id);
                            startActivity(i);
                            finish();
                        });
                    }
                }
            }
        } catch (JSONException e) {

        } catch (NullPointerException e) {

        }


        // This check runs before any LoadImage download finishes, so a banner that is still
        // downloading counts as hidden here and the video is set up. onPostExecute does not touch
        // the video view.
        if(btnBanner.getVisibility() != View.VISIBLE) {
            String uriPath = "android.resource://"+getPackageName()+"/"+R.raw.result_ok;
            Uri uri = Uri.parse(uriPath);
            screenVideoView.setVideoURI(uri);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and up, playback requests no audio focus, so other audio is not
                // interrupted.
                screenVideoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
            }

            screenVideoView.setOnPreparedListener(mediaPlayer -> {
                // Volume is set to zero before start so the clip plays silently.
                mediaPlayer.setVolume(0,0);
                mediaPlayer.start();
            });

            screenVideoView.setOnErrorListener((mediaPlayer, i, i1) -> {
                screenVideoView.setVisibility(View.GONE);
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and the view is just hidden.
                return true;
            });
        }else {
            screenVideoView.setVisibility(View.GONE);
        }

    }


    /**
     * Downloads a banner image from the URL in args[0] off the main thread, shows it, and caches
     * it as "<version>.png" for later launches.
     */
    private class LoadImage extends AsyncTask<String, String, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override

        protected Bitmap doInBackground(String... args) {

            try {
                // Any failure is printed and the current mBitmap is returned, which is null unless
                // an earlier download succeeded.
                mBitmap = BitmapFactory.decodeStream((InputStream) new URL(args[0]).getContent());

            } catch(Exception e) {
                e.printStackTrace();
            }
            return mBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap image) {

            // A null image changes nothing on screen.
            if(image != null){

                btnBanner.setImageBitmap(image);
                btnBanner.setVisibility(View.VISIBLE);
                btnBanner.setEnabled(true);
                imgLogo.setVisibility(View.INVISIBLE);
                // onPostExecute already runs on the main thread, so runOnUiThread runs this save
                // immediately there. PNG is lossless, so the quality value 100 has no effect.
                runOnUiThread(() -> {

                    try {
                        String bannerName = CommonUtil.bannerInfo.getString("version") + ".png";
                        //local에 저장;
                        FileOutputStream out = getApplicationContext().openFileOutput(bannerName, Context.MODE_PRIVATE);
                        image.compress(Bitmap.CompressFormat.PNG, 100, out);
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

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("isScanning" , true);
        setResult(5, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera preview needs no teardown here because it is bound to this activity's
        // lifecycle.
        this.cameraExecutor.shutdown();
    }

    private void startCamera() {
        // The listener runs on the main executor after the future completes, so get() returns
        // without blocking. unbindAll removes earlier use cases before the back-facing preview is
        // bound to this activity's lifecycle.
        this.cameraProviderFuture.addListener(() -> {
            try {
                this.cameraProvider = cameraProviderFuture.get();

                preview = new Preview.Builder().build();

                preview.setSurfaceProvider(viewFinder.getSurfaceProvider());

                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();

                cameraProvider.unbindAll();

                this.camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview);
                this.cameraController = this.camera.getCameraControl();

            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }

}
