/*
 * Plain holder for one pending permission request in MiscUtils: the asking activity, which
 * ReaskForPermissions matches by identity, the callback, the request code and the filtered
 * permission array.
 */
package com.obsazo.Utils;

import android.app.Activity;

import com.obsazo.Utils.Callbacks.GenericCallback;

class RequestObject {

    public Activity currentActivity;
    public GenericCallback callback;
    public int index;
    public String[] permissions;

    public RequestObject(Activity _currentActivity, GenericCallback _callback, int _index, String[] _permissions) {

        currentActivity = _currentActivity;
        callback = _callback;
        index = _index;
        permissions = _permissions;
    }
}
