package kr.co.cytevik.util;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 앱 화면들의 공통 부모. AppCompatActivity 이므로 activity-result API, fragment manager,
 * lifecycle owner 를 그대로 쓰며, 하위 화면이 Context/Activity 로 넘기는 mActivity 를 둔다.
 */
public class BaseActivity extends AppCompatActivity {
    protected Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
    }
}
