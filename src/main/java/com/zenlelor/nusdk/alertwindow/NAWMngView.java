/*
 * Builds a popup panel as a RelativeLayout, with a header image at the top, a scrolling item list
 * below it, and an eight-piece border made of edge strips and corner images read from assets. The
 * constructor caches every image through MNGImageLoader and then asks the loader to display the
 * header. When the static imageLoaded receives the header view, it adds the close button and the
 * optional extra header image. Both of those start at 1×1 px and size themselves from the header
 * in their own onDraw once their flag is cleared. The static m_pThis points at the most recently
 * constructed panel, and the static callback and the nested classes reach the panel through it.
 * Tapping an item opens a view intent or a store action, chosen by the item's type code.
 */
package com.zenlelor.nusdk.alertwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenlelor.nusdk.core.Config;
import com.zenlelor.util.log.UtilLog;

import java.io.IOException;

public class NAWMngView extends RelativeLayout
{
	private ListView m_pMNGlist;
	private Context context;
	private NAWMngItemsView m_pMNGListadapter;
	public MNGImageLoader imageLoader;
	
	/**
	 * Passed unchanged to NAWMngItemsView, both in the constructor and in resetDim.
	 */
	private int m_nBGFlag;
	/**
	 * Parallel arrays indexed by list position; mngItemClicked reads typeData and infoData at the
	 * clicked position, so they must be at least as long as the adapter's item list.
	 */
	private String[] titleData;
	private String[] imageData;
	private String[] textData;
	private String[] infoData;
	private Integer[] typeData;
	private Integer gameTitleColor;
	/**
	 * List size in pixels, derived from the percentage arguments and passed to the adapter for
	 * item layout.
	 */
	private int m_nListW;
	private int m_nListH;
	private ImageView headerView = null;
	private MNGImageView headerExtraView = null;
	boolean wasImageHeaderLoaded = false;
	private String m_strHeaderImage = null;
	private String m_strHeaderExtraImage = null;
	private String m_strBgImage = null;
	private MNGButton m_pCloseButton;
	/**
	 * Flags for getTiledBitmap; any other value, including TILE_NONE, takes the default branch and
	 * is not tiled.
	 */
	private final static int TILE_Y = 0;
	private final static int TILE_X = 1;
	private final static int TILE_XY = 2;
	private final static int TILE_NONE = 3;
	/**
	 * Margin in pixels that keeps the header and the list inside the border strips.
	 */
	private static int BORDER_WIDTH = 3;
	/**
	 * Inset in pixels for the edge strips, so they stop where the corner images begin.
	 */
	private static int BORDER_CORNER_WIDTH = 16;
	private Bitmap border_up = null;
	private Bitmap border_down = null;
	private Bitmap border_left = null;
	private Bitmap border_right = null;
	private Bitmap border_corner_lUp = null;
	private Bitmap border_corner_lDown = null;
	private Bitmap border_corner_rUp = null;
	private Bitmap border_corner_rDown = null;
	/**
	 * Overwritten by every constructor call, so imageLoaded and the nested views always act on the
	 * newest panel.
	 */
	private static NAWMngView m_pThis = null;
	
	public NAWMngView(Context c, String hImage, String eImage, String bgImage, Integer gTitleColor, Integer[] type, String[] title, String[] url, String[] text, String[] info, int bgFlag, float w, float h)
	{
		super(c);
		m_pThis = this;
		m_strHeaderImage = hImage;
		m_strHeaderExtraImage = eImage;
		context = c;
		gameTitleColor = gTitleColor;
		typeData = type;
		titleData = title;
		imageData = url;
		textData = text;
		infoData =  info;
		imageLoader = new MNGImageLoader(context);
		m_strBgImage = bgImage;
		m_nBGFlag = bgFlag;
		
		// w and h are percentages of the screen size
		float wPer =  (w / 100.0f);
		// Example: w = 80 on a 1080 px wide screen gives wPer 0.8 and viewWidth 864; the int cast
		// truncates any fraction.
		float hPer =  (h / 100.0f);
		
		// get the display metrics and set the list view height and width
		DisplayMetrics metrics = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int viewWidth = (int) (metrics.widthPixels * wPer);
		int viewHeight = (int) (metrics.heightPixels * hPer);

		// set member variables for widths for item view layout
		m_nListW = viewWidth;
		m_nListH = viewHeight;
		
		// the imageLoader caches the images locally for fast re-use in list view
		imageLoader.CacheImage(m_strHeaderImage);
		
		// if the user has set a header extra image then it will also be in the list of images
		if(m_strHeaderExtraImage != null)
		{
			imageLoader.CacheImage(m_strHeaderExtraImage);
		}
		//////////////////////////////////////////////////
		
		//////// Cache Items - for faster loading of the list items and their images
		imageLoader.CacheImage(m_strBgImage);
		
		// Each item image is queued for caching up front, so the list rows can show them quickly.
		for(int i = 0; i < imageData.length; i++)
		{
			imageLoader.CacheImage(imageData[i]);
		}
		//////////////////////////////////////////////////
		
		// init close button instance; it is added once the header image has loaded
		m_pCloseButton = new MNGButton(context, "mng_close_off", "mng_close_on");
		// The header takes id 1 because the list's BELOW rule refers to it; the button's tag
		// matches its id.
		m_pCloseButton.setId(2);
		m_pCloseButton.setTag(2);
		m_pCloseButton.setOnClickListener(new MNGButtonListener());
		
	    ////////// Set up image header view
		headerView = new ImageView(context);
		// FIT_XY stretches the header to the full width set by MATCH_PARENT, minus the border
		// margins.
		headerView.setScaleType(ImageView.ScaleType.FIT_XY);
		headerView.setId(1);
		m_pThis.addView(headerView);
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lay.setMargins(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, 0);
		headerView.setLayoutParams(lay);

		
		///////// Set up extra header image if there is any
		if(m_strHeaderExtraImage != null)
		{
			// Created here but added to the layout only in imageLoaded, after the header image has
			// arrived.
			headerExtraView = new MNGImageView(context);
			headerExtraView.setScaleType(ImageView.ScaleType.FIT_XY);
			headerExtraView.setId(3);
		}
		//////////////////////////////////////////////////
		
		// now display the header image
		imageLoader.DisplayImage(m_strHeaderImage, headerView);
		
		// only if extra image - then also load the extra header image
		if(m_strHeaderExtraImage != null)
		{
			imageLoader.DisplayImage(m_strHeaderExtraImage, headerExtraView);
		}
		
		// Set up parameters that will set the list view to get placed below the header view
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Places the list under the header, using the header id set above.
		p.addRule(RelativeLayout.BELOW, headerView.getId());
		p.setMargins(BORDER_WIDTH, 0, BORDER_WIDTH, BORDER_WIDTH);
		

		
		///////// Init list view and add it to the parent mng view
		m_pMNGlist = new ListView(context);
		m_pMNGlist.setScrollbarFadingEnabled(false);                                
		m_pMNGlist.setLayoutParams(p);
		m_pMNGlist.setId(3);
		
		// Init the new list view adapter class and pass the game title color, headers, and such
		m_pMNGListadapter = new NAWMngItemsView(context, imageLoader, m_strBgImage, m_nBGFlag, gameTitleColor, titleData, imageData, textData, m_nListW, m_nListH);
		
		// set default formats for list view
		m_pMNGlist.setDividerHeight(5);
		m_pMNGlist.setScrollingCacheEnabled(false);
		m_pMNGlist.setVerticalFadingEdgeEnabled(false);
		m_pMNGlist.setFocusable(false);
		m_pMNGlist.setCacheColorHint(0);
		
		// set the custom list view adapter to the list view
		m_pMNGlist.setAdapter(m_pMNGListadapter);
		
		// now add the list view to the mng view
		m_pThis.addView(m_pMNGlist);
		
		// add listener to handle an item being clicked
		m_pMNGlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mngItemClicked(position);				
			}
		});
		
		// Any failure here, such as a missing asset or a drawable that is not a BitmapDrawable, is
		// swallowed. Borders loaded before the failure are kept, the rest stay null, and their
		// ImageViews then show nothing.
		try
		{
			////////////// Set up border images and layout
			BitmapDrawable bitmapDrawableRef = (BitmapDrawable)Drawable.createFromStream(c.getAssets().open("mng_up.png"), null);
			border_up = bitmapDrawableRef.getBitmap();
			bitmapDrawableRef = (BitmapDrawable)Drawable.createFromStream(c.getAssets().open("mng_down.png"), null);
			border_down = bitmapDrawableRef.getBitmap();
			bitmapDrawableRef = (BitmapDrawable)Drawable.createFromStream(c.getAssets().open("mng_left.png"), null);
			border_left = bitmapDrawableRef.getBitmap();
			bitmapDrawableRef = (BitmapDrawable)Drawable.createFromStream(c.getAssets().open("mng_right.png"), null);
			border_right = bitmapDrawableRef.getBitmap();
			bitmapDrawableRef = (BitmapDrawable)Drawable.createFromStream(c.getAssets().open("mng_left_up_corner.png"), null);
			border_corner_lUp = bitmapDrawableRef.getBitmap();
			bitmapDrawableRef = (BitmapDrawable)Drawable.createFromStream(c.getAssets().open("mng_left_down_corner.png"), null);
			border_corner_lDown = bitmapDrawableRef.getBitmap();
			bitmapDrawableRef = (BitmapDrawable)Drawable.createFromStream(c.getAssets().open("mng_right_up_corner.png"), null);
			border_corner_rUp = bitmapDrawableRef.getBitmap();
			bitmapDrawableRef = (BitmapDrawable)Drawable.createFromStream(c.getAssets().open("mng_right_down_corner.png"), null);
			border_corner_rDown = bitmapDrawableRef.getBitmap();
		}
		catch(Exception e)
		{
			
		}
		
		///// set up border images
		// top
		ImageView bUp = new ImageView(context);
		bUp.setImageBitmap(border_up);
		bUp.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams topParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Inset by the corner width on both ends, so the strip runs between the two corner images
		// instead of under them.
		topParams.setMargins(BORDER_CORNER_WIDTH, 0, BORDER_CORNER_WIDTH, 0);
		bUp.setLayoutParams(topParams);
		m_pThis.addView(bUp);
		
		// bottom
		ImageView bDown = new ImageView(context);
		bDown.setImageBitmap(border_down);
		bDown.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams bottomParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bottomParams.setMargins(BORDER_CORNER_WIDTH, 0, BORDER_CORNER_WIDTH, 0);
		bDown.setLayoutParams(bottomParams);
		m_pThis.addView(bDown);
		
		// left
		ImageView bLeft = new ImageView(context);
		bLeft.setImageBitmap(border_left);
		bLeft.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftParams.setMargins(0, BORDER_CORNER_WIDTH, 0, BORDER_CORNER_WIDTH);
		bLeft.setLayoutParams(leftParams);
		m_pThis.addView(bLeft);
		
		// right
		ImageView bRight = new ImageView(context);
		bRight.setImageBitmap(border_right);
		bRight.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightParams.setMargins(0, BORDER_CORNER_WIDTH, 0, BORDER_CORNER_WIDTH);
		bRight.setLayoutParams(rightParams);
		m_pThis.addView(bRight);
		
		// left up
		ImageView bLUp = new ImageView(context);
		RelativeLayout.LayoutParams leftTopParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftTopParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftTopParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bLUp.setLayoutParams(leftTopParams);
		// CENTER draws the corner bitmap at its own size without scaling.
		bLUp.setScaleType(ImageView.ScaleType.CENTER);
		bLUp.setImageBitmap(border_corner_lUp);
		m_pThis.addView(bLUp);
		
		// left bottom
		ImageView bLDown = new ImageView(context);
		bLDown.setScaleType(ImageView.ScaleType.CENTER);
		// Added before its layout params are set; setLayoutParams afterwards still applies the
		// corner rules.
		m_pThis.addView(bLDown);
		RelativeLayout.LayoutParams leftBottomParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftBottomParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bLDown.setLayoutParams(leftBottomParams);
		bLDown.setImageBitmap(border_corner_lDown);
		
		// right up
		ImageView bRUp = new ImageView(context);
		bRUp.setScaleType(ImageView.ScaleType.CENTER);
		m_pThis.addView(bRUp);
		RelativeLayout.LayoutParams rightTopParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightTopParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightTopParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bRUp.setLayoutParams(rightTopParams);
		bRUp.setImageBitmap(border_corner_rUp);
		
		// right bottom
		ImageView bRDown = new ImageView(context);
		bRDown.setScaleType(ImageView.ScaleType.CENTER);
		m_pThis.addView(bRDown);
		RelativeLayout.LayoutParams rightBottomParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightBottomParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bRDown.setLayoutParams(rightBottomParams);
		bRDown.setImageBitmap(border_corner_rDown);
	}
	
	Drawable normal = null;
	
	////////// Resetting constraints for the layout
	public void resetDim()
	{
		ImageView header = headerView;
		RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lay.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lay.setMargins(BORDER_WIDTH, BORDER_WIDTH, BORDER_WIDTH, 0);
		header.setLayoutParams(lay);

		/// close button
		m_pCloseButton.paramsSet = false;
	
		// extra header image
		if(headerExtraView != null)
			headerExtraView.paramsSetExtraHeader = false;
		
		// set up parameters
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.BELOW, header.getId());
		p.setMargins(BORDER_WIDTH, 0, BORDER_WIDTH, BORDER_WIDTH);
		m_pMNGlist.setLayoutParams(p);
		
	    m_pMNGListadapter = new NAWMngItemsView(context, imageLoader, m_strBgImage, m_nBGFlag, gameTitleColor, titleData, imageData, textData, m_nListW, m_nListH);
		m_pMNGlist.setAdapter(m_pMNGListadapter);
	}
	
	/**
	 * Reacts only when the loaded view is the current panel's header; all other images are
	 * ignored. Clearing paramsSet first means the button sizes itself from the header's height on
	 * its first draw after being added.
	 */
	public static void imageLoaded(ImageView image)
	{
		if(image == m_pThis.headerView)
		{
			/// close button
			m_pThis.m_pCloseButton.paramsSet = false;

			m_pThis.addView(m_pThis.m_pCloseButton);
			if(m_pThis.headerExtraView != null)
			{
				m_pThis.addView(m_pThis.headerExtraView);
				m_pThis.headerExtraView.paramsSetExtraHeader = false;
			}
			
		}
	}
	
	/**
	 * The first group of market codes opens infoData as a URI with ACTION_VIEW. The second code
	 * sends a custom action carrying infoData as a product extra, and if that start fails it only
	 * logs. Any other type code does nothing.
	 */
	private void mngItemClicked(int position) {
		if(typeData[position] == Config.eMarket.Google.getId() || typeData[position] == Config.eMarket.Amazon.getId() || typeData[position] == Config.eMarket.Tmobile.getId())
		{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(infoData[position]));
			context.startActivity(i);				
		}
		else if(typeData[position] == Config.eMarket.Nook.getId())
		{
			try
			{
				Intent i = new Intent();
				i.setAction("com.bn.sdk.shop.details");
				i.putExtra("product_details_ean", infoData[position]);
				context.startActivity(i);
			}
			catch(Exception e)
			{
				UtilLog.i("NAW_DEBUG", "MNG LIST - This phone is not a nook, install on proper phone or change mng list from NU-SDK Servers.");
			}
		}
	}
	
	/**********************************************************
	 * Close button of the mng view
	 **********************************************************/
	private static class MNGButton extends Button
	{
		Drawable pressed = null;
		Drawable normal = null;
		RelativeLayout.LayoutParams lp = null;
		boolean paramsSet = true;
		/**
		 * Loads closeUp and closeDown plus ".png" from assets, falling back to built-in names when
		 * an argument is null or empty. If either load throws, both drawables are cleared and the
		 * button gets no background. The 20×20 size is replaced with 1×1 before the params are
		 * applied, so the button stays nearly invisible until onDraw resizes it.
		 */
		public MNGButton(Context c, String closeUp, String closeDown)
		{
			super(c);
			lp = new RelativeLayout.LayoutParams (20, 20);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			
			try
			{	
				if(closeDown != null && closeDown.length() > 0)
				   pressed = Drawable.createFromStream(c.getAssets().open(closeDown + ".png"), null);
				else
				   pressed = Drawable.createFromStream(c.getAssets().open("NUSDK_close_down.png"), null);
				
				if(closeUp != null && closeUp.length() > 0)
				   normal = Drawable.createFromStream(c.getAssets().open(closeUp + ".png"), null);
				else
				   normal = Drawable.createFromStream(c.getAssets().open("NUSDK_close_normal.png"), null);
			}
			catch (IOException e) 
			{
				pressed = null;
				normal = null;
				e.printStackTrace();
			}
			if(pressed == null || normal == null)
			{
				setBackgroundDrawable(null);
			}
			else
			{
				setBackgroundDrawable(normal);
			}
			lp.width = 1;
			lp.height = 1;
			setLayoutParams(lp);
		}
		
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			// Runs once after imageLoaded or resetDim clears the flag. Example: a header 120 px
			// high gives a button of 90×90 px (120*3/4), aligned to the top right.
			if(!paramsSet)
			{
				paramsSet = true;
				int h = m_pThis.headerView.getHeight();
				
				lp.width = h*3/4;
				lp.height = h*3/4;
				setLayoutParams(lp);
			}
			
			// The background is swapped on every draw to match the pressed state, but only when
			// both images were loaded.
			if(pressed != null && normal != null)
			{
				if(isPressed())
				{		
					setBackgroundDrawable(pressed);
				}
				else
				{
					setBackgroundDrawable(normal);
				}
			}
		}
	}
	
	private static class MNGButtonListener implements OnClickListener
	{
		public void onClick(View v) 
		{
			// The close button hides the panel through AlertWindow.
			AlertWindow.hideMngView();
		}
	}
	
	/**
	 * TILE_Y and TILE_X draw the source into a new bitmap of fixed size. Example: a 10×20 image
	 * with TILE_Y and h = 100 becomes a 10×100 bitmap holding five vertical repeats. TILE_XY
	 * returns a drawable that repeats both ways across whatever bounds it is later given. The
	 * default branch returns the bitmap untiled.
	 */
	public static BitmapDrawable getTiledBitmap(Bitmap b, int flag, int w, int h) 
	{		
		BitmapDrawable bd;
		
		switch(flag)
		{
		case TILE_Y:
			bd = new BitmapDrawable(b);
			int intrinsicWidth = bd.getIntrinsicWidth();
			
			Rect bounds = new Rect(0, 0, intrinsicWidth, h);
			bd.setTileModeY(Shader.TileMode.REPEAT);
			bd.setBounds(bounds);
			// The new bitmap uses the same pixel config as the source image.
			Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(),bd.getBitmap().getConfig());
			Canvas canvas = new Canvas(bitmap);
			bd.draw(canvas);
			bd = new BitmapDrawable(bitmap);
			break;
			
		case TILE_X:
			bd = new BitmapDrawable(b);
			int intrinsicHeight = bd.getIntrinsicHeight();
			
			// w is used only here; TILE_Y keeps the image's own width and uses only h.
			Rect bounds1 = new Rect(0, 0, w, intrinsicHeight);
			bd.setTileModeX(Shader.TileMode.REPEAT);
			bd.setBounds(bounds1);
			Bitmap bitmap1 = Bitmap.createBitmap(bounds1.width(), bounds1.height(),bd.getBitmap().getConfig());
			Canvas canvas1 = new Canvas(bitmap1);
			bd.draw(canvas1);
			bd = new BitmapDrawable(bitmap1);
			break;
			
		case TILE_XY:
			bd = new BitmapDrawable(b);
			bd.setTileModeX(Shader.TileMode.REPEAT);
			bd.setTileModeY(Shader.TileMode.REPEAT);
			break;
			
		default:
			bd = new BitmapDrawable(b);
			break;
		}
		return bd;
	}
	
	public void clearCache() 
	{
        imageLoader.clearMemoryCache();
    }
	public void shutDownThreads()
	{
		imageLoader.killThreads();
	}
	/**
	 * Extra header image pinned to the top-left, kept at 1×1 px until its flag is cleared. On the
	 * next draw it takes half the header's width and the header's full height; for example, a
	 * 600×120 header gives 300×120.
	 */
	private static class MNGImageView extends ImageView
	{
		 RelativeLayout.LayoutParams layExtra = null;
		 boolean paramsSetExtraHeader = true;
		 
		public MNGImageView(Context context) {
			super(context);
			// The width of 15 is replaced by 1 two lines below, before the params are applied.
			layExtra = new RelativeLayout.LayoutParams(15, LayoutParams.WRAP_CONTENT);
			layExtra.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			layExtra.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layExtra.width = 1;
			layExtra.height = 1;
			setLayoutParams(layExtra);
		}
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
			if(!paramsSetExtraHeader)
			{
				paramsSetExtraHeader = true;
				int widthHeader = m_pThis.headerView.getWidth();
				int heightHeader = m_pThis.headerView.getHeight();
				layExtra.width = widthHeader/2;
				layExtra.height = heightHeader;
				setLayoutParams(layExtra);
			}
		}
	}
}
