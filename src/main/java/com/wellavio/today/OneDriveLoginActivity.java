package com.wellavio.today;

import android.app.Activity;

public class OneDriveLoginActivity extends Activity {
}
