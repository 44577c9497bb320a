package com.wellavio.today;

import android.app.Activity;

public class InstagramIntroActivity extends Activity {
}
