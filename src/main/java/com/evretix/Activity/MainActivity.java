/*
 * Hosts the main screen: a drawer layout holding a home fragment plus left and right drawer
 * fragments taken from the layout, under a title bar whose left button toggles the left drawer and
 * whose two right buttons open search and the shopping cart. The left button's icon follows the
 * left drawer, showing back while it is open and menu while it is closed; both the click handler
 * and the drawer listener keep it in step. isForeground tracks whether the activity is resumed.
 * Back presses go to a listener set through setmBackPressed, and registerMessageReceiver registers
 * a receiver for MESSAGE_RECEIVED_ACTION broadcasts.
 */
package com.evretix.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.evretix.Fragment.PlaceholderFragment;
import com.evretix.jpush.ExampleUtil;
import com.evretix.shop.R;

public class MainActivity extends BaseActivity {
    /**
     * True only between onResume and onPause; it is static, so other classes can read it without a
     * reference to the activity.
     */
    public static boolean isForeground = false;

    private FragmentManager mFragmentManager;
    private DrawerLayout mDrawerLayout;
    private Fragment mFragment;
    private PlaceholderFragment mPlaceholderFragment;
    public Fragment ft_index;// 首页Fragment
    public Fragment ft_left;// 抽屉左侧Fragment
    public Fragment ft_right;// 抽屉右侧Fragment
    private BackPressed mBackPressed;
    public static final String MESSAGE_RECEIVED_ACTION = "com.evretix.shop.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    private MessageReceiver mMessageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initTitleBar(R.drawable.menu, "月牙白商城", R.drawable.sousuot, R.drawable.index_car);
        mFragmentManager = getSupportFragmentManager();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.gradient_line, Gravity.START);
        mDrawerLayout.setDrawerShadow(R.drawable.reverse_gradient_line, Gravity.END);

        // The three fragments are declared in the layout, so they can be found right after
        // setContentView; their views are the drawer views compared in the listener and passed to
        // isDrawerOpen.
        ft_index = mFragmentManager.findFragmentById(R.id.ft_index);
        ft_left = mFragmentManager.findFragmentById(R.id.ft_left);
        ft_right = mFragmentManager.findFragmentById(R.id.ft_right);

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Only the left drawer changes the title-bar icon; opening or closing the right
                // drawer leaves it as it is.
                if (ft_left.getView() == drawerView) {
                    ib_Left.setImageDrawable(getResources().getDrawable(R.drawable.back));
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (ft_left.getView() == drawerView) {
                    ib_Left.setImageDrawable(getResources().getDrawable(R.drawable.menu));
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_Left:
                // The right drawer is closed first, so it is always closed after a click on the
                // left button.
                if (mDrawerLayout.isDrawerOpen(ft_right.getView())) {
                    mDrawerLayout.closeDrawer(Gravity.END);
                }
                if (mDrawerLayout.isDrawerOpen(ft_left.getView())) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                    ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.menu));
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                    ((ImageView) v).setImageDrawable(getResources().getDrawable(R.drawable.back));
                }
                break;
            case R.id.tv_Right_one:
                // 打开搜索
                Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                MainActivity.this.startActivity(intent);
                break;
            case R.id.tv_Right_tow:
                // 打开购物车
                Intent intent2 = new Intent(MainActivity.this, ShopingCar.class);
                intent2.putExtra("gw", "gwc");
                MainActivity.this.startActivity(intent2);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // When no listener is set the back press is dropped, because super.onBackPressed is not
        // called, so the activity does not close on back.
        if (mBackPressed != null) {
            mBackPressed.onBackPressed();
        }
    }

    // Receives MESSAGE_RECEIVED_ACTION broadcasts
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is ignored. The message, and the extras when they are not empty,
            // are gathered into showMsg as "message : ..." and "extras : ..." lines.
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String messge = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                StringBuilder showMsg = new StringBuilder();
                showMsg.append(KEY_MESSAGE + " : " + messge + "\n");
                if (!ExampleUtil.isEmpty(extras)) {
                    showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
                }
            }
        }
    }


    /**
     * Each call creates and registers a new receiver with high filter priority for
     * MESSAGE_RECEIVED_ACTION, replacing the reference kept in mMessageReceiver.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    /**
     * Implemented by whatever should handle back presses on this screen; onBackPressed forwards
     * each press to the instance set through setmBackPressed.
     */
    public interface BackPressed {
        public void onBackPressed();
    }

    public void setmBackPressed(BackPressed mBackPressed) {
        this.mBackPressed = mBackPressed;
    }

}
