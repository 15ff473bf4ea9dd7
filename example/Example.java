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
import android.content.Intent;

import com.obsazo.AndroidHost;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.obsazo.Utils.Activities.PermissionCheckActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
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
		AndroidHost.bluetoothPhone(true);

		Activity launcher = Robolectric.buildActivity(PermissionCheckActivity.class).setup().get();
		System.out.println("launched " + launcher.getClass().getName());
		if (shadowOf(launcher).getLastRequestedPermission() != null) {
			AndroidHost.answerPermission(launcher, true);
		}
		Intent next = shadowOf(AndroidHost.app()).getNextStartedActivity();
		System.out.println("started " + next.getComponent().getClassName());
		Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		AndroidHost.runMainLooper();

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			List<String> words = split(line);
			String word = words.get(0);
			if (word.equals("grant") || word.equals("deny")) {
				AndroidHost.answerPermission(UnityPlayer.currentActivity, word.equals("grant"));
			} else if (word.equals("positive") || word.equals("negative")) {
				((AlertDialog) ShadowDialog.getLatestDialog()).getButton(word.equals("positive") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			} else if (word.equals("cancel")) {
				ShadowDialog.getLatestDialog().cancel();
			} else {
				call(word, words.subList(1, words.size()));
			}
			AndroidHost.runMainLooper();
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
		if (type.isInterface()) return AndroidHost.proxy(type, new ArrayList<String>());
		return word;
	}
}
