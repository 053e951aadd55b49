/*
 * Base FragmentActivity that wires up a shared title bar, made of a left button, a title, two
 * right buttons and a loading bar, found by fixed view ids in the subclass layout. Subclasses call
 * an initTitleBar variant after setContentView. It looks up the views, registers this activity as
 * their click listener, and shows or hides each part, with drawable id 0 meaning hidden. onClick
 * is empty here, so subclasses override it to react to the buttons, and the progress-bar methods
 * work only after initTitleBar has run.
 */
package com.evretix.Activity;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evretix.shop.R;

/**
 * 带标题栏和加载进度条的基础 Activity。
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

    public RelativeLayout rl_titlebar;
    public ImageButton ib_Left;
    public TextView tv_Title;
    public ImageButton ib_Right_one;
    public ImageButton ib_Right_tow;
    public ProgressBar pb_Loading;

  /**
   * 优化findViewById,避免强制转换
   */
  protected <T extends View> T findView(final int Id) {
    View v = findViewById(Id);
    // The cast is unchecked, so a mismatched type fails with ClassCastException where the caller
    // assigns the result.
    return (T) v;
  }

  /**
   * 初始化TILE控件
   */
  public void initTitleBar(int leftdrawableId, String title) {
    initView();
    // Only the empty string hides the title; a null title leaves it visible.
    tv_Title.setVisibility("".equals(title) ? View.GONE : View.VISIBLE);
    tv_Title.setText(title);
    if (leftdrawableId == 0) {
      ib_Left.setVisibility(View.GONE);
    } else {
      Drawable leftdrawable = getResources().getDrawable(leftdrawableId);
      ib_Left.setVisibility(View.VISIBLE);
      ib_Left.setImageDrawable(leftdrawable);
    }
  }

  /**
   * 初始化TILE控件
   */
  public void initTitleBar(int leftdrawableId, String title,
      int rightone_drawableId, int righttow_drawableId) {
    initView();
    ib_Left.setVisibility(leftdrawableId == 0 ? View.GONE : View.VISIBLE);
    if (leftdrawableId != 0) {
      ib_Left.setImageDrawable(getResources().getDrawable(leftdrawableId));
    }
    tv_Title.setVisibility("".equals(title) ? View.GONE : View.VISIBLE);
    tv_Title.setText(title);
    if (rightone_drawableId == 0) {
      ib_Right_one.setVisibility(View.GONE);
    } else {
      ib_Right_one.setVisibility(View.VISIBLE);
      ib_Right_one.setImageDrawable(getResources().getDrawable(rightone_drawableId));
    }
    if (righttow_drawableId == 0) {
      ib_Right_tow.setVisibility(View.GONE);
    } else {
      ib_Right_tow.setVisibility(View.VISIBLE);
      ib_Right_tow.setImageDrawable(getResources().getDrawable(righttow_drawableId));
    }
  }

  /**
   * 初始化TILE控件
   */
  private void initView() {
    rl_titlebar = (RelativeLayout) findViewById(R.id.rl_titlebar);
    ib_Left = (ImageButton) findViewById(R.id.tv_Left);
    tv_Title = (TextView) findViewById(R.id.tv_Title);
    ib_Right_one = (ImageButton) findViewById(R.id.tv_Right_one);
    ib_Right_tow = (ImageButton) findViewById(R.id.tv_Right_tow);
    pb_Loading = (ProgressBar) findViewById(R.id.pb_Loading);
    ib_Left.setOnClickListener(this);
    ib_Right_one.setOnClickListener(this);
    ib_Right_tow.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {

  }

  /**
   * pb_Loading stays null until initTitleBar runs, so calling this first throws
   * NullPointerException; the same holds for hideProgressBar.
   */
  public void showProgressBar() {
    pb_Loading.setVisibility(View.VISIBLE);
  }

  public void hideProgressBar() {
    pb_Loading.setVisibility(View.GONE);
  }
}
