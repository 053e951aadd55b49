/*
 * Turns a list of ShopingCarList items into swipeable SlideView rows that show an image, a name,
 * two prices and a quantity. getView wraps each inflated row in a SlideView, sizes the detail area
 * and the image from the screen width, and starts image loading. setImageView and loadImage both
 * rely on the view's tag, the full image URL, to find or check the target ImageView. onScroll and
 * onScrollStateChanged record the visible window and reload its images when the list settles, and
 * onSlide shrinks the previously opened row when another row slides.
 */
package com.evretix.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evretix.View.SlideView;
import com.evretix.common.ShopingCarList;
import com.evretix.shop.R;
import com.evretix.util.Constant;
import com.evretix.util.ImageDownLoader;

import java.util.ArrayList;
import java.util.List;

public class PrivateListingAdapter extends BaseAdapter implements SlideView.OnSlideListener{
	 private static final String TAG = "SlideAdapter";
     /**
      * Row most recently reported as slid open (status 2); onSlide shrinks it when a different row
      * reports a slide.
      */
     private SlideView mLastSlideViewWithStatusOn;
     private LayoutInflater mInflater;
     /**
      * The constructor replaces this default with the caller's list reference, which may be null;
      * getCount handles that case.
      */
     private List<ShopingCarList> mMessageItems = new ArrayList<ShopingCarList>();
     Context context;
     ImageDownLoader imageloader;
     ListView listview;
     /**
      * Visible window from the latest onScroll call, reused by onScrollStateChanged when scrolling
      * stops.
      */
     private int firstVisibleItem;
     private int visibleItemCount;
     /**
      * True until onScroll first sees visible rows, so the first screen of images loads once
      * without waiting for an idle scroll state.
      */
     private boolean isFirstEnter = true;
     public PrivateListingAdapter(Context context,List<ShopingCarList> mMessageItems,ListView listview) {
         this.context = context;
         // Keeps the caller's list itself, so changes the caller makes to it show up here.
         this.mMessageItems = mMessageItems;
         this.listview=listview;
         imageloader=new ImageDownLoader(context);
		mInflater = LayoutInflater.from(context);
     }
     /**
      * Only swaps the backing list; it does not call notifyDataSetChanged.
      */
     public void setmMessageItems(List<ShopingCarList> mMessageItems) {
		this.mMessageItems = mMessageItems;
	}
     public int getCount() {
		// A null list is replaced by an empty one, so the count is 0 instead of a
		// NullPointerException.
		if (mMessageItems == null) {
			mMessageItems = new ArrayList<ShopingCarList>();
		}
		return  mMessageItems.size();
	}
	public Object getItem(int position) {
		return mMessageItems.get(position);
	}
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// The cast holds because every row this adapter returns is a SlideView.
		SlideView slideView = (SlideView) convertView;
		if (slideView == null) {
			View itemView = mInflater.inflate(R.layout.shopingcar_item, null);
			slideView = new SlideView(context);
			slideView.setContentView(itemView);
			// The holder is built after setContentView, so its findViewById lookups run over the
			// inflated row that is now the slide view's content.
			holder = new ViewHolder(slideView);
			slideView.setOnSlideListener(this);
			slideView.setTag(holder);
		} else {
			holder = (ViewHolder) slideView.getTag();
		}
		ShopingCarList item = mMessageItems.get(position);
		// The item keeps a reference to the row now showing it, and shrink closes any slide state
		// the recycled row carried from the item it showed before.
		item.slideView = slideView;
		item.slideView.shrink();
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE); 
		// Sizes come from the display width in pixels: on a 1080-pixel-wide screen the detail area
		// gets 1080/3 = 360 and the square image 1080/5 = 216, with integer division dropping any
		// remainder.
		int width = wm.getDefaultDisplay().getWidth();
		LinearLayout.LayoutParams sp_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);  
		int widths=width/3;
		sp_params.width=widths;
		holder.linxiangqing.setLayoutParams(sp_params);
		
		LinearLayout.LayoutParams sp_params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		int widthss=width/5;
		sp_params2.width=widthss;
		sp_params2.height=widthss;
		holder.image_tu.setLayoutParams(sp_params2);
		String url=Constant.ServerURL+mMessageItems.get(position).getGoods_img();
		// The tag must be set before setImageView, because its callback and loadImage's
		// findViewWithTag both match views by this URL.
		holder.image_tu.setTag(url);
		setImageView(holder.image_tu, url);
		Log.d("asdgfgs", mMessageItems.get(position).getGoods_name());
		holder.shangptitle.setText(mMessageItems.get(position).getGoods_name());
		holder.oldprice.setText(mMessageItems.get(position).getMarket_price());
		holder.newprice.setText(mMessageItems.get(position).getGoods_price());
		holder.num.setText(mMessageItems.get(position).getGoods_number());

		return slideView;
	}
	/**
	 * A cached bitmap is shown at once. Otherwise the view keeps whatever it showed before until
	 * the download callback sets the new bitmap, if the (recycled) view is still tagged with url.
	 */
	private void setImageView(final ImageView imageView, final String url) {
        Bitmap bitmap = imageloader.getBitmapCache(url);
        if(bitmap!=null){
           imageView.setImageBitmap(bitmap);
        }else{
        	// 加载这张图片
     	   imageloader
     			.loadImage(
     					url,
     					new ImageDownLoader.AsyncImageLoaderListener() {
     						@Override
     						public void onImageLoader(Bitmap bitmap) {
     							if(url.equals(imageView.getTag())){
     								imageView.setImageBitmap(bitmap);
     							}
     						}
     					});
        }
	 
	 }
	private static class ViewHolder {
		ImageView bianji ;
		ImageView shouchang ;
		ImageView shanchu ;
		
		ImageView image_tu;
		ImageView image_kuang;
		TextView shangptitle;
		TextView shangpxiangq;
		TextView oldprice;
		TextView newprice;
		TextView num;
		public ViewGroup deleteHolder;
		LinearLayout linxiangqing;
		
	    
		public ViewHolder(View convertView) {
			bianji = (ImageView) convertView.findViewById(R.id.bianji);
			shouchang = (ImageView) convertView.findViewById(R.id.shouchang);
			shanchu = (ImageView) convertView.findViewById(R.id.shanchu);
			image_tu = (ImageView) convertView.findViewById(R.id.image_tu);
			image_kuang = (ImageView) convertView.findViewById(R.id.image_kuang);
			shangptitle = (TextView) convertView.findViewById(R.id.shangptitle);
			shangpxiangq = (TextView) convertView.findViewById(R.id.shangpxiangq);
			
			oldprice = (TextView) convertView.findViewById(R.id.oldprice);
			newprice = (TextView) convertView.findViewById(R.id.newprice);
			num = (TextView) convertView.findViewById(R.id.num);
			linxiangqing = (LinearLayout) convertView.findViewById(R.id.linxiangqing);
			deleteHolder = (ViewGroup) convertView.findViewById(R.id.holder);
		}
	}
	 
	/**
	 * Loads images only when the list comes to rest, using the window saved by the last onScroll.
	 * The class does not implement AbsListView.OnScrollListener, so both scroll methods run only
	 * when another object calls them.
	 */
	public void onScrollStateChanged(ListView view, int scrollState) {
        // 仅当列表静止时才去下载图片
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            loadImage(firstVisibleItem, visibleItemCount);
        }
    }
     public void onScroll(AbsListView view, int firstVisibleItem,
    			int visibleItemCount, int totalItemCount) {
    		this.firstVisibleItem = firstVisibleItem;
    		this.visibleItemCount = visibleItemCount;
    		// 下载的任务应该由onScrollStateChanged里调用，但首次进入程序时onScrollStateChanged并不会调用，
    		// 因此在这里为首次进入程序开启下载任务。
    		if (isFirstEnter && visibleItemCount > 0) {
    			loadImage(firstVisibleItem, visibleItemCount);
    			// Cleared after the first run, so later loads come only from the idle state.
    			isFirstEnter = false;
    		}
    	}
    	/**
    	 * 加载图片
    	 * */
    	private void loadImage(int firstVisibleItem, int visibleItemCount) {
    		// Walks positions first through first+count-1; for example, first 3 and count 4 gives
    		// 3, 4, 5, 6. Each URL is rebuilt exactly as getView tags it, so findViewWithTag can
    		// find the bound ImageView.
    		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
    			String url=Constant.ServerURL+mMessageItems.get(i).getGoods_img();
    			final ImageView imageView = (ImageView) listview.findViewWithTag(url);
    			Bitmap bitmap = imageloader.getBitmapCache(url);
    			if(bitmap!=null){
    				imageView.setImageBitmap(bitmap);
    			}else{
    					// 该图片没有正在下载的任务时才开始加载
    					if (!imageloader.getTaskCollection().containsKey(url)) {
    						// Shows the launcher icon as a placeholder while the download runs.
    						imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_launcher));
    						imageloader.loadImage(url, new ImageDownLoader.AsyncImageLoaderListener() {
    							@Override
    							public void onImageLoader(Bitmap bitmap) {
    								// Sets the bitmap only if the download returned one and the
    								// view still carries this URL.
    								if (imageView != null && bitmap != null && url.equals(imageView.getTag())) {
    									imageView.setImageBitmap(bitmap);
    								}
    							}
    						});
    					}
    				
    			}

    		}
    	}
      /**
    	 * 取消正在下载的任务。
    	 */
    	public void cancelTasks() {
    		// Delegates to the loader, which owns the running download tasks.
    		imageloader.cancelTasks();
    	}
    	
    	
    /**
     * Shrinks the previously opened row whenever a different row reports any slide status. Only
     * status 2 (slid open) makes the reporting row the new one to close later.
     */
    public void onSlide(View view, int status) {
		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();    
		}
		// 2: 已滑开
		if (status == 2) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

}
