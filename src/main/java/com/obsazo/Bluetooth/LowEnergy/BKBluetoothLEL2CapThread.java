package com.obsazo.Bluetooth.LowEnergy;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;

@SuppressLint("NewApi")
public class BKBluetoothLEL2CapThread extends Thread
{
	// The local server socket
	private BluetoothServerSocket serverSocket;
	private BluetoothSocket clientSocket;
	private boolean secure;
	private boolean masterRole;
	private BluetoothDevice device;
	private Callback callback;
	private int psm;
	private static final int	BUFFER_SIZE		= 32768;

	public BKBluetoothLEL2CapThread(boolean _secure, Callback _callback)
	{
		super("BKMultipeerMediatorAcceptThread");
		secure = _secure;
		callback = _callback;
	}

	/**
	 * Server role: opens the listening socket and keeps its PSM, then run reports the PSM up and
	 * accepts connections until the socket is closed.
	 */
	public void PublishL2CapChannel()
	{
		masterRole = true;
		try
		{
			serverSocket = secure ? BluetoothAdapter.getDefaultAdapter().listenUsingL2capChannel() : BluetoothAdapter.getDefaultAdapter().listenUsingInsecureL2capChannel();
			psm = serverSocket.getPsm();
		}
		catch (IOException e)
		{
			callback.DidChangeL2CapPSMStatus(this, false);
			return;
		}
		start();
	}

	/**
	 * Client role: run makes one attempt to open the channel to the device's PSM.
	 */
	public void OpenL2CapChannel(BluetoothDevice _device, int _psm)
	{
		device = _device;
		psm = _psm;
		masterRole = false;
		start();
	}

	/**
	 * Every success gets its own stream thread, which reads on its own.
	 */
	public void run()
	{
		if (masterRole)
		{
			callback.DidChangeL2CapPSMStatus(this, true);
			// cancel() closes and clears the server socket.
			while (serverSocket != null)
				AcceptConnection();
		}
		else
			Connect();
	}

	private void Connect()
	{
		try
		{
			clientSocket = secure ? device.createL2capChannel(psm) : device.createInsecureL2capChannel(psm);
			// Blocks until connected or failed.
			clientSocket.connect();
		}
		catch (IOException e)
		{
			callback.DidChangeL2CapPSMStatus(this, false);
			UnexpectedCancel(true);
			return;
		}
		// Also clears the interrupt flag. If interrupted, the connected socket is not handed to a
		// stream thread.
		if (interrupted())
			return;
		else
		{
			// The stream thread is already reading before the status callbacks below run.
			BKBluetoothLEL2CapStreamThread streamReceiver = new BKBluetoothLEL2CapStreamThread(clientSocket, device, psm, callback);
			callback.DidChangeL2CapPSMStatus(this, true);
			callback.DidChangeL2CapChannelStatus(streamReceiver, true, true);
		}
	}

	private void AcceptConnection()
	{
		// Listen to the server socket if we're not connected
		try
		{
			// Blocks until a peer connects or the server socket is closed.
			clientSocket = serverSocket.accept();
		}
		catch (IOException e)
		{
			UnexpectedCancel(true);
			return;
		}

		// If a connection has accepted
		if (clientSocket == null)
			UnexpectedCancel(true);
		else
		{
			if (interrupted())
				return;
			// Successfully connected. Get BluetoothDevice information
			device = clientSocket.getRemoteDevice();
			BKBluetoothLEL2CapStreamThread streamReceiver = new BKBluetoothLEL2CapStreamThread(clientSocket, device, psm, callback);
			callback.DidChangeL2CapChannelStatus(streamReceiver, true, true);
		}
	}

	/**
	 * When opening, reports a failed channel open with a null thread, but only once a device is
	 * known. Otherwise reports the PSM as down.
	 */
	private void UnexpectedCancel(boolean opening)
	{
		cancel();
		if (opening)
		{
			if (device != null)
				callback.DidChangeL2CapChannelStatus(null, true, false);
		}
		else
		{
			callback.DidChangeL2CapPSMStatus(this, false);
		}
	}

	/**
	 * Closes only the socket that belongs to the current role.
	 */
	public synchronized void cancel()
	{
		try
		{
			if (masterRole)
			{
				if (serverSocket != null)
				{
					serverSocket.close();
					serverSocket = null;
				}
			}
			else
			{
				if(clientSocket != null)
				{
					clientSocket.close();
					clientSocket = null;
				}
			}
		}
		catch (IOException e)
		{
		}
	}

	public BluetoothDevice GetDevice()
	{
		return device;
	}

	public int GetPSM()
	{
		return psm;
	}

	public interface Callback
	{
		void DidReceiveL2CapData(BKBluetoothLEL2CapStreamThread thread, byte[] data);

		void DidChangeL2CapPSMStatus(BKBluetoothLEL2CapThread thread, boolean status);

		void DidChangeL2CapChannelStatus(BKBluetoothLEL2CapStreamThread thread, boolean status, boolean opening);
	};
}
