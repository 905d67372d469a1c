/*
 * Binds a list of Twitt items to rows of the lista_twitts_adapter layout for a read-only timeline
 * list. The constructor keeps the list and context, then configures the shared ImageLoader
 * singleton with a disc cache, a weak memory cache and default display options. getView later uses
 * that singleton and the same options to load each row's avatar asynchronously. Row styling
 * depends on position: the first row, the last row and the middle rows each get their own
 * background, margins and divider visibility.
 */
package com.mibelia.tvimc.Adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mibelia.tvimc.Objects.Twitt;
import com.mibelia.tvimc.R;
import com.mibelia.tvimc.Utilities.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.List;

public class TTimelineAdapter extends ArrayAdapter<Twitt> {

	private Context context;
	/**
	 * Same list passed to super; getView compares positions against its size to find the last row,
	 * so the adapter and this field must stay the same list.
	 */
	private List<Twitt> twitts;
	private DisplayImageOptions defaultOptions;

	public TTimelineAdapter(Context context, int textViewResourceId,List<Twitt> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.twitts = objects;

		// Folder for the disc cache, resolved by StorageUtils from the application context.
		File cache = StorageUtils.getOwnCacheDirectory(context.getApplicationContext(),"/MasterChef/.nomedia/");
		
		// Images are kept in both the memory and disc caches, and the stub image tapface shows
		// while an avatar loads.
		defaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory()
		.cacheOnDisc()
		.showStubImage(R.drawable.tapface)
		.build();
		
		// Ten loader threads. Decoded images kept in memory are bounded to 480x800 and held
		// weakly, so the garbage collector can reclaim them, while the disc cache has no size
		// limit.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
		.threadPoolSize(10)
		.memoryCacheExtraOptions(480, 800)
		.memoryCache(new WeakMemoryCache())
		.discCache(new UnlimitedDiscCache(cache))
		.defaultDisplayImageOptions(defaultOptions)
		.build();
		
		// Configures the shared singleton that every displayImage call in getView uses, so this
		// must run before any row is drawn.
		ImageLoader.getInstance().init(config);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Recycled rows are reused as they are; the cast requires the adapter's context to be an
		// Activity.
		if (convertView == null) {
			convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.lista_twitts_adapter, null);
		}

		Twitt twitt = getItem(position);

		ImageView linea_bot = (ImageView) convertView.findViewById(R.id.img_linea_bot);
		RelativeLayout cajaGenreal = (RelativeLayout)convertView.findViewById(R.id.listevent);

		// Every branch sets visibility, background and layout params, because a recycled row keeps
		// whatever its previous position left. A one-item list takes this first branch, so its
		// only row gets the top style, not the bottom one.
		if (position==0) {

			linea_bot.setVisibility(View.VISIBLE);
			cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lista_top_general));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			// The top margin of 20 is passed as raw pixels, unlike the side margins, which go
			// through DpitoPixel.
			params.setMargins((int) Utils.DpitoPixel(10, context),20, (int) Utils.DpitoPixel(10, context), 0);
			cajaGenreal.setLayoutParams(params);
			
		} else if(position==(twitts.size()-1)) {

			linea_bot.setVisibility(View.GONE);
			cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lista_bot_general));
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins((int) Utils.DpitoPixel(10, context), 0, (int) Utils.DpitoPixel(10, context), 0);
			cajaGenreal.setLayoutParams(params);
			
		} else {

			linea_bot.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins((int) Utils.DpitoPixel(10, context), 0, (int) Utils.DpitoPixel(10, context), 0);
			cajaGenreal.setLayoutParams(params);
			cajaGenreal.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lista_center_general));
			
		}

		ImageView img = (ImageView) convertView.findViewById(R.id.imagenFriend);
		// Loads asynchronously; the stub shows in the recycled ImageView until the image arrives.
		ImageLoader.getInstance().displayImage(twitt.getUrlImg(), img, defaultOptions);

		TextView name = (TextView) convertView.findViewById(R.id.twittusername);
		name.setText(twitt.getUserName());

		TextView time = (TextView) convertView.findViewById(R.id.twitttime);
		time.setText(twitt.getTime());
		
		TextView text = (TextView) convertView.findViewById(R.id.twitttext);
		text.setText(twitt.getText());
		
		return convertView;

	}

	/**
	 * Returning false from both methods makes every row non-clickable and non-selectable.
	 */
	@Override
	public boolean isEnabled(int position) { return false; }

	@Override
	public boolean areAllItemsEnabled() { return false; }

}
