/*
 * Lets the user choose whether an order needs an invoice and, if so, its kind, payee and content,
 * then returns the choice to the caller with result code 12. The two radio buttons clear each
 * other by hand in their listeners, and the second one reveals the invoice form. The paper and
 * increase labels act as a two-way toggle through their selected state.
 */
package com.evretix.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evretix.shop.R;

public class ReceiptActivity extends Activity implements View.OnClickListener{
	
	RadioButton radio0, radio1;
	View table;
	ImageView backoff;
	EditText inv_payee, inv_content;
	TextView paper, increase;
	TextView sure;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receipt);
		init();
	}
	
	private void init(){
		radio0 = (RadioButton)findViewById(R.id.radio0);
		radio1 = (RadioButton)findViewById(R.id.radio1);
		table = findViewById(R.id.table);
		backoff = (ImageView)findViewById(R.id.back);
		backoff.setOnClickListener(this);
		inv_payee = (EditText)findViewById(R.id.inv_payee);
		inv_content = (EditText)findViewById(R.id.inv_content);
		paper = (TextView)findViewById(R.id.paper);
		paper.setOnClickListener(this);
		increase = (TextView)findViewById(R.id.increase);
		increase.setOnClickListener(this);
		sure = (TextView)findViewById(R.id.sure);
		sure.setOnClickListener(this);
		// A paper invoice is the default kind, and the form starts hidden.
		paper.setSelected(true);
		table.setVisibility(View.GONE);
		// Each listener unchecks the other button, so at most one stays checked; unchecking the
		// other fires its listener with false, which does nothing.
		radio0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					table.setVisibility(View.GONE);
					radio1.setChecked(false);
				}					
			}
		});
		radio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					table.setVisibility(View.VISIBLE);
					radio0.setChecked(false);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.paper:
			// Switches only when not already selected, so tapping the current choice changes
			// nothing.
			if(!paper.isSelected()){
				paper.setSelected(true);
				increase.setSelected(false);
			}
			break;
		case R.id.increase:
			if(!increase.isSelected()){
				increase.setSelected(true);
				paper.setSelected(false);
			}
			break;
		case R.id.sure:
			Intent intent = new Intent();
			// With radio0 checked only "radio" = "0" is returned; otherwise inv_type is "纸质" when
			// paper is selected and "增值税发票" if not, plus the two text fields, which may be empty.
			if(radio0.isChecked()){
				intent.putExtra("radio", "0");
			}else{
				intent.putExtra("radio", "1");
				if(paper.isSelected()){
					intent.putExtra("inv_type", "纸质");
				}else{
					intent.putExtra("inv_type", "增值税发票");
				}
				intent.putExtra("inv_payee", inv_payee.getText().toString());
				intent.putExtra("inv_content", inv_content.getText().toString());
			}
			setResult(12, intent);
			finish();
			break;
		case R.id.back:
			// Leaves without setResult, so the caller receives RESULT_CANCELED and no extras.
			finish();
			break;
		}
	}

}
