/*
 * Shows the notice layout and closes on the toolbar's back button; it keeps no state and returns
 * no result to whoever started it.
 */
package com.garnofen.handpaint;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The notice page: a title and a text; the toolbar's back button closes it.
 */
public class ActNotice extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_notice);
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
