/*
 * Exposes the BLE client to Unity as static methods, each of which forwards to the shared instance
 * from BKBluetoothLEClient.getInstance(), so all calls act on one client state. Service,
 * characteristic and descriptor UUID strings are normalised with GetValidUUID before they are
 * passed on. Device identifiers are passed through as plain text. Scan results go back to Unity
 * through UnitySendMessage instead of the proxy interface.
 */
package com.obsazo.Bluetooth.LowEnergy.Client;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.unity3d.player.UnityPlayer;

public class BKBluetoothLEClientBridge { // wrapper pluginu
    /**
     * The given proxy is the object the client reports events to, such as connections, writes,
     * notifications and RSSI.
     */
    public static void SetClientManagerCallbacks(BKBluetoothLEClientUnityProxy parent) {
        BKBluetoothLEClient.getInstance().SetClientManagerCallbacks(parent);
    }


    public static void AddAcceptedDeviceName(String name) {
        BKBluetoothLEClient.getInstance().AddAcceptedDeviceName(name);
    }

    public static void ClearAcceptedDeviceNames() {
        BKBluetoothLEClient.getInstance().ClearAcceptedDeviceNames();
    }

    public static void AddServiceUUID(String UUID) {
        // GetValidUUID converts the text into a UUID here, so the client only receives UUID
        // objects.
        BKBluetoothLEClient.getInstance().AddServicesUUID(BKBluetoothLEUtils.GetValidUUID(UUID));
    }

    public static void ClearServicesUUID() {
        BKBluetoothLEClient.getInstance().ClearServicesUUID();
    }


    public static void StartClientManager() {
        BKBluetoothLEClient.getInstance().StartBluetoothManager();
    }

    /**
     * hardwareLatency arrives as text and is mapped to a latency mode by ParseClientLatencyMode.
     * The object and method names are captured so that every scan result string reaches that Unity
     * method.
     */
    public static void StartScanning(final String hardwareLatency, final String callbackObjectName, final String callbackMethodName) {
        BKBluetoothLEClient.getInstance().StartBluetoothScan(BKBluetoothLEUtils.ParseClientLatencyMode(hardwareLatency), new BKBluetoothLEUtils.CallBack() {
            @Override
            public void callBack(String result) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, result);
            }
        }
        );
    }

    public static void StopScanning() {
        BKBluetoothLEClient.getInstance().StopBluetoothScan();
    }

    /**
     * forceServicesRefresh is passed through unchanged, and the uuid string goes to the client
     * without conversion.
     */
    public static void ConnnectToDevice(String uuid, boolean forceServicesRefresh) {
        BKBluetoothLEClient.getInstance().ConnectToDevice(uuid, forceServicesRefresh);
    }

    public static void DisonnnectFromDevice(String uuid) {
        BKBluetoothLEClient.getInstance().DisconnectFromDevice(uuid);
    }

    /**
     * No device or characteristic is given, so the write goes to whatever target the shared client
     * instance currently holds.
     */
    public static void WriteCharacteristic(byte[] data, byte writeType) {
        BKBluetoothLEClient.getInstance().WriteCharacteristic(data, writeType);
    }

    /**
     * Only loads the data and start index into the client. WriteFastCharacteristic,
     * CancelFastTransfer and onFastTransferUpdate on the proxy act on that same shared instance.
     */
    public static void PrepareFastTransfer(byte[] data, int startIndex) {
        BKBluetoothLEClient.getInstance().PrepareFastTransfer(data, startIndex);
    }

    public static void WriteFastCharacteristic(byte mode) {
        BKBluetoothLEClient.getInstance().WriteFastCharacteristic(mode);
    }

    public static void CancelFastTransfer() {
        BKBluetoothLEClient.getInstance().CancelFastTransfer();
    }

    public static void ReadCharacteristic() {
        BKBluetoothLEClient.getInstance().ReadCharacteristic();
    }

    /**
     * Returns the client's boolean result, so Unity can tell whether the selection took effect.
     */
    public static boolean SelectDevice(String UUID) {
        return BKBluetoothLEClient.getInstance().SelectDevice(UUID);
    }

    public static boolean SelectService(String UUID) {
        return BKBluetoothLEClient.getInstance().SelectService(BKBluetoothLEUtils.GetValidUUID(UUID));
    }

    public static boolean SelectCharacteristic(String UUID) {
        return BKBluetoothLEClient.getInstance().SelectCharacteristic(BKBluetoothLEUtils.GetValidUUID(UUID));
    }

    public static void ClearPacketQueue() {
        BKBluetoothLEClient.getInstance().ClearPacketQueue();
    }

    public static void RegisterNotificationCharacteristic(boolean notification) {
        BKBluetoothLEClient.getInstance().RegisterCharacteristicNotification(notification);
    }

    public static void OpenL2CapChannel(int psm) {
        BKBluetoothLEClient.getInstance().OpenL2CapChannel(psm);
    }

    public static void WriteL2CapData(int psm, byte[] data) {
        BKBluetoothLEClient.getInstance().WriteL2CapData(psm, data);
    }

    /**
     * This is answered by BKBluetoothLEUtils directly, without going through the client instance.
     */
    public static boolean HasSupportForL2Cap() {
        return BKBluetoothLEUtils.HasSupportForL2Cap();
    }

    public static void ReadDescriptor(String uuid) {
        BKBluetoothLEClient.getInstance().ReadDescriptor(BKBluetoothLEUtils.GetValidUUID(uuid));
    }

    public static void WriteDescriptor(String uuid, byte[] data) {
        BKBluetoothLEClient.getInstance().WriteDescriptor(BKBluetoothLEUtils.GetValidUUID(uuid), data);
    }

    public static void EnableRSSIUpdate() {
        BKBluetoothLEClient.getInstance().EnableRSSIUpdate();
    }

    public static void DisableRSSIUpdate() {
        BKBluetoothLEClient.getInstance().DisableRSSIUpdate();
    }

    /**
     * Returns text built by the client. The device uuid goes through as given, while the
     * serviceUUID in the next method is normalised first.
     */
    public static String GetServices(String uuid) {
        return BKBluetoothLEClient.getInstance().GetServices(uuid);
    }

    public static String GetCharacteristicsForService(String UUID, String serviceUUID) {
        return BKBluetoothLEClient.getInstance().GetCharacteristicsForService(UUID, BKBluetoothLEUtils.GetValidUUID(serviceUUID));
    }

    /**
     * Uses getInstance() to reach the instance that is being destroyed.
     */
    public static void DestroyClientInstance() {
        BKBluetoothLEClient.getInstance().DestroyInstance();
    }
}
