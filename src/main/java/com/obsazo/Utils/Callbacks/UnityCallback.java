/*
 * Forwards every result to a named Unity object and method through UnitySendMessage, turning it
 * into a string. Boxed and primitive values use String.valueOf, arrays go through ConversionUtils,
 * and the no-argument form sends an empty string. isValid is true only when both names are
 * non-null and non-empty.
 */
package com.obsazo.Utils.Callbacks;

import com.obsazo.Utils.ConversionUtils;
import com.unity3d.player.UnityPlayer;

public class UnityCallback extends GenericCallback {
	final String callbackObjectName;
	final String callbackMethodName;
	
	public UnityCallback(final String objectName, final String methodName) {
		callbackObjectName = objectName;
		callbackMethodName = methodName;
	}
	
	@Override
	public Boolean isValid() {
		// ShowPopup in ViewUtils checks this before calling back, so a callback with an empty name
		// receives no button result.
		return (callbackObjectName != null && !callbackObjectName.isEmpty() && callbackMethodName != null && !callbackMethodName.isEmpty());
	}

	@Override
	public void callBack() {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, "");
	}
	
	@Override
	public void callBack(final String result) {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
	}
	
	@Override
	public void callBack(final Boolean result) {
		// String.valueOf(Object) is chosen for a boxed value, so a null result is sent as "null".
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}
	
	@Override
	public void callBack(final Long result) {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}
	
	@Override
	public void callBack(final Integer result) {
		// ShowPopup's callBack(1) and callBack(0) box to Integer and land here, sending "1" or
		// "0".
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}
	
	@Override
	public void callBack(final Float result) {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}
	
	@Override
	public void callBack(final byte result) {
		// The primitive byte is sent as its signed decimal, so 0xFF arrives as "-1".
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, String.valueOf(result));
	}
	
	@Override
	public void callBack(final byte[] result) {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, ConversionUtils.BytesToString(result));
	}
	
	@Override
	public void callBack(final Object[] result) {
		UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, ConversionUtils.ArrayToString(result));
	}
	
	
}
