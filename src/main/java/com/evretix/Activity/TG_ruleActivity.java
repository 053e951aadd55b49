package com.evretix.Activity;


/**
 * 团购规则
 */
public class TG_ruleActivity extends BaseActivity {
}
