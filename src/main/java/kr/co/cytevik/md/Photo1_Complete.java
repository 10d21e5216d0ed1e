/*
 * Shows a card from the apply history using the history entry's own keys. onCreate parses only the
 * "response" extra, reads name, imgUrl, type and a nested contents string, loads the front image
 * straight from imgUrl and sets up the buttons; the flip listener and back image are set only when
 * backside is present. postDataFailOver posts to photo_apply_url, opening ApplyView on a "Y"
 * result and otherwise disabling the card, with the same shared retry counter.
 */
package kr.co.cytevik.md;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.Objects;

import kr.co.cytevik.R;
import kr.co.cytevik.ResultYoutube;
import kr.co.cytevik.WebViewActivity;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo1_Complete extends BaseActivity {
    JSONObject responseDic;  String payoff_type;
    /**
     * No payloadInfo extra is read here, so this empty object is what ResultYoutube and ApplyView
     * receive.
     */
    JSONObject payloadInfo = new JSONObject();
    TextView lblAppled1; TextView lblAppled2;
    ImageView imgChar_name;
    ImageView imgBack;

    AnimatorSet fron_animator;
    AnimatorSet back_animator;
    // 설정 photo.images 가 있으면 카드 이미지를 그 주소에서 받는다
    String image_base_url = System.getProperty("photo.images", "https://images.example/photo/");
    CardView cardView;
    Boolean isFront = true;
    LinearLayout infomation;
    LinearLayout infomation1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo1_complete);

        Intent intent = getIntent(); /*데이터 수신*/
        try {
            // A malformed "response" extra throws RuntimeException and ends onCreate.
            responseDic = new JSONObject(intent.getStringExtra("response"));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        TextView lblSerial = (TextView) findViewById(R.id.lblSerial);
        TextView lblTemplate_id = (TextView) findViewById(R.id.lblTemplate_id);
        TextView lblOwner = (TextView) findViewById(R.id.lblOwner);
        lblAppled1 = (TextView) findViewById(R.id.lblAppled1);
        lblAppled2 = (TextView) findViewById(R.id.lblAppled2);
        infomation = (LinearLayout)findViewById(R.id.infomation);
        infomation1 = (LinearLayout)findViewById(R.id.infomation1);

        String serial = responseDic.optString("serial", "");
        String prefix = responseDic.optString("prefix", "");
        String extra = responseDic.optString("extra", "");
        String batch = responseDic.optString("batch", "");
        // template_id and owner both read "name", so lblOwner shows the same text whichever branch
        // runs below.
        String template_id = responseDic.optString("name", "");
        String owner = responseDic.optString("name", "");
        String char_name = responseDic.optString("imgUrl", "");
        String backside = responseDic.optString("backside", "");

        // payoff_type here comes from "type"; "Photo1" picks the first label text and any other
        // value the second.
        payoff_type = responseDic.optString("type", "");

        if(payoff_type.equalsIgnoreCase("Photo1")){
            lblOwner.setText(owner);
            lblAppled1.setText(getResources().getText(R.string.lblAppled1_photo1));
        }else{
            lblOwner.setText(template_id);
            lblAppled1.setText(getResources().getText(R.string.lblAppled1_photo2));
        }
        lblSerial.setText(serial);

        ImageButton btnHistory = (ImageButton) findViewById(R.id.btnHistory);
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ApplyHistory.class);//화면 전환
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                Photo1_Complete.this.startActivity(intent);
            }
        });

        Button btnContents = (Button) findViewById(R.id.btnContents);
        btnContents.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                try {
                    // contents is parsed from its string form; when it is absent, optString gives
                    // "" and parsing throws, which the empty catch absorbs, so the tap does
                    // nothing.
                    JSONObject contents = new JSONObject(responseDic.optString("contents", ""));

                    // "Youtube" opens ResultYoutube with contents rather than the whole entry;
                    // otherwise a non-empty url opens WebViewActivity.
                    if(contents.optString("link_type", "").equalsIgnoreCase("Youtube")) {
                        Intent intent = new Intent(getApplicationContext(), ResultYoutube.class);//화면 전환
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("responseStr", contents.toString());
                        intent.putExtra("payloadInfoStr", payloadInfo.toString());
                        startActivity(intent);
                    }else{
                        if(!contents.optString("url", "").equalsIgnoreCase("")) {
                            Intent intent = new Intent(Photo1_Complete.this, WebViewActivity.class);
                            intent.putExtra("URITag", contents.optString("url", ""));
                            startActivity(intent);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        });

        ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        imgChar_name = (ImageView)findViewById(R.id.imgChar_name);
        imgBack = (ImageView)findViewById(R.id.imgBack);

        // Only the front animator is loaded here; the back one waits for a backside.
        fron_animator = (AnimatorSet) AnimatorInflater.loadAnimator(this,R.animator.front_animator);

        cardView = (CardView)findViewById(R.id.cardView);

        Button btnRetry = (Button) findViewById(R.id.btnRetry);
        // This listener has an empty body, so the retry button has no effect on this screen.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
            }
        });

        // imgUrl is loaded as given, without image_base_url, while backside below is prefixed.
        Glide.with(this).load(char_name).into(imgChar_name);
        // With an empty backside, back_animator stays null, imgBack gets no image and the card has
        // no click listener, so the card cannot flip.
        if(!backside.equalsIgnoreCase("")) {
            back_animator = (AnimatorSet) AnimatorInflater.loadAnimator(this,R.animator.back_animator);
            Glide.with(this).load(image_base_url + backside).into(imgBack);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a "Photo2" card flips; each tap swaps which face each animator targets
                    // and toggles isFront, so two taps return to the first layout.
                    if (payoff_type.equalsIgnoreCase("Photo2")) {
                        if (isFront) {
                            isFront = false;
                            fron_animator.setTarget(imgChar_name);
                            fron_animator.start();
                            back_animator.setTarget(imgBack);
                            back_animator.start();
                        } else {
                            isFront = true;
                            fron_animator.setTarget(imgBack);
                            fron_animator.start();
                            back_animator.setTarget(imgChar_name);
                            back_animator.start();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends body to photo_apply_url on a background thread because execute blocks. A "Y" result in
     * any case opens ApplyView with the reply and the empty payloadInfo; any other result switches
     * infomation to infomation1 and covers both faces with img_disable_box.
     */
    public void postDataFailOver(String body) {
        JSONObject request = null;
        String uid = "0";
        try {
            request = new JSONObject(body);
            uid =  request.optString("uid", "0");
        } catch (JSONException e) {
        }

        Request req = CommonUtil.setRequest(body, CommonUtil.getServerAddr(), CommonUtil.photo_apply_url);
        Thread thread = new Thread(() -> {
            try {
                Response response = CommonUtil.client.newCall(req).execute();
                if (response.code() == 200) {
                    String responseText = Objects.requireNonNull(response.body()).string();
                    JSONObject reply = new JSONObject(responseText);
                    String result = reply.optString("result", "");
                    if(result.equalsIgnoreCase("Y")) {
                        Intent intent = new Intent(getApplicationContext(), ApplyView.class);//화면 전환
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtra("responseDic", reply.toString());
                        intent.putExtra("payloadInfo", payloadInfo.toString());
                        startActivity(intent);
                    }else{
                        // Views change only on the UI thread, so this block is posted there from
                        // the worker.
                        runOnUiThread(() -> {
                            infomation.setVisibility(View.GONE);
                            infomation1.setVisibility(View.VISIBLE);
                            imgChar_name.setForeground(getDrawable(R.drawable.img_disable_box));
                            imgBack.setForeground(getDrawable(R.drawable.img_disable_box));
                        });
                    }
                } else {
                    // A non-200 reply retries while CommonUtil.server_retry_count is at most 10;
                    // this counter is shared with Photo1 and ApplyHistory.
                    if (CommonUtil.server_retry_count <= 10) {
                        CommonUtil.postRetry();
                        postDataFailOver(body);
                    }
                }
            } catch (IOException | JSONException e) {
                // An IOException or a reply that is not a JSON object retries with no count check
                // here; the guard at the end of the next call still applies.
                CommonUtil.postRetry();
                postDataFailOver(body);
            }
        });
        // Above 10, the counter resets to 0 and no thread starts, so the next request begins at
        // zero.
        if (CommonUtil.server_retry_count > 10) {
            CommonUtil.server_retry_count = 0;
        } else {
            thread.start();
        }
    }
}
