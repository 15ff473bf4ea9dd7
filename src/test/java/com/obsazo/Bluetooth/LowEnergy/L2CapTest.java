/*
 * Opens L2CAP channels both ways through the bridges: as a client to a peripheral connected with
 * RemotePeripheral, and as a server that publishes a PSM and accepts centrals. Channel reports
 * come from threads the plug-in starts, so tests wait with calls(count) and last(count), which
 * poll while running the main looper. Private state is reached by reflection: each stream thread
 * is found by name and its socket is read, and the server's published channels and serverSocket
 * are read. The client's l2CapChannels is taken as a lock to hold an open mid-step. Every peer
 * feeder handed out goes into peers, so reset() can close it and end the thread reading it.
 */
package com.obsazo.Bluetooth.LowEnergy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.elbetor.meccano.mca.UnityPlayerNativeActivity;
import com.obsazo.AndroidHost;
import com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEClient;
import com.obsazo.Bluetooth.LowEnergy.Client.BKBluetoothLEClientBridge;
import com.obsazo.Bluetooth.LowEnergy.Server.BKBluetoothLEServer;
import com.obsazo.Bluetooth.LowEnergy.Server.BKBluetoothLEServerBridge;
import com.obsazo.Bluetooth.LowEnergy.Server.BKBluetoothLEServerUnityProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * L2CAP channels, the remote peer played through Robolectric's socket shadows: what it sends is
 * fed to a socket's input, what it receives is read from the socket's output.
 */
@RunWith(RobolectricTestRunner.class)
public class L2CapTest {

	private static final String CENTRAL_A = "11:22:33:44:55:0A";
	private static final String CENTRAL_B = "11:22:33:44:55:0B";
	/**
	 * How client reports name the peripheral; server reports name a central by its address alone.
	 */
	private static final String PERIPHERAL = RemotePeripheral.NAME + ", " + RemotePeripheral.ADDRESS;

	private final List<String> calls = new ArrayList<String>();
	/**
	 * Each feeder a test touched, closed in reset() after the plug-in's state has been cleared.
	 */
	private final List<OutputStream> peers = new ArrayList<OutputStream>();
	private RemotePeripheral peripheral;

	@Before
	public void startUnity() {
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
	}

	@After
	public void reset() throws Exception {
		if (peripheral != null) {
			peripheral.detach();
		}
		AndroidHost.reset();
		// Closing what a peer sends ends the stream thread reading it, once the plug-in has let
		// the stream go.
		for (OutputStream peer : peers) {
			peer.close();
		}
	}

	/**
	 * The channel threads report from threads of their own: waits, bounded, until Unity's proxy
	 * has heard count calls.
	 */
	private List<String> calls(int count) throws InterruptedException {
		// At most 250 passes of 20 ms, five seconds in all. If fewer calls arrive, last(count)
		// fails on the missing index.
		for (int i = 0; i < 250 && calls.size() < count; i++) {
			Thread.sleep(20);
			AndroidHost.runMainLooper();
		}
		return calls;
	}

	private String last(int count) throws InterruptedException {
		return calls(count).get(count - 1);
	}

	private void send(BluetoothSocket socket, byte[] data) throws IOException {
		// Whatever is written to the feeder is what the socket's reader gets, as if the peer had
		// sent it; the flush lets it through at once.
		OutputStream peer = shadowOf(socket).getInputStreamFeeder();
		peers.add(peer);
		peer.write(data);
		peer.flush();
	}

	private static String received(BluetoothSocket socket, int length) throws IOException {
		InputStream in = shadowOf(socket).getOutputStreamSink();
		byte[] data = new byte[length];
		// A read may return fewer bytes than asked for, so this loops until length bytes have
		// come, blocking until the plug-in writes them.
		for (int read = 0; read < length; ) {
			read += in.read(data, read, length - read);
		}
		return BKBluetoothLEUtils.BytesToString(data);
	}

	private static BluetoothSocket clientSocket(int psm) {
		// The channel's socket is the socket field of the stream thread for this PSM.
		return ReflectionHelpers.getField(stream(psm), "socket");
	}

	private static BKBluetoothLEL2CapThread published() {
		// Tests here publish only one channel, so the first entry is the one just published.
		Map<Integer, BKBluetoothLEL2CapThread> published = ReflectionHelpers.getField(BKBluetoothLEServer.getInstance(), "publishedL2CapChannels");
		return published.values().iterator().next();
	}

	private void connectPeripheral() {
		peripheral = RemotePeripheral.connected(calls);
		AndroidHost.runMainLooper();
		// Clears the connection's reports, so the first channel report is call 1.
		calls.clear();
	}

	private void startServer() {
		AndroidHost.bluetoothPhone(true);
		BKBluetoothLEServerBridge.SetServerManagerCallbacks(AndroidHost.proxy(BKBluetoothLEServerUnityProxy.class, calls));
		// The callbacks are set before the manager starts, so its start report reaches the proxy
		// and is then cleared with the rest.
		BKBluetoothLEServerBridge.StartServerManager();
		AndroidHost.runMainLooper();
		calls.clear();
	}

	@Test
	public void clientChannelCarriesDataBothWays() throws Exception {
		connectPeripheral();

		BKBluetoothLEClientBridge.OpenL2CapChannel(0x80);
		// PSM 0x80 is reported as 128, and the open is reported once with both flags true.
		assertEquals("didChangeL2CapChannelStatus(" + PERIPHERAL + ", 128, true, true)", last(1));

		BluetoothSocket socket = clientSocket(0x80);
		// Bytes written through the bridge arrive at the socket's output unchanged.
		BKBluetoothLEClientBridge.WriteL2CapData(0x80, new byte[] {1, 2, 3});
		assertEquals("010203", received(socket, 3));
		send(socket, new byte[] {4, 5});
		// Bytes the peer sends are reported as hex, as the second call after the open.
		assertEquals("didReceiveL2CapData(" + PERIPHERAL + ", 128, 0405)", last(2));

		peripheral.detach();
		BKBluetoothLEClientBridge.DestroyClientInstance();
		// Destroying the client closes the open channel, which is reported with both flags false.
		assertEquals("didChangeL2CapChannelStatus(" + PERIPHERAL + ", 128, false, false)", last(3));
	}

	@Test
	public void refusedClientChannelIsReportedAndCanBeOpenedAgain() throws Exception {
		connectPeripheral();
		// With the adapter off the channel cannot open, and the attempt is reported with the
		// second flag false.
		shadowOf(AndroidHost.adapter()).setEnabled(false);

		BKBluetoothLEClientBridge.OpenL2CapChannel(0x81);
		assertEquals("didChangeL2CapChannelStatus(" + PERIPHERAL + ", 129, true, false)", last(1));

		shadowOf(AndroidHost.adapter()).setEnabled(true);
		// The refusal left nothing behind, so the same PSM opens normally once the adapter is back
		// on.
		BKBluetoothLEClientBridge.OpenL2CapChannel(0x81);
		assertEquals("didChangeL2CapChannelStatus(" + PERIPHERAL + ", 129, true, true)", last(2));
		// Added only now, because this feeder's socket exists only after this open; reset() then
		// ends its thread.
		peers.add(shadowOf(clientSocket(0x81)).getInputStreamFeeder());
	}

	@Test
	public void clientChannelThePeerClosesIsReportedAndOpensAgain() throws Exception {
		connectPeripheral();

		// Another selection before the channel opens: the channel stays the device's it was
		// opened on.
		synchronized (ReflectionHelpers.getField(BKBluetoothLEClient.getInstance(), "l2CapChannels")) {
			// Holding the client's channel list keeps the open from finishing until the block
			// ends, so the selection below is made before the channel exists.
			BKBluetoothLEClientBridge.OpenL2CapChannel(0x85);
			BKBluetoothLEClientBridge.SelectDevice("Nobody/00:00:00:00:00:00");
		}
		assertEquals("didChangeL2CapChannelStatus(" + PERIPHERAL + ", 133, true, true)", last(1));
		// The real device is selected again, since the later open goes to the device that is
		// selected.
		BKBluetoothLEClientBridge.SelectDevice(RemotePeripheral.FULL_NAME);

		// Closing the feeder ends the stream as a peer's close would. The channel is reported
		// closed, and the PSM can be opened again.
		shadowOf(clientSocket(0x85)).getInputStreamFeeder().close();
		assertEquals("didChangeL2CapChannelStatus(" + PERIPHERAL + ", 133, false, false)", last(2));
		BKBluetoothLEClientBridge.OpenL2CapChannel(0x85);
		assertEquals("didChangeL2CapChannelStatus(" + PERIPHERAL + ", 133, true, true)", last(3));
		peers.add(shadowOf(clientSocket(0x85)).getInputStreamFeeder());
	}

	@Test
	public void peerClosingWhileTheDeviceDisconnectsDoesNotHang() throws Exception {
		connectPeripheral();
		BKBluetoothLEClientBridge.OpenL2CapChannel(0x86);
		// Waits for the open report, so that the stream thread and its socket exist.
		calls(1);
		OutputStream peer = shadowOf(clientSocket(0x86)).getInputStreamFeeder();
		Thread stream = stream(0x86);

		// The stream reports its close while the disconnect holds the channel list. Waiting for
		// that list, it must hold no lock of its own, which the disconnect takes to cancel it.
		Object channels = ReflectionHelpers.getField(BKBluetoothLEClient.getInstance(), "l2CapChannels");
		synchronized (channels) {
			peer.close();
			// Blocked on the list itself, not on a passing lock such as a class loader's.
			ThreadInfo info;
			// Polls the stream's lock info until the stream is blocked on the channel list's own
			// monitor, matched by identity hash.
			while ((info = ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {stream.getId()}, true, false)[0]).getLockInfo() == null
					|| info.getLockInfo().getIdentityHashCode() != System.identityHashCode(channels)) {
				Thread.sleep(10);
			}
			// Each monitor the stream holds is checked against the stream's thread object itself.
			for (MonitorInfo lock : info.getLockedMonitors()) {
				assertFalse("the stream holds its own lock", lock.getIdentityHashCode() == System.identityHashCode(stream));
			}
			peripheral.detach();
			// Disconnecting inside the block takes the list again on this same thread and cancels
			// the stream, while the stream is still waiting for the list.
			BKBluetoothLEClientBridge.DisonnnectFromDevice(RemotePeripheral.FULL_NAME);
		}
		// Once the block ends, the stream gets the list and finishes, and it must be gone within
		// five seconds.
		stream.join(5000);
		assertFalse(stream.isAlive());
	}

	private static Thread stream(int psm) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// A closed stream's thread may linger with no socket.
			if (thread.getName().equals("BKBluetoothLEL2CapStreamThread " + psm) && ReflectionHelpers.getField(thread, "socket") != null) {
				return thread;
			}
		}
		// Null when no live stream exists for the PSM.
		return null;
	}

	@Test
	public void serverPublishesAcceptsAndCarriesData() throws Exception {
		startServer();
		BKBluetoothLEServerBridge.PublishL2CapStream();
		String published = last(1);
		BluetoothServerSocket listening = ReflectionHelpers.getField(published(), "serverSocket");
		// The PSM is known only from the listening socket, so the expected report is built from
		// it.
		int psm = listening.getPsm();
		assertEquals("didChangeL2CapPSMState(" + psm + ", true, true)", published);

		BluetoothSocket a = shadowOf(listening).deviceConnected(AndroidHost.adapter().getRemoteDevice(CENTRAL_A));
		// Server reports put the PSM first and the central's address second, the reverse of client
		// reports.
		assertEquals("didChangeL2CapChannelStatus(" + psm + ", " + CENTRAL_A + ", true, true)", last(2));
		BluetoothSocket b = shadowOf(listening).deviceConnected(AndroidHost.adapter().getRemoteDevice(CENTRAL_B));
		assertEquals("didChangeL2CapChannelStatus(" + psm + ", " + CENTRAL_B + ", true, true)", last(3));

		send(a, new byte[] {9});
		assertEquals("didReceiveL2CapData(" + psm + ", " + CENTRAL_A + ", 09)", last(4));
		// An empty packet from B is expected to add no report before the unpublish, which is
		// checked as the fifth call.
		send(b, new byte[0]);

		BKBluetoothLEServerBridge.WriteToAllL2CapStream(psm, new byte[] {7});
		// The address is given in lowercase and still finds B, so B receives 07 then 08, and A
		// receives only 07.
		BKBluetoothLEServerBridge.WriteToL2CapStream(psm, CENTRAL_B.toLowerCase(), new byte[] {8});
		assertEquals("07", received(a, 1));
		assertEquals("0708", received(b, 2));
		// Nothing more waits for A, so the targeted write went to B alone.
		assertEquals(0, shadowOf(a).getOutputStreamSink().available());

		BKBluetoothLEServerBridge.UnpublishL2CapStream(psm);
		// Unpublishing while both streams are open is reported with both flags false.
		assertEquals("didChangeL2CapPSMState(" + psm + ", false, false)", last(5));

		// Advertising again closes the streams, each reported once.
		shadowOf(AndroidHost.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		BKBluetoothLEServerBridge.StartAdvertisement("Robot", "LOW_LATENCY", "Receiver", "OnAdvertise");
		// Calls 6 to 8: each stream's close, reported once, then the start of advertising.
		assertEquals("[didChangeL2CapChannelStatus(" + psm + ", " + CENTRAL_A + ", false, false), didChangeL2CapChannelStatus(" + psm + ", " + CENTRAL_B + ", false, false), didStartAdvertising(true)]",
				calls(8).subList(5, calls.size()).toString());
		BKBluetoothLEServerBridge.UnpublishL2CapStream(psm);
		// With the streams gone, unpublishing now succeeds, and the second flag is true.
		assertEquals("didChangeL2CapPSMState(" + psm + ", false, true)", last(9));
	}

	@Test
	public void serverUnpublishesAPsmOnceItsCentralClosed() throws Exception {
		startServer();
		BKBluetoothLEServerBridge.PublishL2CapStream();
		calls(1);
		BKBluetoothLEL2CapThread thread = published();
		// GetPSM gives the same number that the reports use.
		int psm = thread.GetPSM();
		BluetoothServerSocket listening = ReflectionHelpers.getField(thread, "serverSocket");
		BluetoothSocket a = shadowOf(listening).deviceConnected(AndroidHost.adapter().getRemoteDevice(CENTRAL_A));
		calls(2);

		shadowOf(a).getInputStreamFeeder().close();
		// The central's close is reported like a stream the plug-in closed itself.
		assertEquals("didChangeL2CapChannelStatus(" + psm + ", " + CENTRAL_A + ", false, false)", last(3));
		BKBluetoothLEServerBridge.UnpublishL2CapStream(psm);
		assertEquals("didChangeL2CapPSMState(" + psm + ", false, true)", last(4));
		// Unpublishing also lets the listening socket go, leaving the field null.
		assertNull(ReflectionHelpers.getField(thread, "serverSocket"));
	}
}
