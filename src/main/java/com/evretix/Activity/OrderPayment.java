package com.evretix.Activity;


/**
 * 确认订单
 */
public class OrderPayment extends BaseActivity {
}
