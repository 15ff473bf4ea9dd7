/*
 * Gates the app's start on the storage read and write permissions, then starts the activity named
 * by the package name plus ".UnityPlayerNativeActivity" in a new task and finishes itself. Below
 * API 23 it launches at once. Otherwise it asks MiscUtils for both permissions if any is missing,
 * and the callback it passes launches whatever Boolean it receives. Permission results are routed
 * back to MiscUtils through onRequestPermissionsResult.
 */
package com.obsazo.Utils.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.obsazo.Utils.Callbacks.GenericCallback;
import com.obsazo.Utils.MiscUtils;

public class PermissionCheckActivity extends Activity {
	
	/*=========================================
	//            Constants
	//=======================================*/	
	private final String permissions[] = {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	
	/*=========================================
	//            Life cycle
	//=======================================*/
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			LaunchUnity();
		}
		else {
			RequestPermissions();
		}
	}
	
	
	@SuppressLint("NewApi")
	private void RequestPermissions() {
		boolean allGranted = true;
		for(int i=0; i<permissions.length; i++) {
		    // The loop stops at the first missing permission, but the request always passes the
		    // whole array, so a single call covers both permissions.
		    if(checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
		    	allGranted = false;
		    	MiscUtils.RequestPermission(this, permissions, new GenericCallback() {

					@Override
					public void callBack(Boolean result) {
						LaunchUnity();
					}}
				);
		        break;
		    }
		}
		if(allGranted) {
			LaunchUnity();
		}
	}
	
	
	private void LaunchUnity() {
		try {
			// If the class is not found, the stack trace is printed and finish still runs, so the
			// activity closes without launching anything.
			Intent newIntent = new Intent(getApplicationContext(), Class.forName(getApplicationContext().getPackageName() + ".UnityPlayerNativeActivity"));
			// NEW_TASK is needed because the start goes through the application context rather
			// than an activity context.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(newIntent);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		finish();
	}
	
	
	@SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MiscUtils.DidReceivePermissionResult(this, requestCode, permissions, grantResults);
    }
}
