package com.evretix.Activity;


/**
 * 商品搜索
 */
public class SearchActivity extends BaseActivity {
}
