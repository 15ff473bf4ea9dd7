/*
 * Static helpers for a Bluetooth LE layer: they turn short UUID text into full UUIDs and back,
 * split "name/address" strings, map text names onto Android GATT bitmasks and scan or advertise
 * settings, and convert between bytes, hex, bit strings and byte orders. Almost every method is
 * stateless and stands alone. The one shared state is the static pending permission callback.
 * RequestLocationPermission stores it when it must ask the user, and DidReceivePermissionResult,
 * fed from the activity's permission result, answers through it, so that pair must run in that
 * order.
 */
package com.obsazo.Bluetooth.LowEnergy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class BKBluetoothLEUtils
{
	public static final int				REQUEST_ENABLE_BT								= 3038;
	/**
	 * Request code passed to requestPermissions and checked again in DidReceivePermissionResult,
	 * so both sides must keep using this constant.
	 */
	public static final int				REQUEST_LOCATION_BT								= 3038;
	public static final int				ANDROID_LOLLIPOP								= 21;
	public static final int				ANDROID_MARSHMALLOW								= 23;

	//Default Bluetooth LE UUID values
	////////////////////////////////////////////////////////////////////////
	public static final UUID			CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR	= UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	private static final String			DEFAULT_UUID_128_START							= "0000";
	/**
	 * Tail that, with the start prefix, wraps a four-digit short UUID; both are upper case, which
	 * GetUUIDEquivalent relies on when it compares.
	 */
	private static final String			DEFAULT_UUID_128_END							= "-0000-1000-8000-00805F9B34FB";
	////////////////////////////////////////////////////////////////////////

	//Other permissions
	/////////////////////////////////////////////////////////////////////////
	private static final String			PERMISSION										= Manifest.permission.ACCESS_COARSE_LOCATION;
	/**
	 * Holds at most one pending permission answer: a second request before the first result
	 * overwrites it, and only the newer callback is answered.
	 */
	private static CallBack				permissionCallback;
	/////////////////////////////////////////////////////////////////////////

	//CallBack
	/////////////////////////////////////////////////////////////////////////
	public interface CallBack
	{
		void callBack(String result);
	}

	/////////////////////////////////////////////////////////////////////////

	//UUID Convertion utils
	///////////////////////////////////////////////////////////////////////
	public static UUID GetValidUUID(String uuid)
	{
		// "ABCD" becomes "0000ABCD-0000-1000-8000-00805F9B34FB". Input with 32 digits (dashes
		// ignored) is parsed with its dashes put in place. Any other length, including 8 digits,
		// yields the all-zero short UUID on the base. Non-hex text makes UUID.fromString throw.
		if (uuid.length() == 4)
		{
			return UUID.fromString(DEFAULT_UUID_128_START + uuid + DEFAULT_UUID_128_END);
		}
		else if (uuid.replace("-", "").length() == 32)
		{
			// Dashes are stripped before the regex, so input with dashes anywhere is accepted,
			// then regrouped 8-4-4-4-12.
			return UUID.fromString(uuid.replace("-", "").replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5"));
		}
		return UUID.fromString("00000000" + DEFAULT_UUID_128_END);
	}

	public static String GetUUIDEquivalent(UUID uuid)
	{
		// UUID.toString yields lower case, so upper-casing is needed before comparing against the
		// upper-case constants. Example: 00002902-0000-1000-8000-00805f9b34fb matches both ends
		// and gives "2902"; any other UUID comes back in its full upper-case form.
		String uuidString = uuid.toString().toUpperCase();
		if (uuidString.startsWith(DEFAULT_UUID_128_START) && uuidString.endsWith(DEFAULT_UUID_128_END))
			uuidString = uuidString.substring(4, 8);
		return uuidString;
	}
	////////////////////////////////////////////////////////////////////////

	//Names and adresses Decoding
	//////////////////////////////////////////////////////////////////
	public static String NameFromFullName(String name)
	{
		String deviceName = "";
		// Only a string with exactly one slash yields a name. Java's split drops trailing empty
		// parts, so "Pad/" gives one part and an empty result, as does text with no slash or with
		// two.
		String[] temp = name.split("/");
		if (temp.length == 2)
		{
			deviceName = temp[0];
		}
		return deviceName;
	}

	public static String AdressFromFullName(String name)
	{
		String deviceAdress = "";
		// Same split rule as NameFromFullName, keeping the part after the slash.
		String[] temp = name.split("/");
		if (temp.length == 2)
		{
			deviceAdress = temp[1];
		}
		return deviceAdress;
	}

	public static BluetoothGattService GetService(List<BluetoothGattService> services, UUID uuid)
	{
		// Linear scan that returns the first service whose UUID equals the one sought, or null
		// when none does.
		for (int i = 0; i < services.size(); i++)
		{
			if (services.get(i).getUuid().equals(uuid))
			{
				return services.get(i);
			}
		}
		return null;
	}

	public static boolean RefreshDeviceCache(BluetoothGatt gatt)
	{
		try
		{
			// Looks up the refresh method by reflection. getMethod throws when it is absent, so
			// that case, like a null or non-Boolean result, ends in the catch and yields false.
			Method refreshMethod = gatt.getClass().getMethod("refresh");
			if (refreshMethod != null)
			{
				return (Boolean) refreshMethod.invoke(gatt);
			}
		}
		catch (Exception e)
		{
			Log.e("BluetoothCache", "An exception occured while refreshing device");
		}
		return false;
	}

	public static boolean IsNotifyCharacteristic(int property, boolean includeIndicate)
	{
		if (includeIndicate)
		{
			// With includeIndicate, either the notify bit or the indicate bit qualifies.
			return ((property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) || ((property & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0);
		}
		return (property & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
	}

	public static boolean IsReadCharacteristic(int property)
	{
		return (property & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
	}

	public static boolean IsWriteWithResponseCharacteristic(int property)
	{
		return (property & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
	}

	public static boolean IsWriteWithoutResponseCharacteristic(int property)
	{
		return (property & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
	}

	public static int ParseProperties(String properties)
	{
		int mask = 0;
		// Example: "PROPERTY_READ:PROPERTY_NOTIFY" ORs 0x02 and 0x10 into 0x12. Unknown or empty
		// names add nothing, and a repeated name leaves the mask unchanged.
		String[] propertyNames = properties.split(":");
		for (int i = 0; i < propertyNames.length; i++)
		{
			if (propertyNames[i].equals("PROPERTY_BROADCAST"))
				mask |= BluetoothGattCharacteristic.PROPERTY_BROADCAST;
			if (propertyNames[i].equals("PROPERTY_READ"))
				mask |= BluetoothGattCharacteristic.PROPERTY_READ;
			if (propertyNames[i].equals("PROPERTY_WRITE_NO_RESPONSE"))
				mask |= BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
			if (propertyNames[i].equals("PROPERTY_WRITE"))
				mask |= BluetoothGattCharacteristic.PROPERTY_WRITE;
			if (propertyNames[i].equals("PROPERTY_NOTIFY"))
				mask |= BluetoothGattCharacteristic.PROPERTY_NOTIFY;
			if (propertyNames[i].equals("PROPERTY_INDICATE"))
				mask |= BluetoothGattCharacteristic.PROPERTY_INDICATE;
			if (propertyNames[i].equals("PROPERTY_SIGNED_WRITE"))
				mask |= BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE;
			if (propertyNames[i].equals("PROPERTY_EXTENDED_PROPS"))
				mask |= BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS;
		}
		return mask;
	}

	public static int ParsePermissions(String permissions)
	{
		int mask = 0;
		// Same colon-separated scheme as ParseProperties; an empty string gives a mask of 0.
		String[] propertyPermissions = permissions.split(":");
		for (int i = 0; i < propertyPermissions.length; i++)
		{
			if (propertyPermissions[i].equals("PERMISSION_READ"))
				mask |= BluetoothGattCharacteristic.PERMISSION_READ;
			if (propertyPermissions[i].equals("PERMISSION_READ_ENCRYPTED"))
				mask |= BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED;
			if (propertyPermissions[i].equals("PERMISSION_READ_ENCRYPTED_MITM"))
				mask |= BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM;
			if (propertyPermissions[i].equals("PERMISSION_WRITE"))
				mask |= BluetoothGattCharacteristic.PERMISSION_WRITE;
			if (propertyPermissions[i].equals("PERMISSION_WRITE_ENCRYPTED"))
				mask |= BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED;
			if (propertyPermissions[i].equals("PERMISSION_WRITE_ENCRYPTED_MITM"))
				mask |= BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM;
			if (propertyPermissions[i].equals("PERMISSION_WRITE_SIGNED"))
				mask |= BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED;
			if (propertyPermissions[i].equals("PERMISSION_WRITE_SIGNED_MITM"))
				mask |= BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM;
		}
		return mask;
	}

	@SuppressLint("NewApi")
	public static int ParseClientLatencyMode(String latency)
	{
		// Anything other than these three exact names, including a different letter case, falls
		// back to low-power scanning.
		if (latency.equals("LOW_POWER"))
			return ScanSettings.SCAN_MODE_LOW_POWER;
		if (latency.equals("MEDIUM"))
			return ScanSettings.SCAN_MODE_BALANCED;
		if (latency.equals("LOW_LATENCY"))
			return ScanSettings.SCAN_MODE_LOW_LATENCY;
		return ScanSettings.SCAN_MODE_LOW_POWER;
	}

	@SuppressLint("NewApi")
	public static int ParseServerLatencyMode(String latency)
	{
		// Same names as the client parser, mapped onto advertising modes; unknown text also means
		// low power.
		if (latency.equals("LOW_POWER"))
			return AdvertiseSettings.ADVERTISE_MODE_LOW_POWER;
		if (latency.equals("MEDIUM"))
			return AdvertiseSettings.ADVERTISE_MODE_BALANCED;
		if (latency.equals("LOW_LATENCY"))
			return AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY;
		return AdvertiseSettings.ADVERTISE_MODE_LOW_POWER;
	}

	@SuppressLint("NewApi")
	public static int ParseServerTxPower(String tx)
	{
		// Unknown text gives medium power, unlike the low-power default of the latency parsers.
		if (tx.equals("TX_POWER_HIGH"))
			return AdvertiseSettings.ADVERTISE_TX_POWER_HIGH;
		if (tx.equals("TX_POWER_LOW"))
			return AdvertiseSettings.ADVERTISE_TX_POWER_LOW;
		if (tx.equals("TX_POWER_MEDIUM"))
			return AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
		if (tx.equals("TX_POWER_ULTRA_LOW"))
			return AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW;
		return AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
	}
	//////////////////////////////////////////////////////////////////

	//Other Utils
	//////////////////////////////////////////////////////////////////////
	public static String BytesToString(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	public static byte[] StringToBytes(String input)
	{
		int len = input.length();
		// Each pair of hex digits makes one byte, high digit first: "0aFF" gives {10, -1}. An odd
		// length makes the last charAt(i + 1) throw StringIndexOutOfBoundsException.
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i / 2] = (byte) ((Character.digit(input.charAt(i), 16) << 4) + Character.digit(input.charAt(i + 1), 16));
		}
		return data;
	}

	public static String ByteToBits(byte input)
	{
		StringBuilder sb = new StringBuilder(Byte.SIZE);
		for (int i = 0; i < Byte.SIZE; i++)
			sb.append(((input << i % Byte.SIZE) & 0x80) == 0 ? '0' : '1');
		return sb.toString();
	}

	public static String BytesToBits(byte[] input)
	{
		StringBuilder sb = new StringBuilder(input.length * Byte.SIZE);
		for (int i = 0; i < Byte.SIZE * input.length; i++)
			sb.append(((input[i / Byte.SIZE] << i % Byte.SIZE) & 0x80) == 0 ? '0' : '1');
		return sb.toString();
	}

	public static byte[] LittleToBigEndian(byte[] input)
	{
		// output is the same array as input, so the caller's array is reversed in place and also
		// returned: {1, 2, 3} becomes {3, 2, 1}.
		byte[] output = input;
		for (int i = 0, j = input.length - 1; i < j; i++, j--)
		{
			byte c;
			c = output[i];
			output[i] = output[j];
			output[j] = c;
		}
		return output;
	}

	public static String LittleEndianToBigEndianUUID(UUID littleUuid)
	{
		byte[] lsb = LongToBytes(littleUuid.getLeastSignificantBits());
		byte[] msb = LongToBytes(littleUuid.getMostSignificantBits());
		// LongToBytes writes each half most significant byte first. Reversing each half and
		// putting the low half first reverses all sixteen bytes, giving 32 lower-case hex digits
		// with no dashes.
		return BytesToString(LittleToBigEndian(lsb)) + BytesToString(LittleToBigEndian(msb));
	}

	public static byte[] LongToBytes(long x)
	{
		byte[] result = new byte[8];
		// Fills from the last index with the low byte of x, then shifts the next byte down, so
		// 0x0102 gives {0, 0, 0, 0, 0, 0, 1, 2}.
		for (int i = 7; i >= 0; i--)
		{
			result[i] = (byte) (x & 0xFF);
			x >>= 8;
		}
		return result;
	}

	public static void LogData(final String TAG, final String id, byte[] data)
	{
		String str = "";
		for (int i = 0; i < data.length; i++)
		{
			// Bytes print as signed decimals, each followed by a space: {-1, 16} logs "-1 16 ".
			str += Byte.toString(data[i]) + " ";
		}
		Log.v(TAG, id + " = " + str);
	}

	/////////////////////////////////////////////////////////////////////

	//Other Permissions Request
	///////////////////////////////////////////////////////////////////////
	@SuppressLint("NewApi")
	public static void RequestLocationPermission(Activity currentActivity, CallBack callBack)
	{
		// Below API 23 there are no runtime permissions, so the callback answers "true" at once on
		// the calling thread.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			callBack.callBack("true");
		}
		else
		{
			// When the permission is already granted the answer is also synchronous; only the
			// request branch waits for the activity's result.
			if (currentActivity.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED)
			{
				callBack.callBack("true");
			}
			else
			{
				// Stored before the request so that DidReceivePermissionResult can find it when
				// the result arrives.
				permissionCallback = callBack;
				String[] newPermissions = { PERMISSION };
				currentActivity.requestPermissions(newPermissions, REQUEST_LOCATION_BT);
			}
		}
	}

	public static void DidReceivePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults)
	{

		// Reports "false" if any entry is denied, otherwise "true". An interrupted request gives
		// empty arrays and no answer.
		if (requestCode == REQUEST_LOCATION_BT && permissions.length > 0 && permissions[0].equals(PERMISSION))
		{
			// Indexes grantResults by the index into permissions, so it relies on the platform
			// giving both arrays the same length.
			for (int i = 0; i < permissions.length; i++)
			{
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
				{
					permissionCallback.callBack("false");
					return;
				}
			}
			permissionCallback.callBack("true");
		}
	}

	/////////////////////////////////////////////////////////////////////////

	public static boolean HasSupportForLollipopGattAPI()
	{
		// Build.VERSION_CODES.LOLLIPOP is API 21, the same value kept in ANDROID_LOLLIPOP.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean HasSupportForL2Cap()
	{
		// Q (Android 10) is the first level with LE L2CAP channel sockets.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}
}
