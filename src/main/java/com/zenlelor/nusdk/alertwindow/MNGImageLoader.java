package com.zenlelor.nusdk.alertwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fetches the games list's images on a background thread and keeps them in memory. A displayed
 * image is set on the UI thread, and NAWMngView.imageLoaded is then told once per view.
 */
public class MNGImageLoader
{
	private final Handler uiHandler;
	/**
	 * Keyed by URL. A Future is stored at once, so a second request for the same URL reuses the
	 * pending fetch instead of starting another.
	 */
	private final Map<String, Future<Bitmap>> cache = new HashMap<String, Future<Bitmap>>();
	/**
	 * One daemon thread, so fetches run one at a time in submit order and never keep the process
	 * alive.
	 */
	private final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "MNGImageLoader-fetch");
		t.setDaemon(true);
		return t;
	});

	public MNGImageLoader(Context context)
	{
		uiHandler = new Handler(context.getMainLooper());
	}

	/** Starts fetching the image, unless it is cached or on its way. */
	public synchronized void CacheImage(final String url)
	{
		// After killThreads the pool refuses new tasks, so nothing more is cached.
		if (url == null || cache.containsKey(url) || pool.isShutdown())
			return;
		cache.put(url, pool.submit(() -> AlertWindow.getBitmapFromWeb(url)));
	}

	/** The image if it has arrived, else null. */
	synchronized Bitmap getCachedImage(String url)
	{
		Future<Bitmap> f = (url == null) ? null : cache.get(url);
		try
		{
			// Never blocks: a fetch still running, one that threw or one that was cancelled gives
			// null.
			return (f != null && f.isDone()) ? f.get() : null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** Shows the image in the view once it has arrived (a failed fetch leaves the view empty). */
	public void DisplayImage(final String url, final ImageView view)
	{
		if (url == null || view == null)
			return;
		CacheImage(url);
		final Future<Bitmap> f;
		// Null here when the pool was already shut down before this URL was cached.
		synchronized (this)
		{
			f = cache.get(url);
		}
		if (f == null)
			return;
		// A separate thread waits on the Future, so the caller (getView on the UI thread) never
		// blocks.
		Thread waiter = new Thread("MNGImageLoader")
		{
			@Override
			public void run()
			{
				Bitmap b = null;
				try
				{
					b = f.get();
				}
				catch (Exception e)
				{
					// cancelled by killThreads, or the fetch failed: nothing to show
				}
				final Bitmap bitmap = b;
				uiHandler.post(() -> {
					if (bitmap != null)
						view.setImageBitmap(bitmap);
					NAWMngView.imageLoaded(view);
				});
			}
		};
		waiter.setDaemon(true);
		waiter.start();
	}

	public synchronized void clearMemoryCache()
	{
		// Fetches already running carry on. Only the entries go, so the next request for a URL
		// fetches it again.
		cache.clear();
	}

	public synchronized void killThreads()
	{
		pool.shutdownNow();
	}
}
