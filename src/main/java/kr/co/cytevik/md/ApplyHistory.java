/*
 * Shows the device's past photo applications in a vertical list and opens one on tap. onCreate
 * wires the RecyclerView to appled_Adapter over appled_list, then requestData posts a
 * photo_apply_list request. postDataFailOver runs it on a background thread, fills appled_list on
 * the UI thread and refreshes the adapter. Retries share CommonUtil.server_retry_count with Photo1
 * and Photo1_Complete.
 */
package kr.co.cytevik.md;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import kr.co.cytevik.R;
import kr.co.cytevik.util.BaseActivity;
import kr.co.cytevik.util.CommonUtil;
import kr.co.cytevik.util.appled_Adapter;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyHistory extends BaseActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_history);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        apply_list =  (RecyclerView)findViewById(R.id.apply_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(ApplyHistory.this,LinearLayoutManager.VERTICAL,false);
        apply_list.setLayoutManager(layoutManager);

        adapter = new appled_Adapter(this, appled_list,appled_listClickListener);

        apply_list.setAdapter(adapter);
        adapter.setOnItemClickListener(new appled_Adapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, appled_Adapter.ViewHolder holder) {
                // The tapped entry goes out as a JSON string under "response", the key
                // Photo1_Complete parses in its onCreate.
                JSONObject response = appled_list.get(position);

                Intent intent = new Intent(getApplicationContext(), Photo1_Complete.class);//화면 전환
                intent.putExtra("response", response.toString());
                startActivity(intent);
            }
        });

        requestData();
    }

    protected void requestData(){
        JSONObject request = new JSONObject();
        try {
            request.put("unique_id", CommonUtil.getUUID(getApplicationContext()));
            request.put("action_type","photo_apply_list");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Resetting the shared counter gives this request a fresh retry budget before its first
        // attempt.
        CommonUtil.server_retry_count = 0;
        postDataFailOver(request.toString());
    }

    /**
     * Field initializers run at construction, so appled_list and the listener exist before
     * onCreate hands them to the adapter.
     */
    ArrayList<JSONObject> appled_list = new ArrayList<JSONObject>();
    View.OnClickListener appled_listClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };
    private appled_Adapter adapter;
    RecyclerView apply_list;
    /**
     * Posts body to photo_apply_url and appends the returned JSON array to appled_list. A non-200
     * reply retries only while server_retry_count is at most 10; an IOException or a body that is
     * not a JSON array retries without that check. Each retry calls CommonUtil.postRetry, then
     * re-enters here, where a count above 10 resets it to 0 and starts no thread.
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
        // execute blocks, so the call runs off the main thread.
        Thread thread = new Thread(() -> {
            try {
                Response response = CommonUtil.client.newCall(req).execute();
                if (response.code() == 200) {
                    String responseText = Objects.requireNonNull(response.body()).string();
                    JSONArray applications = new JSONArray(responseText);
                    // The list and adapter change on the UI thread, where RecyclerView expects its
                    // updates.
                    runOnUiThread(() -> {
                        JSONObject application = null;
                        for (int i = 0; i < applications.length(); i++) {
                            // optJSONObject yields null for an element that is not an object, and
                            // that null is still added; rows are appended, so earlier ones stay.
                            application = applications.optJSONObject(i);
                            appled_list.add(application);
                        }
                        adapter.notifyDataSetChanged();
                    });
                } else {
                    if (CommonUtil.server_retry_count <= 10) {
                        CommonUtil.postRetry();
                        postDataFailOver(body);
                    }
                }
            } catch (IOException | JSONException e) {
                CommonUtil.postRetry();
                postDataFailOver(body);
            }
        });
        if (CommonUtil.server_retry_count > 10) {
            CommonUtil.server_retry_count = 0;
        } else {
            thread.start();
        }
    }
}
