/*
 * Shows the fixed article "43" in a WebView. It uses a framework (android.app) fragment, not the
 * support-library one. onActivityCreated configures the WebView and starts a worker thread. The
 * worker requests the article and converts the response to HTML with Func.getWebData. Message 1
 * then makes the handler load that HTML. The rs and data1 fields pass the result from the worker
 * to the handler.
 */
package com.evretix.Fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.Func;
import com.evretix.util.HttpUtils;

import java.util.HashMap;

public class ContactUsFragment extends Fragment {
	private WebView wb;
	private String rs;
	private String data1;
	
	/**
	 * The handler is created with the fragment, so message 1 is handled on that thread's looper,
	 * normally the main thread. It is the only place the WebView is touched after setup.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				wb.loadDataWithBaseURL(null,data1,"text/html","UTF-8",null);
				break;
			default:
				break;
			}
		}
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.webview_fragment,
				container, false);
		return rootview;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 // The WebView is looked up through the activity, not the inflated rootview, so
		 // R.id.webview must be in the activity's view tree by now.
		 wb = (WebView) getActivity().findViewById(R.id.webview);
		 WebSettings ws = wb.getSettings();
	        ws.setJavaScriptEnabled(true);
	        ws.setDomStorageEnabled(true);
	        // 1024*1024*8 = 8,388,608 bytes, so the app cache is capped at 8 MiB.
	        ws.setAppCacheMaxSize(1024*1024*8);
	        ws.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
	        ws.setAllowFileAccess(true);
	        ws.setAppCacheEnabled(true);
	        wb.setWebViewClient(new WebViewClient()); 
		 // The map is built and the request sent off the main thread. Any exception is printed and
		 // sends no message, so nothing is loaded.
		 new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> map=new HashMap<String, String>();
			    map.put("action", "article");
				map.put("article_id", "43");
				try {
					rs=new HttpUtils(getActivity()).lianJie(Constant.API, map,getActivity());
					data1=Func.getWebData(rs);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			   
			}
		}).start();
		
	}
		

}
