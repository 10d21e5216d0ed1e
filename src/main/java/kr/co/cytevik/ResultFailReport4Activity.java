/*
 * Collects a failure report (SKU, merchant, email, optional comment, privacy consent and one to
 * three photos) and uploads it. Each of three image slots opens a picker sheet once the media
 * permission is held, then either the gallery or the camera. The slot's launcher passes the result
 * to setImageView, which re-encodes the picture as a JPEG in the cache directory and records its
 * path. Submit checks the fields in a fixed order, puts them into CommonUtil.baseInfo, shows a
 * blocking overlay and hands the paths to postDataFailOver2. That method retries on a background
 * thread until the server accepts or the retry count passes 10, and on success opens
 * ResultFailReport6Activity and finishes.
 */
package kr.co.cytevik;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.baoyz.actionsheet.ActionSheet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultFailReport4Activity extends BaseActivity {

    /**
     * Input method service, used to open the keyboard on entry and to hide it before the agreement
     * screen, the submit checks and the picker sheet.
     */
    InputMethodManager imm;
    /**
     * Loading overlay shown while an upload runs; a new one is built for each submit, and
     * postDataFailOver2 dismisses it on success, on rejection or when retries run out.
     */
    private Dialog mProgressDialog;
    /**
     * FileProvider Uri of the latest camera target file, handed to the camera app as EXTRA_OUTPUT.
     */
    Uri imageUri;

    /**
     * The gallery codes 201 to 203 stand for slots 1 to 3 everywhere, including as permission
     * request codes, and the range check in onRequestPermissionsResult relies on them being
     * consecutive; the camera codes are matched only in setImageView, because every launcher
     * reports its slot's gallery code.
     */
    private static final int GET_GALLERY_IMAGE1 = 201;
    private static final int GET_CAMERA_IMAGE1 = 402;
    private static final int GET_GALLERY_IMAGE2 = 202;
    private static final int GET_CAMERA_IMAGE2 = 404;
    private static final int GET_GALLERY_IMAGE3 = 203;
    private static final int GET_CAMERA_IMAGE3 = 406;

    private ImageView img_view1, img_view2, img_view3;
    private ImageButton btn_delete_1,btn_delete_2,btn_delete_3;

    /**
     * Absolute path chosen by createImageFile; setImageView reads it when a result arrives without
     * an Intent, so it must be set before the camera is launched.
     */
    String mCurrentPhotoPath;

    /**
     * Paths of the cached JPEG copies for each slot, or null while a slot is empty; submit uploads
     * only the non-null ones, in slot order.
     */
    private String img1_path,img2_path,img3_path;

    private EditText txtEmail;
    private EditText txtPurchage;
    private EditText txtComment;
    private EditText txtSKU;
    Button btnPrivacy;
    CheckBox chkPrivacy;
    Button btn_view_agreement;
    Button btn_submit;

    /**
     * Reused upload list, cleared and refilled from the slot paths on every submit.
     */
    ArrayList<String> uploadImages = new ArrayList<String>();

    private String db_key = "";
    JSONObject report_data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fail_report4);
        CommonUtil.sendTimeLogData("Time6","","FailReport");

        txtEmail = findViewById(R.id.txtEmail);
        txtComment = findViewById(R.id.txtComment);
        txtSKU = findViewById(R.id.txtSKU);
        // SKU takes focus first, and the forced keyboard toggle further down opens the keyboard
        // for it.
        txtSKU.requestFocus();
        txtPurchage = findViewById(R.id.txtPurchage);
        btnPrivacy = findViewById(R.id.btnPrivacy);
        chkPrivacy = findViewById(R.id.chkPrivacy);
        btn_view_agreement = findViewById(R.id.btn_view_agreement);

        img_view1 = findViewById(R.id.img_view1);
        img_view2 = findViewById(R.id.img_view2);
        img_view3 = findViewById(R.id.img_view3);
        btn_delete_1 = findViewById(R.id.imgbtn_delete_1);
        btn_delete_2 = findViewById(R.id.imgbtn_delete_2);
        btn_delete_3 = findViewById(R.id.imgbtn_delete_3);


        // Tapping a slot opens its picker; the delete buttons start hidden and are shown only
        // while their slot holds a picture.
        img_view1.setOnClickListener(v -> {
            showPickImage(GET_GALLERY_IMAGE1);
        });
        img_view2.setOnClickListener(v -> {
            showPickImage(GET_GALLERY_IMAGE2);
        });
        img_view3.setOnClickListener(v -> {
            showPickImage(GET_GALLERY_IMAGE3);
        });
        btn_delete_2.setVisibility(View.INVISIBLE);
        btn_delete_1.setVisibility(View.INVISIBLE);
        btn_delete_3.setVisibility(View.INVISIBLE);
        btn_delete_1.setOnClickListener(v -> {
            deletePickImage(GET_GALLERY_IMAGE1);
        });
        btn_delete_2.setOnClickListener(v -> {
            deletePickImage(GET_GALLERY_IMAGE2);
        });
        btn_delete_3.setOnClickListener(v -> {
            deletePickImage(GET_GALLERY_IMAGE3);
        });

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        btnPrivacy.setOnClickListener(view -> chkPrivacy.setChecked(!chkPrivacy.isChecked()));

        btn_view_agreement = findViewById(R.id.btn_view_agreement);
        btn_view_agreement.setPaintFlags(btn_view_agreement.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // btn_submit is assigned further down, but this listener reads its window token only on
        // click, after onCreate has finished.
        btn_view_agreement.setOnClickListener(view -> {
            imm.hideSoftInputFromWindow(btn_submit.getWindowToken(), 0);
            Intent intent = new Intent(mActivity, liceseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        });

        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(view -> {
            imm.hideSoftInputFromWindow(btn_submit.getWindowToken(), 0);
            Handler handler = new Handler(Looper.getMainLooper());
            // Zero delay moves the checks to a later pass of the main looper, after this click
            // handler has returned.
            handler.postDelayed(() -> {
                boolean img_check = false;
                AlertDialog.Builder alertDlg = new AlertDialog.Builder(mActivity, R.style.MyDialogTheme);

                // Checks run in order: SKU, merchant, photos, email presence, email format,
                // consent. The first failure shows an alert whose OK moves focus to that field,
                // and the submit stops there.
                if(txtSKU.getText().length() == 0){
                    alertDlg.setMessage(getResources().getString(R.string.fakereport_SKU_alert))
                            .setPositiveButton(R.string.network_err_ok,
                                    (dialog, whichButton) -> {
                                        txtSKU.requestFocus();
                                    }
                            )
                            .create()
                            .show();
                    return;
                }
                if(txtPurchage.getText().length() == 0){
                    alertDlg.setMessage(getResources().getString(R.string.fakereport_alert_merchant))
                            .setPositiveButton(R.string.network_err_ok,
                                    (dialog, whichButton) -> {
                                        txtPurchage.requestFocus();
                                    }
                            )
                            .create()
                            .show();
                    return;
                }

                // at least one image must be attached
                if (img_view1.getDrawable() != null)
                    img_check = true;
                // img_check is kept once true and is set when a slot has a drawable, so after slot
                // 3 it is true exactly when at least one slot is filled; with only slot 2 filled,
                // for example, it reads false, true, true.
                if (img_view2.getDrawable() == null){
                    if(!img_check) img_check = false;
                }else{
                    if(img_check == false) img_check = true;
                }
                if (img_view3.getDrawable() == null){
                    if(!img_check) img_check = false;
                }else{
                    if(img_check == false) img_check = true;
                }
                if(!img_check){
                    CommonUtil.GeneralErrorAlertDiaLog(mActivity, getResources().getString(R.string.fakereport_alert_img2));
                    return;
                }

                if(txtEmail.getText().length() == 0){
                    alertDlg.setMessage(getResources().getString(R.string.fakereport_alert_email))
                            .setPositiveButton(R.string.network_err_ok,
                                    (dialog, whichButton) -> {
                                        txtEmail.requestFocus();
                                    }
                            )
                            .create()
                            .show();
                    return;
                }

                txtEmail.setText(txtEmail.getText().toString().replaceAll(" ", "").trim());
                if (!Patterns.EMAIL_ADDRESS.matcher(txtEmail.getText()).matches()) {
                    alertDlg.setMessage(getResources().getString(R.string.fakereport_alert_email_valid))
                            .setPositiveButton(R.string.network_err_ok,
                                    (dialog, whichButton) -> {
                                        txtEmail.requestFocus();
                                    }
                            )
                            .create()
                            .show();
                    return;
                }

                if (!chkPrivacy.isChecked()) {
                    alertDlg.setMessage(getResources().getString(R.string.fakereport_alert_chk_agree))
                            .setPositiveButton(R.string.network_err_ok,
                                    (dialog, whichButton) -> {
                                        chkPrivacy.requestFocus();
                                    }
                            )
                            .create()
                            .show();
                    return;
                }

                // img_check is always true here, since the empty case returned above.
                if (img_check) {
                    // The values go straight into the shared CommonUtil.baseInfo object rather
                    // than a copy, so its existing keys stay and these keys overwrite the ones
                    // from any previous submit.
                    JSONObject jsonPostData = CommonUtil.baseInfo;
                    try {
                        // appLang is the language code of the first configured locale, for example
                        // "en".
                        Locale locale = getApplicationContext().getResources().getConfiguration().getLocales().get(0);
                        jsonPostData.put("sku", txtSKU.getText());
                        jsonPostData.put("merchant", txtPurchage.getText());
                        jsonPostData.put("email", txtEmail.getText());
                        jsonPostData.put("comment", txtComment.getText());
                        jsonPostData.put("appLang", locale.getLanguage());
                        jsonPostData.put("SERVER_UNIQUE_ID", CommonUtil.serverKey);
                        jsonPostData.put("connectLogInsertKey", CommonUtil.connectLogInsertKey);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A non-cancelable transparent overlay blocks further input until
                    // postDataFailOver2 dismisses it.
                    mProgressDialog = new Dialog(mActivity);
                    LayoutInflater inflater = LayoutInflater.from(mActivity);
                    View loadingView = inflater.inflate(R.layout.dialog_loading_overlay, null);
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    mProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    mProgressDialog.setContentView(loadingView);
                    mProgressDialog.show();
                    // With slots 1 and 3 filled, for example, the list becomes [img1_path,
                    // img3_path]; an empty slot is skipped, not sent as null.
                    uploadImages.clear();
                    if(img1_path != null) uploadImages.add(img1_path);
                    if(img2_path != null) uploadImages.add(img2_path);
                    if(img3_path != null) uploadImages.add(img3_path);
                    postDataFailOver2(CommonUtil.fake_report3_url, jsonPostData, uploadImages);
                }
            }, 0);
        });
    }


    /**
     * Uploads on a new background thread. A non-200 code or any JSONException calls
     * CommonUtil.postRetry and re-enters with the same arguments. The limit is checked here before
     * each attempt: once CommonUtil.server_retry_count exceeds 10, the counter is reset, the
     * overlay closed, the submit button enabled and an error alert shown instead of starting the
     * thread.
     */
    public void postDataFailOver2(final String url, final JSONObject param, ArrayList<String> uploadimages) {
        Thread thread = new Thread(() -> {
            try {
                // A 200 reply is accepted only when its "response" text is a JSON array whose
                // first element is a string holding a JSON object with process_flag true; a
                // missing flag reads as false and shows the error alert without retrying.
                JSONObject response = CommonUtil.getServerData(url, param, uploadimages);
                if (response.getInt("code") == 200) {
                    // A missing "response" gives an empty string, which JSONArray cannot parse, so
                    // the JSONException branch retries the upload.
                    JSONArray responseArray = new JSONArray(response.optString("response", ""));
                    boolean accepted = new JSONObject(responseArray.getString(0)).optBoolean("process_flag", false);
                    mProgressDialog.dismiss();
                    if (!accepted) {
                        CommonUtil.GeneralErrorAlertDiaLog(mActivity, R.string.network_err_body);
                        return;
                    }

                    // On success the time marker is logged, the confirmation screen is opened and
                    // this form is finished, so Back does not return to it.
                    CommonUtil.sendTimeLogData("Time7","","FailReport 2");
                    Intent intent = new Intent(getApplicationContext(), ResultFailReport6Activity.class);
                    startActivity(intent);
                    finish();
                }
                else {
                    CommonUtil.postRetry();
                    postDataFailOver2(url, param, uploadimages);
                }
            } catch (JSONException exception) {
                CommonUtil.postRetry();
                postDataFailOver2(url, param, uploadimages);
            }
        });
        // The limit check runs on the calling thread: the main thread for the first attempt and
        // the worker thread for each retry.
        if(CommonUtil.server_retry_count>10) {
            mProgressDialog.dismiss();
            CommonUtil.server_retry_count = 0;
            runOnUiThread(() -> btn_submit.setEnabled(true));
            CommonUtil.sendTimeLogData("Time8","",url+"File Upload Page Error");
            CommonUtil.GeneralErrorAlertDiaLog(mActivity, R.string.network_err_body);
        } else {
            thread.start();
        }
    }


    /**
     * The launchers are registered as field initializers so they exist before the activity starts,
     * as the Activity Result API requires; each ignores cancelled results and passes its own slot
     * code to setImageView.
     */
    ActivityResultLauncher<Intent> image1Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            setImageView(GET_GALLERY_IMAGE1, result.getData());
        }
    });

    ActivityResultLauncher<Intent> image2Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            setImageView(GET_GALLERY_IMAGE2, result.getData());
        }
    });

    ActivityResultLauncher<Intent> image3Launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            setImageView(GET_GALLERY_IMAGE3, result.getData());
        }
    });

    /**
     * When external storage is mounted and a camera app resolves, the camera writes into a new
     * cache file. If the file cannot be created or no camera app resolves, nothing is launched.
     * When storage is not mounted, the gallery pick opens instead.
     */
    private void captureCamera(int target) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                }
                if (photoFile != null) {
                    // The package name is used as the authority, so a FileProvider with that
                    // authority must be declared for this call to succeed.
                    Uri photoUri = FileProvider.getUriForFile(this, getPackageName(), photoFile);
                    imageUri = photoUri;
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                    if (target == GET_GALLERY_IMAGE1) {
                        image1Launcher.launch(intent);
                    } else if (target == GET_GALLERY_IMAGE2) {
                        image2Launcher.launch(intent);
                    } else if (target == GET_GALLERY_IMAGE3) {
                        image3Launcher.launch(intent);
                    }
                }
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            if (target == GET_GALLERY_IMAGE1) {
                image1Launcher.launch(intent);
            } else if (target == GET_GALLERY_IMAGE2) {
                image2Launcher.launch(intent);
            } else if (target == GET_GALLERY_IMAGE3) {
                image3Launcher.launch(intent);
            }
        }
    }

    /**
     * Only builds the File and records its path in mCurrentPhotoPath; the camera app writes the
     * file itself. Names have one-second resolution, so two captures within the same second share
     * a JPEG_yyyyMMdd_HHmmss.jpg name.
     */
    public File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + ".jpg";
        File storageDir = new File(getCacheDir(), imageFileName);
        mCurrentPhotoPath = storageDir.getAbsolutePath();
        return storageDir;
    }

    /**
     * Empties one slot by clearing its drawable, delete button and path together, which keeps the
     * submit image check and the upload list in step; a slot that is already empty is left as it
     * is.
     */
    private void deletePickImage(int target) {
        if (target == GET_GALLERY_IMAGE1) {
            if (img_view1.getDrawable() != null) {
                img_view1.setImageDrawable(null);
                btn_delete_1.setVisibility(View.INVISIBLE);
                img1_path = null;
            }
        }
        else if(target == GET_GALLERY_IMAGE2) {
            if (img_view2.getDrawable() != null) {
                img_view2.setImageDrawable(null);
                btn_delete_2.setVisibility(View.INVISIBLE);
                img2_path = null;
            }
        }
        else if(target == GET_GALLERY_IMAGE3) {
            if (img_view3.getDrawable() != null) {
                img_view3.setImageDrawable(null);
                btn_delete_3.setVisibility(View.INVISIBLE);
                img3_path = null;
            }
        }
    }

    /**
     * The media permission is needed first. If it is missing, the request uses the slot code as
     * request code and returns, and onRequestPermissionsResult calls back here once it is granted.
     */
    private void showPickImage(int target) {
        imm.hideSoftInputFromWindow(btn_submit.getWindowToken(), 0);

        String permission = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if(checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permission = Manifest.permission.READ_MEDIA_IMAGES;
                requestPermissions(new String[]{permission}, target);
                return;
            }
        } else {
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                requestPermissions(new String[]{permission}, target);
                return;
            }
        }

        // Index 0 is the gallery and index 1 the camera, matching the order of the button titles.
        ActionSheet.createBuilder(mActivity, getSupportFragmentManager())
                .setCancelButtonTitle(R.string.btnPicCancel)
                .setOtherButtonTitles(getString(R.string.btnPicGallery), getString(R.string.btnPicCamera))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // The slot is cleared as soon as an option is picked, so cancelling the
                        // gallery or camera afterwards leaves it empty.
                        deletePickImage(target);
                        if (index == 0){
                            // Create intent to Open Image applications like Gallery, Google Photos
                            Intent intent = new Intent(Intent.ACTION_PICK);
                            // Set type to capture only images
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                            if (target == GET_GALLERY_IMAGE1) {
                                image1Launcher.launch(intent);
                            }
                            else if(target == GET_GALLERY_IMAGE2) {
                                image2Launcher.launch(intent);
                            }
                            else if(target == GET_GALLERY_IMAGE3) {
                                image3Launcher.launch(intent);
                            }
                        } else if(index == 1) {
                            captureCamera(target);
                        }
                    }
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }
                }).show();
    }

    /**
     * Turns a picker or camera result into a cached JPEG through getImageUri, then fills the slot:
     * the image is shown, the delete button made visible and the path stored. A null Intent means
     * the camera wrote to mCurrentPhotoPath. Exceptions are printed, and one from getImageUri
     * leaves the slot unchanged.
     */
    private void setImageView(int target, Intent data) {
        Uri croppedImageUri;
        try {
            if (data != null) {
                Uri selectedImageUri = data.getData();
                croppedImageUri = getImageUri(mActivity, selectedImageUri);
            } else {
                Uri selectedImageUri = Uri.fromFile(new File(mCurrentPhotoPath));
                croppedImageUri = getImageUri(mActivity, selectedImageUri);
            }
            if (target == GET_GALLERY_IMAGE1 || target == GET_CAMERA_IMAGE1) {
                img_view1.setImageURI(croppedImageUri);
                btn_delete_1.setVisibility(View.VISIBLE);
                img1_path = getRealPathFromURI(croppedImageUri);
            } else if (target == GET_GALLERY_IMAGE2 || target == GET_CAMERA_IMAGE2) {
                img_view2.setImageURI(croppedImageUri);
                btn_delete_2.setVisibility(View.VISIBLE);
                img2_path = getRealPathFromURI(croppedImageUri);
            } else if (target == GET_GALLERY_IMAGE3 || target == GET_CAMERA_IMAGE3) {
                img_view3.setImageURI(croppedImageUri);
                btn_delete_3.setVisibility(View.VISIBLE);
                img3_path = getRealPathFromURI(croppedImageUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the image into the cache directory under its original name, which keeps its leading
     * slash: /storage/emulated/0/DCIM/a.jpg gives /a.jpg, and the returned Uri is the bare path
     * cacheDir + /a.jpg with no scheme. The same Uri is returned even if decoding fails, and a
     * path with no slash makes substring throw to the caller.
     */
    public Uri getImageUri(Activity inContext, Uri inImage) {
        String path = getRealPathFromURI(inImage);
        String fileName = path.substring(path.lastIndexOf("/"));
        try {
            Bitmap inImage_bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), inImage);
            saveBitmapToJpeg(inImage_bitmap, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Uri.parse( getCacheDir() + fileName);
    }

    /**
     * Writes the bitmap as a quality-75 JPEG to cacheDir/name, truncating any file already there;
     * every failure is ignored, so callers cannot tell whether the file was written.
     */
    public void saveBitmapToJpeg(Bitmap bitmap, String name) {
        File storageDir = new File(getCacheDir(), name);
        try{
            storageDir.createNewFile();
            FileOutputStream fos = new FileOutputStream(storageDir);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.close();
        }catch(Exception e){}
    }

    /**
     * Reads the DATA column from the first row the content resolver returns; with no cursor, no
     * row or no such column it falls back to the Uri's own path component.
     */
    private String getRealPathFromURI(Uri contentURI) {
        String result;
        Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
        if (cursor == null) {
            result = contentURI.getPath();
        } else {
            boolean found = cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = found && idx >= 0 ? cursor.getString(idx) : contentURI.getPath();
            cursor.close();
        }
        return result;
    }


    /**
     * Rechecks the current permission instead of reading grantResults, and reopens the picker only
     * for request codes 201 to 203; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int imagePermission = ContextCompat.checkSelfPermission(mActivity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( requestCode>=GET_GALLERY_IMAGE1 && requestCode<=GET_GALLERY_IMAGE3 && imagePermission == PackageManager.PERMISSION_GRANTED)
        {
            showPickImage(requestCode);
        }
    }

}
