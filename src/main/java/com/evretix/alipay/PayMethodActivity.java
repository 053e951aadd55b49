package com.evretix.alipay;

import com.evretix.Activity.BaseActivity;

/**
 * 选择支付方式
 */
public class PayMethodActivity extends BaseActivity {
}
