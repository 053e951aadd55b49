/*
 * Shows one server article in a WebView inside a support-library fragment, with the article id
 * taken from the "id" argument. onActivityCreated sets the title, configures the WebView and
 * starts a worker thread. The worker fetches the article through HttpUtils, turns the response
 * into HTML with Func.getWebData and sends message 1. The handler then loads that HTML into the
 * WebView. The rs and data1 fields carry the result from the worker thread to the handler.
 */
package com.evretix.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.Func;
import com.evretix.util.HttpUtils;

import java.util.HashMap;

public class ArticleFragment extends Fragment {
	private WebView wb;
	private HashMap<String, String> map;
	private String rs;
	private String data1;
	 /**
	  * The no-argument Handler is bound to the looper of the thread that creates the fragment, so
	  * loadDataWithBaseURL runs there and not on the worker.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.webview_fragment,container, false);
		return rootview;
	}
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 // The views are found through the activity, so R.id.webview and R.id.tv_Title must be
		 // reachable in the activity's view tree when this runs.
		 wb = (WebView) getActivity().findViewById(R.id.webview);
		 String id=getArguments().getString("id");
		 map=new HashMap<String, String>();
	     map.put("action", "article");
		 map.put("article_id", id);
		 TextView tv=(TextView) getActivity().findViewById(R.id.tv_Title);
		 // Only ids "43" to "46" set a title, and any other id leaves the title text as it was.
		 switch (id) {
		case "43":
			tv.setText("联系我们");
			break;
		case "44":
			tv.setText("常见问题(FAQ)");
			break;
		case "45":
			tv.setText("隐私条款");
			break;
		case "46":
			tv.setText("意见反馈");
			break;
		}
		 WebSettings ws = wb.getSettings();
	        ws.setJavaScriptEnabled(true);
	        ws.setDomStorageEnabled(true);
	        // This is 8 × 1024 × 1024 = 8,388,608 bytes (8 MiB) of app cache, stored in the
	        // activity's cache directory.
	        ws.setAppCacheMaxSize(1024*1024*8);
	        ws.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
	        ws.setAllowFileAccess(true);
	        ws.setAppCacheEnabled(true);
	        wb.setWebViewClient(new WebViewClient()); 
		 // The request runs off the main thread. Any exception is printed, no message is sent and the
		 // page stays blank.
		 new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					
				
				rs=new HttpUtils(getActivity()).lianJie(Constant.API, map,getActivity());
			    data1=Func.getWebData(rs);
			    handler.sendEmptyMessage(1);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

}
