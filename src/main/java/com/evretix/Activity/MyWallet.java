package com.evretix.Activity;


/**
 * 月牙白钱包
 */
public class MyWallet extends BaseActivity {
}
