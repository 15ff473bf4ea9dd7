/*
 * Asks for Android runtime permissions and adds an image file to the device media store once
 * storage permission is held. RequestPermission filters out permissions already granted, stores a
 * RequestObject in the shared requests map under a key built from the permission names and a fresh
 * request code, and then starts the system request. DidReceivePermissionResult must be fed the
 * activity's permission results. It rebuilds the same key, reports true only when every permission
 * was granted, and drops the entry. An empty result makes it re-issue every pending request of
 * that activity.
 */
package com.obsazo.Utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.obsazo.Utils.Callbacks.GenericCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MiscUtils {

    /**
     * Pending requests are keyed by ConversionUtils.ArrayToString of the still-missing
     * permissions, a colon and the request code; an entry lives until a matching non-empty result
     * arrives.
     */
    private static HashMap<String, RequestObject> requests = new HashMap<String, RequestObject>();

    /**
     * Set while pending requests are asked again. Android answers a request made while its dialog
     * is open with empty arrays at once, and such answers are not asked again.
     */
    private static boolean reasking = false;

    private static int nextRequestCode = 0;

    public static void TransferToCameraRoll(final Activity currentActivity, final String pathToImage, final GenericCallback callback) {

        final GenericCallback transferCallback = new GenericCallback() {
            @Override
            public void callBack(Boolean result) {

                if (result) {

                    File file = new File(pathToImage);

                    if (!file.exists()) {

                        callback.callBack(false);
                    } else {

                        ContentValues image = new ContentValues();

                        image.put(MediaStore.Images.Media.TITLE, file.getName());
                        image.put(MediaStore.Images.Media.DESCRIPTION,  ViewUtils.GetString(currentActivity, "app_name"));
                        image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                        image.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                        // The row refers to the existing file by its path, and the MIME type is
                        // set to PNG whatever the file holds.
                        image.put(MediaStore.Images.ImageColumns.DATA,pathToImage);

                        Uri uri = currentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);

                        // insert returns null when the media store rejects the row, which is
                        // reported as false.
                        callback.callBack(uri != null);
                    }
                } else {
                    callback.callBack(false);
                }
            }
        };

        // Below API 23 storage permission is granted at install, so the transfer runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            transferCallback.callBack(true);
        } else {
            RequestPermission(currentActivity, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, transferCallback);
        }
    }

    @SuppressLint("NewApi")
    public static void RequestPermission(Activity currentActivity, String[] permissions, GenericCallback callback) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            callback.callBack(true);
        } else {

            ArrayList<String> newPermissions = new ArrayList<>();

            for (int i = 0; i < permissions.length; i++) {

                if (currentActivity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {

                    newPermissions.add(permissions[i]);
                }
            }

            // When everything is already granted, the callback fires right away and nothing is
            // stored.
            if (newPermissions.size() == 0) {

                callback.callBack(true);
            } else {

                // Each request gets a code of its own: 0 for the first, 1 for the next, and so on.
                int index = nextRequestCode++;

                String[] arrayPermissions = newPermissions.toArray(new String[newPermissions.size()]);
                // The key must equal what DidReceivePermissionResult rebuilds: asking for A and B
                // under code 2 stores ArrayToString([A, B]) + ":2", so the result must list the
                // permissions in the same order.
                requests.put(ConversionUtils.ArrayToString(arrayPermissions)  + ":" + index,
                        new RequestObject(currentActivity, callback, index, arrayPermissions));

                currentActivity.requestPermissions(arrayPermissions, index);
            }
        }
    }

    @SuppressLint("NewApi")
    private static void ReaskForPermissions(Activity activity) {

        for (RequestObject request : requests.values()) {

            if(activity == request.currentActivity) {

                // The request code is reused, so a later result still finds the stored key.
                activity.requestPermissions(request.permissions, request.index);
            }
        }
    }

    public static void DidReceivePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

        if (permissions.length == 0) {
            if (!reasking) {
                reasking = true;
                ReaskForPermissions(activity);
                reasking = false;
            }
        } else {

            String key = ConversionUtils.ArrayToString(permissions) + ":" + requestCode;

            // Results whose key was never stored here, such as requests made elsewhere, are
            // ignored.
            if (requests.containsKey(key)) {

                RequestObject requestObject = requests.get(key);

                for (int i = 0; i < permissions.length; i++) {

                    // One denial is enough to report false; grantResults is read index by index
                    // alongside permissions.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                        requests.remove(key);
                        requestObject.callback.callBack(false);
                        return;
                    }
                }

                requests.remove(key);
                requestObject.callback.callBack(true);
            }

        }
    }
}
