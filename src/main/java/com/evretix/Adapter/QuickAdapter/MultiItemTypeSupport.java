/*
 * Defines, for each position and item, the layout id and view type, plus the number of view types.
 */
package com.evretix.Adapter.QuickAdapter;

public interface MultiItemTypeSupport<T>
{
	int getLayoutId(int position, T t);

	int getViewTypeCount();

	int getItemViewType(int postion, T t);

}
