package com.evretix.Fragment;

import com.evretix.Activity.BaseActivity;

/**
 * 设置
 */
public class SettingFragment extends BaseActivity {
}
