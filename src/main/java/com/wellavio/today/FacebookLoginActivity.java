package com.wellavio.today;

import android.app.Activity;

public class FacebookLoginActivity extends Activity {
}
