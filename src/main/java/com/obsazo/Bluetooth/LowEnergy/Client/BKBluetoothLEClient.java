/*
 * Bridges a Unity game to Android Bluetooth Low Energy as a central: it scans and filters
 * advertisers, connects GATT clients, lets callers select one device, service and characteristic,
 * and reports every outcome to a Unity proxy on the creating thread's looper. Devices are tracked
 * in two groups of four parallel lists, detected and connected, that must stay index-aligned. All
 * characteristic and descriptor writes go through one shared FIFO queue that sends only its head
 * and advances on the GATT write callbacks or a 500 ms recheck. A chunked "fast transfer" feeds
 * that queue in batches paced by device notifications, and L2CAP channels are tracked per
 * connection under one lock.
 */
package com.obsazo.Bluetooth.LowEnergy.Client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEL2CapStreamThread;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEL2CapThread;
import com.obsazo.Bluetooth.LowEnergy.BKBluetoothLEUtils;
import com.unity3d.player.UnityPlayer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One process-wide instance is built by getInstance and dropped by DestroyInstance; selection
 * fields, device lists, the write queue and transfer state are shared by Unity calls, GATT
 * callback threads and the RSSI timer thread.
 */
@SuppressLint("NewApi")
public class BKBluetoothLEClient
{
	private BluetoothAdapter bluetoothAdapter;
	private Activity mainActivity;
	private static BKBluetoothLEClient instance = null;
	private static boolean running = false;
	private Timer rssiTimer;
    private TimerTask rssiTimerTask;
	private BKBluetoothLEClientUnityProxy proxy;
	private BluetoothLeScanner newApiScanner;
	private ScanSettings newApiScanSettings;
	private ScanCallback newApiScanCallBack;
    private BluetoothAdapter.LeScanCallback scanCallBack; //called during Scan:
	/**
	 * SelectDevice, SelectService and SelectCharacteristic set these in that order; every read,
	 * write, notification and L2CAP call acts on them, and disconnect handling nulls all three
	 * together.
	 */
	private BluetoothGatt selectedDevice; //selected device
	private BluetoothGattService selectedService; //selected service
	private BluetoothGattCharacteristic selectedCharacteristic; //selected characteristic
	/**
	 * Fixed when a fast transfer starts, so later batches keep writing here even if
	 * selectedCharacteristic changes meanwhile.
	 */
	private BluetoothGattCharacteristic fastWriteCharacteristic; //characteristic used for the fast transfer
    /**
     * These four lists are parallel: index i in each describes the same connection, so every
     * removal must hit all four at one index.
     */
    private List<BluetoothGatt>      connectedDevices            = new ArrayList<BluetoothGatt>();
    private List<String>             connectedDevicesID          = new ArrayList<String>();
    private List<String>             connectedDevicesName        = new ArrayList<String>();
    private List<String>             connectedDevicesData        = new ArrayList<String>();
	private List<UUID>               servicesUUIDS               = new ArrayList<UUID>();
	private List<String>             acceptedDeviceNames         = new ArrayList<String>();
    /**
     * Both maps are guarded by synchronizing on l2CapChannels; the first holds channels still
     * opening, the second holds open streams, each keyed by the connection it belongs to.
     */
    private HashMap<BluetoothGatt, List<BKBluetoothLEL2CapThread>>		connectingL2CapChannels	= new HashMap<BluetoothGatt, List<BKBluetoothLEL2CapThread>>();
    private HashMap<BluetoothGatt, List<BKBluetoothLEL2CapStreamThread>> l2CapChannels			= new HashMap<BluetoothGatt, List<BKBluetoothLEL2CapStreamThread>>();
	/**
	 * Only the head is ever on the air; it leaves the queue when a write callback reports success,
	 * and failed writes stay at the head to be sent again.
	 */
	private LinkedList<BKBluetoothLEClientQueueElement> writeQueue              = new LinkedList<BKBluetoothLEClientQueueElement>();
	/**
	 * Set between a successful poll and the following WriteNextSync, so an element added in that
	 * gap is not started a second time by AddElementToQueue.
	 */
	private boolean            removingElement             = false;
	/**
	 * Parallel lists like the connected ones; filled by scan results and emptied as devices
	 * connect or disconnect.
	 */
	private List<BluetoothDevice>    detectedDevices             = new ArrayList<BluetoothDevice>();
	private List<String>             detectedDevicesID           = new ArrayList<String>();
	private List<String>             detectedDevicesName         = new ArrayList<String>();
	private List<String>             detectedDevicesData         = new ArrayList<String>();
	/**
	 * Packets queued per fast-transfer batch; starts at 4 and is then taken from byte 1 of each
	 * acknowledgement notification.
	 */
	private int                      packetPerConnection;
    
	private BroadcastReceiver stateDelegate;
	/**
	 * Fast-transfer source: read sequentially in 20-byte packets, with fileIndex counting packets
	 * already queued and numberOfPackets as the end mark.
	 */
	private ByteBuffer fileData;
	private boolean transferingFile = false;
	private int numberOfPackets;
	private int lastPacketLength;
	private int fileIndex;
	private int transferPercent;
	/**
	 * First byte that marks a notification as a fast-transfer acknowledgement instead of ordinary
	 * data.
	 */
	private byte ackModePacketHeader;
    
	/**
	 * State codes handed to proxy.didChangeManagerState.
	 */
	public final int BluetoothManagerStartStateUNKNOWN = 0;
	public final int BluetoothManagerStartStateRESETTING = 1;
	public final int BluetoothManagerStartStateUNSUPPORTED = 2;
	public final int BluetoothManagerStartStateUNAUTHORIZED = 3;
	public final int BluetoothManagerStartStateOFF = 4;
	public final int BluetoothManagerStartStateON = 5;
	private List<ScanFilter> newApiScanFilters = new ArrayList<ScanFilter>();
	/**
	 * Looper of the thread that built the instance; every proxy callback is posted here.
	 */
	private Looper mainLooper;
	
    protected BKBluetoothLEClient(Activity mainActivity)
    {
        this.mainActivity = mainActivity;
        // Captured once, so RunOnMainThread targets the constructing thread whatever thread a
        // later callback arrives on.
        mainLooper = Looper.myLooper();
        selectedDevice = null;
        selectedService = null;
        selectedCharacteristic = null;

        // Only builds the receiver; it starts listening when RegisterStateDelegate runs.
        SetBluetoothStateDelegate();
    }
    
    public static boolean IsRunning()
    {
        return running;
    }
    
    /**
     * Double-checked creation bound to Unity's current activity; the running flag is raised
     * together with the first instance and lowered by DestroyInstance.
     */
    public static BKBluetoothLEClient getInstance()
    { 
        if(instance == null)
        {
            synchronized(BKBluetoothLEClient.class)
            {
                if(instance == null)
                {
                    instance = new BKBluetoothLEClient(UnityPlayer.currentActivity);
                    running = true;
                }
            }
        }
        return instance;
    }
    
    /**
     * After this the next getInstance builds a new client. The state receiver registered by this
     * one is unregistered here.
     */
    public void DestroyInstance()
    {
        Reset();
        UnregisterStateDelegate();
        instance = null;
        running = false;
    }
    
    /**
     * Maps adapter broadcasts to proxy states: STATE_OFF becomes OFF (4) and STATE_ON becomes ON
     * (5); the turning-on and turning-off states send nothing.
     */
    private void SetBluetoothStateDelegate()
    {
        stateDelegate = new BroadcastReceiver() 
        {
            
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String action = intent.getAction();
 
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    
                    if(proxy != null)
                    {
                        RunOnMainThread(new Runnable()
                        {
							
							@Override
							public void run()
							{
								if (state == BluetoothAdapter.STATE_OFF)
		                        {
		                            proxy.didChangeManagerState(BluetoothManagerStartStateOFF);
		                        }
		                        else if(state == BluetoothAdapter.STATE_ON)
		                        {
		                            proxy.didChangeManagerState(BluetoothManagerStartStateON);
		                        }
							}
						});
                    }
                }
            }
        };
    }
    
    /**
     * Closes channels and disconnects each connected device, then empties every device list, both
     * L2CAP maps and the write queue, each under the lock its other users take.
     */
    public void Reset()
    {
    	// iterate backwards because DisconnectFromDevice removes the entry from the list
    	for (int i = connectedDevices.size() - 1; i >= 0; i--) 
        {
        	CloseL2CapChannelsForDevice(connectedDevices.get(i));
            DisconnectFromDevice(connectedDevices.get(i));
        }
        // The per-device disconnect already removed the connected rows; these clears also drop
        // every detected row, since a disconnect removes only detected rows of devices it finds.
        connectedDevices.clear();
        connectedDevicesID.clear();
        connectedDevicesName.clear();
        connectedDevicesData.clear();
        detectedDevices.clear();
        detectedDevicesID.clear();
        detectedDevicesName.clear();
        detectedDevicesData.clear();
        
        synchronized (l2CapChannels) 
        {
        	connectingL2CapChannels.clear();
        	l2CapChannels.clear();
		}
        
        synchronized (writeQueue) 
        {
        	writeQueue.clear();
		}
    }
    
    /**
     * The proxy may stay null; every report in this class checks it first, except the
     * duplicate-PSM report in OpenL2CapChannel.
     */
    public void SetClientManagerCallbacks(BKBluetoothLEClientUnityProxy proxy)
    {
    	this.proxy = proxy;
    }
    
    /**
     * Each UUID listed here must appear in an advertisement before HandleNewScanResult accepts it;
     * an empty list turns the check off.
     */
    public void AddServicesUUID(UUID uuid)
    {
        if (servicesUUIDS.contains(uuid) == false) 
        {
        	servicesUUIDS.add(uuid);
		}
    }
    
    /**
     * With a non-empty list, only advertisements whose parsed name matches one entry exactly are
     * accepted.
     */
    public void AddAcceptedDeviceName(String deviceName)
    {
        if (acceptedDeviceNames.contains(deviceName) == false)
        {
        	acceptedDeviceNames.add(deviceName);
		}
    }
    
    public void ClearAcceptedDeviceNames()
    {
    	acceptedDeviceNames.clear();
    }
    
    public void ClearServicesUUID()
    {
    	servicesUUIDS.clear();
    }
    
    /**
     * Polls the signal strength of the selected device once a second on a Timer thread; does
     * nothing without a selected device.
     */
    public void EnableRSSIUpdate()
    {
    	if (selectedDevice != null) 
    	{
    		// A timer already running is stopped first.
    		DisableRSSIUpdate();
    		rssiTimer = new Timer();
            rssiTimerTask = new TimerTask() 
            {
                @Override
                public void run()
                {
                    // Kept, since the device may be deselected before the report runs.
                    final BluetoothGatt device = selectedDevice;
                    if (device != null)
                    {
                        // Only reports whether the request went out; the value itself arrives
                        // later in onReadRemoteRssi on the GATT callback.
                        boolean returnValue = device.readRemoteRssi();
                        if (returnValue == false)
                        {
                            if (proxy != null) 
                            {
                            	RunOnMainThread(new Runnable() 
                            	{
									
									@Override
									public void run() 
									{
										// An immediate refusal is reported as a failed read with
										// RSSI 0, keyed by the device name and address.
										proxy.didReadRSSIValue(device.getDevice().getName(), device.getDevice().getAddress(), false, 0);
									}
								});
                            }
                        }
                    }
                    else
                    {
                        // Deselection stops polling from inside the timer, so no caller has to
                        // disable it.
                        DisableRSSIUpdate();
                    }
                }
            };
            
            // First read after one second, then one every 1000 ms at a fixed rate.
            rssiTimer.scheduleAtFixedRate(rssiTimerTask, 1000, 1000);
		}
    }
    
    /**
     * rssiTimer and rssiTimerTask are set and cleared together, so checking the timer alone is
     * enough.
     */
    public void DisableRSSIUpdate()
    {
    	if(rssiTimer != null)
        {
            rssiTimerTask.cancel();
            rssiTimerTask = null;
            rssiTimer.cancel();
            rssiTimer.purge();
            rssiTimer = null;
        }
    }
    
    /**
     * Reports UNSUPPORTED without the BLE feature, without an adapter, or on Lollipop-level APIs
     * without an LE scanner; a disabled adapter triggers the system enable request, and the answer
     * arrives through onActivityResult.
     */
    public void StartBluetoothManager()
    {
        if(!mainActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) 
        {
        	if (proxy != null) 
        	{
        		RunOnMainThread(new Runnable()
        		{
					
					@Override
					public void run() 
					{
        				proxy.didChangeManagerState(BluetoothManagerStartStateUNSUPPORTED);
					}
				});
			}
        } 
        else 
        {
        	BluetoothManager manager = (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        	bluetoothAdapter = manager.getAdapter();
        	if (bluetoothAdapter == null) 
        	{
        		if (proxy != null) 
            	{
            		RunOnMainThread(new Runnable()
            		{
    					
    					@Override
    					public void run() 
    					{
            				proxy.didChangeManagerState(BluetoothManagerStartStateUNSUPPORTED);
    					}
    				});
    			}
			}
        	else
        	{
        		// ON is not reported here; the host activity must forward its result to
        		// onActivityResult to get ON or UNAUTHORIZED.
        		if (bluetoothAdapter.isEnabled() == false) 
        		{
        			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    mainActivity.startActivityForResult(enableBtIntent, BKBluetoothLEUtils.REQUEST_ENABLE_BT);
                    //check onActivityResult in activity.
				} 
        		else 
        		{
        			// HasSupportForLollipopGattAPI picks the ScanCallback API path, which needs
        			// getBluetoothLeScanner to return a scanner.
        			if(BKBluetoothLEUtils.HasSupportForLollipopGattAPI())
	                {
	                    //Lollipop
	                    if(bluetoothAdapter.getBluetoothLeScanner() == null)
	                    {
	                    	if (proxy != null) 
	                    	{
	                    		RunOnMainThread(new Runnable()
	                    		{
	            					
	            					@Override
	            					public void run() 
	            					{
	                    				proxy.didChangeManagerState(BluetoothManagerStartStateUNSUPPORTED);
	            					}
	            				});
	            			}
	                        return;
	                    }
	                }
	                if (proxy != null) 
	                {
	                	RunOnMainThread(new Runnable()
	                	{
        					
        					@Override
        					public void run() 
        					{
                				proxy.didChangeManagerState(BluetoothManagerStartStateON);
        					}
        				});
					}
				}
        	}
        	// Reached in every path of this branch except the missing-scanner return, so later
        	// adapter on/off changes are also sent to the proxy.
        	RegisterStateDelegate();
        }
    }
    
    /**
     * Handles the answer to the enable request from StartBluetoothManager; other request codes are
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {	
    	if (requestCode == BKBluetoothLEUtils.REQUEST_ENABLE_BT) 
    	{
			if (resultCode == Activity.RESULT_OK) 
			{
				if(BKBluetoothLEUtils.HasSupportForLollipopGattAPI())
                {
                    //Lollipop
                    if(bluetoothAdapter.getBluetoothLeScanner() == null)
                    {
                    	if (proxy != null) 
                    	{
                    		RunOnMainThread(new Runnable()
                    		{
            					
            					@Override
            					public void run() 
            					{
                    				proxy.didChangeManagerState(BluetoothManagerStartStateUNSUPPORTED);
            					}
            				});
            			}
                        return;
                    }
                }
				// Registered here too because the enable request path may run before any receiver
				// exists.
				RegisterStateDelegate();//register again.
                if (proxy != null) 
                {
                	RunOnMainThread(new Runnable()
                	{
    					
    					@Override
    					public void run() 
    					{
            				proxy.didChangeManagerState(BluetoothManagerStartStateON);
    					}
    				});
				}
			} 
			else 
			{
				// Any result other than RESULT_OK, such as the user declining, is reported as
				// UNAUTHORIZED.
				if (proxy != null) 
            	{
					RunOnMainThread(new Runnable()
					{
        					
        					@Override
        					public void run() 
        					{
                				proxy.didChangeManagerState(BluetoothManagerStartStateUNAUTHORIZED);
        					}
        				});
        		}
			}
		}
    }
    
    /**
     * An IllegalArgumentException from registerReceiver is printed and swallowed.
     */
    public void RegisterStateDelegate()
    {
    	try
        {
            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            mainActivity.registerReceiver(stateDelegate, intentFilter);
        }
        catch(IllegalArgumentException exception)
        {
        	//already registered.
            exception.printStackTrace();
        }
    }
    
    /**
     * Disconnects every connected device before detaching the receiver; any exception, including
     * one from a disconnect, is printed and swallowed.
     */
    public void UnregisterStateDelegate()
    {
    	try
        {
    	    // iterate backwards because DisconnectFromDevice removes the entry from the list
    	    for (int i = connectedDevices.size() - 1; i >= 0; i--) 
            {
                DisconnectFromDevice(connectedDevices.get(i));
            }
            mainActivity.unregisterReceiver(stateDelegate);
		}
    	catch(IllegalArgumentException exception)
        {
    		//already unregistered.
            exception.printStackTrace();
        }
        catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    /**
     * Scanning starts only once the location permission check answers; a refusal calls
     * didRefuseLocationPermissionCallback with "false".
     */
    public void  StartBluetoothScan(final int newApiScanMode, final BKBluetoothLEUtils.CallBack didRefuseLocationPermissionCallback)
    {
    	BKBluetoothLEUtils.RequestLocationPermission(mainActivity, new BKBluetoothLEUtils.CallBack()
		{
			
			@Override
			public void callBack(String parameter) 
			{
				// The permission helper answers with a string; only "true", ignoring case, starts
				// the scan, as Boolean.valueOf parses it.
				boolean connect = Boolean.valueOf(parameter);
				if (connect) 
				{
					Scan(newApiScanMode);
				}
				else 
				{
					if (didRefuseLocationPermissionCallback != null) 
		        	{
		        		didRefuseLocationPermissionCallback.callBack("false");	
					}
				}
			}
		});
    }
    
    /**
     * newApiScanMode is one of the ScanSettings.SCAN_MODE_* values and is used only on the
     * Lollipop-level path.
     */
    private void Scan(int newApiScanMode)
    {
    	if(BKBluetoothLEUtils.HasSupportForLollipopGattAPI())
        {
            //lollipop
        	ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        	scanSettingsBuilder.setScanMode(newApiScanMode);
            
            newApiScanSettings = scanSettingsBuilder.build();
            
            newApiScanCallBack = new ScanCallback()
            {
            	@Override
            	public void onBatchScanResults(List<ScanResult> results)
            	{
            		super.onBatchScanResults(results);
            		// Batched results go through the same per-device filter as single results.
            		for (int i = 0; i < results.size(); i++) 
            		{
            			HandleNewScanResult(results.get(i).getDevice(), results.get(i).getRssi(), results.get(i).getScanRecord().getBytes());             			
					}
            	};
            	
            	@Override
                public void onScanResult(int callbackType, ScanResult result)
                {
                	super.onScanResult(callbackType, result);
                	HandleNewScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes()); 
                }
            	
            	@Override
                public void onScanFailed(int errorCode)
                {
                    super.onScanFailed(errorCode);
                    // ALREADY_STARTED is ignored since a scan is running; FEATURE_UNSUPPORTED
                    // retries in low power mode; every other code reports UNKNOWN through
                    // ScanningError.
                    switch (errorCode) 
                    {
                    
                        case SCAN_FAILED_ALREADY_STARTED:
                        {
                            //App cannot start scan because it is already started
                            break;
                        }
                        case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                        {
                        	//App cannot be registered
                        	ScanningError();
                            break;
                        }
                        case SCAN_FAILED_INTERNAL_ERROR:
                        {
                        	ScanningError();
                            break;
                        }
                        case SCAN_FAILED_FEATURE_UNSUPPORTED:
                        {
                        	// restart the scan in low power mode
                        	newApiScanner.stopScan(newApiScanCallBack);
                        	// The retry builds a new callback and runs Reset again, so the retried
                        	// scan also starts from empty device lists.
                        	Scan(ScanSettings.SCAN_MODE_LOW_POWER);
                            break;
                        }
                        default:
                        {
                        	ScanningError();
                        	break;
                        }
                    }
                }
            };
            
            // Starting a Lollipop-level scan disconnects every connected device and forgets all
            // detected ones; the pre-Lollipop path keeps them.
            Reset();
            newApiScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            // No filter is added to newApiScanFilters in this class, so every advertiser is
            // delivered and HandleNewScanResult filters by name and service.
            newApiScanner.startScan(newApiScanFilters, newApiScanSettings, newApiScanCallBack);
        }
        else
        {
            scanCallBack = new BluetoothAdapter.LeScanCallback()
            {
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
                {
                	HandleNewScanResult(device, rssi, scanRecord); 
                }
            };
            //pre-lollipop
            boolean error = !bluetoothAdapter.startLeScan(scanCallBack);
            
            // startLeScan returns false when the scan could not start; that is reported as UNKNOWN
            // state.
            if(error)
            {
            	ScanningError();
            }
        }
    }
    
    /**
     * Nothing is stopped unless the adapter is on; the callback used is the one saved by the last
     * Scan call.
     */
    public void StopBluetoothScan()
    {
        if(bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON)
        {
            if(BKBluetoothLEUtils.HasSupportForLollipopGattAPI())
            {
                // LOLLIPOP
                if(newApiScanner != null && newApiScanCallBack != null)
                {
                   newApiScanner.stopScan(newApiScanCallBack);
                }
            }
            else
            {
                // PRE LOLLIPOP
                if(bluetoothAdapter != null && scanCallBack != null)
                {
                    bluetoothAdapter.stopLeScan(scanCallBack);
                }
            }
        }
    }
    
    /**
     * name is a full name from which BKBluetoothLEUtils.AdressFromFullName takes the address; only
     * devices still in the detected lists can be connected, otherwise didFailToConnect gets the
     * name.
     */
    public void ConnectToDevice(final String name, boolean refresh)
    {
    	BluetoothDevice foundDevice = GetDetectedDevice(name);
        if(foundDevice != null)
        {
            // Direct connection (autoConnect false); each callback below looks the gatt up in the
            // shared lists to report its name and ID.
            BluetoothGatt gatt = foundDevice.connectGatt(mainActivity.getApplicationContext(), false, new BluetoothGattCallback() 
            {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
                {
                    // Services already cached on the gatt are used as they are, by calling the
                    // discovery handler directly with GATT_SUCCESS.
                    if(newState == BluetoothGatt.STATE_CONNECTED) 
                    {
                        if(gatt.getServices().size() == 0)
                        {
                            gatt.discoverServices();
                        }
                        else
                        {
                            onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                        }
                    }
                    else if(newState == BluetoothGatt.STATE_DISCONNECTED) 
                    {
                    	// The detected row is removed by index from all four lists so they stay
                    	// aligned.
                    	if(detectedDevices.contains(gatt.getDevice()))
                        {
                        	int pos = detectedDevices.indexOf(gatt.getDevice());
                            detectedDevicesData.remove(pos);
                            detectedDevicesName.remove(pos);
                            detectedDevicesID.remove(pos);
                            detectedDevices.remove(pos);
                        }

                        // Name and ID are read before the rows are removed, since the disconnect
                        // report needs them.
                        if(connectedDevices.contains(gatt))
                        {
                            int pos = BKBluetoothLEClient.this.connectedDevices.indexOf(gatt);
                            final String ID = connectedDevicesID.get(pos);
                            final String name = connectedDevicesName.get(pos);
                            connectedDevicesData.remove(pos);
                            connectedDevicesName.remove(pos);
                            connectedDevicesID.remove(pos);
                            connectedDevices.remove(gatt);
                            
                            CloseL2CapChannelsForDevice(gatt);
                            
                            if(selectedDevice == gatt)
                            {
                                selectedDevice		   = null;
                                selectedService		   = null;
                                selectedCharacteristic = null;
                            }
                            if (proxy != null) 
                            {
                    			RunOnMainThread(new Runnable() 
                    			{
    								@Override
    								public void run() 
    								{
    									proxy.deviceWasDisconnected(name, ID);
    								}
                            	});
                            }
                        }
                        // Pending queue elements for this gatt are dropped before close, since a
                        // closed gatt sends no write callbacks to advance the queue.
                        RemoveKeyFromQueue(gatt);
                        gatt.disconnect();
                        gatt.close();
                    }
                }
                @Override
                public void onServicesDiscovered(final BluetoothGatt gatt, int status)
                {
                    // The device's detected row is removed whatever the status, so reconnecting
                    // after a failure needs a new scan result for it.
                    if(detectedDevices != null && detectedDevices.size() > 0)
                    {
                    	int pos = detectedDevices.indexOf(gatt.getDevice());
                        final String ID = detectedDevicesID.get(pos);
                        final String name = detectedDevicesName.get(pos);
                        final String data = detectedDevicesData.get(pos);

                        detectedDevices.remove(pos);
                        detectedDevicesID.remove(pos);
                        detectedDevicesName.remove(pos);
                        detectedDevicesData.remove(pos);

                        // On success the row moves into the connected lists and didConnectToDevice
                        // gets name, ID and the gatt's address.
                        if(status == BluetoothGatt.GATT_SUCCESS)
                        {
                        	connectedDevices.add(gatt);
                            connectedDevicesID.add(ID);
                            connectedDevicesName.add(name);
                            connectedDevicesData.add(data);
                            
                            if (proxy != null) 
                            {
                            	final String idCopy = gatt.getDevice().getAddress();
                            	RunOnMainThread(new Runnable()
                            	{
        							@Override
        							public void run() 
        							{
                            			proxy.didConnectToDevice(name, ID, idCopy);
        							}
                            	});
                            }
                        }
                        else
                        {
							// With no proxy set, a failed discovery leaves the gatt open and
							// selected; with a proxy it is closed and didFailToConnect gets
							// "name/ID".
							if (proxy != null) 
							{
								if(selectedDevice == gatt)
	                            {
	                                selectedDevice		   = null;
	                                selectedService		   = null;
	                                selectedCharacteristic = null;
	                            }
								
								gatt.disconnect();
	                            gatt.close();
	                            
								RunOnMainThread(new Runnable() 
								{
									
									@Override
									public void run() 
									{
										proxy.didFailToConnect(name + "/" + ID);	
									}
								});
                            			
							}
                        }
                    }
                }
                @Override
                public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status)
                {
                    if(proxy != null)
                    {
                        // Name and ID come from the connected row at the gatt's index; a
                        // successful read is passed as true with the RSSI value.
                        int pos = connectedDevices.indexOf(gatt);
                        final String ID = connectedDevicesID.get(pos);
                        final String name = connectedDevicesName.get(pos);
                        
                        RunOnMainThread(new Runnable() 
                        {
							
							@Override
							public void run() 
							{
	                            proxy.didReadRSSIValue(name, ID, (status == BluetoothGatt.GATT_SUCCESS), rssi);	
							}
						});
                    }
                }
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic)
                {
                	Log.d("Unity", "Received: " + BKBluetoothLEUtils.BytesToString(characteristic.getValue()));
                	
                	final byte[] value = characteristic.getValue();
                	
                	// A notification from a fast transfer whose first byte equals the header and
                	// that has at least two bytes is an acknowledgement: it sets the next batch
                	// size and queues that batch instead of being forwarded.
                	if (transferingFile && value != null && value.length > 1 && ackModePacketHeader == value[0]) 
                	{
                		// value[1] is a signed byte, so batches hold up to 127 packets, and zero
                		// or a negative value queues none.
                		packetPerConnection = value[1];
                		WriteFastCharacteristic();
					} 
                	else 
                	{
                		// Every other notification goes to Unity with its service and
                		// characteristic UUIDs and a buffer wrapping the value array.
                		if(proxy != null)
                		{
                			int pos = connectedDevices.indexOf(gatt);
                			final String ID = connectedDevicesID.get(pos);
                			final String name = connectedDevicesName.get(pos);
                			
                			RunOnMainThread(new Runnable()
                			{
								
								@Override
								public void run() 
								{
		                			proxy.didReceiveCharacteristicMessage(name, ID, characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), ByteBuffer.wrap(value));		
								}
							});
                		}
					}
                }
                // Results of ReadCharacteristic, which bypasses the write queue, arrive here and
                // are reported through the same message callback as notifications.
                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status)
                {
                	Log.d("Unity", "Read: " + BKBluetoothLEUtils.BytesToString(characteristic.getValue()));
                    if(proxy != null)
                    {
                        int pos = connectedDevices.indexOf(gatt);
                        final String ID = connectedDevicesID.get(pos);
                        final String name = connectedDevicesName.get(pos);
                        final byte[] value = characteristic.getValue();
                        
                        RunOnMainThread(new Runnable()
                        {
							
							@Override
							public void run() 
							{
		                        proxy.didReceiveCharacteristicMessage(name, ID, characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), ByteBuffer.wrap(value));
							}
						});
                    }
                }
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
                {
                    // A completed characteristic write advances the shared queue; the status
                    // decides whether the head is popped or retried.
                    RemoveElementFromQueue(status);
                }
                @Override
                public void onDescriptorRead(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, int status)
                {
                    if(proxy != null)
                    {
						int pos = connectedDevices.indexOf(gatt);
                        final String ID = connectedDevicesID.get(pos);
                        final String name = connectedDevicesName.get(pos);
                        final byte[] value = descriptor.getValue();
                        
                        RunOnMainThread(new Runnable()
                        {
							@Override
							public void run() 
							{
		                        proxy.didReceiveDescriptorMessage(name, ID, descriptor.getCharacteristic().getService().getUuid().toString(), descriptor.getCharacteristic().getUuid().toString(), descriptor.getUuid().toString(), ByteBuffer.wrap(value));
		                    }
						});
                     }
                }
                // Descriptor writes, including notification registration, advance the same queue
                // as characteristic writes.
                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
                {
                    RemoveElementFromQueue(status);
                }
            });
            
            // BKBluetoothLEUtils.RefreshDeviceCache runs before connect so that stale cached
            // services can be discarded before discovery.
            if(refresh)
            {
            	BKBluetoothLEUtils.RefreshDeviceCache(gatt);
            }
            
            gatt.connect();
        }
        else
        {
        	if(proxy != null)
            {
        		RunOnMainThread(new Runnable() 
        		{
					
					@Override
					public void run() 
					{
        				proxy.didFailToConnect(name);		
					}
				});
            }
        }
    }
    
    /**
     * Takes the address from the full name and disconnects the matching connected gatt; unknown
     * names do nothing.
     */
    public void DisconnectFromDevice(String name)
    {
        String ID = BKBluetoothLEUtils.AdressFromFullName(name);
        int indexOfConnected = connectedDevicesID.indexOf(ID);
        if(indexOfConnected != -1)
        {
            DisconnectFromDevice(connectedDevices.get(indexOfConnected));
        }
    }
    
    /**
     * Removes the device's detected row if present; the connected row, L2CAP channels, queued
     * writes, selection and the gatt itself are handled only when the gatt is in the connected
     * list.
     */
    public void DisconnectFromDevice(BluetoothGatt gatt)
    {
        // connected devices
        int indexOfConnected = connectedDevices.indexOf(gatt);
        // detected devices
        int indexOfDetected = detectedDevices.indexOf(gatt.getDevice());

        // Both indexes are taken before any removal, so removing from one list group does not
        // shift the other.
        if(indexOfDetected != -1)
        {
            detectedDevicesID.remove(indexOfDetected);
            detectedDevicesName.remove(indexOfDetected);
            detectedDevicesData.remove(indexOfDetected);
            detectedDevices.remove(indexOfDetected);
        }
        if(indexOfConnected != -1)
        {
            connectedDevicesID.remove(indexOfConnected);
            connectedDevicesName.remove(indexOfConnected);
            connectedDevicesData.remove(indexOfConnected);
            connectedDevices.remove(indexOfConnected);
            
            CloseL2CapChannelsForDevice(gatt);
            // A closed gatt gets no callbacks, so its pending operations are dropped here.
            RemoveKeyFromQueue(gatt);
            
            if(selectedDevice == gatt)
            {
                selectedDevice		   = null;
                selectedService		   = null;
                selectedCharacteristic = null;
            }

            try
            {
                gatt.disconnect();
                gatt.close();
            } 
            catch (Exception e) 
            {
				e.printStackTrace();
			}
        }
    }
    

    /**
     * Only selectedDevice changes; selectedService and selectedCharacteristic keep their earlier
     * values until set again through the two methods below.
     */
    public boolean SelectDevice(String fullName)
    {
        selectedDevice = GetGattWithDevice(fullName);
        return selectedDevice != null;
    }
    
    /**
     * Needs a selected device and looks the UUID up among its discovered services; false leaves
     * selectedService null.
     */
    public boolean SelectService(UUID serviceUUID)
    {
        boolean success = false;
        if(selectedDevice != null)
        {
            selectedService = selectedDevice.getService(serviceUUID);
            success = selectedService != null;
        }
        return success;
    }
    
    /**
     * Needs both a device and a service; false leaves selectedCharacteristic null.
     */
    public boolean SelectCharacteristic(UUID characteristicUUID)
    {
        boolean success = false;
        if(selectedDevice != null && selectedService != null)
        {
            selectedCharacteristic = selectedService.getCharacteristic(characteristicUUID);
            success = selectedCharacteristic != null;
        }
        return success;
    }
    
    /**
     * Drops every queued element of the selected device, the in-flight head included, so its late
     * write callback will apply to whatever is at the head.
     */
    public void ClearPacketQueue()
    {
    	if(selectedDevice != null)
    	{
    		RemoveKeyFromQueue(selectedDevice);
    	}
    }
    
    /**
     * The enable or disable request is queued as a descriptor operation and its result reaches
     * Unity through didRegisterNotification.
     */
    public void RegisterCharacteristicNotification(boolean enabled)
    {
    	if(selectedCharacteristic != null)
        {
    		// Tells the queue element whether the characteristic has the notify property, taken
    		// from its property bits.
    		boolean isNotify = (selectedCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    		AddElementToQueue(new BKBluetoothLEClientQueueElement(selectedDevice, selectedCharacteristic, enabled, isNotify));
        }
    }
    
    /**
     * Opens an L2CAP channel on the selected connected device for the given PSM; a PSM already
     * opening or open is refused by reporting created true and opened false.
     */
    public void OpenL2CapChannel(final int psm)
    {
        if(BKBluetoothLEUtils.HasSupportForL2Cap() && selectedDevice != null)
        {
            //retrieve name + id of the peripheral
            int pos = connectedDevices.indexOf(selectedDevice);
            final String ID = connectedDevicesID.get(pos);
            final String name = connectedDevicesName.get(pos);
            
            // Captured so that the callbacks keep the map key even if the selection changes while
            // the channel opens.
            final BluetoothGatt gatt = selectedDevice;
            
            // create an l2cap connection thread which tries to connect to the channel
            final BKBluetoothLEL2CapThread l2CapThread = new BKBluetoothLEL2CapThread(false, new BKBluetoothLEL2CapThread.Callback() 
            {
                // Called when the opening attempt ends, either way; the thread leaves the
                // connecting list of its device.
                @Override
                public void DidChangeL2CapPSMStatus(BKBluetoothLEL2CapThread channel, boolean opening)
                {
                    synchronized (l2CapChannels) 
                    {
                        List<BKBluetoothLEL2CapThread> channels = connectingL2CapChannels.get(gatt);
                        if (channels != null)
                        {
                            channels.remove(channel);
                        }
                    }
                }
                // created and opened adds the stream to the open list; not created removes it;
                // created but not opened only reports; reports are skipped when the device is no
                // longer connected.
                @Override
                public void DidChangeL2CapChannelStatus(final BKBluetoothLEL2CapStreamThread channel, final boolean created, final boolean opened)
                {
                    if(BKBluetoothLEClient.this.connectedDevicesID.contains(ID))    // ensure that the peripheral still connected
                    {
                        synchronized (l2CapChannels) 
                        {
                            if (created && opened) 
                            {
                                if(l2CapChannels.containsKey(gatt))
                                {
                                    l2CapChannels.get(gatt).add(channel);
                                }
                                else
                                {
                                    List<BKBluetoothLEL2CapStreamThread> openChannel = new ArrayList<BKBluetoothLEL2CapStreamThread>();
                                    openChannel.add(channel);
                                    l2CapChannels.put(gatt, openChannel);
                                }
                            }
                            else if(!created)
                            {
                                // A device whose channels were already closed has no list, and
                                // then nothing is reported.
                                List<BKBluetoothLEL2CapStreamThread> openChannel = l2CapChannels.get(gatt);
                                if (openChannel == null) 
                                {
									return;
								}
                                openChannel.remove(channel);
                            }
                        }
                        
                        // let the device manager know that the channel is now open/closed/failed to open
                        if (proxy != null) 
                        {
                        	RunOnMainThread(new Runnable() 
                        	{
								@Override
								public void run() 
								{
									proxy.didChangeL2CapChannelStatus(name, ID, psm, created, opened);
								}
							});
                        }
                    }
                }
                
                // Data from a connection that was dropped meanwhile is discarded.
                @Override
                public void DidReceiveL2CapData(final BKBluetoothLEL2CapStreamThread channel, final byte[] data)
                {
                    // let the device manager know that the channel received new data
                    if(BKBluetoothLEClient.this.connectedDevicesID.contains(ID))    // ensure that the peripheral still connected
                    {
                        if (proxy != null) 
                        {
                        	RunOnMainThread(new Runnable() 
                        	{
								@Override
								public void run() 
								{
		                            proxy.didReceiveL2CapData(name, ID, channel.GetPSM(), ByteBuffer.wrap(data));
								}
							});
                        }
                    }
                }
            });
            
            // store the connection thread which we are trying to start
            synchronized (l2CapChannels) 
            {
                // connectingL2CapChannels and l2CapChannels are checked under the same lock, so
                // the duplicate test and the insert below cannot interleave with callback updates.
                List<BKBluetoothLEL2CapThread> openL2CapChannels = connectingL2CapChannels.get(selectedDevice);
                if(openL2CapChannels != null)
                {
                    boolean foundChannel = false;
                    for(BKBluetoothLEL2CapThread channel : openL2CapChannels)
                    {
                        if(channel.GetPSM() == psm)
                        {
                            foundChannel = true;
                            break;
                        }
                    }
                    if (foundChannel)
                    {
                    	RunOnMainThread(new Runnable() 
                    	{
							
							@Override
							public void run() 
							{
								proxy.didChangeL2CapChannelStatus(name, ID, psm, true, false);
							}
						});
                        return;
                    }
                }
                
                List<BKBluetoothLEL2CapStreamThread> openStreamChannels = l2CapChannels.get(selectedDevice);
                if(openStreamChannels != null)
                {
                    boolean foundChannel = false;
                    for(BKBluetoothLEL2CapStreamThread channel : openStreamChannels)
                    {
                        if(channel.GetPSM() == psm)
                        {
                            foundChannel = true;
                            break;
                        }
                    }
                    if(foundChannel)
                    {
                    	RunOnMainThread(new Runnable() 
                    	{
							
							@Override
							public void run()
							{
								proxy.didChangeL2CapChannelStatus(name, ID, psm, true, false);
							}
						});
                        return;
                    }
                }
                
                // If the key exists, openL2CapChannels already holds its list from the lookup
                // above, so the add below always has a list.
                if(!connectingL2CapChannels.containsKey(selectedDevice))
                {
                    openL2CapChannels = new ArrayList<BKBluetoothLEL2CapThread>();
                    connectingL2CapChannels.put(selectedDevice, openL2CapChannels);
                }
                openL2CapChannels.add(l2CapThread);
            }
            
            // start connecting the channel
            if(l2CapThread != null)
            {
                l2CapThread.OpenL2CapChannel(selectedDevice.getDevice(), psm);
            }
        }
    }
    
    /**
     * Cancels opening threads and open streams of one device and drops both map entries; Reset and
     * every disconnect path call this.
     */
    private void CloseL2CapChannelsForDevice(BluetoothGatt device)
    {
    	if (BKBluetoothLEUtils.HasSupportForL2Cap() && device != null)
        {
            synchronized (l2CapChannels)
            {
                // The lock is reentrant, so callbacks that a cancel triggers on this same thread
                // can take it again.
                List<BKBluetoothLEL2CapThread> openL2CapChannels = connectingL2CapChannels.get(device);
                if(openL2CapChannels != null)
                {
                	for(BKBluetoothLEL2CapThread thread : openL2CapChannels)
                	{
                		thread.cancel();
                	}
                    connectingL2CapChannels.remove(device);
                }
                List<BKBluetoothLEL2CapStreamThread> streamList = l2CapChannels.get(device);
                if(streamList != null)
                {
                	// A copy: each cancelled stream reports at once and leaves the list.
                	for(BKBluetoothLEL2CapStreamThread streamThread : new ArrayList<BKBluetoothLEL2CapStreamThread>(streamList))
                	{
                		streamThread.cancel();
                	}
                    l2CapChannels.remove(device);
                }
            }
        }
    }
    
    /**
     * Writes to the first open stream of the selected device with that PSM; with no match the data
     * is silently dropped.
     */
    public void WriteL2CapData(int psm, byte[] data)
    {
        if(BKBluetoothLEUtils.HasSupportForL2Cap() && selectedDevice != null)
        {
            synchronized (l2CapChannels)
            {
                List<BKBluetoothLEL2CapStreamThread> openL2CapChannels = l2CapChannels.get(selectedDevice);
                if(openL2CapChannels != null)
                {
                    for(BKBluetoothLEL2CapStreamThread channel : openL2CapChannels)
                    {
                        if(channel.GetPSM() == psm)
                        {
                            channel.WriteData(data);
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * writeType 1 asks for a write without response; the characteristic properties decide whether
     * that request is honoured.
     */
    public void WriteCharacteristic(byte[] data, byte writeType)
    {
        if(selectedCharacteristic != null)
        {
        	// Starts with a response whenever the characteristic allows plain writes.
        	boolean wantResponse = (selectedCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        	// Switches to no response when that property exists and either the caller asked for it
        	// or plain writes are not allowed; e.g. both properties with writeType 0 write with
        	// response, with writeType 1 without.
        	if( (selectedCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0  &&
        			(writeType == 1 || !wantResponse))
        	{
        		wantResponse = false;
        	}
        		
        	// -1 marks an ordinary write; fast-transfer packets carry their packet index here
        	// instead.
        	AddElementToQueue(new BKBluetoothLEClientQueueElement(selectedDevice, selectedCharacteristic, data, wantResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, -1));
        }
    }
    
    /**
     * Sets up a transfer resuming at packet startIndex of 20-byte packets; must run before
     * WriteFastCharacteristic(byte).
     */
    public void PrepareFastTransfer(byte[] fileData, int startIndex)
    {
		// The buffer limit ends at the array's end; the position is then moved to the first byte
		// of packet startIndex.
		this.fileData = ByteBuffer.wrap(fileData, startIndex, fileData.length - startIndex);
		((Buffer) this.fileData).position(startIndex * 20);
		// fileIndex counts packets, not bytes, so packet k starts at byte k*20.
		fileIndex = startIndex;
		// Example: 45 bytes gives 45/20 = 2 full packets and 45%20 = 5 bytes, so 3 packets with a
		// final 5-byte one; 40 bytes gives 2 packets with a full final one.
		lastPacketLength = fileData.length%20;
		numberOfPackets = fileData.length/20;
		if (lastPacketLength > 0) 
		{
			numberOfPackets++;
		}
		else
		{
			lastPacketLength = 20;
		}
	}
    
	/**
	 * Starts the transfer prepared by PrepareFastTransfer on the selected characteristic, queueing
	 * a first batch of 4 packets; later batches wait for acknowledgement notifications.
	 */
	public void WriteFastCharacteristic(byte ackModePacket) 
	{
		ackModePacketHeader = ackModePacket;
		// The percent starts at -1 so that even 0% counts as an increase and reaches Unity.
		packetPerConnection = 4;
		transferPercent = -1;
		fastWriteCharacteristic = selectedCharacteristic;
		transferingFile = true;
		WriteFastCharacteristic();
	}
	
	/**
	 * Queues the next batch from the current fileIndex and reports progress; a missing
	 * characteristic cancels instead.
	 */
	private void WriteFastCharacteristic() 
	{
		if (fastWriteCharacteristic == null)
		{
			CancelFastTransfer();
		}
		else 
		{
			// Copied first because an acknowledgement can change packetPerConnection while this
			// loop runs.
			int max = packetPerConnection;
			for (int i = 0; i < max && fileIndex < numberOfPackets; i++) 
			{
				// A new array for each packet: queued packets are written later.
				byte[] data = new byte[20];
				// Only the final packet may be shorter, using lastPacketLength so the buffer reads
				// up to exactly the end.
				if (fileIndex == numberOfPackets - 1)
				{
					data = new byte[lastPacketLength];
				}
				fileData.get(data);
				AddElementToQueue(new BKBluetoothLEClientQueueElement(selectedDevice, fastWriteCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, fileIndex));
				fileIndex++;
			}
			
			// Saved so that progress is sent only when the whole percent grows.
			int oldTransferPercent = transferPercent;
			
			// Queueing the last packet ends the transfer state while packets may still wait in the
			// queue; each owns its array, so they still go out.
			if (fileIndex == numberOfPackets)
			{
				transferPercent = 100;
				CancelFastTransfer();
			}
			else
			{
				// Example: 8 packets with fileIndex 4 gives floor(4/8*100) = 50.
				transferPercent = (int)Math.floor((float)fileIndex/numberOfPackets*100);
			}
			
			// Repeated batches within the same whole percent send nothing.
			if (transferPercent > oldTransferPercent && proxy != null) 
			{
				RunOnMainThread(new Runnable()
				{
					@Override
					public void run() 
					{
						proxy.onFastTransferUpdate(transferPercent);
					}
				});
			}
		}
	}
	
	/**
	 * Stops further batches and ignores later acknowledgements; packets already queued stay
	 * queued.
	 */
	public void CancelFastTransfer() 
	{
		fileData = null;
		transferingFile = false;
	}
    
    /**
     * Not queued: the read goes to the gatt at once and may fail while a queued write is in
     * flight.
     */
    public void ReadCharacteristic()
    {
        if(selectedCharacteristic != null)
        {
            selectedDevice.readCharacteristic(selectedCharacteristic);
        }
    }
    
    /**
     * Reads bypass the write queue; the result arrives in onDescriptorRead.
     */
    public void ReadDescriptor(UUID descriptorUUID)
    {
        if(selectedCharacteristic != null)
        {
            BluetoothGattDescriptor descriptor = selectedCharacteristic.getDescriptor(descriptorUUID);
            if(descriptor != null)
            {
                selectedDevice.readDescriptor(descriptor);
            }
        }
    }
    
    /**
     * Unknown descriptor UUIDs are ignored; known ones are queued like characteristic writes.
     */
    public void WriteDescriptor(UUID descriptorUUID, byte[] data)
    {
        if(selectedCharacteristic != null)
        {
            BluetoothGattDescriptor descriptor = selectedCharacteristic.getDescriptor(descriptorUUID);
            if(descriptor != null)
            {
                AddElementToQueue(new BKBluetoothLEClientQueueElement(selectedDevice, descriptor, data));
            }
        }
    }
    
    /**
     * Returns "" for an unknown device or no services.
     */
    public String GetServices(String name)
    {
        String result = "";
        BluetoothGatt foundDevice = GetGattWithDevice(name);
        if(foundDevice == null) return result;

        List<BluetoothGattService> services = foundDevice.getServices();
        for(int i = 0 ; i < services.size(); i++)
        {
            // Each entry is the upper-case UUID, "+", then 1 for primary or 0, with ";" between
            // entries, e.g. "UUID-A+1;UUID-B+0".
            result += services.get(i).getUuid().toString().toUpperCase() + "+" + ((services.get(i).getType() == BluetoothGattService.SERVICE_TYPE_PRIMARY)? "1" : "0") + (i < services.size()-1? ";" : "");
        }

        return result;
    }
    
    /**
     * Returns "" for an unknown device or service.
     */
    public String GetCharacteristicsForService(String name, UUID serviceUUID)
    {
        String result = "";
        BluetoothGatt foundDevice = GetGattWithDevice(name);
        if(foundDevice != null)
        {

            BluetoothGattService service = foundDevice.getService(serviceUUID);
            if(service != null)
            {
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for(int i = 0 ; i < characteristics.size(); i++)
                {
                    // Each entry is "UUID+properties+permissions" as decimal bit sets, e.g. read
                    // plus notify gives "...+18+0".
                    result += characteristics.get(i).getUuid().toString().toUpperCase() + "+" + characteristics.get(i).getProperties() + "+" + characteristics.get(i).getPermissions() + (i < characteristics.size()-1? ";" : "");
                }
            }
        }
        return result;
    }
    
    /*
     * CharacteristicWriteQueue
     */
    
    public void AddElementToQueue(final BKBluetoothLEClientQueueElement element)
    {
        // The new element is sent at once only when it is alone in the queue and no advance is
        // pending; otherwise it waits for an earlier element's callback.
        synchronized (writeQueue) 
        {
        	writeQueue.add(element);
        	
        	// Example: head A succeeds, is polled and the queue is empty; adding B before
        	// WriteNextSync runs makes the size 1, but removingElement is true, so B is sent only
        	// once, by WriteNextSync.
        	if(!removingElement && writeQueue.size() == 1)
        	{
        		// A started write gets a 500 ms recheck so the queue does not stall if no callback
        		// arrives.
        		boolean didStart = element.WriteElementToDevice();
        		if (didStart) 
        		{
        			ValidateWriteAsync(element, 500);
    			}
        		else 
        		{
        			// Status 1 is not GATT_SUCCESS, so the refusal is reported as failed; the
        			// element stays at the head and WriteNextAsync sends it again.
        			DispatchWriteMessage(element, 1);
        			WriteNextAsync(0);
        		}
        	}
		}
    }
    
    /**
     * Success pops the head; a failed status reports the head but keeps it, so WriteNextSync sends
     * it again.
     */
    private void RemoveElementFromQueue(int status)
    {
        BKBluetoothLEClientQueueElement element = null;
        synchronized(writeQueue)
        {
            if(status == BluetoothGatt.GATT_SUCCESS)
            {
            	element = writeQueue.poll();
            	removingElement = true;
            }
            else
            {
            	// The head is only peeked, so the same element can be reported as failed many
            	// times before it succeeds.
            	element = writeQueue.peek();
            }
            if (element != null)
            {
            	DispatchWriteMessage(element, status);
            }
        }
        // Scheduled rather than called, so the next write is not issued from inside this GATT
        // callback.
        WriteNextAsync(0);
    }
    
    private void WriteNextAsync(final long milliseconds)
    {
    	// runOnUiThread runs the wrapper on the UI thread, so the Handler created inside binds to
    	// that thread's looper.
    	mainActivity.runOnUiThread(new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				new android.os.Handler().postDelayed(new Runnable()
				{
					@Override
					public void run() 
					{
						WriteNextSync();
					}
				}, milliseconds);
			}
		}));
    }
    
    /**
     * Clears removingElement before sending the head, re-arming AddElementToQueue for an empty
     * queue.
     */
    private void WriteNextSync()
    {
    	synchronized(writeQueue)
        {
    		removingElement = false;
    		if(writeQueue.size() > 0)
    		{
    			BKBluetoothLEClientQueueElement element = writeQueue.peek();
    			boolean didStart = element.WriteElementToDevice();
    			if (didStart) 
    			{
        			ValidateWriteAsync(element, 500);
    			}
    			else 
    			{
    				DispatchWriteMessage(element, 1);
        			WriteNextAsync(0);
    			}
    		}   
        }
    }
    
    /**
     * If the same element is still queued after the delay, its write is taken as lost and the head
     * is sent again; elements that left the queue are not touched.
     */
    private void ValidateWriteAsync(final BKBluetoothLEClientQueueElement element, final long milliseconds) 
    {
    	mainActivity.runOnUiThread(new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				new android.os.Handler().postDelayed(new Runnable()
				{
					@Override
					public void run() 
					{
						synchronized(writeQueue)
				        {
							// Compared by object identity, so an equal but new element at the head
							// does not count.
							if(element != null && writeQueue.contains(element))
							{
								WriteNextSync();
							}
						}
					}
				}, milliseconds);
			}
		}));
    }
    
    /**
     * Stepping i back after each removal keeps the next element from being skipped, since later
     * ones shift down one place.
     */
    private void RemoveKeyFromQueue(BluetoothGatt device)
    {
        synchronized(writeQueue)
        {
        	for (int i = 0; i < writeQueue.size(); i++)
        	{
        		if (writeQueue.get(i).GetDevice() == device) 
        		{
        			writeQueue.remove(i);
        			i--;
				}
			}
        }
    }
    
    /*
     * Tools
     */
    
    /**
     * Tells Unity that scanning stopped, as UNKNOWN manager state.
     */
    private void ScanningError()
    {
        if (proxy != null)
        {
            RunOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    proxy.didChangeManagerState(BluetoothManagerStartStateUNKNOWN);
                }
            });
        }
    }
    
    /**
     * Accepts a scan result only if its name passes the name list and every required service UUID
     * is advertised, then records or updates the device and reports it to Unity on every accepted
     * result.
     */
    private void HandleNewScanResult(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
    	BKBluetoothLEClientAdvData advData = new BKBluetoothLEClientAdvData(scanRecord);
        final String name = advData.GetName();
        // The name compared is the one parsed from the advertisement, not the one the system has
        // cached for the device.
        if(acceptedDeviceNames.size() > 0 && !acceptedDeviceNames.contains(name))
        {
            return;
        }
        if(servicesUUIDS.size() > 0)
        {
            ArrayList<UUID> advertisedUUIDs = advData.GetServiceUUIDs();
            boolean serviceFound = false;

            // All required UUIDs must be found: a single missing one rejects the result.
            for(int i = 0 ; i < servicesUUIDS.size() ; ++i)
            {
                serviceFound = false;
                for(int j = 0 ; j < advertisedUUIDs.size() ; ++j)
                {
                    UUID currentUUID = advertisedUUIDs.get(j);
                    // Each advertised UUID is also compared in its byte-swapped form as a
                    // hyphenless string, matching UUIDs that were parsed in the other byte order.
                    String swappedUUID = BKBluetoothLEUtils.LittleEndianToBigEndianUUID(currentUUID);
                    if(servicesUUIDS.get(i).equals(currentUUID) ||
                       servicesUUIDS.get(i).toString().replace("-","").equals(swappedUUID)) // gotta swap the current UUID
                    {
                        serviceFound = true;
                        break;
                    }
                }
                if(!serviceFound)
                {
                    return;
                }
            }
        }
        
        final String data = advData.GetData();
        
        final String ID = device.getAddress();
        // A known device keeps its row, and only its name and advertisement data are replaced.
        if(detectedDevices.contains(device))
        {
            int pos = detectedDevicesID.indexOf(ID);
            detectedDevicesName.set(pos, name);
            detectedDevicesData.set(pos, data);
        }
        else
        {
        	detectedDevices.add(device);
            detectedDevicesID.add(ID);
            detectedDevicesName.add(name);
            detectedDevicesData.add(data);
            
            Log.d("Unity", "New Device: " + name + "/" + ID + "/" + data);
        }

        // Unity is told about repeat advertisements too, so it gets fresh data and not just new
        // devices.
        if (proxy != null) 
        {
        	RunOnMainThread(new Runnable()
        	{
				
				@Override
				public void run() 
				{
					proxy.didDetectDevice(name, ID, data);
				}
			});
        }
    }
    
    /**
     * Finds a scanned but not yet connected device by the address inside its full name; returns
     * null if unknown.
     */
    private BluetoothDevice GetDetectedDevice(String fullName)
    {
        BluetoothDevice result = null;
        String ID = BKBluetoothLEUtils.AdressFromFullName(fullName);
        if(detectedDevicesID.contains(ID))
        {
            result = detectedDevices.get(detectedDevicesID.indexOf(ID));
        }
        return result;
    }
    
    /**
     * Same lookup among connected devices, returning the gatt used for every GATT operation.
     */
    private BluetoothGatt GetGattWithDevice(String fullNameID)
    {
        BluetoothGatt result = null;
        String ID = BKBluetoothLEUtils.AdressFromFullName(fullNameID);
        if(connectedDevicesID.contains(ID))
        {
            result = connectedDevices.get(connectedDevicesID.indexOf(ID));
        }
        return result;
    }
    
    /**
     * Turns a write outcome into the matching proxy callback; status counts as success only when
     * it equals GATT_SUCCESS.
     */
    public void DispatchWriteMessage(final BKBluetoothLEClientQueueElement element, final int status) 
    {
    	// Registration results need the connected row of the element's device for name and ID.
    	if (element.IsRegisterNotification()) 
    	{
    		if (proxy != null) 
    		{
    			final int pos = connectedDevices.indexOf(element.GetDevice());
                final String ID = connectedDevicesID.get(pos);
                final String name = connectedDevicesName.get(pos);
                RunOnMainThread(new Runnable()
                {
					
					@Override
					public void run() 
					{
						proxy.didRegisterNotification(name, ID, element.GetCharacteristic().getService().getUuid().toString(), element.GetCharacteristic().getUuid().toString(), status == BluetoothGatt.GATT_SUCCESS);
					}
				});
                
			}
		}
    	else if(element.IsCharacteristicWrite()) 
		{
			// Writes without response send no report, as no completion is awaited for them.
			if (element.WantResponse()) 
    		{
    			if (proxy != null) 
    			{
    				RunOnMainThread(new Runnable()
    				{
						
						@Override
						public void run() 
						{
							proxy.didWriteCharacteristic(status == BluetoothGatt.GATT_SUCCESS);
						}
					});
    			}
			}
		}
    	else
    	{
    		if (proxy != null) 
    		{
    			RunOnMainThread(new Runnable() 
    			{
					
					@Override
					public void run() 
					{
						proxy.didWriteDescriptor(status == BluetoothGatt.GATT_SUCCESS);
					}
				});
    		}
    	}
	}

    public BluetoothGatt SelectedDevice()
    {
        return selectedDevice;
    }

    /**
     * A new Handler per call on the captured looper; the runnable runs later, in order with other
     * posts to that looper.
     */
    public void RunOnMainThread(Runnable run)
    {
    	Handler handler = new Handler(mainLooper);
    	handler.post(run);
    }
}
