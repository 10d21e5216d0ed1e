/*
 * Shows the result of an accepted application, picking a prize image and confirm label from
 * code_type in the reply that Photo1 or Photo1_Complete pass as "responseDic". The confirm button
 * returns to ApplyHistory and closes this screen.
 */
package kr.co.cytevik.md;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyView extends BaseActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_view);

        JSONObject response = new JSONObject();
        JSONObject payloadInfo = new JSONObject();
        Intent intent = getIntent(); /*데이터 수신*/
        try {
            // Both extras must hold valid JSON; a parse failure becomes a RuntimeException and
            // stops the activity from starting.
            response = new JSONObject(intent.getStringExtra("responseDic"));
            payloadInfo = new JSONObject(intent.getStringExtra("payloadInfo"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        final Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ApplyHistory.class);//화면 전환
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                ApplyView.this.startActivity(intent);
                // Finishing after starting ApplyHistory keeps this screen off the back stack.
                ApplyView.this.finish();
            }
        });

        ImageView imgPrize = (ImageView)findViewById(R.id.imgPrize);

        // Matching ignores case; a missing or unmatched code_type keeps the image and button text
        // from the layout. The second and third codes differ only in image and share one confirm
        // string.
        String code_type = response.optString("code_type", "");
        if(code_type.equalsIgnoreCase("prize-demo1-01")){
            imgPrize.setImageResource(R.drawable.prize0);
            btnConfirm.setText(getResources().getText(R.string.applied_confirm_prize0));
        }else if(code_type.equalsIgnoreCase("prize-demo1-02")){
            imgPrize.setImageResource(R.drawable.prize1_kr);
            btnConfirm.setText(getResources().getText(R.string.applied_confirm_prize1));
        }else if(code_type.equalsIgnoreCase("prize-demo1-03")){
            imgPrize.setImageResource(R.drawable.prize2_kr);
            btnConfirm.setText(getResources().getText(R.string.applied_confirm_prize1));
        }
    }
}
