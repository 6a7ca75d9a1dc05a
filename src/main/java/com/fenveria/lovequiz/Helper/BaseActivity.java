package com.fenveria.lovequiz.Helper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: the name analytics reports the screen under, and its title.
 */
public class BaseActivity extends AppCompatActivity {
    public String getScreenName() {
        return getClass().getSimpleName();
    }

    public String getScreenTitle() {
        return String.valueOf(getTitle());
    }
}
