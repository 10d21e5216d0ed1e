/*
 * Runs a camera scanning screen that decodes preview frames, sends the first accepted code to a
 * checking server, and opens a result screen chosen from the server's reply. CameraX binds a
 * preview and an image analyzer on the main thread. The analyzer runs on a single worker thread
 * and passes each frame first to the Talbemex image reader (processPayloads) and then to the ML
 * Kit barcode scanner (BarcodeAnalyzerResult). A hit calls stopScannning, and then postData or
 * postQRData builds a JSON request from the scan, device and location data and sends it on a
 * background thread. postDataProcess or postDataQrProcess reads the reply and, for most outcomes,
 * starts one result activity and finishes this one; network and parse failures fall back to
 * retries, a fail-over server or the retry screen.
 */
package kr.co.cytevik;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.talbemex.capture.camera.ImageData;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.BaseReader;
import com.talbemex.dms.readers.ReaderException;
import com.talbemex.dms.readers.ReaderResult;
import com.talbemex.dms.readers.image.ImageReader;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kr.co.cytevik.ahc.ResultDoubt2Activity;
import kr.co.cytevik.ahc.ResultDoubt3Activity;
import kr.co.cytevik.ahc.ResultETCQRActivity;
import kr.co.cytevik.ahc.ResultFailActivity;
import kr.co.cytevik.ahc.ResultFail_4_2Activity;
import kr.co.cytevik.ahc.ResultFail_4_3Activity;
import kr.co.cytevik.ahc.ResultFail_4_4Activity;
import kr.co.cytevik.ahc.ResultOk2Activity;
import kr.co.cytevik.ahc.ResultT5OverSeaActivity;
import kr.co.cytevik.ahc.ResultTDQRActivity;
import kr.co.cytevik.ahc.ResultWeChatActivity;
import kr.co.cytevik.databinding.ActivityScanViewXactivityBinding;
import kr.co.cytevik.md.Photo1;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the scale listener so that the detector built in onCreate reports pinch gestures to
 * this activity.
 */
public class ScanViewXActivity extends BaseActivity implements ScaleGestureDetector.OnScaleGestureListener {
    private ActivityScanViewXactivityBinding binding;
    private File outputDirectory;
    /**
     * Built during field initialization, before onCreate runs, so it already exists when the first
     * frame is analyzed.
     */
    private final BarcodeScanner scanner = createBarcodeScanner();
    private ProcessCameraProvider cameraProvider;
    private Preview preview = null;
    private ImageCapture imageCapture = null;
    /**
     * Largest zoom ratio the bound camera reports; starts at 1.0 and is replaced by the zoom-state
     * observer in startCamera, which also sizes the zoom seek bar and relabels the max-zoom button
     * from it.
     */
    private Float maxZoomRate = 1.0f;
    /**
     * camera, cameraController and cameraInfo stay null until the provider listener in startCamera
     * binds the use cases, so every torch, zoom and focus call depends on that bind having
     * happened.
     */
    private Camera camera = null;
    private CameraControl cameraController = null;
    private CameraInfo cameraInfo = null;
    /**
     * Single worker thread that runs the image analyzer; stopScannning and onDestroy shut it down,
     * after which it accepts no new frames.
     */
    private ExecutorService cameraExecutor;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private int timerFlag = 0;
    private int timerCount = 0;
    /**
     * Scan timeout in milliseconds, used by limitScanDely. scan_control_info gives it in seconds,
     * so its default of 20 becomes this same 20000, and a value of 0 turns the timeout off.
     */
    private int limitScanTime = 20000;
    private SdkSession mSession = null;
    /**
     * Stays null if the builder throws in onCreate; the analyzer then skips the Talbemex pass and
     * only the ML Kit scanner runs.
     */
    private ImageReader mReader;
    private boolean mTorchAvailable = false;
    private boolean mTorchOn = false;
    /**
     * Zoom ratio last chosen with one of the fixed zoom buttons.
     */
    float lastScaleFactor = 0f;
    private boolean firstOptChk;
    /**
     * flashChk turns the torch on once the camera binds; vibratorChk makes stopScannning vibrate
     * for 500 ms.
     */
    private boolean flashChk, vibratorChk;
    /**
     * Zoom level kept as text and parsed with Integer.parseInt when the camera binds, so it must
     * hold a whole number such as "1".
     */
    private String savedZoomLevel;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Last ML Kit raw value acted on. A frame that carries the same value again is ignored, so a
     * code held in view is posted once.
     */
    String preRawValue = "";
    /**
     * Torch state as "Y" or "N", set by toggleTorch and sent as flash_chk by both request
     * builders; stays null when the camera has no flash unit.
     */
    private String flashChkStr;
    /**
     * Buffer for reader payloads that fall outside the Talbemex and QR branches but carry a
     * "01"/"91" prefix; when it holds two, processPayloads2FA tries to match them as a pair.
     */
    private List<Payload> payload_2fa = new ArrayList<>();
    public Button startScanButton;
    TextView scan_comment;
    /**
     * Background timers started in onResume; stopTimeThread interrupts both and clears the
     * references.
     */
    Thread updateScanComentThread, limitScanThread;

    /**
     * Flips the torch by reading CameraX's current torch state, where 1 is TorchState.ON, and
     * delegating to toggleTorch(boolean); nothing happens on a camera without a flash unit.
     */
    public void toggleTorch() {
        if (cameraInfo.hasFlashUnit()) {
            if (cameraInfo.getTorchState().getValue() == 1) {
                toggleTorch(false);
            } else {
                toggleTorch(true);
            }
        }
    }

    /**
     * Sets the torch and keeps the button icon and flashChkStr in step with it, so the flash_chk
     * value sent later matches what the user saw.
     */
    public void toggleTorch(boolean flag) {
        if (cameraInfo.hasFlashUnit()) {
            if (flag) {
                cameraController.enableTorch(true);
                binding.btnFlash.setImageResource(R.drawable.flash_1);
                flashChkStr = "Y";
            } else {
                cameraController.enableTorch(false);
                binding.btnFlash.setImageResource(R.drawable.flashoff_1);
                flashChkStr = "N";
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The time log is sent after the default back handling finishes the activity; the
        // on-screen back button sends the same Time3 log before calling finish.
        super.onBackPressed();
        CommonUtil.sendTimeLogData("Time3", "", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The provider future is requested before the layout is inflated. startCamera only
        // registers a listener on it, and that listener runs on the main executor, so it fires
        // after onCreate returns. By then cameraExecutor, flashChk and savedZoomLevel below have
        // been assigned.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);

        binding = ActivityScanViewXactivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The detector only sees touch events that the view-finder listener below does not
        // consume.
        scaleGestureDetector = new ScaleGestureDetector(this,  this);
        startCamera();

        outputDirectory = getOutputDirectory();
        cameraExecutor = Executors.newSingleThreadExecutor();

        binding.btnScannerBack.setOnClickListener(v -> {
            CommonUtil.sendTimeLogData("Time3", "", "");
            finish();
        });

        binding.btnFlash.setOnClickListener(v -> toggleTorch());

        // A decrypted license key is used only when it is non-empty and differs from the key in
        // the string resources; otherwise the session is built with no key set.
        if(!CommonUtil.decrypt_key.isEmpty() && !CommonUtil.decrypt_key.equalsIgnoreCase(getString(R.string.license_key))) {
            mSession = SdkSession.Builder()
                    .setLicenseKey(CommonUtil.decrypt_key)
                    .build();
        } else {
            mSession =  SdkSession.Builder()
                    .build();
        }


        // Talbemex plus the other image symbologies given as a raw mask
        int imageSymbology = BaseReader.buildSymbologyMask(BaseReader.ImageSymbology.Image_Talbemex) | 0x13ff1;

        // A ReaderException is only printed, which leaves mReader null.
        try {
            mReader = ImageReader.Builder()
                    .setSdkSession(mSession)
                    .setSymbologies(imageSymbology)
                    .setDetectionStrategy(BaseReader.ImageDetectionType.Default, true)
                    .build();
        } catch (ReaderException e) {
            e.printStackTrace();
        }

        // The fixed zoom buttons set the camera zoom ratio directly and record it in
        // lastScaleFactor; they do not move the zoom seek bar.
        binding.btn1X.setOnClickListener(v -> {
            cameraController.setZoomRatio(1.0f);
            lastScaleFactor=1.0f;
        });
        binding.btn2X.setOnClickListener(v -> {
            cameraController.setZoomRatio(2.0f);
            lastScaleFactor=2.0f;
        });
        binding.btn5X.setOnClickListener(v -> {
            cameraController.setZoomRatio(5.0f);
            lastScaleFactor=5.0f;
        });
        // The fourth button uses the camera's reported maximum rather than a fixed 10. The
        // zoom-state observer rewrites its label to that value, for example "8.0X".
        binding.btn10X.setOnClickListener(v -> {
            cameraController.setZoomRatio(maxZoomRate);
            lastScaleFactor=maxZoomRate;
        });

        // ACTION_DOWN and ACTION_UP are consumed here and never reach the scale detector; only
        // other actions, such as moves and extra-pointer events, fall through to it.
        binding.viewFinder.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    view.performClick();
                    return true;
                case MotionEvent.ACTION_UP:
                    // When a finger lifts, the touch position is converted into a metering point
                    // on the preview, and the camera is asked to focus and meter there.
                    MeteringPoint point = binding.viewFinder.getMeteringPointFactory().createPoint(motionEvent.getX(), motionEvent.getY());
                    FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
                    cameraController.startFocusAndMetering(action);
                    view.performClick();
                    return true;
                default:
                    break;
            }

            scaleGestureDetector.onTouchEvent(motionEvent);

            return false;
        });

        // The progress value is used as the zoom ratio itself. With a maximum ratio of 8.0 the bar
        // spans 1 to 8, so progress 3 requests 3.0x.
        binding.CameraZoomControls.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressValue = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int thumbPosition = (progress * (seekBar.getWidth() - 2 * seekBar.getThumbOffset())) / seekBar.getMax();
                progressValue = progress;
                cameraController.setZoomRatio((float) progress);
                // The label reads the zoom state back from the camera instead of using the
                // progress value, and formats it with no decimals, for example "x 3".
                binding.txtZoomRatio.setText("x " + String.format("%.0f", cameraInfo.getZoomState().getValue().getZoomRatio()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // firstOptChk records whether default scan settings have already been written to
        // preferences as "Y".
        firstOptChk = CommonUtil.getPreferences(getApplicationContext(), "firstOptChk").contentEquals("Y");

        // Server-provided scan_control_info takes priority over preferences. Missing keys fall
        // back to zoom "1", flash and vibration off, and a 20-second timeout.
        if(CommonUtil.scan_control_info != null){
            savedZoomLevel = CommonUtil.scan_control_info.optString("zoom", "1");
            flashChk = CommonUtil.scan_control_info.optBoolean("flash",false);
            vibratorChk = CommonUtil.scan_control_info.optBoolean("vibrator", false);
            limitScanTime = CommonUtil.scan_control_info.optInt("limitScanTime", 20) * 1000;
        } else {
            // When firstOptChk is not yet "Y", flash and vibration are switched on and zoom is set
            // to 1. All four values are then saved, so later launches read them back from
            // preferences.
            if (firstOptChk) {
                flashChk = CommonUtil.getPreferences(getApplicationContext(), "flashChk").contentEquals("Y");
                vibratorChk = CommonUtil.getPreferences(getApplicationContext(), "vibratorChk").contentEquals("Y");
                savedZoomLevel = CommonUtil.getPreferences(getApplicationContext(), "savedZoomLevel");
            } else {
                flashChk = true;
                vibratorChk = true;
                savedZoomLevel = "1";

                CommonUtil.savePreferences(getApplicationContext(), "firstOptChk", "Y");
                CommonUtil.savePreferences(getApplicationContext(), "flashChk", "Y");
                CommonUtil.savePreferences(getApplicationContext(), "vibratorChk", "Y");
                CommonUtil.savePreferences(getApplicationContext(), "savedZoomLevel", "1");
            }
        }
    }

    /**
     * Registers a one-time setup that builds the preview and analyzer, binds them to the back
     * camera for this activity's lifecycle, and then applies the zoom observer, the initial torch
     * and the saved zoom.
     */
    private void startCamera(){
        cameraProviderFuture.addListener(() -> {
            try {
                // get() returns at once here, because the listener only runs after the future has
                // completed.
                cameraProvider = cameraProviderFuture.get();

                preview = new Preview.Builder()
                        .build();

                preview.setSurfaceProvider(binding.viewFinder.getSurfaceProvider());

                // Keep-only-latest backpressure drops frames that arrive while the analyzer is
                // still busy, so decoding always works on the newest frame.
                ImageAnalysis imageAnalysis = new ImageAnalysis
                        .Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build();

                // Each frame passes through two decoders in turn on cameraExecutor: first the
                // Talbemex image reader, then ML Kit. An OutOfMemoryError in either pass is
                // swallowed and that pass is skipped for the frame.
                imageAnalysis.setAnalyzer(cameraExecutor, imageProxy -> {
                    if(imageProxy.getImage() != null){
                        try {
                            // Wraps the camera frame for the Talbemex reader; a null result skips
                            // that pass.
                            ImageData imageData = ImageData.attachToImage(imageProxy.getImage());

                            if (imageData != null && mReader != null) {
                                try{
                                    ReaderResult readerResult = mReader.processImageFrame(imageData);

                                    if(readerResult != null){
                                        if(readerResult.getNewPayloads() != null ){
                                            // processPayloads runs on this analyzer thread, so its
                                            // stopScannning and request calls start from the
                                            // worker thread.
                                            processPayloads(readerResult.getNewPayloads());
                                        }
                                    }
                                } catch (ReaderException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (OutOfMemoryError e) {
                        }
                    }

                    if(imageProxy.getImage() != null){
                        try {
                            // ML Kit receives a bitmap copy of the frame together with the frame's
                            // rotation in degrees.
                            @SuppressLint("UnsafeOptInUsageError") Bitmap mediaImage = imageProxy.toBitmap();
                            int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();

                            InputImage image = InputImage.fromBitmap(mediaImage, rotationDegrees);

                            // onSuccess handles the results; the completion listener closes the
                            // frame proxy once ML Kit has finished with the image.
                            Task<List<Barcode>> result = scanner.process(image)
                                    .addOnSuccessListener(this::onSuccess)
                                    .addOnCompleteListener(task -> imageProxy.close());
                        } catch (OutOfMemoryError e) {
                        }
                    }

                    imageProxy.close();
                });

                CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();

                // Earlier use cases are unbound first, and then preview and analysis are bound
                // together to the back camera.
                cameraProvider.unbindAll();

                camera = cameraProvider.bindToLifecycle(ScanViewXActivity.this, cameraSelector, imageAnalysis, preview);
                cameraController = camera.getCameraControl();
                cameraInfo = camera.getCameraInfo();

                // The observer fires whenever the zoom state changes, so the maximum ratio, the
                // button label and the seek-bar range follow the camera. setMin exists only from
                // API 26; below that the bar keeps its default minimum of 0.
                cameraInfo.getZoomState().observe(ScanViewXActivity.this, /* lifecycleOwner = */  zoomState -> {
                    maxZoomRate = zoomState.getMaxZoomRatio();
                    binding.btn10X.setText(maxZoomRate.toString() + "X");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        binding.CameraZoomControls.setMin(1);
                    }
                    binding.CameraZoomControls.setMax(maxZoomRate.intValue());
                });

                // The torch is switched on here, after cameraInfo and cameraController exist,
                // because toggleTorch dereferences both.
                if(flashChk) {
                    toggleTorch(true);
                }

                // savedZoomLevel must parse as an int. When the new progress differs from the
                // current one, onProgressChanged applies that zoom to the camera.
                binding.CameraZoomControls.setProgress(Integer.parseInt(savedZoomLevel));
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Only a non-null, non-empty result list is passed on; frames with no code are ignored.
     */
    private void onSuccess(List<Barcode> barcodes) {
        if( barcodes != null) {
            if (!barcodes.isEmpty()) {
                BarcodeAnalyzerResult(barcodes);
            }
        }
    }

    /**
     * Limits the ML Kit client to the QR and Data Matrix formats.
     */
    private BarcodeScanner createBarcodeScanner() {
        BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_DATA_MATRIX)
                .enableAllPotentialBarcodes()
                .build();

        return BarcodeScanning.getClient(options);
    }

    /**
     * Handles only the first barcode of a frame. A non-empty raw value that differs from
     * preRawValue stops scanning, maps the ML Kit format to a name, and posts a QR check request.
     */
    private void BarcodeAnalyzerResult(List<Barcode> barcodes) {
        if (barcodes != null) {
            if (!barcodes.isEmpty()) {
                Barcode barcode = barcodes.get(0);
                String rawValue = barcode.getRawValue();
                if (!TextUtils.isEmpty(rawValue)) {
                    if (!rawValue.equals(preRawValue)) {
                        preRawValue = rawValue;
                        CommonUtil.consoleLog("BarcodeAnalyzerResult ========== mlkit " + rawValue);
                        // Unbinding the camera is requested and the timeout thread is cancelled
                        // before the request is sent, so the timeout screen cannot replace the
                        // coming server result.
                        stopScannning();
                        int mFormat = barcode.getFormat();
                        String mFormatString = "";
                        barcodes.clear();

                        // Turns the ML Kit format constant into the uid_type text sent to the
                        // server, for example FORMAT_QR_CODE gives "QR"; any unlisted value
                        // becomes "Unknown".
                        switch (mFormat) {
                            case Barcode.FORMAT_QR_CODE:
                                mFormatString = "QR";
                                break;
                            case Barcode.FORMAT_DATA_MATRIX:
                                mFormatString = "DataMatrix";
                                break;
                            case Barcode.FORMAT_CODABAR:
                                mFormatString = "CODABAR";
                                break;
                            case Barcode.FORMAT_CODE_39:
                                mFormatString = "CODE39";
                                break;
                            case Barcode.FORMAT_CODE_93:
                                mFormatString = "CODE93";
                                break;
                            case Barcode.FORMAT_CODE_128:
                                mFormatString = "CODE128";
                                break;
                            case Barcode.FORMAT_ITF:
                                mFormatString = "ITF";
                                break;
                            case Barcode.FORMAT_EAN_8:
                                mFormatString = "EAN8";
                                break;
                            case Barcode.FORMAT_EAN_13:
                                mFormatString = "EAN13";
                                break;
                            case Barcode.FORMAT_UPC_A:
                                mFormatString = "UPCA";
                                break;
                            case Barcode.FORMAT_UPC_E:
                                mFormatString = "UPCE";
                                break;
                            case Barcode.FORMAT_PDF417:
                                mFormatString = "PDF417";
                                break;
                            case Barcode.FORMAT_AZTEC:
                                mFormatString = "AZTEC";
                                break;
                            case Barcode.FORMAT_UNKNOWN:
                            case Barcode.FORMAT_ALL_FORMATS:
                            default:
                                mFormatString = "Unknown";
                                break;
                        }

                        // Every ML Kit result is marked valid here; postDataQrProcess decides the
                        // outcome from the server reply.
                        JSONObject rspVal = new JSONObject();

                        try {
                            rspVal.put("validity", "valid");
                            rspVal.put("uid", rawValue);
                            rspVal.put("uid_type", mFormatString);
                            rspVal.put("status", "valid");
                            postQRData(rspVal);
                        } catch (JSONException e) {
                        } catch (SocketException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
    }

    private File getOutputDirectory() {
        return getFilesDir();
    }

    @Override
    protected void onDestroy() {
        // Interrupts both timer threads and shuts down the analyzer executor when the activity is
        // destroyed.
        super.onDestroy();
        stopTimeThread();
        cameraExecutor.shutdown();
    }

    /**
     * Starts a background thread that wakes every 2 seconds and counts wake-ups in a one-element
     * array, which the anonymous thread is able to modify. It runs until stopTimeThread or the
     * scan timeout interrupts it.
     */
    private void updateScanComent() {
        int sleepTime = 2000;
        int count = 4;
        final int[] i = {0};
        List<String> messageList = new ArrayList<>(count);
        updateScanComentThread = new Thread() {
            public void run() {
                try { //반복문 무한 반복
                    while (true) {
                        //해당 스레드 sleepTime 만큼 대기
                        sleep(sleepTime);
                        i[0]++;

                        if(i[0] ==  2 ){
                            if( mTorchAvailable ){
                            }
                        }
                    }
                } catch (InterruptedException e) { //InterruptedException 발생시
                    e.printStackTrace(); //에러메세지 출력
                }
            }
        };
        updateScanComentThread.start();
    }

    /**
     * Starts a one-shot timeout thread only when limitScanTime is positive. If it sleeps the full
     * time without being interrupted, it stops the comment thread and opens the retry screen.
     */
    private void limitScanDely() {
        if (limitScanTime > 0) {
            limitScanThread = new Thread() {
                public void run() {
                    try {
                        //해당 스레드 limitScanTime 만큼 대기
                        sleep(limitScanTime);
                        if (updateScanComentThread != null) {
                            updateScanComentThread.interrupt();
                            updateScanComentThread = null;
                        }
                        // Reached only if no scan result interrupted this thread first, because
                        // stopScannning calls stopTimeThread.
                        resultRetry("", "", "");
                    } catch (InterruptedException e) { //InterruptedException 발생시
                        e.printStackTrace(); //에러메세지 출력
                    }
                }
            };
            limitScanThread.start();
        }
    }

    /**
     * Ends scanning after a hit. The unbind is posted to the main looper because callers can be on
     * the analyzer thread, while the executor shutdown, vibration and timer stop run at once on
     * the caller's thread.
     */
    public void stopScannning(){
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraProvider.unbindAll();
            }
        });
        // startCamera runs only from onCreate, so nothing in this activity rebinds the camera or
        // restarts the executor after this point.
        cameraExecutor.shutdown();
        if(vibratorChk) {
            Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(500);
        }

        stopTimeThread();
    }

    /**
     * The null checks let this run when either thread was never started or has already been
     * cleared.
     */
    private void stopTimeThread() {
        if(updateScanComentThread != null){
            updateScanComentThread.interrupt();
            updateScanComentThread = null;
        }

        if(limitScanThread != null) {
            limitScanThread.interrupt();
            limitScanThread = null;
        }
    }


    /**
     * Returns the value under key "01" only when the payload's GS1 map has exactly three entries,
     * including "01" and "91"; otherwise it returns an empty string. processPayloads admits a
     * payload into the pair buffer only on a non-empty result.
     */
    private String getPayloadPrefix(Payload payload) {
        String prefix_data = "";
        Map<String, String> mGS1Data = payload.getGS1Data();

        if (mGS1Data.size() == 3 && mGS1Data.containsKey("01") && mGS1Data.containsKey("91")) {
            prefix_data = mGS1Data.get("01");
        }

        return prefix_data;
    }


    /**
     * Uses the same three-entry rule as getPayloadPrefix but returns the "91" value, so a payload
     * yields a prefix and an extra together, or neither.
     */
    private String getPayloadExtra(Payload payload) {
        String extra_data = "";
        Map<String, String> mGS1Data = payload.getGS1Data();

        if (mGS1Data.size() == 3 && mGS1Data.containsKey("01") && mGS1Data.containsKey("91")) {
            extra_data = mGS1Data.get("91");
        }

        return extra_data;
    }
    /**
     * Expects exactly the two buffered payloads. It looks for an entry in CommonUtil.prefix_list
     * whose prefix and prefix2 match the two scanned prefixes in either order, ignoring case.
     */
    private void processPayloads2FA(List<Payload> payloads) {
        String BarcodeUID = "";
        String Extra = "";
        String Extra2 = "";
        int index = -1;
        JSONObject rspVal = new JSONObject();


        Payload payload = payloads.get(0);
        Payload payload_1 = payloads.get(1);

        String prefix_1 = getPayloadPrefix(payload);
        String prefix_2 = getPayloadPrefix(payload_1);

        Extra = getPayloadExtra(payload);
        Extra2 = getPayloadExtra(payload_1);

        CommonUtil.consoleLog("prefix_1 : " + prefix_1 + " prefix_2 : " + prefix_2);

        // Example: for an entry with prefix "A" and prefix2 "B", scanning B first and A second
        // fails the first test and passes the second, so the uid becomes Extra2 + Extra, with A's
        // extra first. The list entry's order sets the concatenation, not the scan order.
        for (int i = 0; i < CommonUtil.prefix_list.length(); i++)  {
            try {
                JSONObject arrObj = CommonUtil.prefix_list.getJSONObject(i);

                String condition_prefix1 = arrObj.optString("prefix", "");
                String condition_prefix2 = arrObj.optString("prefix2", "");

                if (condition_prefix1.equalsIgnoreCase(prefix_1) && condition_prefix2.equalsIgnoreCase(prefix_2)) {
                    BarcodeUID = Extra + Extra2;
                    index = i;
                    break;
                } else if (condition_prefix1.equalsIgnoreCase(prefix_2) && condition_prefix2.equalsIgnoreCase(prefix_1)) {
                    BarcodeUID = Extra2 + Extra;
                    index = i;
                    break;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        // A match stops scanning and posts the pair with uid_type "2FA", sending both prefixes and
        // extras in scan order. No match empties the buffer, so the next two qualifying payloads
        // form a new pair.
        if(index >  -1){
            stopScannning();

            try {
                try {
                    rspVal.put("validity", "valid");
                    rspVal.put("uid", BarcodeUID);
                    rspVal.put("uid_type", "2FA");
                    rspVal.put("prefix", prefix_1);
                    rspVal.put("extra", Extra);
                    rspVal.put("prefix2", prefix_2);
                    rspVal.put("extra2", Extra2);
                    rspVal.put("status", "valid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                postData(rspVal);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        } else {
            payload_2fa.clear();
        }
    }

    /**
     * Routes on the symbology of the first payload only. Talbemex payloads are decoded into a uid
     * and posted with postData, QR payloads go to postQRData, and the rest feed the pair buffer
     * for processPayloads2FA.
     */
    private void processPayloads(List<Payload> payloads) {
        String mPayloadResult = "";
        String BarcodeUID = "";
        String Prefix = "";
        String Extra = "";
        String mFormatString = "";
        JSONObject rspVal = new JSONObject();


        Payload payload = payloads.get(0);
        if(payload.getSymbology() == BaseReader.ImageSymbology.Image_Talbemex) {
            mPayloadResult = payload.getPayloadString();
            Map<String, String> mGS1Data = payload.getGS1Data();

            // For a GS1 payload with exactly three entries including "01" and "91", the uid source
            // becomes those two values joined instead of the raw payload string; for example, "01"
            // = "123" and "91" = "XY" give "123XY".
            if (mGS1Data.size() == 3 && mGS1Data.containsKey("01") && mGS1Data.containsKey("91")) {
                Prefix = mGS1Data.get("01");
                Extra = mGS1Data.get("91");

                mPayloadResult = mGS1Data.get("01") + mGS1Data.get("91") ;
            }

            // Scanning stops for every Talbemex payload, even when no request is sent below
            // because the image representation is null.
            stopScannning();
            String mImageData = (String) payload.getRepresentation(Payload.BasicRepresentation.Image_Talbemex);

            BarcodeUID = mPayloadResult;


            // The uid source is split on dots. The last part is the uid, and when there are at
            // least three parts, the second-to-last part chooses how it is decoded. With one or
            // two parts, for example "a.b", the uid is "b" as it stands and uid_type stays "Link".
            String[] uid_values = BarcodeUID.split("\\.");
            String uid = uid_values[uid_values.length - 1];
            String uid_type = "Link";

            if(uid_values.length > 2) {
                String uid_subKey = uid_values[uid_values.length - 2];
                // V5 reads the last part as hexadecimal into an int, so "a.V5.1A" gives uid "26".
                // A part that does not parse, or exceeds int range, keeps the whole string as the
                // uid with type "Link".
                if (!TextUtils.isEmpty(uid_subKey) && uid_subKey.toUpperCase().equalsIgnoreCase("V5")) {
                    try{
                        uid = Integer.toString(Integer.parseInt(uid, 16));
                        uid_type = "V5";
                    } catch (java.lang.NumberFormatException e) {
                        uid = BarcodeUID;
                    }

                } else if (!TextUtils.isEmpty(uid_subKey) && uid_subKey.toUpperCase().equalsIgnoreCase("V7")) {
                    // V7 parses the last part as a hexadecimal BigInteger and zero-pads it to at
                    // least 14 decimal digits, so "FF" gives "00000000000255". Input that does not
                    // parse keeps the whole string.
                    try {
                        uid = String.format("%014d", new BigInteger(uid, 16));
                        uid_type = "Talbemex";

                    } catch (java.lang.NumberFormatException e) {
                        e.printStackTrace();
                        uid = BarcodeUID;
                    }

                } else if (!TextUtils.isEmpty(uid_subKey) && uid_subKey.toUpperCase().equalsIgnoreCase("V9")) {

                    // V9 parses characters 2 to 13 of the last part (12 hex digits), and the
                    // lowest bit of that number picks the type: 0 gives DVB-N and 1 gives DVB-A.
                    // For example, "xx000000000001" ends in binary 1 and gives DVB-A. A last part
                    // shorter than 14 characters, or one with non-hex digits, leaves the type as
                    // "Link".
                    try {
                        String cutSubString = uid.substring(2, 14);
                        BigInteger bigInteger = new BigInteger(cutSubString, 16);
                        String binaryString = bigInteger.toString(2);
                        String AorB = binaryString.substring(binaryString.length() - 1, binaryString.length());

                        if (AorB.equalsIgnoreCase("0")) {
                            uid_type = "DVB-N";
                        } else {
                            uid_type = "DVB-A";
                        }
                    } catch (IndexOutOfBoundsException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // V9 keeps the whole payload string as uid
                    uid = BarcodeUID;
                }
            }

            // A request is sent only when the reader supplies an image representation; an empty
            // uid is sent as "unknown" with validity and status "invalid".
            if(mImageData != null) {
                String status = "valid";
                if(uid.isEmpty()) {
                    uid = "unknown";
                    status = "invalid";
                }

                try {
                    try {
                        rspVal.put("validity", status);
                        rspVal.put("uid", uid);
                        rspVal.put("uid_type", uid_type);
                        rspVal.put("prefix", Prefix);
                        rspVal.put("extra", Extra);
                        rspVal.put("status", status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    postData(rspVal);
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }
        } else if (payload.getSymbology() == BaseReader.ImageSymbology.Image_QRCode) {
            mPayloadResult = payload.getPayloadString();
            mFormatString = payload.getSymbology().getName();

            String mImageData = (String) payload.getRepresentation(Payload.BasicRepresentation.QRCode);

            if (!mPayloadResult.isEmpty()) {
                CommonUtil.consoleLog("BarcodeAnalyzerResult ========== digimar " + mPayloadResult);
                stopScannning();

                rspVal = new JSONObject();

                try {
                    rspVal.put("validity", "valid");
                    rspVal.put("uid", mImageData);
                    rspVal.put("uid_type", mFormatString);
                    rspVal.put("status", "valid");
                    postQRData(rspVal);
                } catch (JSONException e) {
                } catch (SocketException e) {
                    throw new RuntimeException(e);
                }
            }
        } else {
            for (Payload barcode : payloads) {
                // Each payload with a non-empty prefix is appended, and the pair check runs when
                // an addition brings the buffer to exactly two.
                if (!getPayloadPrefix(barcode).isEmpty() && payload_2fa.add(barcode) && payload_2fa.size() == 2) {
                    processPayloads2FA(payload_2fa);
                }
            }
        }
    }

    /**
     * Builds the verification request from requestInfo plus device, locale, app and location
     * fields, picks the server type from the prefix or uid, resets the retry counter, and hands
     * off to postDataFailOver.
     */
    public void postData(JSONObject requestInfo) throws SocketException {

        // Building the json object to send to the uid check server
        List<String> geoData = CommonUtil.getGeoData(getApplicationContext());
        String altitude = "", latitude = "", country = "", city = "", province = "";

        // geoData is read by position: 0 city, 1 country, 2 latitude, 3 altitude, 4 province. The
        // reads stop at the first missing index. With only three entries, latitude is set, but
        // altitude, city, country and province stay empty, because index 3 is read before 0 and 1.
        if (geoData != null) {
            try {
                latitude = String.valueOf(geoData.get(2));
                altitude = String.valueOf(geoData.get(3));
                city = String.valueOf(geoData.get(0));
                country = String.valueOf(geoData.get(1));
                province = String.valueOf(geoData.get(4));
            } catch (IndexOutOfBoundsException ex) {
            }
        }

        // If looking up the installing market throws a NullPointerException, a fixed installer
        // package name is sent instead.
        String installer;
        try {
            installer = CommonUtil.getFromInstalledMarket(getApplicationContext());
        } catch (NullPointerException ex) {
            installer = "com.android.vending";
        }

        JSONObject mainObject = new JSONObject();

        try {
            String diviceId = CommonUtil.GetDevicesUUID(getApplicationContext());
            String uid = CommonUtil.getUUID(getApplicationContext());
            // appLang sends the language code and sysLang the language's display name, both taken
            // from the first configured locale.
            Locale locale = getApplicationContext().getResources().getConfiguration().getLocales().get(0);

            mainObject.put("type", requestInfo.getString("uid_type"));
            mainObject.put("uid", requestInfo.getString("uid"));
            mainObject.put("status", requestInfo.getString("status"));

            // Optional fields are copied only when non-empty, so Talbemex requests without GS1
            // data omit prefix and extra, and only the pair path sends prefix2 and extra2.
            if(!TextUtils.isEmpty(requestInfo.optString("prefix")) && requestInfo.optString("prefix").length() > 0) {
                mainObject.put("prefix", requestInfo.getString("prefix"));
            }

            if(!TextUtils.isEmpty(requestInfo.optString("extra")) && requestInfo.optString("extra").length() > 0) {
                mainObject.put("extra",requestInfo.getString("extra"));
            }

            if(!TextUtils.isEmpty(requestInfo.optString("prefix2")) && requestInfo.optString("prefix2").length() > 0) {
                mainObject.put("prefix2",requestInfo.getString("prefix2"));
            }

            if(!TextUtils.isEmpty(requestInfo.optString("extra2")) && requestInfo.optString("extra2").length() > 0) {
                mainObject.put("extra2",requestInfo.getString("extra2"));
            }

            mainObject.put("unique_id", uid);
            mainObject.put("device_id", diviceId);
            mainObject.put("latitude", latitude);
            mainObject.put("altitude", altitude);
            mainObject.put("city", city);
            mainObject.put("country", country);
            mainObject.put("province", province);
            mainObject.put("os", ("AOS"));
            mainObject.put("appLang", locale.getLanguage());
            mainObject.put("sysLang", locale.getDisplayLanguage());
            mainObject.put("appVersion", CommonUtil.getVersionInfo(getApplicationContext()));
            mainObject.put("appbuild", CommonUtil.getVersionCode(getApplicationContext()));
            mainObject.put("marketInfo", installer);
            mainObject.put("SERVER_UNIQUE_ID", CommonUtil.serverKey);
            mainObject.put("manufacturer", CommonUtil.manufacturer);
            mainObject.put("model", CommonUtil.model);
            mainObject.put("identifier", CommonUtil.identifier);
            mainObject.put("os_version", CommonUtil.os_version);
            // Server-side location fields are added only when CommonUtil.geoInfo is set. A missing
            // key throws, the exception is swallowed, and the fields added before it stay in
            // place.
            if(CommonUtil.geoInfo != null) {
                try {
                    mainObject.put("location_country", CommonUtil.geoInfo.getString("countryCode"));
                    mainObject.put("location_base", CommonUtil.geoInfo.getString("location_base"));
                    mainObject.put("location_region", CommonUtil.geoInfo.getString("region1"));
                    mainObject.put("locaiton_sub_region", CommonUtil.geoInfo.getString("region2"));
                    mainObject.put("location_lat", CommonUtil.geoInfo.getString("location_lat"));
                    mainObject.put("location_lng", CommonUtil.geoInfo.getString("location_lng"));
                } catch (Exception e) {}
            }

            mainObject.put("account", "BOJ");
            mainObject.put("flash_chk", flashChkStr);
            // The seek-bar progress is sent as the zoom level; it does not follow a zoom set by
            // the fixed buttons.
            mainObject.put("zoom_level", binding.CameraZoomControls.getProgress());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Server choice: with no prefix, the request goes to AMI unless the uid starts with "FC";
        // with a prefix, it goes to AMI unless the prefix equals the fixed 14-digit value below.
        // Every other case stays AHC.
        String sServerType = "AHC";
        String uid_prefix = requestInfo.optString("prefix","");
        String uid_s = requestInfo.optString("uid","");
        boolean isAmi = false;

        if(uid_prefix.equalsIgnoreCase("")) {
            isAmi = !uid_s.startsWith("FC");
        } else {
            isAmi = !uid_prefix.equalsIgnoreCase("98809570319995");
        }

        if (isAmi) {
            sServerType = "AMI";
        }

        // The shared retry counter is reset so that each new scan starts counting from zero.
        CommonUtil.server_retry_count = 0;
        postDataFailOver(mainObject, requestInfo, sServerType);

    }

    /**
     * Posts mainObject to the AHC URL or the general check URL on a new thread. A 200 reply goes
     * to postDataProcess with fail-over enabled. Any other status calls CommonUtil.postRetry and
     * re-posts while server_retry_count is below MAX_SERVER_RETRY, and otherwise logs and opens
     * the retry screen. An IOException opens the retry screen at once.
     */
    public void postDataFailOver(JSONObject mainObject, JSONObject requestInfo, String serverType) {
        String url = CommonUtil.uid_check_url;

        if (serverType.equalsIgnoreCase("AHC"))
            url = CommonUtil.ahc_uid_check_url;

        Request request = CommonUtil.setRequest(mainObject.toString(), CommonUtil.getServerAddr(), url);
        Thread reqThread = new Thread(() -> {
            try {
                Response response = CommonUtil.client.newCall(request).execute();
                if (response.code() == 200) {
                    // postDataProcess runs on this request thread, including the activity starts
                    // it makes.
                    postDataProcess(Objects.requireNonNull(response.body()).string(), requestInfo, mainObject, true, serverType);
                } else {
                    response.close();
                    if (CommonUtil.server_retry_count < CommonUtil.MAX_SERVER_RETRY) {
                        CommonUtil.postRetry();
                        postDataFailOver(mainObject, requestInfo, serverType);
                    } else {
                        CommonUtil.sendTimeLogData("Time8", requestInfo.optString("uid",""), "ScanView Server Page Error: " + response.code() + ": " + response.message());
                        resultRetry("", "", "6");
                    }
                }
            } catch (IOException e) {
                CommonUtil.sendTimeLogData("Time8", requestInfo.optString("uid",""), "ScanView Network Error");
                resultRetry("", "", "6");
            }
        });
        // Checked before the thread starts, so a re-post reached with the counter already above
        // the maximum logs and goes to the retry screen without sending anything.
        if (CommonUtil.server_retry_count > CommonUtil.MAX_SERVER_RETRY) {
            CommonUtil.sendTimeLogData("Time8", requestInfo.optString("uid",""), "Server Page Error");
            resultRetry("", "", "6");
        }
        else {
            reqThread.start();
        }
    }

    /**
     * Reads the reply's payoff_type, result code and url, and does nothing when
     * CommonUtil.adminFlag is set. URL types open a browser and finish, and other named types go
     * to their own screens. Otherwise the result code picks the outcome: AMI replies go to the
     * generic screens and AHC replies to the screens in the ahc package.
     */
    private void postDataProcess(String result, JSONObject payloadInfo, JSONObject mainObject, boolean dataFailOver, String serverType) {
        try {
            JSONObject responseObject = new JSONObject(result);                               //Retrieving the payoff type and result from the response

            String payoff_type = responseObject.optString("payoff_type", "");
            String return_result = responseObject.optString("result", "0");
            String return_value = responseObject.optString("url", "");

            if (!CommonUtil.adminFlag) {
                CommonUtil.server_retry_count = 0;
                CommonUtil.sendTimeLogData("Time4", payloadInfo.getString("uid"), return_result);
                if (payoff_type.equalsIgnoreCase("SURL")) {
                    // SURL appends the scanned uid as a query parameter, so url "u" and uid "123"
                    // become "u?uid=123".
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(return_value + "?uid=" + payloadInfo.getString("uid")));
                    startActivity(browserIntent);
                    finish();
                } else if (payoff_type.equalsIgnoreCase("URL")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(return_value));
                    startActivity(browserIntent);
                    finish();
                } else if (payoff_type.equalsIgnoreCase("Verify")) {
                } else if (payoff_type.equalsIgnoreCase("Youtube")) {
                    resultYoutube(payloadInfo.toString(), result);
                } else if (payoff_type.equalsIgnoreCase("pokemon")) {
                    String char_name = responseObject.optString("char_name", "");
                    String point = responseObject.optString("point", "");
                    resultPokemon(payloadInfo.getString("uid"), result, payloadInfo.getString("uid_type"), "", char_name, point);
                } else if (payoff_type.equalsIgnoreCase("Photo1")) {
                    resultPhoto1(responseObject, payloadInfo);
                } else if (payoff_type.equalsIgnoreCase("Photo2")) {
                    resultPhoto1(responseObject, payloadInfo);
                } else if (payoff_type.equalsIgnoreCase("ktwiz_ticket")) {
                    String year = responseObject.optString("year", "0");
                    if (year.equalsIgnoreCase("2022")) {
                        if (return_result.equalsIgnoreCase("1")) {
                            resultKTWiz_Ticket_2022(responseObject.optString("ticket_info", ""), responseObject.optString("seat_info", ""), responseObject.optString("game_info", ""));
                        } else {
                            resultKTWizFake_2022();
                        }
                    } else if (year.equalsIgnoreCase("2023")) {
                        if (return_result.equalsIgnoreCase("1")) {
                            resultKTWiz_Ticket_2023(responseObject.optString("ticket_info", ""), responseObject.optString("seat_info", ""), responseObject.optString("game_info", ""));
                        } else {
                            resultKTWizFake_2023();
                        }
                    } else {
                        if (return_result.equalsIgnoreCase("1")) {
                            resultKTWiz_Ticket(responseObject.optString("ticket_info", ""), responseObject.optString("seat_info", ""), responseObject.optString("game_info", ""));
                        } else {
                            resultKTWizFake();
                        }
                    }
                } else {

                    // Result code 1 goes to an OK screen, 2 and 3 to doubt screens, 4 to a fail or
                    // fake screen, and 0 or any other value to the retry screen.
                    String uid = payloadInfo.optString("uid", "");

                    if (return_result.equalsIgnoreCase("1")) {
                        if (serverType.equalsIgnoreCase("AMI")) {
                            resultOK(payloadInfo, responseObject);
                        } else {
                            // For AHC, an OK reply may carry validate_serial as a JSON string. The
                            // serial check is used only when that string has validate set to true;
                            // otherwise resultOk handles the reply.
                            String validate_serial = responseObject.optString("validate_serial", "");
                            if(validate_serial.equalsIgnoreCase("")) {
                                resultOk(uid, responseObject);
                            } else {
                                JSONObject validate_serial_obj = new JSONObject(validate_serial);
                                boolean validate = validate_serial_obj.optBoolean("validate", false);
                                if(validate){
                                    validate_serial(uid, responseObject, validate_serial_obj);
                                } else {
                                    resultOk(uid, responseObject);
                                }
                            }
                        }
                    } else if (return_result.equalsIgnoreCase("2")) {
                        if (serverType.equalsIgnoreCase("AMI")) {
                            resultDubt("");
                        } else {
                            resultDubt_AHC(uid, responseObject);
                        }
                    } else if (return_result.equalsIgnoreCase("3")) {
                        if (serverType.equalsIgnoreCase("AMI")) {
                            resultDubt("");
                        } else {
                            resultDoubt3(uid, responseObject);
                        }
                    } else if (return_result.equalsIgnoreCase("4")) {
                        if (serverType.equalsIgnoreCase("AMI")) {
                            resultFake("");
                        } else {
                            resultFail(uid, responseObject);
                        }
                    } else if (return_result.equalsIgnoreCase("0")) {
                        resultRetry("", "", "");
                    } else {
                        resultRetry("", "", "");
                    }
                }
            }
        } catch (JSONException ex) {
            // A reply that is not valid JSON, or a request without a uid, counts as a server
            // error. With fail-over enabled, it logs, calls postRetry and re-posts through
            // postDataFailOver, whose counter checks decide whether anything is sent again.
            if(dataFailOver) {
                CommonUtil.sendTimeLogData("Time8", payloadInfo.optString("uid"), "ScanView Server Page Error: " + ex.toString());
                CommonUtil.postRetry();
                postDataFailOver(mainObject, payloadInfo, serverType);
            } else {
                resultRetry("", "", "");
            }
        }
    }

    /**
     * Re-sends the already built QR request body to the fail-over server with a default client.
     * Its reply goes to postDataQrProcess with fail-over disabled and a null mainObject, which
     * that method does not read on that path. A second failure therefore ends on the retry screen
     * instead of looping.
     */
    public void postQrDataFailOver(String jsonStr, JSONObject payloadInfo) {
        OkHttpClient client = new OkHttpClient();

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                jsonStr);
        Request request = new Request.Builder()
                .url(CommonUtil.fail_over_server + CommonUtil.qr_check_url)
                .post(body)
                .build();

        Thread reqThread = new Thread(() -> {
            try {
                Response response = client.newCall(request).execute();
                String result = response.body().string();
                postDataQrProcess(result, payloadInfo, null, false);
            } catch (IOException e) {
                // The dialog is built on the main looper because this catch runs on the request
                // thread; its button opens the retry screen with source "3".
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog =
                                new AlertDialog.Builder(ScanViewXActivity.this)
                                        .setMessage(R.string.network_err_body)
                                        .setPositiveButton(R.string.network_err_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(ScanViewXActivity.this, ResultRetry.class);
                                                intent.putExtra("source", "3");
                                                startActivity(intent);
                                                finish();
                                            }
                                        })
                                        .create();
                        alertDialog.show();
                    }
                }, 0);
            }
        });
        reqThread.start();
    }

    /**
     * Builds the QR check request with the same device, locale and location fields as postData but
     * without prefix, extra or account. It is sent straight to getServerAddr plus qr_check_url,
     * with no server-type choice and no retry counter.
     */
    public void postQRData(JSONObject payloadInfo) throws SocketException {
        List<String> geoData = CommonUtil.getGeoData(getApplicationContext());
        String altitude = "", latitude = "", country = "", city = "", province = "";

        if (geoData != null) {
            try {
                latitude = String.valueOf(geoData.get(2));
                altitude = String.valueOf(geoData.get(3));
                city = String.valueOf(geoData.get(0));
                country = String.valueOf(geoData.get(1));
                province = String.valueOf(geoData.get(4));
            } catch (IndexOutOfBoundsException ex) {
            }
        }

        String installer;
        try {
            installer = CommonUtil.getFromInstalledMarket(getApplicationContext());
        } catch (NullPointerException ex) {
            installer = "com.android.vending";
        }

        JSONObject mainObject = new JSONObject();

        try {
            String diviceId = CommonUtil.GetDevicesUUID(getApplicationContext());
            String uid = CommonUtil.getUUID(getApplicationContext());
            Locale locale = getApplicationContext().getResources().getConfiguration().getLocales().get(0);

            mainObject.put("type", payloadInfo.getString("uid_type"));
            mainObject.put("uid", payloadInfo.getString("uid"));
            mainObject.put("status", payloadInfo.getString("status"));
            mainObject.put("unique_id", uid);
            mainObject.put("device_id", diviceId);
            mainObject.put("latitude", latitude);
            mainObject.put("altitude", altitude);
            mainObject.put("city", city);
            mainObject.put("country", country);
            mainObject.put("province", province);
            mainObject.put("os", ("AOS"));
            mainObject.put("appLang", locale.getLanguage());
            mainObject.put("sysLang", locale.getDisplayLanguage());
            mainObject.put("appVersion", CommonUtil.getVersionInfo(getApplicationContext()));
            mainObject.put("appbuild", CommonUtil.getVersionCode(getApplicationContext()));
            mainObject.put("marketInfo", installer);
            mainObject.put("SERVER_UNIQUE_ID", CommonUtil.serverKey);
            mainObject.put("manufacturer", CommonUtil.manufacturer);
            mainObject.put("model", CommonUtil.model);
            mainObject.put("identifier", CommonUtil.identifier);
            mainObject.put("os_version", CommonUtil.os_version);
            if(CommonUtil.geoInfo != null) {
                try {
                    mainObject.put("location_country", CommonUtil.geoInfo.getString("countryCode"));
                    mainObject.put("location_base", CommonUtil.geoInfo.getString("location_base"));
                    mainObject.put("location_region", CommonUtil.geoInfo.getString("region1"));
                    mainObject.put("locaiton_sub_region", CommonUtil.geoInfo.getString("region2"));
                    mainObject.put("location_lat", CommonUtil.geoInfo.getString("location_lat"));
                    mainObject.put("location_lng", CommonUtil.geoInfo.getString("location_lng"));
                } catch (Exception e) {}
            }
            mainObject.put("flash_chk", flashChkStr);
            mainObject.put("zoom_level", binding.CameraZoomControls.getProgress());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This call gets its own client with 15-second connect and write timeouts and a 30-second
        // read timeout.
        OkHttpClient client = new OkHttpClient()
                .newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)       //setting the connect timeout
                .writeTimeout(15, TimeUnit.SECONDS)          //setting the write timeout
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                mainObject.toString());
        Request request = new Request.Builder()
                .url(CommonUtil.getServerAddr() + CommonUtil.qr_check_url)
                .post(body)
                .build();

        Thread reqThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = client.newCall(request).execute();
                    String resultStr = response.body().string();
                    postDataQrProcess(resultStr, payloadInfo, mainObject, true);
                    CommonUtil.consoleLog("response.body().string() : " + resultStr);
                } catch (IOException e) {
                    // Any IOException, including a timeout, re-sends the same body to the
                    // fail-over server once.
                    postQrDataFailOver(mainObject.toString(), payloadInfo);
                }
            }
        });
        reqThread.start();
    }

    /**
     * Reads the QR reply, which uses the keys return_result, return_type and return_value rather
     * than the ones postDataProcess reads; qrcode is passed to the fail screens as their uid.
     */
    private void postDataQrProcess(String result, JSONObject payloadInfo, JSONObject mainObject, boolean dataFailOver) {
        try {
            JSONObject responseObject = new JSONObject(result);                               //Retrieving the payoff type and result from the response
            CommonUtil.consoleLog("responseStr : " + result);

            String return_result = responseObject.optString("return_result", "0");
            String payoff_type = responseObject.optString("return_type", "");
            String return_value = responseObject.optString("return_value", "https://brand.example/");
            String qrcode = responseObject.optString("qrcode","");

            CommonUtil.sendTimeLogData("Time4_2", payloadInfo.getString("uid"), return_result);

            // Rule replies branch on return_result: 1 gives OK, 2 and 3 give doubt, 4 gives a fail
            // screen, 5 to 8 open their own screens with the code as status, and anything else
            // opens the QR retry screen.
            if (payoff_type.equalsIgnoreCase("Rule")) {
                if (return_result.equalsIgnoreCase("1")) {
                    resultOK(payloadInfo, responseObject);
                } else if (return_result.equalsIgnoreCase("2")) {
                    resultDubt("QR");
                } else if (return_result.equalsIgnoreCase("3")) {
                    resultDubt("QR");
                } else if (return_result.equalsIgnoreCase("4")) {
                    String return_template_id = responseObject.optString("return_template_id","");
                    // Code 4 picks its screen: templates "4-2" and "4-3" have their own screens;
                    // otherwise a brand of "ahc" shows the ahc fail screen, and any other brand
                    // shows the QR fake screen.
                    if(return_template_id.equalsIgnoreCase("4-2")) {
                        resultFail_4_2(qrcode, "", "");
                    } else if (return_template_id.equalsIgnoreCase("4-3")) {
                        resultFail_4_3(qrcode, "", "");
                    } else {
                        String brand = responseObject.optString("brand","");
                        if(brand.equalsIgnoreCase("ahc")) {
                            resultFail_4_4(qrcode, "","");
                        } else {
                            resultFake("QR");
                        }
                    }
                } else if (return_result.equalsIgnoreCase("5")) {
                    result_5_oversea("","","");
                } else if (return_result.equalsIgnoreCase("6")) {
                    resultFail_TDQR(qrcode, "6", "");
                } else if (return_result.equalsIgnoreCase("7")) {
                    resultFail_ETCQR(qrcode, "7", "");
                } else if (return_result.equalsIgnoreCase("8")) {
                    resultFail_WeChat(qrcode, "8", "");
                } else {
                    resultRetry();
                }
            } else if(payoff_type.equalsIgnoreCase("BrandUrl")) {

            } else if (payoff_type.equalsIgnoreCase("Redirection")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(return_value));
                startActivity(browserIntent);
                finish();
            } else if (payoff_type.equalsIgnoreCase("Youtube")) {
                resultYoutube(payloadInfo.toString(), result);
            } else {
                resultRetry();
            }
        } catch (JSONException ex) {
            // A reply that is not JSON goes once to the fail-over server when it came from the
            // main server; from the fail-over server it ends on the retry screen with source "3".
            if(dataFailOver) {
               postQrDataFailOver(mainObject.toString(), payloadInfo);
            } else {
                Intent intent = new Intent(getApplicationContext(), ResultRetry.class);
                intent.putExtra("source", "3");
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        DisplayMetrics metrics=new DisplayMetrics();
        ((WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(metrics);

        // Lays the content out behind a transparent status bar with dark status-bar icons.
        this.getWindow()
                .getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        this.getWindow()
                .setStatusBarColor(Color.TRANSPARENT);

        // Timers restart on every resume; stopping the old ones first keeps a resume from leaving
        // two timeout threads running.
        stopTimeThread();
        updateScanComent();
        limitScanDely();
    }

    /**
     * Opens the retry screen with no extras and finishes this activity.
     */
    private void resultRetry(String uid, String status, String source){
        Intent intent = new Intent(getApplicationContext(), ResultRetry.class);
        startActivity(intent);
        finish();
    }

    /**
     * QR variant of the retry screen, marked with scan_type "QR".
     */
    private void resultRetry() {
        Intent intent = new Intent(getApplicationContext(), ResultRetry.class);
        intent.putExtra("scan_type", "QR");

        startActivity(intent);
        finish();
    }

    /**
     * These result launchers add only non-empty extras, so the receiving screen finds a missing
     * key rather than an empty string. Each opens its screen without a transition animation and
     * then finishes this activity.
     */
    private void resultFail_TDQR(String uid, String status, String source){
        Intent intent = new Intent(getApplicationContext(), ResultTDQRActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(!TextUtils.isEmpty(uid)){
            intent.putExtra("uid", uid);
        }

        if(!TextUtils.isEmpty(status)){
            intent.putExtra("status", status);
        }

        if(!TextUtils.isEmpty(source)){
            intent.putExtra("source", source);
        }

        startActivity(intent);
        finish();
    }

    private void resultFail_ETCQR(String uid, String status, String source){
        Intent intent = new Intent(getApplicationContext(), ResultETCQRActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(!TextUtils.isEmpty(uid)){
            intent.putExtra("uid", uid);
        }

        if(!TextUtils.isEmpty(status)){
            intent.putExtra("status", status);
        }

        if(!TextUtils.isEmpty(source)){
            intent.putExtra("source", source);
        }

        startActivity(intent);
        finish();
    }

    private void resultFail_WeChat(String uid, String status, String source){
        Intent intent = new Intent(getApplicationContext(), ResultWeChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(!TextUtils.isEmpty(uid)){
            intent.putExtra("uid", uid);
        }

        if(!TextUtils.isEmpty(status)){
            intent.putExtra("status", status);
        }

        if(!TextUtils.isEmpty(source)){
            intent.putExtra("source", source);
        }

        startActivity(intent);
        finish();
    }

    private void result_5_oversea(String uid, String status, String source){
        Intent intent = new Intent(getApplicationContext(), ResultT5OverSeaActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(!TextUtils.isEmpty(uid)){
            intent.putExtra("uid", uid);
        }

        if(!TextUtils.isEmpty(status)){
            intent.putExtra("status", status);
        }

        if(!TextUtils.isEmpty(source)){
            intent.putExtra("source", source);
        }

        startActivity(intent);
        finish();
    }

    private void resultFail_4_2(String uid, String status, String source){
        Intent intent = new Intent(getApplicationContext(), ResultFail_4_2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(!TextUtils.isEmpty(uid)){
            intent.putExtra("uid", uid);
        }

        if(!TextUtils.isEmpty(status)){
            intent.putExtra("status", status);
        }

        if(!TextUtils.isEmpty(source)){
            intent.putExtra("source", source);
        }

        startActivity(intent);
        finish();
    }

    private void resultFail_4_3(String uid, String status, String source){
        Intent intent = new Intent(getApplicationContext(), ResultFail_4_3Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(!TextUtils.isEmpty(uid)){
            intent.putExtra("uid", uid);
        }

        if(!TextUtils.isEmpty(status)){
            intent.putExtra("status", status);
        }

        if(!TextUtils.isEmpty(source)){
            intent.putExtra("source", source);
        }

        startActivity(intent);
        finish();
    }

    private void resultFail_4_4(String uid, String status, String source){
        Intent intent = new Intent(getApplicationContext(), ResultFail_4_4Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(!TextUtils.isEmpty(uid)){
            intent.putExtra("uid", uid);
        }

        if(!TextUtils.isEmpty(status)){
            intent.putExtra("status", status);
        }

        if(!TextUtils.isEmpty(source)){
            intent.putExtra("source", source);
        }

        startActivity(intent);
        finish();
    }

    private void resultKTWizFake_2022() {
    }

    private void resultKTWizFake_2023() {

    }

    private void resultKTWizFake() {
    }

    private void validate_serial(String uid, JSONObject responseObject, JSONObject validate_serial_obj) {

    }

    /**
     * A serial is required: without one, the retry screen opens instead and the OK screen is not
     * started.
     */
    private void resultOk(String uid, JSONObject responseObject) {
        String status = responseObject.optString("result", "");
        String request_id = responseObject.optString("request_id", "");
        String serial = responseObject.optString("serial", "");

        Intent intent = new Intent(getApplicationContext(), ResultOk2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(!TextUtils.isEmpty(uid)){
            intent.putExtra("uid", uid);
        }

        if(!TextUtils.isEmpty(status)){
            intent.putExtra("status", status);
        }

        if(!TextUtils.isEmpty(request_id)){
            intent.putExtra("request_id", request_id);
        }

        if(!TextUtils.isEmpty(serial)){
            intent.putExtra("serial", serial);
        } else {
            resultRetry(uid, status, "");
            return;
        }

        startActivity(intent);
        finish();
    }

    /**
     * Fills the doubt screen from the reply's result, request_id and serial, each added only when
     * non-empty; unlike resultOk, a missing serial does not block it.
     */
    private void resultDubt_AHC(String uid, JSONObject responseObject) {
        String status = responseObject.optString("result", "");
        String request_id = responseObject.optString("request_id", "");
        String serial = responseObject.optString("serial", "");

        Intent intent = new Intent(getApplicationContext(), ResultDoubt2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(!TextUtils.isEmpty(uid)){
            intent.putExtra("uid", uid);
        }

        if(!TextUtils.isEmpty(status)){
            intent.putExtra("status", status);
        }

        if(!TextUtils.isEmpty(request_id)){
            intent.putExtra("request_id", request_id);
        }

        if(!TextUtils.isEmpty(serial)){
            intent.putExtra("serial", serial);
        }

        startActivity(intent);
        finish();
    }

    private void resultDoubt3(String uid, JSONObject responseObject) {
        String status = responseObject.optString("result", "");
        String request_id = responseObject.optString("request_id", "");
        String serial = responseObject.optString("serial", "");

        Intent intent = new Intent(getApplicationContext(), ResultDoubt3Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(!TextUtils.isEmpty(uid)){
            intent.putExtra("uid", uid);
        }

        if(!TextUtils.isEmpty(status)){
            intent.putExtra("status", status);
        }

        if(!TextUtils.isEmpty(request_id)){
            intent.putExtra("request_id", request_id);
        }

        if(!TextUtils.isEmpty(serial)){
            intent.putExtra("serial", serial);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Fail screen for AHC code 4, carrying the same result, request_id and serial fields as the
     * doubt screens.
     */
    private void resultFail(String uid, JSONObject responseObject) {
        String status = responseObject.optString("result", "");
        String request_id = responseObject.optString("request_id", "");
        String serial = responseObject.optString("serial", "");

        Intent intent = new Intent(getApplicationContext(), ResultFailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(!TextUtils.isEmpty(uid)){
            intent.putExtra("uid", uid);
        }

        if(!TextUtils.isEmpty(status)){
            intent.putExtra("status", status);
        }

        if(!TextUtils.isEmpty(request_id)){
            intent.putExtra("request_id", request_id);
        }

        if(!TextUtils.isEmpty(serial)){
            intent.putExtra("serial", serial);
        }

        startActivity(intent);
        finish();
    }

    /**
     * OK screen for AMI and QR replies. The status comes from return_result and source is fixed at
     * "1", while sku and serial are passed even when empty.
     */
    private void resultOK(JSONObject requestInfo, JSONObject responseObject){
        Intent intent = new Intent(getApplicationContext(), ResultOk.class);
        intent.putExtra("uid", requestInfo.optString("uid"));
        intent.putExtra("status", responseObject.optString("return_result", ""));
        intent.putExtra("source", "1");
        intent.putExtra("sku", responseObject.optString("sku", ""));
        intent.putExtra("serial", responseObject.optString("serial", ""));

        startActivity(intent);
        finish();
    }

    /**
     * scan_type is "QR" from the QR path and empty from the AMI path; resultFake receives it the
     * same way.
     */
    private void resultDubt(String scan_type){
        Intent intent = new Intent(getApplicationContext(), ResultDubt.class);
        intent.putExtra("scan_type", scan_type);

        startActivity(intent);
        finish();
    }

    private void resultFake(String scan_type){
        Intent intent = new Intent(getApplicationContext(), ResultFake.class);
        intent.putExtra("scan_type", scan_type);

        startActivity(intent);
        finish();
    }

    /**
     * Passes the raw reply and the request info as strings, so the next screen parses them itself.
     */
    private void resultYoutube(String requestInfoStr, String result) {
        Intent intent = new Intent(getApplicationContext(), ResultYoutube.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (!TextUtils.isEmpty(result)) {
            intent.putExtra("responseStr", result);
        }
        if (!TextUtils.isEmpty(requestInfoStr)) {
            intent.putExtra("payloadInfoStr", requestInfoStr);
        }

        startActivity(intent);
        finish();
    }

    /**
     * Used for both the Photo1 and Photo2 payoff types; the reply and the request are passed as
     * JSON strings.
     */
    private void resultPhoto1(JSONObject responseObject, JSONObject requestInfo) {
        Intent intent = new Intent(getApplicationContext(), Photo1.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("response", responseObject.toString());
        intent.putExtra("payloadInfo", requestInfo.toString());

        startActivity(intent);
        finish();
    }

    private void resultPokemon(String uid, String ResultStr, String uid_type, String version, String charName, String point){
    }

    private void resultKTWiz_kidcard(String uid){
    }

    private void resultKTWiz_Ticket(String ticket, String gameDate, String stadium){
    }

    private void resultKTWiz_Ticket_2022(String ticket, String gameDate, String stadium){
    }

    private void resultKTWiz_Ticket_2023(String ticket, String gameDate, String stadium){
    }

    /**
     * Returning true accepts the gesture, so the detector keeps delivering onScale calls.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
