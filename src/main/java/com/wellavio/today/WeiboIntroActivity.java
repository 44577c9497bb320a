package com.wellavio.today;

import android.app.Activity;

public class WeiboIntroActivity extends Activity {
}
