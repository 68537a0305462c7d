/*
 * Turns parallel arrays of titles, image URLs and texts into list rows, sized so that four rows
 * fill the list height. The row count follows titles alone, and the other arrays are read at the
 * same index and may be shorter. Each row takes its background from the loader's cache and starts
 * its icon through MNGImageLoader.DisplayImage, which sets the image later on the UI thread.
 */
package com.zenlelor.nusdk.alertwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The rows of the games list: each an image, a title in the title colour and a text. */
public class NAWMngItemsView extends BaseAdapter
{
	private static final int ROWS_PER_SCREEN = 4;

	private final Context context;
	private final MNGImageLoader loader;
	private final String bgUrl;
	private final int bgFlag;
	private final int titleColor;
	private final String[] titles;
	private final String[] images;
	private final String[] texts;
	private final int listW;
	private final int rowH;

	public NAWMngItemsView(Context c, MNGImageLoader imageLoader, String bgUrl, int bgFlag, Integer titleColor, String[] titles, String[] imageUrls, String[] texts, int listW, int listH)
	{
		this.context = c;
		this.loader = imageLoader;
		this.bgUrl = bgUrl;
		this.bgFlag = bgFlag;
		// OR with opaque black forces full alpha, and null gives opaque white; for example
		// 0x336699 becomes 0xFF336699.
		this.titleColor = Color.BLACK | ((titleColor == null) ? 0xFFFFFF : titleColor);
		this.titles = titles;
		this.images = imageUrls;
		this.texts = texts;
		this.listW = listW;
		// For example listH 800 gives 200, and listH 3 gives 0, which is raised to 1 so a row
		// never has zero height.
		this.rowH = Math.max(1, listH / ROWS_PER_SCREEN);
	}

	@Override
	public int getCount()
	{
		// A null titles array shows an empty list.
		return (titles == null) ? 0 : titles.length;
	}

	@Override
	public Object getItem(int position)
	{
		return titles[position];
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is built on each call, and convertView is not reused.
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, rowH));
		// The background is drawn only if the image has already arrived, because getCachedImage
		// returns null while the fetch is still running.
		Bitmap bg = loader.getCachedImage(bgUrl);
		if (bg != null)
			row.setBackgroundDrawable(NAWMngView.getTiledBitmap(bg, bgFlag, listW, rowH));

		ImageView icon = new ImageView(context);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The icon is a rowH by rowH square.
		row.addView(icon, new LinearLayout.LayoutParams(rowH, rowH));
		// A missing entry passes null, and DisplayImage then returns without loading anything.
		loader.DisplayImage(entry(images, position), icon);

		LinearLayout words = new LinearLayout(context);
		words.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(context);
		title.setText(entry(titles, position));
		title.setTextColor(titleColor);
		TextView text = new TextView(context);
		text.setText(entry(texts, position));
		text.setTextColor(Color.WHITE);
		words.addView(title);
		words.addView(text);
		// Width 0 with weight 1 gives the text column all the width left over after the icon.
		row.addView(words, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return row;
	}

	private static String entry(String[] a, int i)
	{
		// Null or shorter arrays give null instead of throwing.
		return (a == null || i >= a.length) ? null : a[i];
	}
}
