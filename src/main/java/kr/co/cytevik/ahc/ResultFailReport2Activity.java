/*
 * Picks the merchant from nine toggle buttons or the txt_merchant field, using the same
 * single-choice rules as ResultFailReport1Activity, and adds it to the report_data JSON received
 * from that screen. Submit writes merchant, toggle_checked2 and toggle_index2 into the parsed
 * object and starts ResultFailReport3Activity. Going back, by button or system back, reopens
 * ResultFailReport1Activity with the report_data string exactly as it arrived, so that screen
 * restores its own answer. When ResultFailReport3Activity sends the user back, the merchant keys
 * are present and the earlier choice is replayed here.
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

public class ResultFailReport2Activity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    Button btn_prev;
    ToggleButton btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9;

    Boolean toggle_checked = false;
    /**
     * Parsed from the incoming extra. It stays null when no extra was given, and then submit
     * simply closes the screen.
     */
    JSONObject report_data;
    ArrayList<ToggleButton> button_list;
    InputMethodManager imm;
    ClearEditText txt_merchant;

    /**
     * Index into button_list of the checked toggle, or -1 when none is checked. It is saved as
     * toggle_index2.
     */
    int toggle_index = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fail_report2);

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        button_list = new ArrayList<>();

        btn1 = (ToggleButton) findViewById(R.id.button1);
        btn2 = (ToggleButton) findViewById(R.id.button2);
        btn3 = (ToggleButton) findViewById(R.id.button3);
        btn4 = (ToggleButton) findViewById(R.id.button4);
        btn5 = (ToggleButton) findViewById(R.id.button5);
        btn6 = (ToggleButton) findViewById(R.id.button6);
        btn7 = (ToggleButton) findViewById(R.id.button7);
        btn8 = (ToggleButton) findViewById(R.id.button8);
        btn9 = (ToggleButton) findViewById(R.id.button9);


        btn1.setOnCheckedChangeListener(this);
        btn2.setOnCheckedChangeListener(this);
        btn3.setOnCheckedChangeListener(this);
        btn4.setOnCheckedChangeListener(this);
        btn5.setOnCheckedChangeListener(this);
        btn6.setOnCheckedChangeListener(this);
        btn7.setOnCheckedChangeListener(this);
        btn8.setOnCheckedChangeListener(this);
        btn9.setOnCheckedChangeListener(this);


        // The order defines the toggle_index2 values; for example, btn9 is index 8. It must match
        // what was saved when a report is replayed.
        button_list.add(btn1);
        button_list.add(btn2);
        button_list.add(btn3);
        button_list.add(btn4);
        button_list.add(btn5);
        button_list.add(btn6);
        button_list.add(btn7);
        button_list.add(btn8);
        button_list.add(btn9);

        txt_merchant = (ClearEditText) findViewById(R.id.txt_merchant);
        // Focusing the text field unchecks every toggle, so only the typed merchant counts. Each
        // change reaches getToggleInfo through onCheckedChanged.
        txt_merchant.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

        Button btn_submit = (Button)findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(view -> {
            // Requires a checked toggle or non-empty text; otherwise the tap is ignored. This
            // button is never disabled.
            if (!toggle_checked && (txt_merchant.getText().length() < 1)) {
                return;
            }

            if(report_data == null){
                finish();
            }
            else{

                Intent intent = new Intent(mActivity, ResultFailReport3Activity.class);

                try {
                    // Writing into the parsed object keeps every key from the first screen, so the
                    // next screen receives both answers.
                    report_data.put("merchant", getToggleButtonText());
                    report_data.put("toggle_checked2", toggle_checked);
                    report_data.put("toggle_index2", toggle_index);
                } catch (JSONException e) {
                    // A failed put is rethrown unchecked, so startActivity is not reached with
                    // partial data.
                    throw new RuntimeException(e);
                }
                intent.putExtra("report_data", report_data.toString());
                startActivity(intent);
                finish();
            }
        });

        btn_prev = (Button) findViewById(R.id.btn_prev);
        btn_prev.setOnClickListener(view -> {

            // The unmodified incoming string is passed back, so the choice made on this screen is
            // not carried to ResultFailReport1Activity.
            if (getIntent().getStringExtra("report_data") != null){
                Intent intent = new Intent(mActivity, ResultFailReport1Activity.class);

                intent.putExtra("report_data", getIntent().getStringExtra("report_data"));
                startActivity(intent);
            }
            finish();
        });


        // This runs after the submit lambda is registered. The lambda reads the report_data field
        // at click time, so it still sees the parsed object.
        if (getIntent().getStringExtra("report_data") != null) {
            try {
                report_data = new JSONObject(getIntent().getStringExtra("report_data"));

                // A report coming from the first screen has no merchant key, so the screen opens
                // blank. Only a report sent back from ResultFailReport3Activity carries one.
                if (!report_data.optString("merchant", "").equalsIgnoreCase("")) {
                    if (report_data.optBoolean("toggle_checked2", false)) {
                        int ti = report_data.optInt("toggle_index2", -1);
                        if (ti != -1) {
                            // Replays the saved choice through onCheckedChanged, which also
                            // empties txt_merchant and sets toggle_index. An index of -1 is
                            // skipped.
                            button_list.get(ti).performClick();
                        }
                    } else {
                        txt_merchant.setText(report_data.getString("merchant"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        if (isChecked) {
            buttonView.setTextColor(Color.parseColor("#FFFFFF"));
            buttonView.setBackground(getResources().getDrawable(R.drawable.rounded_btn4, null));
            toggleButtonReset(buttonView);

            imm.hideSoftInputFromWindow(txt_merchant.getWindowToken(), 0);
            txt_merchant.clearFocus();
            txt_merchant.setText("");
        }
        else{
            buttonView.setTextColor(Color.parseColor("#FFFFFF"));
            buttonView.setBackground(getResources().getDrawable(R.drawable.rounded_btn3, null));
        }

        getToggleInfo();
    }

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
     * Example: with toggle_index 4, this returns the fifth button's label with line breaks turned
     * into spaces. With no toggle checked, it returns the typed merchant text.
     */
    public String getToggleButtonText(){
        if(!toggle_checked || toggle_index <= -1) {
            return txt_merchant.getText().toString();
        }

        return button_list.get(toggle_index).getText().toString().replace("\n", " ");
    }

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

    /**
     * Routed through btn_prev so the system back key also reopens the first screen with the saved
     * data.
     */
    @Override
    public void onBackPressed(){
        btn_prev.performClick();
    }


}
