/*
 * Confirmation screen after an accepted failure report. Tapping the txtCSEmail button copies its
 * current text to the clipboard under the label "UID" and shows a toast, and the submit button
 * just closes the screen.
 */
package kr.co.cytevik;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

public class ResultFailReport6Activity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fail_report6);
        Button btnUID = findViewById(R.id.txtCSEmail);
        btnUID.setOnClickListener(view -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("UID", btnUID.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplication(), "Copied to Clipboard", Toast.LENGTH_SHORT).show();
        });
        // The copy reads the button's text at tap time, so it includes any text
        // CommonUtil.check_app_text has set on it.
        CommonUtil.check_app_text("fail","txtCSEmail", findViewById(R.id.txtCSEmail));
        findViewById(R.id.btn_submit).setOnClickListener(view -> {
            finish();
        });
    }
}
