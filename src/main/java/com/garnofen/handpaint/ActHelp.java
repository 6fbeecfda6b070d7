/*
 * Shows the help layout and wires three buttons that each start ActVerUpdate with a different
 * "updateType" extra, so a single update screen serves the app, the shape templates and the fonts.
 * The toolbar's back button closes the page.
 */
package com.garnofen.handpaint;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The help page; its buttons start ActVerUpdate for the app, the shape templates or the fonts.
 */
public class ActHelp extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_help);
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        startUpdateOnClick(R.id.help_btn_update_app, "updateApp");
        startUpdateOnClick(R.id.help_btn_update_shape, "updateShape");
        startUpdateOnClick(R.id.help_btn_update_font, "updateFont");
    }

    /**
     * updateType is final so the anonymous listener can capture it; each call builds its own
     * listener, so every button keeps its own value.
     */
    private void startUpdateOnClick(int buttonId, final String updateType) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActHelp.this, ActVerUpdate.class);
                intent.putExtra("updateType", updateType);
                startActivity(intent);
            }
        });
    }
}
