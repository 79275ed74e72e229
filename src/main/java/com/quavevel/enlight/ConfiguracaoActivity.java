/*
 * Shows the activity_configuracao layout and keeps the activity open when the user touches outside
 * its window.
 */
package com.quavevel.enlight;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ConfiguracaoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracao);

        getResources().getDisplayMetrics();

        setFinishOnTouchOutside(false);

    }
}
