package com.wellavio.today;

import android.app.Activity;

public class FacebookIntroActivity extends Activity {
}
