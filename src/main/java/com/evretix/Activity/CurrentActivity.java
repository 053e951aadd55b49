/*
 * Builds its screen in code: a title bar inflated from title_activity, then a ScrollView holding a
 * WebView that renders the HTML from the "content" extra. The "title" extra is read into titles,
 * but the title view gets a fixed string. Tapping the back image finishes the activity.
 */
package com.evretix.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evretix.shop.R;

public class CurrentActivity extends Activity {

	View view;
	ImageView back;
	TextView title;
	String titles;
	String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout lin = new LinearLayout(this);
		lin.setOrientation(LinearLayout.VERTICAL);
		view = LayoutInflater.from(this).inflate(R.layout.title_activity, null);
		ScrollView sc = new ScrollView(CurrentActivity.this);
		WebView text = new WebView(CurrentActivity.this);
		sc.addView(text);
		lin.addView(view);
		lin.addView(sc);
		setContentView(lin);
		LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The height of 100 pixels replaces MATCH_PARENT, so the title bar does not fill the
		// column; its width stays match_parent.
		lay.height = 100;
		view.setLayoutParams(lay);
		content = getIntent().getStringExtra("content");
		titles = getIntent().getStringExtra("title");
		// A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
		// a browser.
		text.setWebViewClient(new WebViewClient());
		WebSettings wvs = text.getSettings();
		// NARROW_COLUMNS wraps text to the screen width.
		wvs.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		wvs.setJavaScriptEnabled(true);
		// The page is given as UTF-8 text with no URL encoding, so non-ASCII, % and # show as
		// written.
		text.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
		// findViewById finds the back and title views because the inflated title bar is part of
		// the content view set above.
		back = (ImageView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		title.setText("用户协议");
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
