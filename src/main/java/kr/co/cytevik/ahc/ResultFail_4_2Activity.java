/*
 * Shows a failed-scan result for a scanned link: the uid extra is parsed as a URI, its host is
 * written into the message in bold, and the full uid is shown as a tappable link that opens with
 * ACTION_VIEW. The request_id, source, uid and status extras are read once in onCreate and
 * captured by the click listeners. Rescan just closes the screen, while Report opens
 * ResultFailReport1Activity with the non-empty extras and closes this one.
 */
package kr.co.cytevik.ahc;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.URI;
import java.net.URISyntaxException;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class ResultFail_4_2Activity extends BaseActivity {

    /**
     * Points at the most recently created instance; every onCreate overwrites it.
     */
    public static ResultFail_4_2Activity activity;
    private final String get_uid = "";
    private final String get_status = "";
    private final String get_source = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = this;

        setContentView(R.layout.activity_result_fail_4_2);

        // The shared retry counter in CommonUtil is reset whenever this result screen is created.
        CommonUtil.scan_retry_count = 0;

        String request_id = getIntent().getStringExtra("request_id");
        String source = getIntent().getStringExtra("source");
        String uid = getIntent().getStringExtra("uid");
        String status = getIntent().getStringExtra("status");
        getIntent().getStringExtra("serial");

        // Lays the content out behind a transparent status bar with dark status icons.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        TextView txt4_2_ment = (TextView) findViewById(R.id.txt4_2_ment);

        CommonUtil.check_app_text("ResultFail_4_2", "resultFail_4_2_ment", (TextView) findViewById(R.id.txt4_2_ment));

        try {
            URI uri = new URI(uid);
            String description = txt4_2_ment.getText().toString();
            String text_reple = description.replace("[XXXXX]", uri.getHost());
            SpannableString string = new SpannableString(text_reple);
            String bold = uri.getHost();
            int pos = text_reple.indexOf(bold);
            int end = pos + bold.length();
            string.setSpan(new StyleSpan(Typeface.BOLD), pos, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txt4_2_ment.setText(string);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }

        TextView txtUrl = (TextView) findViewById(R.id.txtUrl);
        txtUrl.setText(uid);
        txtUrl.setOnClickListener(arg0 -> {
            Intent intent1 = new Intent(Intent.ACTION_VIEW);
            intent1.setData(Uri.parse(uid));
            startActivity(intent1);
            finish();
        });

        Button btnReScan = findViewById(R.id.btnReScan);
        btnReScan.setOnClickListener(v -> {
            finish();
        });

        Button btnReport = findViewById(R.id.btnReport);
        // Extras are added only when non-empty, and this screen finishes so Back does not return
        // to it.
        btnReport.setOnClickListener(arg0 -> {
            Intent i = new Intent(getApplicationContext(), ResultFailReport1Activity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("NOINTRO", true);
            if(!TextUtils.isEmpty(uid)) {
                i.putExtra("uid", uid);
            }

            if(!TextUtils.isEmpty(status)) {
                i.putExtra("status", status);
            }

            if(!TextUtils.isEmpty(request_id)) {
                i.putExtra("request_id", request_id);
            }

            if(!TextUtils.isEmpty(source)) {
                i.putExtra("source", source);
            }

            startActivity(i);
            finish();
        });
    }
}
