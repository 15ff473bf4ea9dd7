// The README's start. Under Robolectric, the Android host here, it does the host's part and no
// more: it launches the app as Android's launcher would, follows the activity it starts, then
// reads a calls file and, line by line, does what Unity and the user would do.
//   Class.Method arg ...      a bridge call, as Unity's CallStatic makes it; byte[] is hex, and a
//                             proxy parameter gets one that prints every call it receives
//   grant | deny              the user's answer to the latest permission request
//   positive | negative       a press on the latest dialog's button
//   cancel                    the latest dialog cancelled
// UnitySendMessage prints what Unity receives.

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Utils.Activities.PermissionCheckActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class Example {

	private static final String[] BRIDGES = {
		"com.obsazo.Utils.AndroidBridge",
		"com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEClientBridge",
		"com.obsazo.Bluetooth.LowEnergy.Server.BKBluetoothLEServerBridge"
	};

	@Test
	public void run() throws Exception {
		// A phone with Bluetooth LE, switched on.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);

		Activity launcher = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
		System.out.println("launched " + launcher.getClass().getName());
		if (shadowOf(launcher).getLastRequestedPermission() != null) {
			answerPermission(launcher, true);
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		System.out.println("started " + next.getComponent().getClassName());
		Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		runMainLooper();

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			List<String> words = split(line);
			String word = words.get(0);
			if (word.equals("grant") || word.equals("deny")) {
				answerPermission(UnityPlayer.currentActivity, word.equals("grant"));
			} else if (word.equals("positive") || word.equals("negative")) {
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(word.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			} else if (word.equals("cancel")) {
				ShadowDialog.getLatestDialog().cancel();
			} else {
				call(word, words.subList(1, words.size()));
			}
			runMainLooper();
		}
	}

	private static List<String> split(String line) {
		List<String> words = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return words;
	}

	private static void answerPermission(Activity activity, boolean granted) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (granted) {
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		}
		System.out.println("user " + (granted ? "grants " : "denies ") + Arrays.toString(request.requestedPermissions));
		// Delivered as Android delivers it, so the activity takes requests again.
		Intent answer = new Intent();
		answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions);
		answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
	}

	private static void call(String name, List<String> args) throws Exception {
		String[] parts = name.split("\\.");
		for (String bridge : BRIDGES) {
			if (!bridge.endsWith("." + parts[0])) {
				continue;
			}
			for (Method method : Class.forName(bridge).getMethods()) {
				if (method.getName().equals(parts[1]) && method.getParameterCount() == args.size()) {
					Class<?>[] types = method.getParameterTypes();
					Object[] values = new Object[types.length];
					for (int i = 0; i < types.length; i++) {
						values[i] = convert(types[i], args.get(i));
					}
					Object result = method.invoke(null, values);
					if (method.getReturnType() != void.class) {
						System.out.println("returned " + result);
					}
					return;
				}
			}
		}
		throw new IllegalArgumentException("no bridge method " + name + " with " + args.size() + " arguments");
	}

	private static Object convert(Class<?> type, String word) {
		if (type == int.class) return Integer.parseInt(word);
		if (type == byte.class) return Byte.parseByte(word);
		if (type == boolean.class) return Boolean.parseBoolean(word);
		if (type == byte[].class) return BKBluetoothLEUtils.StringToBytes(word);
		if (type.isInterface()) return printingProxy(type);
		return word;
	}

	// Unity's AndroidJavaProxy: receives every event the plug-in reports.
	private static Object printingProxy(final Class<?> type) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getSimpleName();
			}
			List<String> shown = new ArrayList<String>();
			for (Object arg : args == null ? new Object[0] : args) {
				shown.add(arg instanceof ByteBuffer ? BKBluetoothLEUtils.BytesToString(((ByteBuffer) arg).array()) : String.valueOf(arg));
			}
			System.out.println(type.getSimpleName() + "." + method.getName() + "(" + String.join(", ", shown) + ")");
			return null;
		});
	}

	// Runs what is due on the main looper, bounded: some of the code posts work again.
	private static void runMainLooper() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 100 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}
}
