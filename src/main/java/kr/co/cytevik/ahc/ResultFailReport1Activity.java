/*
 * Collects the first answer of a failure report, either one of six toggle buttons or free text
 * typed into txtSKU, and passes it on as a JSON string in the "report_data" extra to
 * ResultFailReport2Activity. The toggles act as a single-choice group: checking one unchecks the
 * rest and clears the text, and focusing the text field unchecks every toggle. Every check change
 * ends in getToggleInfo, which recomputes toggle_checked and toggle_index, and submit and
 * getToggleButtonText read those fields. When the screen is reopened with a "report_data" extra,
 * the earlier choice is replayed through the same listeners.
 */
package kr.co.cytevik.ahc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.util.ArrayList;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.ClearEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultFailReport1Activity extends BaseActivity implements CompoundButton.OnCheckedChangeListener  {

    ToggleButton btn1, btn2, btn3, btn4, btn5, btn6;

    /**
     * Whether any toggle is checked. Only getToggleInfo keeps it in step with the buttons, so it
     * is current once onCheckedChanged returns.
     */
    Boolean toggle_checked = false;
    ArrayList<ToggleButton> button_list;
    InputMethodManager imm;
    ClearEditText txtSKU;

    /**
     * Position in button_list of the checked toggle, or -1 when none is checked. It is written as
     * toggle_index1 and replayed on restore.
     */
    int toggle_index = -1;

    /**
     * uid, source and status pass straight through: they are read from the intent extras, may be
     * overridden by a restored report_data, and are copied into the outgoing JSON.
     */
    private String source = "";
    private String uid;
    private String status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fail_report1);


        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        source = getIntent().getStringExtra("source");
        uid = getIntent().getStringExtra("uid");
        status = getIntent().getStringExtra("status");
        button_list = new ArrayList<>();

        btn1 = (ToggleButton) findViewById(R.id.button1);
        btn2 = (ToggleButton) findViewById(R.id.button2);
        btn3 = (ToggleButton) findViewById(R.id.button3);
        btn4 = (ToggleButton) findViewById(R.id.button4);
        btn5 = (ToggleButton) findViewById(R.id.button5);
        btn6 = (ToggleButton) findViewById(R.id.button6);

        txtSKU = (ClearEditText) findViewById(R.id.txtSKU);
        // Gaining focus cancels any toggle. Each setChecked(false) that changes a button fires
        // onCheckedChanged, which resets toggle_checked through getToggleInfo.
        txtSKU.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasfocus) {
                if (hasfocus) {
                    for (int ti = 0; ti < button_list.size();ti++) {
                        button_list.get(ti).setChecked(false);
                        button_list.get(ti).setTextColor(Color.parseColor("#FFFFFF"));
                        button_list.get(ti).setBackground(getResources().getDrawable(R.drawable.rounded_btn3, null));
                    }
                }
            }
        });

        btn1.setOnCheckedChangeListener(this);
        btn2.setOnCheckedChangeListener(this);
        btn3.setOnCheckedChangeListener(this);
        btn4.setOnCheckedChangeListener(this);
        btn5.setOnCheckedChangeListener(this);
        btn6.setOnCheckedChangeListener(this);


        // The list order fixes the indexes stored as toggle_index1; for example, btn3 is index 2.
        // Reordering these adds would make saved reports restore the wrong button.
        button_list.add(btn1);
        button_list.add(btn2);
        button_list.add(btn3);
        button_list.add(btn4);
        button_list.add(btn5);
        button_list.add(btn6);

        // Restoring must come after the listeners are set and the list is filled, because
        // performClick relies on both to mark the button and update toggle_index.
        if (getIntent().getStringExtra("report_data") != null) {
            try {
                JSONObject report_data = new JSONObject(getIntent().getStringExtra("report_data"));
                // optString falls back to the value read from the intent, so a report without
                // these keys keeps the extras.
                uid = report_data.optString("uid", uid);
                source = report_data.optString("source", source);
                status = report_data.optString("status", status);

                // An empty or absent sku means nothing was chosen before, so the screen opens
                // blank.
                if (!report_data.optString("sku", "").equalsIgnoreCase("")) {
                    if (report_data.optBoolean("toggle_checked1", false)) {
                        int ti = report_data.optInt("toggle_index1", -1);
                        if (ti != -1) {
                            // performClick turns the unchecked button on and runs
                            // onCheckedChanged, the same path a tap takes.
                            button_list.get(ti).performClick();
                        }
                    } else {
                        txtSKU.setText(report_data.getString("sku"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Button btn_back = (Button) findViewById(R.id.btn_prev);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Button btn_submit = (Button)findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(view -> {

            // The button is disabled while the intent is built, so repeated taps are ignored. It
            // is re-enabled on a validation failure.
            btn_submit.setEnabled(false);

            // Nothing is sent unless a toggle is checked or the text field holds at least one
            // character.
            if (!toggle_checked && (txtSKU.getText().length() < 1)) {
                btn_submit.setEnabled(true);
                return;
            }

                Intent intent = new Intent(mActivity, ResultFailReport2Activity.class);

                JSONObject report_data = new JSONObject();
                try {
                    // sku holds the answer either way: the toggle's label or the typed text.
                    report_data.put("sku", getToggleButtonText());
                    report_data.put("toggle_checked1", toggle_checked);
                    report_data.put("toggle_index1", toggle_index);
                    report_data.put("uid", uid);
                    report_data.put("source", source);
                    report_data.put("status", status);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                intent.putExtra("report_data", report_data.toString());
                startActivity(intent);
                finish();

            btn_submit.setEnabled(true);
        });
    }


    /**
     * This runs for every check change, including those caused by setChecked in toggleButtonReset
     * and the focus listener, and by performClick on restore. A newly checked button gets
     * rounded_btn4, the other buttons are unchecked, and the keyboard is hidden and the text
     * cleared. An unchecked button goes back to rounded_btn3.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        if (isChecked) {
            buttonView.setTextColor(Color.parseColor("#FFFFFF"));
            buttonView.setBackground(getResources().getDrawable(R.drawable.rounded_btn4, null));
            toggleButtonReset(buttonView);

            imm.hideSoftInputFromWindow(txtSKU.getWindowToken(), 0);
            txtSKU.clearFocus();
            txtSKU.setText("");
        }
        else{
            buttonView.setTextColor(Color.parseColor("#FFFFFF"));
            buttonView.setBackground(getResources().getDrawable(R.drawable.rounded_btn3, null));
        }

        // Recomputed at the end of every call, so the fields reflect the final state even after
        // the nested calls fired by toggleButtonReset.
        getToggleInfo();
    }

    /**
     * The comparison is by reference, so buttonNow stays checked. setChecked(false) on a button
     * that is already unchecked does not fire the listener.
     */
    public void toggleButtonReset(CompoundButton buttonNow){
        for(int ti=0; ti<button_list.size();ti++){
            if(buttonNow != button_list.get(ti)){
                button_list.get(ti).setChecked(false);
                button_list.get(ti).setTextColor(Color.parseColor("#FFFFFF"));
                button_list.get(ti).setBackground(getResources().getDrawable(R.drawable.rounded_btn3, null));
            }
        }
    }

    /**
     * Example: with the third toggle checked, toggle_index is 2 and a two-line label "A\nB" is
     * returned as "A B". With no toggle checked, the typed text is returned, which may be empty.
     */
    public String getToggleButtonText(){
        if(!toggle_checked || toggle_index <= -1) {
            return txtSKU.getText().toString();
        }

        return button_list.get(toggle_index).getText().toString().replace("\n", " ");
    }

    /**
     * Scans in list order and stops at the first checked button. The reset logic leaves at most
     * one button checked.
     */
    public void getToggleInfo(){
        toggle_checked = false;
        toggle_index = -1;

        for(int ti=0; ti<button_list.size() ; ti++){
            if(button_list.get(ti).isChecked()){
                toggle_checked = true;
                toggle_index = ti;
                break;
            }
        }
    }

}
