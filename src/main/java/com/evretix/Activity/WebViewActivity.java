/*
 * Shows a product's details as HTML passed in the commodity_details extra, under the title from
 * commodity_titl, with a back button that closes the page.
 */
package com.evretix.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.evretix.shop.R;

/**商品详情网页页
 * 
 */
public class WebViewActivity extends Activity {

	WebView webview;
	TextView textview;
	ImageView back;
	String data,tit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // #去除自带的标题
		setContentView(R.layout.webview_fragment);
		
		webview=(WebView) findViewById(R.id.webview);
		textview=(TextView) findViewById(R.id.title);
		back=(ImageView) findViewById(R.id.back);
		data=getIntent().getStringExtra("commodity_details");
		tit=getIntent().getStringExtra("commodity_titl");
		textview.setText(tit);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		 // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
		 // to another app.
		 webview.setWebViewClient(new WebViewClient());
		 WebSettings wvs =webview.getSettings();
		 wvs.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		 wvs.setJavaScriptEnabled(true);
		 // The HTML comes straight from the intent string as UTF-8; with a null base URL there is
		 // no base for relative links to resolve against.
		 webview.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
	}
}
