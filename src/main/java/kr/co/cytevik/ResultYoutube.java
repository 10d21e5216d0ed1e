/*
 * Plays a YouTube video or playlist full-screen and closes itself when playback ends. onCreate
 * first picks a video id or playlist options from either a JSON "responseStr" extra or a plain
 * "url_string" extra, finishing at once when the url is empty or "null". It then inflates the view
 * and starts the player by hand with those options. Last, it draws the layout behind a transparent
 * status bar. The player callbacks later read Youtube_type and VIDEO_ID as set here, so both must
 * be settled before initialize runs.
 */
package kr.co.cytevik;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.customui.DefaultPlayerUiController;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;

import kr.co.cytevik.databinding.ActivityResultYoutubeBinding;
import kr.co.cytevik.util.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultYoutube extends BaseActivity {
    private final String TAG = this.getClass().getSimpleName();

    // COMMON VIEW
    private ActivityResultYoutubeBinding binding;

    // COMMON USECASE
    private String Youtube_type = "";
    /**
     * Stays empty when a playlist is chosen or when neither extra is present; onReady uses that
     * emptiness to choose between play() and loadVideo().
     */
    private String VIDEO_ID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default options hide the player's built-in controls; they are replaced only for a
        // playlist with a non-empty list.
        IFramePlayerOptions options = new IFramePlayerOptions.Builder()
                .controls(0).build();

        if (getIntent().hasExtra("responseStr")) {
            // Starts empty so that a parse failure, or a missing "url" key (getString throws),
            // leaves it empty and the check below closes the activity.
            String url = "";
            String list;
            try {
                JSONObject jsonObject = new JSONObject(getIntent().getStringExtra("responseStr"));

                url           = jsonObject.getString("url");
                Youtube_type       = jsonObject.optString("Youtube_type", "");
                list          = jsonObject.optString("list", "");
            } catch (JSONException e) {
                list = "";
            }

            // The text "null" counts as missing in any letter case, so a url of "NULL" also
            // finishes the activity.
            if (url.length() == 0 || url.equalsIgnoreCase("null")) {
                finish();
                return;
            } else if (Youtube_type.equalsIgnoreCase("list")){
                // A list type without a usable list falls back to playing url as a single video;
                // with a list, url is ignored and VIDEO_ID stays empty.
                if (list.equalsIgnoreCase("") || list.equalsIgnoreCase("null")) {
                    VIDEO_ID = url;
                } else {
                    options = new IFramePlayerOptions.Builder()
                            .listType("playlist")
                            .list(list)
                            .controls(0).build();
                }
            } else {
                VIDEO_ID = url;
            }
        } else if (getIntent().hasExtra("url_string")) {
            String url = getIntent().getStringExtra("url_string");
            if (url.length() == 0 || url.equalsIgnoreCase("null")) {
                finish();
                return;
            } else {
                VIDEO_ID = url;
            }
        }

        // Data Binding
        binding = ActivityResultYoutubeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Custom Player Controlls
        binding.youTubePlayerView.setEnableAutomaticInitialization(false);
        // Registering the view as a lifecycle observer lets it follow this activity's lifecycle
        // without extra calls in onDestroy.
        getLifecycle().addObserver(binding.youTubePlayerView);
        binding.youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
            /**
             * 재생할 준비가 되면 자동으로 재생할 값을 넣어주면 됨(재생의 기준)
             */
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                DefaultPlayerUiController playerUiController = new DefaultPlayerUiController(binding.youTubePlayerView, // 유투브 플레이어 뷰
                        youTubePlayer);  // 유투브 인스턴스

                // 커스텀 플레이어로 설정 함.
                binding.youTubePlayerView.setCustomPlayerUi(playerUiController.getRootView());
                // For example, type "list" with a list set leaves VIDEO_ID empty, so play() starts
                // the playlist loaded through the options; any other case loads VIDEO_ID from 0
                // seconds.
                if (Youtube_type.equalsIgnoreCase("list") && VIDEO_ID.isEmpty()) {
                    youTubePlayer.play();    // 자동 재생 (를)
                } else {
                    youTubePlayer.loadVideo(VIDEO_ID, 0);    // 자동 재생 (를)
                }
            }

            /**
             * 플레이어 상태가 변되했을때. 예: 실행, 멈춤, 종료 등
             */
            @Override
            public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                if (state == PlayerConstants.PlayerState.ENDED) {    // 종료가 되면
                    finish();
                } else if (state == PlayerConstants.PlayerState.BUFFERING) {    // 실행상태 재생
                    youTubePlayer.play();
                }
            }
        }, options);

        // Lets the content extend under the status bar while keeping the layout stable when system
        // bars change.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // The translucent status flag is cleared so the transparent status bar color set next is
        // applied.
        setWindowFlag(this, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Sets or clears the given bits in the window flags, leaving the other bits untouched. For
     * example, flags 0b0110 with bits 0b0010 and on false gives 0b0100.
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        // The changed attributes only take effect once they are assigned back to the window.
        win.setAttributes(winParams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
