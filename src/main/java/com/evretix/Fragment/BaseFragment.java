/*
 * Base for fragments that inflate the layout chosen by the subclass and then let the subclass bind
 * its views. onCreateView assigns rootView before calling initView, so findView works inside
 * initView. switFragment swaps the visible child fragment and records the new one in mFragment.
 */
package com.evretix.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment implements OnClickListener{
	protected FragmentManager mFragmentManager;
	protected Fragment mFragment;
	protected View rootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// rootView must be set before initView runs, because findView reads it.
		rootView = inflater.inflate(onLayoutId(), container,false); 
		initView();
		return rootView;
	} 
	public @Override
	void onClick(View v) {
		
	}
	public abstract int onLayoutId();
	public abstract void initView();
	@SuppressWarnings("unchecked")
	protected <T extends View> T findView(int Id) {
		View v = rootView.findViewById(Id);
		return (T) v;
	}
	/**
	 * mFragmentManager is not assigned here, so a subclass must set it first. If to is already
	 * mFragment, the transaction is begun but never committed. Otherwise to is added into
	 * container Id on first use, or shown if it was added earlier, and from is hidden either way.
	 */
	void switFragment(Fragment from, Fragment to, int Id) {
		FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
		if (mFragment != to) {
			mFragment = to;
			if (!to.isAdded()) {
				mTransaction.hide(from).add(Id, to).commit();
			} else {
				mTransaction.hide(from).show(to).commit();
			}
		}
	}
}
