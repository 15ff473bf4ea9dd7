package com.obsazo.Bluetooth.LowEnergy;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

@SuppressLint("NewApi")
public class BKBluetoothLEL2CapStreamThread extends Thread
{

	// The connected channel socket
	private BluetoothSocket socket;
	private boolean connected;
	private BluetoothDevice device;
	private int psm;
	private BKBluetoothLEL2CapThread.Callback callback;

	private static final int	BUFFER_SIZE	= 32768;

	/**
	 * Starts the thread before returning, so data and status callbacks can arrive before the
	 * caller has stored the reference.
	 */
	public BKBluetoothLEL2CapStreamThread(BluetoothSocket _socket, BluetoothDevice _device, int _psm, BKBluetoothLEL2CapThread.Callback _callback)
	{
		super("BKBluetoothLEL2CapStreamThread " + _psm);
		socket = _socket;
		device = _device;
		psm = _psm;
		callback = _callback;
		// The socket handed in is already connected
		connected = true;
		start();
	}

	public void run()
	{
		byte[] buffer = new byte[BUFFER_SIZE];
		int bytes;

		// Keep listening to the InputStream while connected
		do
		{
			try
			{
				while (true)
				{
					// Blocks until data arrives; the buffer is reused on every read.
					bytes = socket.getInputStream().read(buffer);
					// End of stream: the peer closed, so report the channel closed through cancel
					if (bytes == -1)
					{
						cancel();
						return;
					}
					if (interrupted())
						break;


					// Copy only the bytes just read, since the next read overwrites the buffer. A
					// 5-byte read gives a 5-byte array.
					final byte realData[] = new byte[bytes];
					for (int i = 0; i < bytes; i++)
						realData[i] = buffer[i];

					if (buffer.length > 0 && callback != null)
						callback.DidReceiveL2CapData(this, realData);
				}
			}
			catch (IOException e)
			{
				// Any failure closes the socket and reports the channel closed through cancel.
				cancel();
				break;
			}
			catch (Exception e)
			{
				cancel();
				break;
			}
		}
		while (!interrupted());
	}

	public void WriteData(byte[] buffer)
	{
		if (interrupted())
			return;
		// Don't continue if there is no connected device or connected socket is null
		if (socket == null || !connected)
			return;

		try
		{
			// An empty buffer writes nothing.
			if (buffer.length > 0)
				socket.getOutputStream().write(buffer, 0, buffer.length);
		}
		catch (IOException e)
		{
			Log.d("Unity", "Write error: " + e.getMessage());
		}
	}

	/**
	 * Closing the socket makes a blocked read in run fail. The callback fires on every call, even
	 * if the socket was already null, and outside the lock: it waits for the client's or server's
	 * channel list, whose holders cancel streams.
	 */
	public void cancel()
	{
		synchronized (this)
		{
			try
			{
				if (socket != null)
				{
					socket.close();
					socket = null;
				}
			}
			catch (IOException e)
			{

			}
			connected = false;
		}
		if (callback != null)
			callback.DidChangeL2CapChannelStatus(this, false, false);
	}

	public BluetoothDevice GetDevice()
	{
		return device;
	}

	public int GetPSM()
	{
		return psm;
	}
}
