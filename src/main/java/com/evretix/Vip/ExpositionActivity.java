/*
 * Shows a static rules page from the exposition layout; its only interaction is the back image,
 * whose anonymous listener finishes the activity and returns to the screen that opened it.
 */
package com.evretix.Vip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evretix.shop.R;

public class ExpositionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exposition);
        ImageView backoff = (ImageView) findViewById(R.id.back);

        backoff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
