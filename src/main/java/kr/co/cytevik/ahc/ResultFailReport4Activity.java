/*
 * Collects one step of a multi-screen report: a serial number, a comment, a no-label flag and up
 * to three photos. Values passed in through the report_data JSON extra are restored first. Each
 * photo slot is keyed by a gallery request code (201–203), and the camera uses double that code
 * (402, 404, 406), so onActivityResult and setImageView can tell both source and slot from one
 * integer. Picked or captured images are re-encoded as JPEGs into the cache directory by
 * getImageUri, and their paths are kept in img1_path to img3_path. Submitting needs the first two
 * slots filled, writes everything back into report_data and forwards it to
 * ResultFailReport5Activity.
 */
package kr.co.cytevik.ahc;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.baoyz.actionsheet.ActionSheet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.ClearEditText;
import kr.co.cytevik.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultFailReport4Activity extends BaseActivity {

    private ClearEditText txt_serial;
    private Dialog mProgressDialog;
    CheckBox chk_label;
    /**
     * Parsed from the incoming extra and stays empty when the extra is absent; the submit handler
     * writes the edited values into this same object before forwarding it.
     */
    JSONObject report_data = new JSONObject();
    Button btn_submit;
    private ClearEditText txt_comment;
    /////////////////////////

    Uri imageUri;
    /**
     * Absolute path of the latest camera target file, set by createImageFile and read by
     * setImageView when a camera result arrives; a new capture overwrites it, so only one capture
     * can be pending at a time.
     */
    String mCurrentPhotoPath;

    /**
     * Camera codes are exactly twice the matching gallery codes (201 * 2 = 402). showPickImage
     * relies on this when it calls captureCamera(type * 2), and captureCamera's gallery fallback
     * relies on it when it uses type / 2.
     */
    private static final int GET_CAMERA_IMAGE1 = 402;
    private static final int GET_CAMERA_IMAGE2 = 404;
    private static final int GET_CAMERA_IMAGE3 = 406;
    /**
     * Gallery codes double as slot identifiers for showPickImage, deletePickImage and the
     * permission request codes.
     */
    private static final int GET_GALLERY_IMAGE1 = 201;
    private static final int GET_GALLERY_IMAGE2 = 202;
    private static final int GET_GALLERY_IMAGE3 = 203;

    private ImageView img_view1;
    private ImageView img_view2;
    private ImageView img_view3;
    private ImageButton btn_delete_1;
    private ImageButton btn_delete_2;
    private ImageButton btn_delete_3;
    /**
     * Path of each slot's image, sent on in report_data; null means the slot is empty.
     */
    private String img1_path;
    private String img2_path;
    private String img3_path;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ahc_activity_fail_report4);

        txt_serial = (ClearEditText) findViewById(R.id.txtSerial);
        txt_comment = (ClearEditText) findViewById(R.id.txtComment);
        chk_label = (CheckBox)findViewById(R.id.chk_label);
        Button btn_label = (Button) findViewById(R.id.btn_label);
        img_view1 = (ImageView) findViewById(R.id.img_view1);
        img_view2 = (ImageView) findViewById(R.id.img_view2);
        img_view3 = (ImageView) findViewById(R.id.img_view3);

        btn_delete_1 = (ImageButton) findViewById(R.id.imgbtn_delete_1);
        btn_delete_2 = (ImageButton) findViewById(R.id.imgbtn_delete_2);
        btn_delete_3 = (ImageButton) findViewById(R.id.imgbtn_delete_3);

        // The gallery code is passed even though the user may pick the camera later; showPickImage
        // derives the camera code from it.
        img_view1.setOnClickListener(view -> showPickImage(GET_GALLERY_IMAGE1));
        img_view2.setOnClickListener(view -> showPickImage(GET_GALLERY_IMAGE2));
        img_view3.setOnClickListener(view -> showPickImage(GET_GALLERY_IMAGE3));

        // Delete buttons start hidden and become visible only once a slot actually holds an image.
        btn_delete_2.setVisibility(View.INVISIBLE);
        btn_delete_1.setVisibility(View.INVISIBLE);
        btn_delete_3.setVisibility(View.INVISIBLE);

        btn_delete_1.setOnClickListener(view -> {
            deletePickImage(GET_GALLERY_IMAGE1);
        });
        btn_delete_2.setOnClickListener(view -> {
            deletePickImage(GET_GALLERY_IMAGE2);

        });
        btn_delete_3.setOnClickListener(view -> {
            deletePickImage(GET_GALLERY_IMAGE3);

        });

        // Restores earlier values when this screen is opened with an existing report, for example
        // from the next step's back button.
        if (getIntent().getStringExtra("report_data") != null) {
            try {
                report_data = new JSONObject(getIntent().getStringExtra("report_data"));

                txt_serial.setText(report_data.optString("serial"));
                txt_comment.setText(report_data.optString("comment"));
                // Any letter case of "Y" counts as checked; anything else, including a missing
                // key, leaves the box unchecked.
                if(report_data.optString("no_label").equalsIgnoreCase("Y")){
                    chk_label.setChecked(true);
                }
                //////////////////////image set
                if(!report_data.optString("img1_path","").equalsIgnoreCase("")){
                    Uri uri = Uri.fromFile(new File(report_data.optString("img1_path")));
                    Uri selectedImageUri = getImageUri(mActivity, uri);
                    img_view1.setImageURI(selectedImageUri);
                    if(img_view1.getDrawable()== null){
                        btn_delete_1.setVisibility(View.INVISIBLE);
                        img1_path =null;
                    }else{
                        btn_delete_1.setVisibility(View.VISIBLE);
                        img1_path= report_data.optString("img1_path");
                    }
                }
                if(!report_data.optString("img2_path","").equalsIgnoreCase("")){
                    Uri uri = Uri.fromFile(new File(report_data.optString("img2_path")));
                    Uri selectedImageUri = getImageUri(mActivity, uri);
                    img_view2.setImageURI(selectedImageUri);
                    if(img_view2.getDrawable()== null){
                        btn_delete_2.setVisibility(View.INVISIBLE);
                        img2_path =null;
                    }else{
                        btn_delete_2.setVisibility(View.VISIBLE);
                        img2_path= report_data.optString("img2_path");
                    }
                }
                if(!report_data.optString("img3_path","").equalsIgnoreCase("")){
                    Uri uri = Uri.fromFile(new File(report_data.optString("img3_path")));
                    Uri selectedImageUri = getImageUri(mActivity, uri);
                    img_view3.setImageURI(selectedImageUri);
                    if(img_view3.getDrawable()== null){
                        btn_delete_3.setVisibility(View.INVISIBLE);
                        img3_path =null;
                    }else{
                        btn_delete_3.setVisibility(View.VISIBLE);
                        img3_path= report_data.optString("img3_path");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // The label button is a larger tap target that toggles the checkbox.
        btn_label.setOnClickListener(view -> {
            chk_label.setChecked(!chk_label.isChecked());
        });
        Button btn_prev = (Button) findViewById(R.id.btn_prev);
        btn_prev.setOnClickListener(view -> {
            // Passes back the unchanged incoming extra, so edits made on this screen are not
            // carried to the previous step.
            if (getIntent().getStringExtra("report_data") != null) {
                Intent intent = new Intent(mActivity, ResultFailReport3Activity.class);
                intent.putExtra("report_data", getIntent().getStringExtra("report_data"));
                startActivity(intent);
            }
            finish();
        });
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(view -> {
            boolean check = true;
            // Only slots 1 and 2 are required; slot 3 may stay empty.
            if(img_view1.getDrawable()== null){
                check = false;
            }
            if(img_view2.getDrawable()== null){
                check = false;
            }
            if(check){
                Intent intent = new Intent(getApplicationContext(), ResultFailReport5Activity.class);
                try {
                    report_data.put("img1_path",img1_path);
                    report_data.put("img2_path",img2_path);
                    report_data.put("img3_path",img3_path);
                    report_data.put("comment",txt_comment.getText());
                    report_data.put("serial",txt_serial.getText());
                    // Stored as the same Y/N string that the restore code in onCreate reads back.
                    report_data.put("no_label",chk_label.isChecked()?"Y":"N");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                intent.putExtra("report_data", report_data.toString());
                startActivity(intent);
                finish();
            }else{
                CommonUtil.GeneralErrorAlertDiaLog(mActivity, getResources().getString(R.string.fakereport_alert_img2));
            }

        });
    }

    /*
     * @Method : Camera 호출 Method
     */
    private void captureCamera(int type) {

        // With external storage mounted, the camera writes into a cache file exposed through
        // FileProvider. Otherwise a gallery pick is started, and halving the code (404 becomes
        // 202) makes the result be handled as a gallery pick for the same slot.
        String state = Environment.getExternalStorageState();
        // 외장 메모리 검사
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // resolveActivity returns null when no app can take a picture; in that case nothing is
            // started.
            if (intent.resolveActivity(getPackageManager()) != null) {

                File photoFile = null;
                try {

                    // An IOException leaves photoFile null, so the capture is skipped without any
                    // message.
                    photoFile = createImageFile();
                } catch (IOException ex) {

                }

                if (photoFile != null) {

                    // The package name is used as the FileProvider authority. With EXTRA_OUTPUT
                    // set, the camera app writes the image to this URI rather than returning it in
                    // the result intent, which is why setImageView reads mCurrentPhotoPath for
                    // camera codes.
                    imageUri = FileProvider.getUriForFile(this, getPackageName(), photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    startActivityForResult(intent, type);
                }
            }
        } else {

            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, type / 2);

        }
    }

    /*
     * @Method : createImageFile 임시파일만들기
     */
    public File createImageFile() throws IOException {

        // Only builds a timestamped name in the cache directory and records its path; the file
        // itself is created when the camera app writes to it. Two captures within the same second
        // get the same name.
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        File storageDir = new File(getCacheDir(), imageFileName);
        mCurrentPhotoPath = storageDir.getAbsolutePath(); //절대경로를 저장

        return storageDir;
    }
    /*
     * @Method : 이미지 삭제하기
     */
    private void deletePickImage(int code) {
        // Nothing happens for a slot that is already empty or for an unknown code.
        if (code == GET_GALLERY_IMAGE1) {

            if (img_view1.getDrawable() != null) {
                img_view1.setImageDrawable(null);
                btn_delete_1.setVisibility(View.INVISIBLE);
                img1_path = null;
            }
        } else if (code == GET_GALLERY_IMAGE2) {
            if (img_view2.getDrawable() != null) {
                img_view2.setImageDrawable(null);
                btn_delete_2.setVisibility(View.INVISIBLE);
                img2_path = null;
            }
        } else if (code == GET_GALLERY_IMAGE3) {
            if (img_view3.getDrawable() != null) {
                img_view3.setImageDrawable(null);
                btn_delete_3.setVisibility(View.INVISIBLE);
                img3_path = null;
            }
        }
    }

    /*
     * @Method : ActionSheet 호출
     */
    private void showPickImage(final int type) {

        // READ_MEDIA_IMAGES exists from API 33 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // If permission is missing, it is requested with the slot's gallery code as the
            // request code and the method returns. onRequestPermissionsResult then calls it again
            // with that code.
            int PermissionState = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            if (PermissionState != PackageManager.PERMISSION_GRANTED) {
                String[] permission_list = new String[1];
                permission_list[0] = Manifest.permission.READ_MEDIA_IMAGES;
                requestPermissions(permission_list, type);
                return;
            }
        } else {
            int PermissionState = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (PermissionState != PackageManager.PERMISSION_GRANTED) {
                String[] permission_list = new String[1];
                permission_list[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                requestPermissions(permission_list, type);
                return;
            }
        }
        // Option 0 opens the gallery and option 1 the camera; cancelling or touching outside does
        // nothing.
        ActionSheet.createBuilder(mActivity, getSupportFragmentManager())
                .setCancelButtonTitle(R.string.btnPicCancel)
                .setOtherButtonTitles(getString(R.string.btnPicGallery), getString(R.string.btnPicCamera))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // The slot is cleared before the new pick starts, so cancelling the picker
                        // afterwards leaves it empty.
                        deletePickImage(type);
                        switch (index) {
                            case 0:
                                Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                                galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(galleryIntent, type);
                                break;
                            case 1:
                                // Doubling maps the slot to its camera code, e.g. 202 to 404.
                                captureCamera(type * 2);
                                break;
                            default:
                                break;
                        }
                    }
                }).show();
    }

    /*
     * @Method : setImageView
     */
    private void setImageView(int type, Intent intent) {
        try {
            final Uri imageUri;

            // Codes up to 203 are gallery picks, whose URI comes in the result intent. Larger
            // codes are camera captures; their intent data is ignored because the image was
            // written to mCurrentPhotoPath.
            if(type <= GET_GALLERY_IMAGE3){
                Uri uri = intent.getData();

                imageUri = getImageUri(mActivity, uri);
            }else{

                final Uri selectedImageUri = Uri.fromFile(new File(mCurrentPhotoPath));

                imageUri = getImageUri(mActivity, selectedImageUri);

            }

            //request code 에 따라서 보여주는 이미지 변경
            switch (type) {
                case GET_GALLERY_IMAGE1:
                case GET_CAMERA_IMAGE1:
                    img_view1.setImageURI(imageUri);
                    btn_delete_1.setVisibility(View.VISIBLE);

                    // The stored path is resolved from the re-encoded cache URI rather than from
                    // the picked original.
                    img1_path = getRealPathFromURI(imageUri);

                    break;
                case GET_GALLERY_IMAGE2:
                case GET_CAMERA_IMAGE2:
                    img_view2.setImageURI(imageUri);
                    btn_delete_2.setVisibility(View.VISIBLE);

                    img2_path = getRealPathFromURI(imageUri);

                    break;
                case GET_GALLERY_IMAGE3:
                case GET_CAMERA_IMAGE3:
                    img_view3.setImageURI(imageUri);
                    btn_delete_3.setVisibility(View.VISIBLE);

                    img3_path = getRealPathFromURI(imageUri);

                    break;
                default:

                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*
     * @Method : onActivityResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are routed by range, 201–203 for gallery and 402–406 for camera; any other code
        // and any result other than RESULT_OK are ignored.
        if (requestCode >= GET_GALLERY_IMAGE1 && requestCode <= GET_GALLERY_IMAGE3) {

            if (resultCode == Activity.RESULT_OK) {

                setImageView(requestCode, data);
            }
        } else if (requestCode >= GET_CAMERA_IMAGE1 && requestCode <= GET_CAMERA_IMAGE3) {
            if (resultCode == Activity.RESULT_OK) {

                setImageView(requestCode, data);
            }
        }
    }

    public Uri getImageUri(Activity inContext, Uri inImage) /////////////////////////
    {
        // For a source at /a/b/IMG_1.jpg, fileName is "/IMG_1.jpg" with the leading slash kept. The
        // bitmap is rewritten to <cacheDir>/IMG_1.jpg, and the returned URI is built by plain
        // string concatenation with no scheme. A later source with the same file name overwrites
        // that cache copy. If decoding fails, the URI is still returned.
        String path = getRealPathFromURI(inImage);
        String fileName = path.substring(path.lastIndexOf("/"), path.length());
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), inImage);
            saveBitmapToJpeg(bitmap, fileName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Uri.parse(getCacheDir() + fileName);
    }

    /**
     * Writes the bitmap as a JPEG at quality 75 into the cache directory under the given name,
     * replacing any earlier content. Every failure is swallowed, so callers cannot tell whether
     * the file was written.
     */
    public void saveBitmapToJpeg(Bitmap bitmap, String name) {
        // Internal Storage Cache Dir & name
        File storage = getCacheDir();

        // Storage Dir
        File tempFile = new File(storage, name);
        try {
            // auto create file
            tempFile.createNewFile();
            // file stream open, write
            FileOutputStream out = new FileOutputStream(tempFile);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
            // close
            out.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }

    }

    /**
     * When the resolver returns a cursor, reads the DATA column of its first row; when it returns
     * null, falls back to the URI's own path component.
     */
    private String getRealPathFromURI(Uri uri) {
        String result;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            result = uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            result = cursor.getString(idx);
            cursor.close();
        }
        return result;
    }
    /**
     * Re-enters showPickImage for the slot whose request code came back. It checks the current
     * permission state rather than grantResults, using the same version split as showPickImage.
     * Codes outside 201–203 are ignored.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // check the same permission that showPickImage asks for
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int PermissionState = ContextCompat.checkSelfPermission(mActivity, permission);


        if (requestCode >= GET_GALLERY_IMAGE1 && requestCode <= GET_GALLERY_IMAGE3) {
            if (PermissionState == PackageManager.PERMISSION_GRANTED) {
                showPickImage(requestCode);
            }
        }
    }
}
