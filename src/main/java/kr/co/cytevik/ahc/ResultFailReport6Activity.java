/*
 * Shows a support-contact screen where tapping the email text copies it to the clipboard as plain
 * text and shows a short toast, and the submit button simply closes the screen.
 */
package kr.co.cytevik.ahc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class ResultFailReport6Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ahc_activity_fail_report6);

        TextView txtCSEmail = (TextView)findViewById(R.id.txtCSEmail);
        // The text is read at tap time, not when the listener is set, so the copy reflects the
        // view's contents after the check_app_text call below has run; the clip is labelled "UID".
        txtCSEmail.setOnClickListener(arg0 -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("UID", txtCSEmail.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplication(), "Copied to Clipboard", Toast.LENGTH_SHORT).show();
        });

        Button btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(arg0 -> {
            finish();
        });

        CommonUtil.check_app_text("ResultFailReport6", "txtCSEmail", (TextView) findViewById(R.id.txtCSEmail));
    }
}
