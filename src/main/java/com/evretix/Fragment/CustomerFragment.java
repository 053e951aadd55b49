/*
 * Activity that shows a phone number and a website as underlined text. A tap on the number starts
 * a call to the displayed text, and a tap on the link opens a fixed URL in a viewer. The left
 * title-bar view closes the screen and the right one opens SearchActivity. Clicks reach the shared
 * onClick because each view registers this activity as its listener.
 */
package com.evretix.Fragment;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.evretix.Activity.BaseActivity;
import com.evretix.Activity.SearchActivity;
import com.evretix.shop.R;

public class CustomerFragment extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer);
	    initTitleBar(R.drawable.back, "关于商城", 0, R.drawable.sousuot);
	    tv_phone = (TextView)findView(R.id.tv_phone);
	    tv_url = (TextView)findView(R.id.tv_url);
	    tv_phone.setOnClickListener(this);
	    tv_url.setOnClickListener(this);
	    // setFlags replaces every paint flag with underline alone, so anti-aliasing is turned back
	    // on in the next line.
	    tv_phone.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
	    tv_phone.getPaint().setAntiAlias(true);
	    tv_url.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
	    tv_url.getPaint().setAntiAlias(true);
	}
	
	
	
	
	  TableRow contactus;
	   TableRow privacy;
	   TableRow faq;
	   TableRow feedback;
	   private TextView tv_phone,tv_url;
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.tv_phone:
				// The number is whatever text the view shows, prefixed with "tel:". ACTION_CALL
				// dials directly and needs the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+tv_phone.getText().toString()));
				startActivity(intent);
				break;
			case R.id.tv_url:
				Intent intent1 = new Intent(Intent.ACTION_VIEW);  
			    Uri content_url = Uri.parse("http://www.shop.example");  
			    intent1.setData(content_url);
			    startActivity(intent1);
				break;
			case R.id.tv_Left:
				 finish();
				 break;
			case R.id.tv_Right_tow:
					Intent intent2 = new Intent(this,SearchActivity.class);
			 		startActivity(intent2);
				 break;
			}
		}	

	
}
