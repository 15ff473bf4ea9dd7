/*
 * Defines the callbacks the BLE client uses to report events back to Unity, such as device
 * detection, connection changes, write results, incoming characteristic, descriptor and L2CAP
 * data, RSSI readings, manager state, location permission refusal and fast-transfer progress. An
 * implementation is handed in through SetClientManagerCallbacks on the bridge.
 */
package com.obsazo.Bluetooth.LowEnergy.Client;

import java.nio.ByteBuffer;

public interface BKBluetoothLEClientUnityProxy { // interfejs proxy

    void deviceWasDisconnected(String name, String UUID);

    void didConnectToDevice(String name, String UUID, String data);

    void didDetectDevice(String name, String UUID, String data);

    void didFailToConnect(String UUID);

    void didWriteCharacteristic(boolean success);

    void didWriteDescriptor(boolean success);

    void didRegisterNotification(String name, String UUID,
                                 String serviceUUID, String characteristicUUID, boolean isNotifying);

    /**
     * Incoming payloads arrive as a ByteBuffer, tagged with the device and the service and
     * characteristic identifiers as text.
     */
    void didReceiveCharacteristicMessage(String name, String UUID,
                                         String serviceUUID, String characteristicUUID, ByteBuffer message);

    void didReceiveDescriptorMessage(String name, String UUID,
                                     String serviceUUID, String characteristicUUID, String descriptorUUID, ByteBuffer message);

    void didChangeManagerState(int state);

    void didReadRSSIValue(String name, String UUID, boolean status, int value);

    void didReceiveL2CapData(String name, String address, int channel, ByteBuffer message);

    void didChangeL2CapChannelStatus(String name, String address, int channel, boolean openClose, boolean status);

    void didRefuseLocationPermission(boolean forever);

    /**
     * Reports fast-transfer progress as a percentage.
     */
    void onFastTransferUpdate(int percent);

}
