package io.quarafen.quarafen.view.activity;

import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base for screens that cover the whole display: the status bar is hidden while they are shown.
 */
public class BaseFullscreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Subclasses install their content after this call, so it is laid out full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
