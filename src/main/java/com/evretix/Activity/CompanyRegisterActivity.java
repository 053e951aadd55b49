/*
 * Shows the company registration layout and has no further logic.
 */
package com.evretix.Activity;

import android.app.Activity;
import android.os.Bundle;

import com.evretix.shop.R;

public class CompanyRegisterActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.companyregister);
	}
}
