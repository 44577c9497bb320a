package com.wellavio.today;

import android.app.Activity;

public class TwitterLoginActivity extends Activity {
}
