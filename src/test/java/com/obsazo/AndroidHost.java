package com.obsazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEClient;
import com.obsazo.Bluetooth.LowEnergy.Server.BKBluetoothLEServer;
import com.obsazo.Utils.FileUtils;
import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * What Android and the user do around the plug-in, for the tests and the example.
 */
public class AndroidHost {

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static BluetoothAdapter adapter() {
		return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	/**
	 * A phone with Bluetooth LE, its adapter on or off.
	 */
	public static void bluetoothPhone(boolean on) {
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter()).setEnabled(on);
	}

	/**
	 * The user's answer to the activity's latest permission request, delivered as Android
	 * delivers it, so that the activity takes requests again.
	 */
	public static void answerPermission(Activity activity, boolean granted) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		answerPermission(activity, request, results);
	}

	public static void answerPermission(Activity activity, ShadowActivity.PermissionsRequest request, int[] results) {
		for (int i = 0; i < results.length; i++) {
			if (results[i] == PackageManager.PERMISSION_GRANTED) {
				shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
			}
		}
		System.out.println("user answers " + Arrays.toString(request.requestedPermissions) + " " + Arrays.toString(results));
		Intent answer = new Intent();
		answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions);
		answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
	}

	/**
	 * Unity's AndroidJavaProxy: prints every event the plug-in reports and keeps it in calls, as
	 * "method(arg, ...)" with byte buffers in hex.
	 */
	public static <T> T proxy(final Class<T> type, final List<String> calls) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
			}
			List<String> shown = new ArrayList<String>();
			for (Object arg : args == null ? new Object[0] : args) {
				shown.add(arg instanceof ByteBuffer ? BKBluetoothLEUtils.BytesToString(((ByteBuffer) arg).array()) : String.valueOf(arg));
			}
			String call = method.getName() + "(" + String.join(", ", shown) + ")";
			System.out.println(type.getSimpleName() + "." + call);
			synchronized (calls) {
				calls.add(call);
			}
			return null;
		}));
	}

	/**
	 * Runs what is due on the main looper, bounded: some of the code posts work again.
	 */
	public static void runMainLooper() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 100 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}

	/**
	 * What Unity received, after the main looper ran.
	 */
	public static List<String> messages() {
		runMainLooper();
		synchronized (UnityPlayer.sentMessages) {
			return new ArrayList<String>(UnityPlayer.sentMessages);
		}
	}

	/**
	 * Static state outlives a test: clears it.
	 */
	public static void reset() throws Exception {
		if (BKBluetoothLEClient.IsRunning()) {
			BKBluetoothLEClient.getInstance().DestroyInstance();
		}
		BKBluetoothLEServer.DestroyInstance();
		UnityPlayer.currentActivity = null;
		UnityPlayer.sentMessages.clear();
		FileUtils.isOBB = false;
		Field requests = Class.forName("com.obsazo.Utils.MiscUtils").getDeclaredField("requests");
		requests.setAccessible(true);
		((Map<?, ?>) requests.get(null)).clear();
	}
}
