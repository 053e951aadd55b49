/*
 * Shows a fragment with four maker rows. onCreateView inflates its layout, then onActivityCreated
 * finds the rows through the host activity and sends their clicks to onClick. Three rows open
 * MakerOrderActivity with an action extra, while the goods row clicks the host's search view
 * instead.
 */
package com.evretix.Vip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evretix.shop.R;

public class GoSelectFragment1 extends Fragment implements View.OnClickListener{
    /**
     * These are declared as View, and the four rows are cast to LinearLayout when looked up.
     * rootView holds the view returned from onCreateView.
     */
    View rootView,raw_maker,goods_maker,idea_maker,drawing_maker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.vip_gofragment1, container, false);
        return rootView;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The lookups go through getActivity() rather than rootView, so they only find the rows
        // once this fragment's view is attached to the host, which is why they run here and not in
        // onCreateView. A view with the same id elsewhere in the host could be found first.
        goods_maker=(LinearLayout)getActivity().findViewById(R.id.goods_maker);
        idea_maker=(LinearLayout)getActivity().findViewById(R.id.idea_maker);
        raw_maker=(LinearLayout)getActivity().findViewById(R.id.raw_maker);
        drawing_maker=(LinearLayout)getActivity().findViewById(R.id.drawing_maker);
        goods_maker.setOnClickListener(this);
        idea_maker.setOnClickListener(this);
        raw_maker.setOnClickListener(this);
        drawing_maker.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each row but the goods row opens MakerOrderActivity; only the "action" extra ("idea",
        // "raw" or "drawing") tells that screen which row was chosen. The goods row lists the goods
        // through the host's search; a goods' detail page opens its "goods" order.
        switch (v.getId()) {
            case R.id.goods_maker:
                // performClick runs the host's own click handler for its search view. The host
                // layout must contain R.id.search, because otherwise findViewById returns null and
                // this line throws.
                getActivity().findViewById(R.id.search).performClick();
                break;
            case R.id.idea_maker:
                Intent intent1 = new Intent(getActivity(), MakerOrderActivity.class);
                intent1.putExtra("action","idea");
                startActivity(intent1);
                break;
            case R.id.raw_maker:
                Intent intent2 = new Intent(getActivity(), MakerOrderActivity.class);
                intent2.putExtra("action","raw");
                startActivity(intent2);
                break;
            case R.id.drawing_maker:
                Intent intent3 = new Intent(getActivity(), MakerOrderActivity.class);
                intent3.putExtra("action","drawing");
                startActivity(intent3);
                break;
        }
    }
}
