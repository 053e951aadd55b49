/*
 * Shows a VIP menu screen. onCreate sets the layout, and init wires a back image and four rows to
 * this one click listener, so onClick chooses the action by view id. Back closes the screen, and
 * each row starts its target with an explicit intent that carries no extras.
 */
package com.evretix.Vip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evretix.Activity.BaseActivity;
import com.evretix.Fragment.CustomerFragment;
import com.evretix.shop.R;

public class CustomSelectActivity extends BaseActivity implements View.OnClickListener{

    ImageView backoff;
    LinearLayout vip_go,vip_check,vip_call,vip_rule;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_customselect);
        // init must run after setContentView, because findViewById only searches the layout
        // already set. Run earlier, it returns null and the setOnClickListener calls throw.
        init();
    }

    private void init() {
        backoff = (ImageView) findViewById(R.id.back);
        vip_go = (LinearLayout) findViewById(R.id.vip_go);
        vip_check = (LinearLayout) findViewById(R.id.vip_check);
        vip_call = (LinearLayout) findViewById(R.id.vip_call);
        vip_rule = (LinearLayout) findViewById(R.id.vip_rule);

        // All five views share this listener, so each id registered here needs a matching case in
        // onClick, or clicking that view does nothing.
        backoff.setOnClickListener(this);
        vip_go.setOnClickListener(this);
        vip_check.setOnClickListener(this);
        vip_call.setOnClickListener(this);
        vip_rule.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // finish closes this screen and returns to whatever started it, with no result
                // set.
                finish();
                break;
            case R.id.vip_go:
                Intent intent = new Intent(CustomSelectActivity.this, VipGOSelectActivity.class);
                startActivity(intent);
                break;
            case R.id.vip_check:
                Intent intent1 = new Intent(CustomSelectActivity.this, VIPorderActivity.class);
                startActivity(intent1);
                break;
            case R.id.vip_call:
                Intent intent2 = new Intent(CustomSelectActivity.this, CustomerFragment.class);
                startActivity(intent2);
                break;
            case R.id.vip_rule:
                Intent intent3 = new Intent(CustomSelectActivity.this, ExpositionActivity.class);
                startActivity(intent3);
                break;
        }
    }
}
