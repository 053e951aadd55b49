/*
 * Shows a title passed in the fragment arguments and exposes a static handler through which other
 * code can hand it a list of string maps.
 */
package com.evretix.Fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evretix.shop.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MyFragment extends Fragment {
	public static final String TAG = "MyFragment";
	String back;
	HashMap<String, String> map;
	ArrayList<HashMap<String, String>> list2;
	ListView list_left;
	private String str;
	static Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so layout parameters from a container are not applied to
		// the root view.
		View view = inflater.inflate(R.layout.myfragment, null);
		return view;
	}

	public static Handler Handler;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		list_left = (ListView) getActivity().findViewById(R.id.list_left);
		TextView tv_title = (TextView) getActivity()
				.findViewById(R.id.tv_title);
		Bundle bund = getArguments();
		// Arguments must be set with a "MyFragment" key; with no arguments set, bund is null and
		// this line throws.
		str = bund.getString("MyFragment");
		tv_title.setText(str);
		// Replaced on every onActivityCreated. A sender's bundle must hold a parcelable list
		// "list" whose first element is the map list kept in list2. Only this field is assigned,
		// not the lowercase handler.
		Handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Bundle bund = msg.getData();
				ArrayList list = bund.getParcelableArrayList("list");
				list2 = (ArrayList<HashMap<String, String>>) list.get(0);
			}
		};
	}
}
