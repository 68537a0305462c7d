/*
 * Shows the progress of a visible update and gathers the user's answers through static state. The
 * worker calls init, then startBusyActivity, then the static setters. Each setter writes volatile
 * fields, and refresh posts show() to the main thread, which redraws only while an instance
 * exists. Values set before onCreate are therefore drawn when the screen appears. Buttons answer
 * through locationSet, confirmOK and the listener, and stop finishes the screen.
 */
package com.zenlelor.nusdk.livetuning;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenlelor.util.LocalizedString.LocalizedStringManager;

/**
 * The busy-state screen of a visible live tuning update: title, state text, progress, the choice
 * of internal or external storage, a confirm button at the end, the error and remove-USB dialogs.
 * The update's worker thread calls the static methods: they keep the values and post the display
 * to the main thread, so they may come before the screen exists. The worker waits on the
 * volatile flags that the buttons set.
 */
public class BusyStateActivity extends Activity
{
	public enum eNLTStates
	{
		CHECK_UPDATES, DOWNLOAD, INSTALL, ERROR, COMPLETE
	}

	/** The layout and view ids of the screen. */
	public static class BusyStateConfigInfo
	{
		/**
		 * These resource ids are used with findViewById in onCreate and show, so each one must
		 * exist in the given layout.
		 */
		final int layout, titleTv, infoTv, actionTv, progressTextTv, iconIv, progressBar, hLayout, btnInternal, btnExternal, btnConfirm;

		public BusyStateConfigInfo(int layout, int titleTv, int infoTv, int actionTv, int progressTextTv, int iconIv, int progressBar, int hLayout, int btnInternal, int btnExternal, int btnConfirm)
		{
			this.layout = layout;
			this.titleTv = titleTv;
			this.infoTv = infoTv;
			this.actionTv = actionTv;
			this.progressTextTv = progressTextTv;
			this.iconIv = iconIv;
			this.progressBar = progressBar;
			this.hLayout = hLayout;
			this.btnInternal = btnInternal;
			this.btnExternal = btnExternal;
			this.btnConfirm = btnConfirm;
		}
	}

	/** 0 while the user has not chosen, 1 internal memory, 2 external storage. */
	public static volatile int locationSet = 0;
	/**
	 * Set by cancel and cleared by init.
	 */
	public static volatile boolean m_bCancelPressed = false;
	/**
	 * Set by the confirm button, or by cancel when no screen exists; cleared by init.
	 */
	public static volatile boolean confirmOK = false;
	/**
	 * Set true again when the storage is mounted while the remove-USB dialog is up.
	 */
	public static volatile boolean m_bSDCardOK = true;

	/**
	 * All static calls post their view work here, so views are changed only on the main thread.
	 */
	private static final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Set at the end of onCreate and cleared by stop or onDestroy; while it is null, updates are
	 * only stored.
	 */
	private static volatile BusyStateActivity instance;
	private static volatile BusyStateListener listener;
	private static volatile BusyStateConfigInfo config;
	private static volatile int orientation;
	private static volatile String title = "";
	private static volatile String infoKey = "";
	private static volatile String actionText = "";
	private static volatile String message;
	private static volatile eNLTStates state = eNLTStates.CHECK_UPDATES;
	/**
	 * These say which parts show() displays: progress, storage buttons, confirm button and the
	 * pending remove-USB dialog.
	 */
	private static volatile boolean progressShown, choosing, confirmShown, usbDialog;
	private static volatile long maxProgress, curProgress;
	private static volatile int iconView, iconDrawable;

	private AlertDialog usbAlert;
	private BroadcastReceiver mountReceiver;

	/**
	 * Must run before startBusyActivity, because onCreate reads config and orientation. It does
	 * not reset locationSet, m_bSDCardOK or the icon ids.
	 */
	public static void init(int orient, String strTitle, String strInfoKey, String strAction, BusyStateConfigInfo info)
	{
		orientation = orient;
		title = strTitle;
		infoKey = strInfoKey;
		actionText = strAction;
		config = info;
		message = null;
		m_bCancelPressed = false;
		confirmOK = false;
		progressShown = choosing = confirmShown = usbDialog = false;
		maxProgress = curProgress = 0;
	}

	public static void startBusyActivity(Activity parent)
	{
		parent.startActivity(new Intent(parent, BusyStateActivity.class));
	}

	/** The screen once it is created, else null. */
	public static Activity getActivity()
	{
		return instance;
	}

	public static void setListener(BusyStateListener l)
	{
		listener = l;
	}

	public static void setState(eNLTStates s)
	{
		state = s;
		// Only CHECK_UPDATES sets its own info text; the other states keep the previous key.
		if (s == eNLTStates.CHECK_UPDATES)
			infoKey = "NLT_UPDATE_CHECK";
		refresh();
	}

	public static void startProgress(boolean downloading)
	{
		// Only a download changes the info text. maxProgress keeps its old value until
		// setMaxProgress is called.
		state = downloading ? eNLTStates.DOWNLOAD : eNLTStates.INSTALL;
		if (downloading)
			infoKey = "NLT_DOWNLOAD";
		progressShown = true;
		curProgress = 0;
		refresh();
	}

	public static void setMaxProgress(long max)
	{
		maxProgress = max;
		refresh();
	}

	public static void setCurrentProgress(long current)
	{
		curProgress = current;
		refresh();
	}

	/** Shows the storage buttons; the worker waits until locationSet is 1 or 2. */
	public static void startChooseLocation(long needed, long freeInternal, long freeExternal)
	{
		// For example, needed 1500 bytes shows as 2 KB, because kb rounds up.
		message = "Choose where to store " + kb(needed) + " (internal: " + kb(freeInternal) + " free, external: " + kb(freeExternal) + " free)";
		choosing = true;
		refresh();
	}

	public static void startRemoveUSBDialog()
	{
		usbDialog = true;
		refresh();
	}

	/** Not enough space: the message, the missing bytes and the confirm button. */
	public static void incomplete(long missing, String msg)
	{
		state = eNLTStates.ERROR;
		message = msg + " (" + kb(missing) + " missing)";
		confirmShown = true;
		refresh();
	}

	public static void complete()
	{
		state = eNLTStates.COMPLETE;
		progressShown = false;
		confirmShown = true;
		refresh();
	}

	public static void setErrorMessage(String msg)
	{
		message = msg;
		refresh();
	}

	/** The update is cancelled; with no screen there is nothing to confirm. */
	public static void cancel()
	{
		m_bCancelPressed = true;
		state = eNLTStates.ERROR;
		confirmShown = true;
		// With no screen nobody can press confirm, so the confirmation is given at once.
		if (instance == null)
			confirmOK = true;
		refresh();
	}

	public static void stop()
	{
		// Clearing instance first makes later refresh posts skip the screen that is finishing.
		final BusyStateActivity a = instance;
		instance = null;
		if (a != null)
			ui.post(a::finish);
	}

	public static void showCustomErrorDialog(final String msg, final DialogInterface.OnClickListener onOk)
	{
		ui.post(() -> {
			BusyStateActivity a = instance;
			// With no live screen the OK handler is called directly with a null dialog, so onOk
			// must accept null.
			if (a == null || a.isFinishing())
			{
				onOk.onClick(null, DialogInterface.BUTTON_POSITIVE);
				return;
			}
			new AlertDialog.Builder(a).setMessage(msg).setCancelable(false)
				.setPositiveButton(LocalizedStringManager.getLocalizedString("OK_BUTTON"), onOk).show();
		});
	}

	public static void setImageViewImage(int viewId, int drawableId)
	{
		iconView = viewId;
		iconDrawable = drawableId;
		refresh();
	}

	private static String kb(long bytes)
	{
		// Rounds up: 0 bytes gives 0 KB, 1 and 1024 give 1 KB, and 1025 gives 2 KB.
		return ((bytes + 1023) / 1024) + " KB";
	}

	private static void refresh()
	{
		// Redraws everything from the static fields. A post that runs before onCreate does
		// nothing, but onCreate then draws the latest values itself.
		ui.post(() -> {
			BusyStateActivity a = instance;
			if (a != null)
				a.show();
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRequestedOrientation(orientation);
		setContentView(config.layout);
		View.OnClickListener choose = v -> {
			// Any click other than the internal button counts as external storage (2).
			locationSet = (v.getId() == config.btnInternal) ? 1 : 2;
			choosing = false;
			message = null;
			show();
		};
		findViewById(config.btnInternal).setOnClickListener(choose);
		findViewById(config.btnExternal).setOnClickListener(choose);
		findViewById(config.btnConfirm).setOnClickListener(v -> {
			confirmOK = true;
			confirmShown = false;
			BusyStateListener l = listener;
			if (l != null)
				l.onClose();
		});
		// Set only after the click listeners are attached, so posted redraws start on a complete
		// screen.
		instance = this;
		show();
	}

	@Override
	public void onBackPressed()
	{
		// BACK does not finish the screen here; only the listener reacts.
		BusyStateListener l = listener;
		if (l != null)
			l.onCancel();
	}

	@Override
	protected void onDestroy()
	{
		if (instance == this)
			instance = null;
		// The receiver is non-null only while the remove-USB dialog is waiting for a mount.
		if (mountReceiver != null)
			unregisterReceiver(mountReceiver);
		super.onDestroy();
	}

	private void show()
	{
		BusyStateConfigInfo c = config;
		((TextView) findViewById(c.titleTv)).setText(title);
		((TextView) findViewById(c.actionTv)).setText(actionText);
		// A stored message takes the place of the localized info text; choosing a storage location
		// clears it.
		String info = (message != null) ? message : LocalizedStringManager.getLocalizedString(infoKey);
		((TextView) findViewById(c.infoTv)).setText(info);
		ProgressBar bar = (ProgressBar) findViewById(c.progressBar);
		TextView progressText = (TextView) findViewById(c.progressTextTv);
		bar.setVisibility(progressShown ? View.VISIBLE : View.INVISIBLE);
		progressText.setVisibility(progressShown ? View.VISIBLE : View.INVISIBLE);
		long max = maxProgress;
		// The value is clamped to max and scaled to 0–1000, so large long byte counts fit the
		// bar's int range; for example cur 1024 of max 2048 gives 500.
		long cur = Math.min(curProgress, max);
		bar.setMax(1000);
		bar.setProgress(max > 0 ? (int) (cur * 1000 / max) : 0);
		progressText.setText(kb(cur) + " / " + kb(max));
		findViewById(c.hLayout).setVisibility(choosing ? View.VISIBLE : View.GONE);
		findViewById(c.btnConfirm).setVisibility(confirmShown ? View.VISIBLE : View.GONE);
		// The icon is set only when both ids are non-zero and the view is an ImageView.
		if (iconView != 0 && iconDrawable != 0 && findViewById(iconView) instanceof ImageView)
			((ImageView) findViewById(iconView)).setImageResource(iconDrawable);
		// Checking usbAlert keeps repeated redraws from stacking more dialogs.
		if (usbDialog && usbAlert == null)
			showRemoveUsb();
	}

	/** Asks to end USB sharing; closes when the storage is mounted again. */
	private void showRemoveUsb()
	{
		usbAlert = new AlertDialog.Builder(this).setCancelable(false)
			.setMessage(LocalizedStringManager.getLocalizedString("NLT_REMOVE_USB")).show();
		mountReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Any file-scheme MEDIA_MOUNTED broadcast closes the dialog and marks the storage
				// usable.
				usbDialog = false;
				m_bSDCardOK = true;
				usbAlert.dismiss();
				usbAlert = null;
				unregisterReceiver(this);
				mountReceiver = null;
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
		filter.addDataScheme("file");
		// The mount broadcast comes from the system, outside the app, so the receiver is
		// registered as exported.
		registerReceiver(mountReceiver, filter, Context.RECEIVER_EXPORTED);
	}
}
