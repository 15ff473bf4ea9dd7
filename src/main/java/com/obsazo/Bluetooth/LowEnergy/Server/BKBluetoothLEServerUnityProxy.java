package com.obsazo.Bluetooth.LowEnergy.Server;

import java.nio.ByteBuffer;

/**
 * Manages the bluetooth le server proxy
 *
 */
public interface BKBluetoothLEServerUnityProxy {

	/**
	 * Delegate that gets fired once a server is advertising or not depending on the success
	 * @param success whether advertising has started successfully or not
	 */
	void didStartAdvertising(boolean success);

	/**
	 * Delegate that gets fired once the Manager's state has been modified
	 * @param state the state that has been assigned to the manager
	 */
	void didChangeManagerState(int state);

	/**
	 * Delegate that gets fires once a read request to the manager has been responded.
	 * @param success whether read has succeded or not
	 * @param device the device that fired the request
	 * @param service the service targeted by this read request
	 * @param characteristic the characteristic targeted by this read request
	 * @param value the value of the received packet
	 * @param offset the offset of the received packet
	 */
	void didReadValue(boolean success, String device, String service, String characteristic, ByteBuffer value, int offset);

	/**
	 * Delegate that gets fires once a client has subscribed to a characteristic
	 * @param device the device that has subscribed
	 * @param service the service targeted by the subscription
	 * @param characteristic the characteristic targeted by the subscription
	 */
	void didSubscribeClient(String device, String service, String characteristic);

	/**
	 * Delegate that gets fires once a client has unsubscribed from a characteristic
	 * @param device the device that has unsubscribed
	 * @param service the service targeted by the unsubscription
	 * @param characteristic the characteristic targeted by the unsubscription
	 */
	void didUnsubscribeClient(String device, String service, String characteristic);

	/**
	 * Delegate that gets fires once the manager has received a write request
	 * @param device the device that has sent the request
	 * @param service the service targeted by the request
	 * @param characteristic the characteristic targeted by the request
	 * @param value the received value
	 * @param offset the offset of the received packet
	 */
	void didWriteValue(String device, String service, String characteristic, ByteBuffer value, int offset);

	/**
	 * Delegate that gets called once the user has refused the permission for localization
	 * @param forever user has pressed "Never ask again"
	 */
	void didRefuseLocationPermission(boolean forever);

	/**
	 * Delegate that gets called once the status of a L2Cap channel has changed.
	 * @param PSM the protocol/service multiplexer
	 * @param device the device targed by this channel
	 * @param isPublished whether the L2Cap has been published or not
	 * @param isIncoming whether the L2Cap is incoming of outgoing
	 */
	void didChangeL2CapChannelStatus(int PSM, String device, boolean isPublished, boolean isIncoming);

	/**
	 * Delegate that gets called once the PSM state has changed
	 * @param PSM the protocol/service multiplexer
	 * @param isStarted whether the channel has been modified to started or not
	 * @param isIncoming whether the channel has been modified to incoming or not
	 */
	void didChangeL2CapPSMState(int PSM, boolean isStarted, boolean isIncoming);

	/**
	 * Delegate that gets called once the server receives a incoming L2Cap data packet.
	 * @param PSM the protocol/service multiplexer of the channel
	 * @param device the device that sent the data
	 * @param data the received data
	 */
	void didReceiveL2CapData(int PSM, String device, ByteBuffer data);
}
