/*
 * Runs the device as a Bluetooth Low Energy peripheral behind one shared instance. Services and
 * characteristics are collected in a local list, StartBluetoothManager opens the GATT server once
 * the adapter is on, and Advertise loads those services into the server and starts advertising.
 * The server callback answers remote reads, writes, prepared writes and subscriptions, and keeps
 * subscribers under a "serviceUUID/characteristicUUID" key. Outgoing notifications pass through a
 * single queue, sent one at a time and either confirmed by onNotificationSent or resent by a
 * timer. L2CAP channels are published per PSM with their open streams listed beside them, and
 * every result reaches the proxy through RunOnMainThread.
 */
package com.obsazo.Bluetooth.LowEnergy.Server;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEL2CapStreamThread;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEL2CapThread;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Lint's API-level warnings are silenced for the whole class, so a newer API call added here gets
 * no warning and needs its own runtime check such as HasSupportForLollipopGattAPI or
 * HasSupportForL2Cap.
 */
@SuppressLint("NewApi")

public class BKBluetoothLEServer {
    /**
     * Created lazily by getInstance and set back to null by DestroyInstance; all state below lives
     * on this one object, so destroying it loses its services, subscribers, selection and queues.
     */
    private static BKBluetoothLEServer instance = null;
    private BluetoothManager bluetoothManager = null;
    private BluetoothGattServer gattServer = null;
    private BluetoothLeAdvertiser advertiser = null;
    private AdvertiseData advData = null;
    private AdvertiseCallback advCallBack = null;
    private AdvertiseSettings advSettings = null;
    /**
     * Static so it can be read without building an instance: true from the first getInstance until
     * DestroyInstance.
     */
    private static boolean running = false;
    private BKBluetoothLEServerUnityProxy proxy = null;
    private BroadcastReceiver stateDelegate = null;
    private Activity mainActivity = null;
    /**
     * Looper of the thread that ran the constructor, normally the one calling getInstance;
     * RunOnMainThread posts every proxy callback to it, so proxy code runs there rather than on
     * the threads the Bluetooth callbacks arrive on.
     */
    private Looper mainLooper = null;

    /**
     * States sent to proxy.didChangeManagerState, numbered by chaining: UNKNOWN 0, RESETTING 1,
     * UNSUPPORTED 2, UNAUTHORIZED 3, OFF 4, ON 5. This class only sends UNSUPPORTED, UNAUTHORIZED,
     * OFF and ON; inserting a state into the chain shifts every later number the proxy side
     * receives.
     */
    public final int BluetoothManagerStartStateUNKNOWN = 0;
    public final int BluetoothManagerStartStateRESETTING = BluetoothManagerStartStateUNKNOWN + 1;
    public final int BluetoothManagerStartStateUNSUPPORTED = BluetoothManagerStartStateRESETTING + 1;
    public final int BluetoothManagerStartStateUNAUTHORIZED = BluetoothManagerStartStateUNSUPPORTED + 1;
    public final int BluetoothManagerStartStateOFF = BluetoothManagerStartStateUNAUTHORIZED  + 1;
    public final int BluetoothManagerStartStateON = BluetoothManagerStartStateOFF + 1;

    /**
     * Request code for the enable-Bluetooth activity; onActivityResult acts only on results that
     * carry this code.
     */
    private int REQUEST_ENABLE_BT = BKBluetoothLEUtils.REQUEST_ENABLE_BT;
    /**
     * Manufacturer data goes into the advertisement only when manufData is non-null, under
     * manufId; both are set by SetAdvertisingData and read on the next Advertise.
     */
    public byte[] manufData = null;
    public int manufId = 255;

    /**
     * Selection used by the short NotifyDevice and SetValueAndNotifyAll overloads. It is filled in
     * order, SelectService, then SelectCharacteristic, then SelectDevice, because each step looks
     * inside the result of the previous one.
     */
    private BluetoothDevice selectedDevice = null;
    private BluetoothGattCharacteristic selectedCharacteristic;
    private BluetoothGattService selectedService;

    /**
     * Set when a confirmed notification has been polled and a WriteNext is already posted; while
     * it is true, AddElementToQueue does not start a second send even if the new element is the
     * only one queued. WriteNext clears it.
     */
    private boolean removingElement = false;
    private String advName = "";
    /**
     * Advertising settings applied on each Advertise. The timeout is in milliseconds for
     * AdvertiseSettings.setTimeout, where 0 means advertise until stopped; connectable lets
     * centrals open a connection to the GATT server.
     */
    private int advTimout = 0;
    private int advTxPower = AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM;
    private boolean advConnectable = true;
    /**
     * L2CAP server threads still waiting for their PSM result; an entry leaves this list in
     * DidChangeL2CapPSMStatus whether publishing worked or not.
     */
    private List<BKBluetoothLEL2CapThread> pendingPublishL2CapChannelsRequest = new ArrayList<BKBluetoothLEL2CapThread>();
    /**
     * Listening threads by PSM, added only when publishing succeeded; UnpublishL2CapStream cancels
     * and removes one when it has no open streams.
     */
    private HashMap<Integer, BKBluetoothLEL2CapThread> publishedL2CapChannels = new HashMap<Integer, BKBluetoothLEL2CapThread>();
    /**
     * Open stream threads by PSM; a PSM keeps its list, possibly empty, until
     * CloseL2CapStreamsForPSM removes it.
     */
    private HashMap<Integer, List<BKBluetoothLEL2CapStreamThread>> l2CapStreams = new HashMap<Integer, List<BKBluetoothLEL2CapStreamThread>>();
    /**
     * Subscribed devices per characteristic, keyed by the service and characteristic UUID strings
     * joined by "/". Lists exist only for characteristics that got a configuration descriptor in
     * AddCharacteristicToService, so subscriptions to any other are reported to the proxy but not
     * stored.
     */
    private Hashtable<String, List<BluetoothDevice>> subscribers = new Hashtable<String, List<BluetoothDevice>>();
    /**
     * Local service definitions; the GATT server only sees them when Advertise clears and re-adds
     * its services, so changes here take effect on the next Advertise.
     */
    private List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();

    /**
     * Pending notifications, the head being the one in flight. It leaves only through a success
     * status in onNotificationSent, through RemoveKeyFromQueue, or when Advertise clears the list.
     * Guarded by synchronizing on the list itself.
     */
    private LinkedList<BKBluetoothLEServerQueueElement> notificationQueue = new LinkedList<BKBluetoothLEServerQueueElement>();
    /**
     * Prepared writes waiting for onExecuteWrite, one FIFO queue per remote device so they are
     * applied in arrival order. Guarded by synchronizing on the table.
     */
    private Hashtable<BluetoothDevice, Queue<BKBluetoothLEServerReponse>> preparedWrites = new Hashtable<BluetoothDevice, Queue<BKBluetoothLEServerReponse>>();

    /**
     * The state receiver is only built here; it is registered once the GATT server opens, so
     * adapter on and off changes are not reported before StartBluetoothManager succeeds.
     */
    protected BKBluetoothLEServer(Activity activity)
    {
        mainActivity = activity;
        mainLooper = Looper.myLooper();
        SetBluetoothStateDelegate();
    }
    public static boolean IsRunning()
    {
        return running;
    }
    /**
     * Double-checked creation under the class lock, bound to UnityPlayer.currentActivity; the
     * running flag is raised together with the first creation.
     */
    public static BKBluetoothLEServer getInstance() {
        if (instance == null) {
            synchronized (BKBluetoothLEServer.class) {
                if (instance == null) {
                    instance = new BKBluetoothLEServer(UnityPlayer.currentActivity);
                    running = true;
                }
            }
        }

        return instance;
    }

    /**
     * After this, getInstance builds a fresh object with no services, subscribers or selection. If
     * the receiver was never registered, UnregisterStateDelegate catches the resulting
     * IllegalArgumentException.
     */
    public static void DestroyInstance()
    {
        // The GATT server is closed and the state receiver unregistered.
        if (instance != null) {
            if (instance.gattServer != null)
                instance.gattServer.close();
            instance.UnregisterStateDelegate();
        }
        instance = null;
        running = false;
    }

    /**
     * Maps adapter broadcasts to manager states: STATE_OFF gives OFF (4) and STATE_ON gives ON
     * (5). The turning-on and turning-off states, and a missing extra that falls back to
     * BluetoothAdapter.ERROR, match no case and are ignored.
     */
    private void SetBluetoothStateDelegate() {
            stateDelegate = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {
                    final String action = intent.getAction();

                    if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR);
                        switch (state) {
                            case BluetoothAdapter.STATE_OFF:
                                if (proxy != null) {
                                    RunOnMainThread(new Runnable() {
                                        public void run() {
                                            proxy.didChangeManagerState(BluetoothManagerStartStateOFF);
                                        }
                                    });
                                }
                                break;
                            case BluetoothAdapter.STATE_ON:
                                if (proxy != null) {
                                    RunOnMainThread(new Runnable() {
                                        public void run() {
                                            proxy.didChangeManagerState(BluetoothManagerStartStateON);
                                        }
                                    });
                                }
                                break;
                        }
                    }
                }
            };
    }


    /**
     * Every report checks the proxy for null, so reports made before this call, or after passing
     * null, are dropped and not replayed; set it before StartBluetoothManager to receive the start
     * result.
     */
    public void SetServerManagerCallbacks(BKBluetoothLEServerUnityProxy _proxy)
    {
        proxy = _proxy;
    }

    /**
     * Clears only the local definitions and subscriber lists; services already in the GATT server
     * stay there until the next Advertise calls clearServices. The selected service and
     * characteristic are not reset.
     */
    public void ClearServices()
    {
        services.clear();
        subscribers.clear();
    }

    /**
     * When GetService already finds a service for this uuid nothing changes, so repeated calls add
     * no duplicate and the first primary or secondary type is kept.
     */
    public void AddService(UUID uuid, boolean isPrimary)
    {
        BluetoothGattService newService = BKBluetoothLEUtils.GetService(services, uuid);

        if(newService == null) {
            newService = new BluetoothGattService(uuid, isPrimary ? BluetoothGattService.SERVICE_TYPE_PRIMARY : BluetoothGattService.SERVICE_TYPE_SECONDARY);
            services.add(newService);
        }
    }
    /**
     * Does nothing when the service is unknown or already holds a characteristic with this UUID,
     * so it must follow AddService and cannot change an existing characteristic.
     * BKBluetoothLEUtils decodes the property and permission strings. The value starts as an empty
     * array, so a read before any write returns zero bytes.
     */
    public void AddCharacteristicToService(UUID characteristicUUID, UUID serviceUUID, String properties, String permission)
    {
        BluetoothGattService service = BKBluetoothLEUtils.GetService(services, serviceUUID);
        BluetoothGattCharacteristic newChar = null;

        if(service != null)
        {
            if(service.getCharacteristic(characteristicUUID) == null)
            {
                newChar = new BluetoothGattCharacteristic(characteristicUUID, BKBluetoothLEUtils.ParseProperties(properties), BKBluetoothLEUtils.ParsePermissions(permission));
                newChar.setValue(new byte[0]);

                service.addCharacteristic(newChar);

                // Notifying characteristics get the client configuration descriptor, readable and
                // writable, starting at {0, 0}, meaning neither notifications nor indications. The
                // empty subscriber list made with it is what lets onDescriptorWriteRequest record
                // subscriptions; its key must match the one built there and in GetDevice.
                if (BKBluetoothLEUtils.IsNotifyCharacteristic(newChar.getProperties(), true)) {
                    BluetoothGattDescriptor clientCharConfig = new BluetoothGattDescriptor(BKBluetoothLEUtils.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR,
                            BluetoothGattDescriptor.PERMISSION_READ|BluetoothGattDescriptor.PERMISSION_WRITE);
                    clientCharConfig.setValue(new byte[]{0, 0});
                    newChar.addDescriptor(clientCharConfig);

                    subscribers.put(serviceUUID + "/" + characteristicUUID, new ArrayList<BluetoothDevice>());
                }
            }
        }
    }

    /**
     * Ends one of three ways: UNSUPPORTED reported, an enable-Bluetooth request shown when the
     * adapter is missing or off (onActivityResult then calls back in), or the GATT server opened
     * with ON reported. In the enable case nothing is reported until the user answers.
     */
    public void StartBluetoothManager()
    {

        // Both the runtime API check and the FEATURE_BLUETOOTH_LE system feature must pass;
        // failing either goes straight to the UNSUPPORTED branch at the end.
        if(BKBluetoothLEUtils.HasSupportForLollipopGattAPI() && mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothManager = (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null)
            {
                if(proxy != null) {
                    RunOnMainThread(new Runnable() {
                        public void run() {
                            proxy.didChangeManagerState(BluetoothManagerStartStateUNSUPPORTED);
                        }
                    });
                }
                return;
            }
            if (bluetoothManager.getAdapter() == null
                    || !bluetoothManager.getAdapter().isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mainActivity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            else {

                //If server cannot be started (advertising is not supported for example)
                if(BKBluetoothLEUtils.HasSupportForLollipopGattAPI()
                        && bluetoothManager.getAdapter().getBluetoothLeAdvertiser() == null)
                {
                    if(proxy != null) {
                        RunOnMainThread(new Runnable() {
                            public void run() {
                                proxy.didChangeManagerState(BluetoothManagerStartStateUNSUPPORTED);
                            }
                        });
                    }
                    return;
                }
                // The callbacks below arrive on a Bluetooth thread, so every proxy call inside
                // them is wrapped in RunOnMainThread.
                gattServer = bluetoothManager.openGattServer(mainActivity.getApplicationContext(), new BluetoothGattServerCallback() {
                    @Override
                    public void onConnectionStateChange(final BluetoothDevice device, int status, int newState) {
                        // Connection changes are only logged; subscriber lists and queues change
                        // only through descriptor writes and Advertise.
                        Log.d("Unity", "BLEMainActivity:BluetoothGattServerCallback:onConnectionStateChange: device : " + device + " status : " + status + " new state : " + newState);
                    }

                    @Override
                    public void onCharacteristicReadRequest(final BluetoothDevice device, int requestId, final int offset, final BluetoothGattCharacteristic characteristic) {
                        // Holds what was set when the characteristic was added or last stored;
                        // AddCharacteristicToService starts it at zero length.
                        final byte[] value = characteristic.getValue();

                        // An offset equal to the length is accepted; only an offset past the end
                        // is refused. A success sends the part from the offset on. The proxy hears
                        // only successful reads.
                        if (offset > value.length) {
                            // The offset is checked before read permission, so an unreadable
                            // characteristic asked at a too-large offset answers INVALID_OFFSET.
                            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, value);
                        } else if (!BKBluetoothLEUtils.IsReadCharacteristic(characteristic.getProperties())) {
                            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, offset, value);
                        } else {
                            // Example: value {1, 2, 3, 4} at offset 2 sends {3, 4}; at offset 4 it
                            // sends an empty array. The proxy below still gets the whole value
                            // together with the offset.
                            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, Arrays.copyOfRange(value, offset, value.length));

                            if (proxy != null) {
                                RunOnMainThread(new Runnable() {
                                    public void run() {
                                        proxy.didReadValue(true, device.getAddress(), characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), ByteBuffer.wrap(value), offset);
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onCharacteristicWriteRequest(final BluetoothDevice device, int requestId, final BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, final int offset, final byte[] value) {

                        // && binds before ||, so the write is refused when the client wants a
                        // response but the characteristic lacks write-with-response, or wants none
                        // but lacks write-without-response. Example: a characteristic with only
                        // write-without-response refuses a request with responseNeeded true. The
                        // refusal is sent even when no response was asked for.
                        if (responseNeeded && !BKBluetoothLEUtils.IsWriteWithResponseCharacteristic(characteristic.getProperties())
                                || !responseNeeded && !BKBluetoothLEUtils.IsWriteWithoutResponseCharacteristic(characteristic.getProperties())) {
                            gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_WRITE_NOT_PERMITTED, offset, value);
                        } else {
                            // Prepared writes are only queued here, grouped by device, and
                            // applied in onExecuteWrite. No response is sent at this point.
                            if (preparedWrite) {
                                // The same table is touched from onExecuteWrite and Advertise, so
                                // every access holds its lock.
                                synchronized (preparedWrites) {
                                    Queue<BKBluetoothLEServerReponse> responseList = null;

                                    if (preparedWrites.containsKey(device)) {
                                        responseList = preparedWrites.get(device);
                                    } else {
                                        responseList = new LinkedList<BKBluetoothLEServerReponse>();
                                    }

                                    // The entry keeps the server, request id, offset and bytes so
                                    // the write can be carried out later by WriteElementToDevice,
                                    // or closed by SendDisconnected when Advertise resets the
                                    // session.
                                    responseList.add(new BKBluetoothLEServerReponse(gattServer, device, characteristic, requestId, responseNeeded, offset, value));
                                    preparedWrites.put(device, responseList);
                                }
                            } else {
                                // The stored value is replaced only on readable characteristics,
                                // and replaced whole, without using the offset: writing {9} at
                                // offset 1 over {1, 2, 3} stores {9}. The proxy hears of the write
                                // either way.
                                if (BKBluetoothLEUtils.IsReadCharacteristic(characteristic.getProperties()))
                                    characteristic.setValue(value);
                                // The response echoes the received bytes and offset.
                                if (responseNeeded)
                                    gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                                if (proxy != null) {
                                    RunOnMainThread(new Runnable() {
                                        public void run() {
                                            proxy.didWriteValue(device.getAddress(), characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), ByteBuffer.wrap(value), offset);
                                        }
                                    });
                                }
                            }
                        }
                    }

                    @Override
                    public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
                        // No permission check is made here, and on success the full value is sent
                        // from its start whatever the offset, unlike characteristic reads, which
                        // send only the part after the offset.
                        byte[] val = descriptor.getValue();
                        gattServer.sendResponse(device, requestId, (offset > val.length) ? BluetoothGatt.GATT_INVALID_OFFSET : BluetoothGatt.GATT_SUCCESS, offset, descriptor.getValue());
                    }

                    @Override
                    public void onDescriptorWriteRequest(final BluetoothDevice device, int requestId, final BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, final int offset, final byte[] value) {
                        // Prepared descriptor writes share the per-device queue with
                        // characteristic writes; the entry holds the descriptor's characteristic,
                        // so if applied it is reported as a write to that characteristic. The
                        // subscription handling below runs only for plain writes.
                        if (preparedWrite) {
                            synchronized (preparedWrites) {
                                Queue<BKBluetoothLEServerReponse> responseList = null;
                                if (preparedWrites.containsKey(device)) {
                                    responseList = preparedWrites.get(device);
                                } else {
                                    responseList = new LinkedList<BKBluetoothLEServerReponse>();
                                }

                                responseList.add(new BKBluetoothLEServerReponse(gattServer, device, descriptor.getCharacteristic(), requestId, responseNeeded, offset, value));
                                preparedWrites.put(device, responseList);
                            }
                        } else {
                            // Any descriptor write is stored as sent, before the configuration
                            // check, so a later read of the configuration descriptor returns what
                            // the client wrote.
                            descriptor.setValue(value);
                            if (responseNeeded)
                                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);


                            // Only writes of at least two bytes to the client configuration
                            // descriptor change subscriptions; shorter values are stored but
                            // change nothing.
                            if (value != null && value.length >= 2
                                    && BKBluetoothLEUtils.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR.equals(descriptor.getUuid())) {
                                String subscriberKey = descriptor.getCharacteristic().getService().getUuid().toString() + "/" + descriptor.getCharacteristic().getUuid().toString();
                                List<BluetoothDevice> sb = subscribers.get(subscriberKey);
                                // Little-endian 16-bit value: {0x01, 0x00} gives 1 (notify),
                                // {0x02, 0x00} gives 2 (indicate), {0x00, 0x00} gives 0
                                // (unsubscribe). Masking with 3 keeps the two low bits, so either
                                // bit counts as a subscription.
                                short subType = (short) (value[0] + (value[1] << 8));


                                // Notification or indication bit set
                                if ((subType & 3) != 0) {
                                    // A device is listed once, but the proxy hears
                                    // didSubscribeClient on every enabling write. With no list,
                                    // for a characteristic not set up as notifying, only the proxy
                                    // is told.
                                    if (sb != null && !sb.contains(device)) {
                                        sb.add(device);
                                    }

                                    if (proxy != null) {
                                        RunOnMainThread(new Runnable() {
                                            public void run() {
                                                proxy.didSubscribeClient(device.getAddress(), descriptor.getCharacteristic().getService().getUuid().toString(), descriptor.getCharacteristic().getUuid().toString());
                                            }
                                        });
                                    }
                                } else {
                                    if (sb != null && sb.contains(device)) {
                                        sb.remove(device);
                                    }
                                    // This drops every queued notification for this device across
                                    // all characteristics, not just this one. Devices are matched
                                    // by address.
                                    RemoveKeyFromQueue(device);

                                    if (proxy != null) {
                                        RunOnMainThread(new Runnable() {
                                            public void run() {
                                                proxy.didUnsubscribeClient(device.getAddress(), descriptor.getCharacteristic().getService().getUuid().toString(), descriptor.getCharacteristic().getUuid().toString());
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onExecuteWrite(final BluetoothDevice device, int requestId, boolean execute) {
                        // The device's queue is removed in all cases, so a cancelled execute
                        // (execute false) drops its prepared writes without applying them. Entries
                        // are applied in arrival order, and only those whose WriteElementToDevice
                        // returns true reach the proxy, each with its own value and offset.
                        synchronized (preparedWrites) {
                            Queue<BKBluetoothLEServerReponse> responseList = preparedWrites.remove(device);

                            if (execute && responseList != null) {
                                while (responseList.size() > 0) {
                                    final BKBluetoothLEServerReponse response = responseList.poll();

                                    if (response.WriteElementToDevice()) {
                                        if (proxy != null) {
                                            RunOnMainThread(new Runnable() {
                                                public void run() {
                                                    proxy.didWriteValue(device.getAddress(), response.GetCharacteristic().getService().getUuid().toString(),
                                                            response.GetCharacteristic().getUuid().toString(),
                                                            ByteBuffer.wrap(response.GetValue()), response.GetOffset());
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onNotificationSent(BluetoothDevice device, int status) {
                        // Every sent notification comes back here; the status decides whether the
                        // queue head is dropped or sent again.
                        RemoveElementFromQueue(status);
                    }
                });

                // Registered only after the server opens, so OFF and ON adapter changes are
                // reported from here on.
                RegisterStateDelegate();

                if(proxy != null) {
                    RunOnMainThread(new Runnable() {
                        public void run() {
                            proxy.didChangeManagerState(BluetoothManagerStartStateON);
                        }
                    });
                }
            }
        }
        else
        {
            if(proxy != null) {
                RunOnMainThread(new Runnable() {
                    public void run() {
                        proxy.didChangeManagerState(BluetoothManagerStartStateUNSUPPORTED);
                    }
                });
            }
            return;
        }
    }

    /**
     * Must be forwarded from the activity's own onActivityResult; results with other request codes
     * are ignored, and a refusal to enable Bluetooth is reported as UNAUTHORIZED.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {

            if (resultCode == Activity.RESULT_OK) {
                // The adapter is on now, so this opens the GATT server, registers the receiver
                // and reports ON, or UNSUPPORTED when advertising is not supported.
                StartBluetoothManager();
            }

            else {
                if(proxy != null) {
                    RunOnMainThread(new Runnable() {
                        public void run() {
                            proxy.didChangeManagerState(BluetoothManagerStartStateUNAUTHORIZED);
                        }
                    });
                }
            }
        }
    }

    /**
     * An IllegalArgumentException from registration is caught and printed so it does not reach the
     * caller.
     */
    public void RegisterStateDelegate()
    {
        {
            try {
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                mainActivity.registerReceiver(stateDelegate, filter);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; catching it
     * lets DestroyInstance run even if the server never opened.
     */
    public void UnregisterStateDelegate()
    {
        {
            try {
                mainActivity.unregisterReceiver(stateDelegate);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only stores the values; none take effect until the next Advertise builds new settings and
     * data. The manufacturer array is kept by reference.
     */
    public void SetAdvertisingData(int _advTimout, int _advTxPower, boolean _advConnectable, int _manufId, byte[] _manufData)
    {
        advTimout = _advTimout;
        advTxPower = _advTxPower;
        advConnectable = _advConnectable;
        manufId = _manufId;
        manufData = _manufData;
    }

    /**
     * The permission request answers asynchronously with a string. Boolean.valueOf accepts only
     * "true" in any letter case, so any other text, null included, counts as refused, and only the
     * refusal callback, if one was given, hears "false".
     */
    public void StartAdvertising(final String devName, final int advMode, final BKBluetoothLEUtils.CallBack didRefuseLocationPermissionCallback)
    {
        BKBluetoothLEUtils.RequestLocationPermission(mainActivity, new BKBluetoothLEUtils.CallBack() {
            @Override
            public void callBack(String result) {
                boolean accept = Boolean.valueOf(result);

                if(accept)
                    BKBluetoothLEServer.this.Advertise(devName, advMode);
                else
                {
                    if(didRefuseLocationPermissionCallback != null)
                        didRefuseLocationPermissionCallback.callBack("false");
                }
            }
        });
    }
    /**
     * Each call resets the session before advertising: open L2CAP streams are closed, queued
     * notifications dropped, pending prepared writes answered as disconnected, and the server's
     * services rebuilt from the local list. The advertise callback below calls it again on some
     * failures, repeating that reset. StartBluetoothManager must have opened the GATT server
     * first.
     */
    private void Advertise(final String devName, final int advMode) {
        // On older platforms the answer is a manager state of UNSUPPORTED, not
        // didStartAdvertising(false).
        if (!BKBluetoothLEUtils.HasSupportForLollipopGattAPI()) {
            if (proxy != null) {
                RunOnMainThread(new Runnable() {
                    public void run() {
                        proxy.didChangeManagerState(BluetoothManagerStartStateUNSUPPORTED);
                    }
                });
            }
        } else {
            advName = devName;
            // Published PSMs stay open; only their streams are closed, each reported to the proxy
            // as closed.
            CloseAllL2CapStreams();
            synchronized (notificationQueue) {
                notificationQueue.clear();
            }
            synchronized (preparedWrites) {
                // Called with the lock held, as SendResponseToQueued requires; every queued
                // prepared write is closed with SendDisconnected before the table is emptied.
                SendResponseToQueued();
                preparedWrites.clear();
            }
            // advMode is passed to setAdvertiseMode as the caller gave it; TX power, connectable
            // and timeout come from SetAdvertisingData.
            AdvertiseSettings.Builder advSettingsBuilder = new AdvertiseSettings.Builder();

            advSettingsBuilder.setAdvertiseMode(advMode);
            advSettingsBuilder.setConnectable(advConnectable);
            advSettingsBuilder.setTxPowerLevel(advTxPower);
            advSettingsBuilder.setTimeout(advTimout);
            advSettings = advSettingsBuilder.build();

            //Creating services
            gattServer.clearServices();
            BluetoothGattService mainService = null;
            // Every local service is added back after clearServices, keeping the server in step
            // with the list, including services dropped by ClearServices. Subscriber lists
            // survive, so a device subscribed earlier stays listed.
            for (int i = 0; i < services.size(); ++i) {
                BluetoothGattService  tmpServ = services.get(i);

                // Only the last primary service in the list is advertised. Example: [A primary, B
                // secondary, C primary] advertises C; a list of secondary services alone
                // advertises no service UUID.
                if(tmpServ.getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY)
                    mainService = tmpServ;

                gattServer.addService(tmpServ);
            }

            AdvertiseData.Builder advDataBuilder = new AdvertiseData.Builder();
            if(mainService != null) {
                ParcelUuid newuuid = new ParcelUuid(mainService.getUuid());
                advDataBuilder.addServiceUuid(newuuid);
            }
            if(manufData != null)
                advDataBuilder.addManufacturerData(manufId, manufData);
            // The adapter name set below travels in the advertisement too. Name, a 128-bit service
            // UUID and manufacturer data share the legacy 31-byte payload, so a long name can end
            // in ADVERTISE_FAILED_DATA_TOO_LARGE, reported as didStartAdvertising(false).
            advDataBuilder.setIncludeDeviceName(true);

            advData = advDataBuilder.build();

            // The running advertisement is keyed by its callback, so it is stopped before the
            // callback is replaced.
            if (advCallBack != null)
                advertiser.stopAdvertising(advCallBack);
            advCallBack = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    if (proxy != null) {

                        RunOnMainThread(new Runnable() {
                            public void run() {
                                proxy.didStartAdvertising(true);
                            }
                        });
                    }
                }

                @Override
                public void onStartFailure(int errorCode) {
                    super.onStartFailure(errorCode);
                    // The running advertisement is stopped and Advertise runs again with the
                    // stored name and the same mode, repeating the whole session reset.
                    if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                        advertiser.stopAdvertising(advCallBack);
                        BKBluetoothLEServer.this.Advertise(advName, advMode);
                    } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
                        if (proxy != null) {
                            RunOnMainThread(new Runnable() {
                                public void run() {
                                    proxy.didStartAdvertising(false);
                                }
                            });
                        }
                    } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED && advMode != AdvertiseSettings.ADVERTISE_MODE_LOW_POWER) {
                        // Tried once more in low power mode; a failure there is reported below.
                        advertiser.stopAdvertising(advCallBack);
                        BKBluetoothLEServer.this.Advertise(advName, AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
                    } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
                        if (proxy != null) {
                            RunOnMainThread(new Runnable() {
                                public void run() {
                                    proxy.didStartAdvertising(false);
                                }
                            });
                        }
                    } else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
                        if (proxy != null) {
                            RunOnMainThread(new Runnable() {
                                public void run() {
                                    proxy.didStartAdvertising(false);
                                }
                            });
                        }
                    } else {
                        // Internal errors, too many advertisers and any unlisted code all end as
                        // didStartAdvertising(false); only ALREADY_STARTED and FEATURE_UNSUPPORTED
                        // outside low power mode retry.
                        if (proxy != null) {
                            RunOnMainThread(new Runnable() {
                                public void run() {
                                    proxy.didStartAdvertising(false);
                                }
                            });
                        }
                    }
                }
            };

            // setName renames the local adapter itself, for the whole system, and the
            // advertisement carries that name through setIncludeDeviceName.
            bluetoothManager.getAdapter().setName(advName);
            // Fetched again on each call and kept for StopAdvertising and for the stop calls
            // above.
            advertiser = BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser();
            advertiser.startAdvertising(advSettings, advData, advCallBack);
        }
    }

    /**
     * Needs a prior Advertise, since both advertiser and advCallBack are set there; it stops the
     * advertisement started with the last callback.
     */
    public void StopAdvertising()
    {
        advertiser.stopAdvertising(advCallBack);
    }

    /**
     * deviceName is matched against addresses, ignoring case, among the devices subscribed to the
     * selected characteristic, so a device that has not subscribed cannot be selected. On failure
     * the earlier selection stays.
     */
    public boolean SelectDevice(String deviceName)
    {
        boolean result = false;

        if(selectedCharacteristic != null) {
            BluetoothDevice n_selectedDevice = GetDevice(deviceName, selectedCharacteristic);

            if(n_selectedDevice != null) {
                selectedDevice = n_selectedDevice;
                result = true;
            }
        }
        return result;
    }
    /**
     * A miss sets the selection to null, so the short-form calls then do nothing; the selected
     * characteristic is not cleared and may still belong to the earlier service.
     */
    public boolean SelectService(UUID serviceUUID)
    {
        selectedService = BKBluetoothLEUtils.GetService(services, serviceUUID);
        return (selectedService != null);
    }
    /**
     * With a service selected, a miss clears the selected characteristic; with none, the old one
     * stays and false is returned.
     */
    public boolean SelectCharacteristic(UUID characteristicUUID)
    {
        boolean ret = false;
        if(selectedService != null) {
            selectedCharacteristic = selectedService.getCharacteristic(characteristicUUID);

            if(selectedCharacteristic != null) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Callers must hold the preparedWrites lock. Each device's queue is taken out of the table as
     * its key is enumerated, and every entry in it is answered with SendDisconnected.
     */
    private void SendResponseToQueued()
    {

        Enumeration<BluetoothDevice> enumKey = preparedWrites.keys();

        for(;enumKey.hasMoreElements();)
        {
            Queue<BKBluetoothLEServerReponse> responseList = preparedWrites.remove(enumKey.nextElement());
            while (responseList.size() > 0) {
                final BKBluetoothLEServerReponse response = responseList.poll();
                response.SendDisconnected();
            }
        }
    }

    /**
     * Uses the current selection; with no device or characteristic selected nothing is queued.
     */
    public void NotifyDevice(byte[] value)
    {
        NotifyDevice(selectedDevice, selectedCharacteristic, value);
    }
    /**
     * The address must belong to a device subscribed to that characteristic, since GetDevice
     * searches only its subscriber list; an unknown service, characteristic or device queues
     * nothing.
     */
    public void NotifyDevice(String address, UUID serviceUUID, UUID characteristicUUID, byte[] value)
    {
        BluetoothGattService service = BKBluetoothLEUtils.GetService(services, serviceUUID);
        if(service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
            NotifyDevice(GetDevice(address, characteristic), characteristic, value);
        }
    }

    /**
     * Unlike SetValueAndNotifyAll, this leaves the characteristic's stored value untouched; the
     * bytes travel only in the queue element.
     */
    private void NotifyDevice(BluetoothDevice device, BluetoothGattCharacteristic characteristic, byte[] value)
    {
        if(characteristic != null && device != null && BKBluetoothLEUtils.IsNotifyCharacteristic(characteristic.getProperties(), true)) {
            BKBluetoothLEServerQueueElement element = new BKBluetoothLEServerQueueElement(gattServer, device, characteristic, (BKBluetoothLEUtils.IsNotifyCharacteristic(characteristic.getProperties(), false) == false), value);
            AddElementToQueue(element);
        }
    }

    /**
     * One queue element per subscriber; with notify false only the stored value changes.
     */
    public void SetValueAndNotifyAll(byte[] value, boolean notify)
    {
        SetValueAndNotifyAll(selectedCharacteristic, value, notify);
    }

    public void SetValueAndNotifyAll(UUID serviceUUID, UUID characteristicUUID, byte[] value, boolean notify)
    {
        BluetoothGattService service = BKBluetoothLEUtils.GetService(services, serviceUUID);
        if(service != null)
            SetValueAndNotifyAll(service.getCharacteristic(characteristicUUID), value, notify);
    }

    private void SetValueAndNotifyAll(BluetoothGattCharacteristic characteristic, byte[] value, boolean notify)
    {
        if(characteristic != null) {
            // Only readable characteristics keep the new value, but the notification always
            // carries the given bytes. Example: two subscribers and notify true queue two
            // elements, which go out one after another as each is confirmed.
            if (BKBluetoothLEUtils.IsReadCharacteristic(characteristic.getProperties())) {
                characteristic.setValue(value);
            }

            if (notify && BKBluetoothLEUtils.IsNotifyCharacteristic(characteristic.getProperties(), true)) {
                List<BluetoothDevice> charSubscribers = subscribers.get(characteristic.getService().getUuid() + "/" + characteristic.getUuid());

                if (charSubscribers != null) {
                    for (int i = 0; i < charSubscribers.size(); ++i) {
                        BKBluetoothLEServerQueueElement element = new BKBluetoothLEServerQueueElement(gattServer, charSubscribers.get(i), characteristic, (BKBluetoothLEUtils.IsNotifyCharacteristic(characteristic.getProperties(), false) == false), value);
                        AddElementToQueue(element);
                    }
                }
            }
        }
    }

    /**
     * Sending starts here only when the new element is the sole entry and no advance is pending;
     * otherwise the chain of confirmations reaches it. A successful start arms a 500 ms check,
     * while a failed start posts WriteNext, which tries the same head again.
     */
    private void AddElementToQueue(final BKBluetoothLEServerQueueElement element)
    {
        synchronized (notificationQueue) {
            notificationQueue.add(element);

            if (!removingElement && notificationQueue.size() == 1)
            {
                if(element.WriteElementToDevice())
                    ValidateWriteAsync(element, 500);
                else
                    WriteNextAsync(0);
            }
        }
    }
    /**
     * A failed status leaves the head in place, so the posted WriteNext resends it; a success
     * drops it and the next one is sent. The post happens outside the lock.
     */
    private void RemoveElementFromQueue(int status)
    {
        synchronized(notificationQueue) {
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                notificationQueue.poll();
                removingElement = true;
            }
        }
        WriteNextAsync(0);
    }
    /**
     * Sends the head without removing it, since removal waits for a success status. An empty queue
     * ends the chain until AddElementToQueue starts it again.
     */
    private void WriteNext()
    {
        BKBluetoothLEServerQueueElement element;
        synchronized(notificationQueue) {
            removingElement = false;
            if (notificationQueue.size() > 0) {
                element = notificationQueue.peek();

                if(element.WriteElementToDevice())
                    ValidateWriteAsync(element, 500);
                else
                    WriteNextAsync(0);
            }
        }
    }
    /**
     * The Thread object is never started; runOnUiThread only runs its run method on the UI thread,
     * where the no-argument Handler binds to the UI looper and delays WriteNext by the given
     * milliseconds.
     */
    private void WriteNextAsync(final long delay)
    {
        mainActivity.runOnUiThread(new Thread(new Runnable() {
            public void run()
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WriteNext();
                    }
                }, delay);
            }
        }));
    }

    /**
     * Timer for a sent element: after the delay, if the element is still queued, no success status
     * has arrived and WriteNext resends the head, arming another check. Example: a send at 0 ms
     * confirmed at 20 ms is gone by 500 ms and nothing happens; an unconfirmed one is resent at
     * 500 ms.
     */
    private void ValidateWriteAsync(final BKBluetoothLEServerQueueElement element, final long delay)
    {
        mainActivity.runOnUiThread(new Thread(new Runnable() {
            public void run()
            {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized(notificationQueue) {
                            if (element != null && notificationQueue.contains(element))
                            {
                                WriteNext();
                            }
                        }
                    }
                }, delay);
            }
        }));
    }


    /**
     * Walks by index and steps back after each removal so the entry shifted into the freed slot is
     * also checked. Example: devices [A, B, B, C] with B removed leaves [A, C].
     */
    private void RemoveKeyFromQueue(BluetoothDevice device)
    {
        synchronized(notificationQueue) {
            for(int i = 0; i < notificationQueue.size(); ++i)
            {
                if(device.equals(notificationQueue.get(i).GetDevice()))
                {
                    notificationQueue.remove(i);
                    --i;
                }
            }
        }
    }
    /**
     * Publishes one new listening channel per call. Its PSM is known only when
     * DidChangeL2CapPSMStatus fires, and until then the thread waits in the pending list. Without
     * HasSupportForL2Cap nothing happens and the proxy is not told.
     */
    public void PublishL2CapStream()
    {
        if(BKBluetoothLEUtils.HasSupportForL2Cap()) {
            BKBluetoothLEL2CapThread server = new BKBluetoothLEL2CapThread(false, new BKBluetoothLEL2CapThread.Callback() {
                @Override
                public void DidChangeL2CapPSMStatus(BKBluetoothLEL2CapThread thread, final boolean state) {

                    synchronized (pendingPublishL2CapChannelsRequest) {
                        pendingPublishL2CapChannelsRequest.remove(thread);
                    }

                    // The proxy gets (psm, true, state), where true marks a publish and state
                    // tells whether it worked; a failed publish is not stored.
                    final Integer psm = thread.GetPSM();
                    if (state) {

                        synchronized (publishedL2CapChannels) {
                            publishedL2CapChannels.put(psm, thread);
                        }
                    }
                    if (proxy != null) {
                        RunOnMainThread(new Runnable() {
                            public void run() {
                                proxy.didChangeL2CapPSMState(psm, true, state);
                            }
                        });
                    }
                }

                @Override
                public void DidChangeL2CapChannelStatus(final BKBluetoothLEL2CapStreamThread streamThread, final boolean server, final boolean state) {
                    // A null stream thread, a failed accept, is filed under PSM 0 and not reported.
                    final Integer psm = streamThread == null ? 0 : streamThread.GetPSM();

                    synchronized (l2CapStreams) {
                        // An opened server-side stream is appended to its PSM's list, which is
                        // created on first use. A non-server report removes the stream, or returns
                        // without reporting if the PSM has no list; a server report with state
                        // false changes nothing but is still passed on.
                        if (server && state) {
                            if (l2CapStreams.containsKey(psm)) {
                                List<BKBluetoothLEL2CapStreamThread> streamThreads = l2CapStreams.get(psm);
                                streamThreads.add(streamThread);
                            } else {
                                List<BKBluetoothLEL2CapStreamThread> streamThreads = new ArrayList<BKBluetoothLEL2CapStreamThread>();
                                streamThreads.add(streamThread);
                                l2CapStreams.put(psm, streamThreads);
                            }
                        } else if(!server) {
                            List<BKBluetoothLEL2CapStreamThread> streamThreads = l2CapStreams.get(psm);

                            if(streamThreads != null)
                                streamThreads.remove(streamThread);
                            else
                                return;
                        }
                    }

                    if (proxy != null && streamThread != null) {
                        RunOnMainThread(new Runnable() {
                            public void run() {
                                proxy.didChangeL2CapChannelStatus(psm,
                                        streamThread.GetDevice().getAddress(), server, state);
                            }
                        });
                    }
                }

                @Override
                public void DidReceiveL2CapData(final BKBluetoothLEL2CapStreamThread streamThread, final byte[] value) {
                        // Data is passed on with the stream's PSM and device address; the array is
                        // wrapped, not copied.
                        if (proxy != null) {
                            RunOnMainThread(new Runnable() {
                                public void run() {
                                    proxy.didReceiveL2CapData(streamThread.GetPSM(), streamThread.GetDevice().getAddress(), ByteBuffer.wrap(value));
                                }
                            });
                        }
                }
            });

            synchronized (pendingPublishL2CapChannelsRequest) {
                pendingPublishL2CapChannelsRequest.add(server);
            }
            server.PublishL2CapChannel();
        }
    }

    /**
     * The proxy gets (psm, false, true) on success, and also for a PSM that was never published.
     * The published-channel lock is taken before the stream lock, the same order as in
     * CloseAllL2CapStreams; keep that order wherever both are held.
     */
    public void UnpublishL2CapStream(final int psm)
    {
        if(BKBluetoothLEUtils.HasSupportForL2Cap()) {
            synchronized (publishedL2CapChannels) {
                synchronized (l2CapStreams) {
                    // Unpublishing is refused and reported as (psm, false, false) while the PSM
                    // has an open stream.
                    if (publishedL2CapChannels.containsKey(psm)) {
                        if (l2CapStreams.containsKey(psm) && l2CapStreams.get(psm).size() > 0) {
                            if (proxy != null) {
                                RunOnMainThread(new Runnable() {
                                    public void run() {
                                        proxy.didChangeL2CapPSMState(psm, false, false);
                                    }
                                });
                            }
                            return;
                        } else {
                            publishedL2CapChannels.get(psm).cancel();
                            publishedL2CapChannels.remove(psm);
                        }
                    }
                }
                if (proxy != null) {
                    RunOnMainThread(new Runnable() {
                        public void run() {
                            proxy.didChangeL2CapPSMState(psm, false, true);
                        }
                    });
                }
            }
        }
    }

    /**
     * Takes the published-channel lock, then each PSM's stream lock through
     * CloseL2CapStreamsForPSM; the listening channels themselves stay published.
     */
    private void CloseAllL2CapStreams()
    {
        synchronized (publishedL2CapChannels) {
            for(BKBluetoothLEL2CapThread channel :  publishedL2CapChannels.values()) {
                CloseL2CapStreamsForPSM(channel.GetPSM());
            }
        }
    }


    private void CloseL2CapStreamsForPSM(final int psm)
    {
        if(BKBluetoothLEUtils.HasSupportForL2Cap()) {
            synchronized (l2CapStreams) {
                List<BKBluetoothLEL2CapStreamThread> streamThreads = l2CapStreams.get(psm);
                if (streamThreads != null) {
                    // The whole list is removed first. A cancelled stream reports at once with
                    // server false, finds no list, so the proxy is not told twice.
                    l2CapStreams.remove(psm);
                    for (final BKBluetoothLEL2CapStreamThread channel : streamThreads) {
                        channel.cancel();
                        if (proxy != null) {
                            RunOnMainThread(new Runnable() {
                                public void run() {
                                    proxy.didChangeL2CapChannelStatus(psm, channel.GetDevice().getAddress(), false, false);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the same bytes to every open stream on the PSM; an unknown PSM or an empty list writes
     * nothing.
     */
    public void WriteToAllL2CapStream(int psm, byte[] value)
    {
        if(BKBluetoothLEUtils.HasSupportForL2Cap()) {
            synchronized (l2CapStreams) {
                List<BKBluetoothLEL2CapStreamThread> streams = l2CapStreams.get(psm);
                if (streams != null) {
                    for (BKBluetoothLEL2CapStreamThread channel : streams) {
                        channel.WriteData(value);
                    }
                }
            }
        }
    }

    /**
     * deviceName is compared with each stream's device address, ignoring case, and only the first
     * match gets the data.
     */
    public void WriteToL2CapStream(int psm, String deviceName, byte[] value)
    {
        if(BKBluetoothLEUtils.HasSupportForL2Cap()) {
            synchronized (l2CapStreams) {
                List<BKBluetoothLEL2CapStreamThread> streams = l2CapStreams.get(psm);
                if (streams != null) {
                    for (BKBluetoothLEL2CapStreamThread channel : streams) {
                        if(channel.GetDevice().getAddress().equalsIgnoreCase(deviceName)) {
                            channel.WriteData(value);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the subscriber whose address equals the given text, ignoring case, or null when the
     * characteristic is null, has no subscriber list or has no such subscriber.
     */
    private BluetoothDevice GetDevice(String address, BluetoothGattCharacteristic characteristic)
    {
        BluetoothDevice result = null;
        if(characteristic != null) {
            List<BluetoothDevice> charSubscribers = subscribers.get(characteristic.getService().getUuid() + "/" + characteristic.getUuid());

            if (charSubscribers != null) {
                for (int i = 0; i < charSubscribers.size(); ++i) {
                    if (address.equalsIgnoreCase(charSubscribers.get(i).getAddress())) {
                        result = charSubscribers.get(i);
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Each call builds a Handler on the stored looper; posts to one looper run in order, so proxy
     * reports keep the order in which they were made.
     */
    public void RunOnMainThread(Runnable runnable)
    {
        Handler mainHandler = new Handler(mainLooper);
        mainHandler.post(runnable);
    }
}
