package com.evretix.Activity;


/**
 * 商品详情
 */
public class DetailActivity extends BaseActivity {
}
