/*
 * Static helpers that place native Android views over the Unity player and show dialogs whose
 * results return through GenericCallback. SetViews must run first: it stores the player, takes its
 * first child as the Unity surface and adds a full-screen RelativeLayout overlay to the current
 * activity. ShowView, HideView, PauseUnity and ShowUnity read those fields and throw
 * NullPointerException before it. View changes are posted to the UI thread. Pickers return
 * formatted strings, with "" on cancel. Popups share one alertView slot, so showing one cancels
 * the previous.
 */
package com.obsazo.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TimePicker;

import com.obsazo.Utils.Callbacks.GenericCallback;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

public class ViewUtils {
	/*========================================
	//          Static private data
	//======================================*/
	private static UnityPlayer 		unityPlayer;
	/**
	 * The player's first child, cast to SurfaceView; ShowUnity toggles its visibility.
	 */
	private static SurfaceView 		unityView;
	/**
	 * Tracks only changes made through PauseUnity, starting from false.
	 */
	private static boolean 			unityPaused = false;
	/**
	 * Full-screen overlay that ShowView and HideView add views to and remove them from.
	 */
	private static RelativeLayout 	viewHandler;
	/**
	 * The single popup currently shown by ShowPopup or ShowLoadingPopup, or null.
	 */
	private static Dialog 			alertView;
	/**
	 * Written by ShowTimePicker with the initial time and again with the picked time.
	 */
	private static int 				hour 		= 0;
	private static int 				min 		= 0;

	/*========================================
	//              Types
	//======================================*/
	public enum ResourceType {
		/**
		 * Each constant's name is passed to getIdentifier as the resource type, so the names must
		 * match Android's type names exactly.
		 */
		layout,
		drawable,
		string,
		anim,
		raw,
		id
	}


	/********************************************************************************
	* Set references to Unity views
	*
	* @param	_unityPlayer 			reference to Unity player
	********************************************************************************/
	@SuppressWarnings("ResourceType")
	public static void SetViews(UnityPlayer _unityPlayer) {
		unityPlayer = _unityPlayer;
		// Throws ClassCastException if the player's first child is not a SurfaceView.
		unityView = (SurfaceView)unityPlayer.getChildAt(0);
		unityView.setZOrderMediaOverlay(false);
		viewHandler = new RelativeLayout(unityPlayer.getContext());
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// addContentView stacks the overlay above the existing content, and MATCH_PARENT on both
		// axes makes it cover the whole window.
		UnityPlayer.currentActivity.addContentView(viewHandler, rlp);
	}


	/********************************************************************************
	* Get current main layout
	*
	* @return	current main layout
	********************************************************************************/
	public static FrameLayout GetCurrentMainLayout(Activity activity) {
		// android.R.id.content is the frame that holds the activity's own content views.
		return (FrameLayout)activity.getWindow().getDecorView().findViewById(android.R.id.content);
	}


	/********************************************************************************
	* Show a view
	*
	* @param 	activity 			calling activity
	* @param 	view 				view to show
	********************************************************************************/
	public static void ShowView(final Activity activity, final View view) {
		// The Thread is used only as a Runnable: runOnUiThread calls its run, which delegates to
		// the inner Runnable, and no new thread is started.
		activity.runOnUiThread(new Thread(new Runnable(){
			public void run() {
				// addView throws IllegalStateException if the view already has a parent; the
				// overload below guards against that.
				viewHandler.addView(view);
			}
		}));
	}


	/********************************************************************************
	* Show a view with layout parameters, if it has no parent yet
	*
	* @param 	activity 			calling activity
	* @param 	view 				view to show
	* @param 	layout 				layout parameters
	********************************************************************************/
	public static void ShowView(final Activity activity, final View view, final ViewGroup.LayoutParams layout) {
		activity.runOnUiThread(new Thread(new Runnable(){
			public void run() {
				// The parent check makes repeated calls for the same view no-ops.
				if(view.getParent() == null) {
					viewHandler.addView(view, layout);
				}
			}
		}));
	}


	/********************************************************************************
	* Hide view
	*
	* @param 	activity 			calling activity
	* @param 	view 				view to hide
	********************************************************************************/
	public static void HideView(final Activity activity, final View view) {
		activity.runOnUiThread(new Thread(new Runnable(){
			public void run() {
				// Removing a view that is not a child of the overlay does nothing.
				viewHandler.removeView(view);
			}
		}));
	}


	/********************************************************************************
	* Get resource id
	*
	* @param 	activity 			calling activity
	* @param 	name 				resource name
	* @param 	type 				resource type
	* @return	resource id
	********************************************************************************/
	public static int GetResourceId(Activity activity, String name, ResourceType type) {
		// getIdentifier returns 0 when nothing matches; for example, name "title" with type string
		// looks up R.string.title in the app's package.
		return activity.getResources().getIdentifier(name, type.toString(), activity.getPackageName());
	}


	/********************************************************************************
	* Get string resource
	*
	* @param 	activity 			calling activity
	* @param 	name 				resource name
	* @return	string
	********************************************************************************/
	public static String GetString(Activity activity, String name) {
		// An unknown name yields id 0, and getString(0) throws Resources.NotFoundException.
		return activity.getApplicationContext().getString(GetResourceId(activity, name, ResourceType.string));
	}


	/********************************************************************************
	* Get a view from a layout
	*
	* @param 	activity 			calling activity
	* @param	layoutName			name of layout to inflate
	********************************************************************************/
	public static View ViewFromLayout(Activity activity, String layoutName) {
		// The view is inflated with no root, so it has no parent and its root's layout_ attributes
		// produce no LayoutParams; ShowView can pass explicit ones.
		return activity.getLayoutInflater().inflate(GetResourceId(activity, layoutName, ResourceType.layout), null);
	}


	/********************************************************************************
	* Get a child view id from a layout
	*
	* @param 	activity 			calling activity
	* @param	layoutName			name of layout containing view
	* @param	viewName			name of view
	********************************************************************************/
	public static int GetChildViewIdFromLayout(Activity activity, String layoutName, String viewName) {
		// The id is resolved by name within the app package, but the layout is inflated first, so
		// a missing layout fails before the lookup.
		return ViewFromLayout(activity, layoutName).getResources().getIdentifier(viewName, ResourceType.id.toString(), activity.getPackageName());
	}


	/********************************************************************************
	* Tells wether Unity is paused or not
	********************************************************************************/
	public static boolean IsUnityPaused() {
		return unityPaused;
	}


	/********************************************************************************
	* Pause/Resume Unity
	********************************************************************************/
	public static void PauseUnity(boolean state) {
		// The guard stops a second pause or resume call when the state is already the one
		// requested.
		if(unityPaused != state) {
			if(state) {
				unityPlayer.pause();
			}
			else {
				unityPlayer.resume();
			}
			unityPaused = state;
		}
	}


	/********************************************************************************
	* Show/Hide Unity view
	********************************************************************************/
	public static void ShowUnity(boolean state) {
		// INVISIBLE hides the surface but keeps it in the hierarchy with its layout space.
		unityView.setVisibility(state ? View.VISIBLE : View.INVISIBLE);
	}


	public static int GetScreenOrientation(Activity activity) {
		// Combines rotation and current pixel size to infer the natural orientation. A 1080x1920
		// phone at ROTATION_90 reports 1920x1080, width > height, so it takes the first branch and
		// returns LANDSCAPE. A 1920x1200 tablet at ROTATION_90 reports 1200x1920, so it takes the
		// second branch and returns PORTRAIT.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		DisplayMetrics dm = new DisplayMetrics();
		// getMetrics reports dimensions for the current rotation, which is what the branch test
		// relies on.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int orientation;
		// if the device's natural orientation is portrait:
		if ((rotation == Surface.ROTATION_0
		|| rotation == Surface.ROTATION_180) && height > width ||
		(rotation == Surface.ROTATION_90
		|| rotation == Surface.ROTATION_270) && width > height) {
		    switch(rotation) {
		        case Surface.ROTATION_0:
		            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		            break;
		        case Surface.ROTATION_90:
		            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		            break;
		        case Surface.ROTATION_180:
		            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		            break;
		        case Surface.ROTATION_270:
		            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		            break;
		        default:
		            // Reached only for a rotation value outside the four Surface constants.
		            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;              
		            break;     
		    }
		}
		// if the device's natural orientation is landscape or if the device
		// is square:
		else {
		    switch(rotation) {
		        case Surface.ROTATION_0:
		            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		            break;
		        case Surface.ROTATION_90:
		            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		            break;
		        case Surface.ROTATION_180:
		            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		            break;
		        case Surface.ROTATION_270:
		            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		            break;
		        default:
		            // A square display fails both width/height tests, so it is treated as
		            // naturally landscape.
		            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;              
		            break;     
		    }
		}
		return orientation;
	}


	/********************************************************************************
	* Display a time picker
	********************************************************************************/
	public static void ShowTimePicker(Activity myActivity, String doneButtonText, String cancelButtontext, final int currentHour, final int currentMinute, final boolean is24HourView, final GenericCallback callback) {
		hour = currentHour;
	    min = currentMinute;
		TimePickerDialog.OnTimeSetListener timePickerTimeSet =  new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hours, int minutes) {
				hour = hours;
				min = minutes;
				if(callback != null) {
					// onTimeSet gives the hour as 0-23 even in a 12-hour view, so picking 9:05
					// sends "09:05" and 2:30 PM sends "14:30".
					String hourStr = hour > 9 ? "" + hour : "0" + hour; 
					String minStr = min > 9 ? "" + min : "0" + min; 
					callback.callBack(hourStr + ":" + minStr);
				}
			}
		};
		TimePickerDialog dialog = new TimePickerDialog(myActivity, timePickerTimeSet, currentHour, currentMinute, is24HourView);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling by back press or an outside touch sends "", so callers can tell it
				// apart from a picked time.
				if(callback != null)
					callback.callBack("");
			}
		});
		dialog.show();
	}


	/********************************************************************************
	* Display a date picker
	********************************************************************************/
	public static void ShowDatePicker(Activity myActivity, String doneButtonText, String cancelButtontext, int defaultYear, final int defaultMonth, final int defaultDay, int minYear, int minMonth, int minDay, int maxYear, int maxMonth, int maxDay, final GenericCallback callback) {
		// Callers pass 1-based months, while DatePickerDialog uses 0-based ones, hence the -1. The
		// date-set listener is null because results come from the button listener installed below.
		DatePickerDialog dialog = new DatePickerDialog(myActivity, null, defaultYear, defaultMonth - 1, defaultDay);
		final DatePicker picker = dialog.getDatePicker();
		// One Calendar serves both bounds; set(y, m, d) keeps the current time of day from
		// getInstance.
		final Calendar calendar = Calendar.getInstance();
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	if(callback != null) {
		        		// Converts back to 1-based: a picker at year Y, getMonth 2 and day 7 sends
		        		// "Y-03-07".
		        		int month = picker.getMonth() + 1;
		        		int day = picker.getDayOfMonth();
		        		String monthStr = month > 9 ? "" + month : "0" + month;
		        		String dayStr = day > 9 ? "" + day : "0" + day;
		        		callback.callBack(picker.getYear() + "-" + monthStr + "-" + dayStr);
		        	}
		        	break;
		        case DialogInterface.BUTTON_NEGATIVE:
		        	if(callback != null)
		        		callback.callBack("");
		            break;
		        default:
		        	// Any other button, such as a neutral one, also sends "".
		        	if(callback != null)
		        		callback.callBack("");
		        	break;
		        }
		    }
		};
		// A negative year leaves that bound unset; the max bound reuses the calendar only after
		// the min value has already been read.
		if(minYear >= 0) {
			calendar.set(minYear, minMonth - 1, minDay);
        	picker.setMinDate(calendar.getTimeInMillis());
		}
		if(maxYear >= 0) {
			calendar.set(maxYear, maxMonth - 1, maxDay);
        	picker.setMaxDate(calendar.getTimeInMillis());
		}
		// Replacing the positive button routes its click to dialogClickListener with the caller's
		// done text.
		dialog.setButton(DatePickerDialog.BUTTON_POSITIVE, doneButtonText, dialogClickListener);
		dialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, cancelButtontext, dialogClickListener);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if(callback != null)
					callback.callBack("");
			}
		});
		dialog.show();
	}


	public static void HidePopup() {
		if(alertView != null) {
			// cancel also fires any cancel listener on the dialog. Clearing the field makes later
			// calls no-ops until a new popup is shown.
			alertView.cancel();
			alertView = null;
		}
	}


	public static void ShowPopup(Activity myActivity, String title, String message, String firstButtonText, String secondButtonText, final GenericCallback callback) {
		// Only one popup is kept; a loading popup or earlier alert is cancelled first.
		HidePopup();
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	if(callback != null && callback.isValid()) {
		        		// The second button reports 1 and the first reports 0. Dismissing by back
		        		// press sends nothing, since no cancel listener is set.
		        		callback.callBack(1);
		        	}
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	if(callback != null && callback.isValid()) {
		        		callback.callBack(0);
		        	}
		            break;
		        }
		    }
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		builder.setTitle(title);
		// The first button is always added as the negative one, so a single-button popup reports
		// 0.
		builder.setMessage(message).setNegativeButton(firstButtonText, dialogClickListener);
		// A null or empty second text leaves the popup with one button.
		if(secondButtonText != null && !secondButtonText.equals("")) {
			builder.setPositiveButton(secondButtonText, dialogClickListener);
		}
		alertView = builder.create();
		alertView.show();
	}


	public static void ShowLoadingPopup(Activity myActivity, String title) {
		HidePopup();
		alertView = new ProgressDialog(myActivity);
		alertView.setTitle(title);
		// The spinner cannot be dismissed by the user; it stays until HidePopup or another popup
		// replaces it.
		alertView.setCancelable(false);
		((ProgressDialog) alertView).setProgressStyle(ProgressDialog.STYLE_SPINNER);
		alertView.show();
	}


	public static void RunOnUIThreadAndJoin(Activity activity, final Thread thread) {
		// runOnUiThread runs the Runnable at once on the UI thread and posts it otherwise. The
		// thread is never started, so the caller waits for its run to count down the latch.
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// If called from the UI thread, this runs inline before await. If run throws,
				// countDown is skipped and await never returns.
				thread.run();
				done.countDown();
			}
		});
        try {
			done.await();
		} catch (InterruptedException e) {
			// On interrupt the stack trace is printed and the method returns without waiting for
			// run to finish.
			e.printStackTrace();
		}
	}
}
