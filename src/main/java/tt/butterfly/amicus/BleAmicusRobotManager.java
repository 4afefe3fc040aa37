package tt.butterfly.amicus;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import tt.butterfly.amicus.Callback.Callback;

/**
 * Manages a connection to butterfly Bluetooth LE Droids and scans for them. Also takes care of
 * subscribing/requesting characteristics, reading and writing messages.
 */
public class BleAmicusRobotManager extends AmicusRobotManager {
	public static final String ACTION_GATT_CONNECTED = "tt.butterfly.amicus.bluetooth.le.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "tt.butterfly.amicus.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "tt.butterfly.amicus.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";

	//scanning runs for 5.5 seconds and then pauses for one second before starting again
	protected void discoveredDevice(BluetoothDevice device) {
		discoveredDevices.add(new DiscoveredBluetoothDevice(device));
	}
	private void doStartScan(final List<ScanFilter> filters, final ScanSettings settings) {
		// connectedGatt can still be set after the link of a connection has dropped. The state is
		// reset here, the GATT object closed and cleared, so that the null check on connectedGatt
		// below can pass. A link still being set up, with no connection yet, is left to finish.
		if (this.connectedGatt != null && centralManager != null) {
			int connectedDeviceState = centralManager.getConnectionState(this.connectedGatt.getDevice(), BluetoothProfile.GATT);
			if (connectedDeviceState == BluetoothProfile.STATE_DISCONNECTED && currentConnection != null) {
				//force reset of state
				connectedGatt.close();
				connectedGatt = null;
				disconnectCurrent();
			}
		}

		// A scan starts only when the adapter is on, no scan is running and no GATT object is
		// held, so it never runs while a device link exists. The paused state also allows a
		// restart.
		if (centralAdapter != null && centralAdapter.isEnabled() && mScanningState != ScanningState.scanning && connectedGatt==null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !BleUtil.isBLEPermission(appContext)) {
				return;
			}
			centralScanner.startScan(filters, settings,mScanCallback);
			if (listener != null) {
				listener.scanStarted();
			}
			mScanningState = ScanningState.scanning;
			// After 5500 ms, devices unseen for too long are dropped and the scan pauses. The
			// pause restarts the scan 1000 ms later, so one full cycle takes 6.5 s.
			scanHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					compactDevices(true);
					doPauseScan(filters, settings);
				}
			}, 5500);
		}
	}
	private void doPauseScan(final List<ScanFilter> filters, final ScanSettings settings) {
		// The pause only happens from the scanning state. doStopScan drops a pending pause or
		// restart, so a stopped scan is neither paused nor started again.
		if (centralAdapter != null && centralAdapter.isEnabled() && mScanningState == ScanningState.scanning) {
			mScanningState = ScanningState.paused;
			centralScanner.stopScan(mScanCallback);
			if (listener != null) {
				listener.scanStopped();
			}
			scanHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					compactDevices(true);
					doStartScan(filters, settings);
				}
			}, 1000);
		}
	}
	private void doStopScan() {
		// A stop also drops the pending pause or restart, so the cycle ends here.
		scanHandler.removeCallbacksAndMessages(null);
		if (centralAdapter != null && centralAdapter.isEnabled() && centralScanner!=null) {
			centralScanner.stopScan(mScanCallback);
		}
		if (listener != null) {
			listener.scanStopped();
		}
		mScanningState = ScanningState.stopped;
	}
	ScanningState mScanningState = ScanningState.stopped;
	private final Handler scanHandler = new Handler(Looper.getMainLooper());

	// Android system bluetooth main interface points.
	BluetoothManager centralManager;
	BluetoothAdapter centralAdapter;

	BluetoothLeScanner centralScanner;
	boolean autoScan = true;
	private Context appContext = null; //passed in by constructor
	private Timer contextCheckTimer; //timer to ensure app context is still an Activity

	BleAmicusRobotDevice requestedDevice;
	String requestedAddress = "";
	BluetoothGatt connectedGatt;
	BleAmicusRobotConnection currentConnection;

	private AmicusRobotManagerListener listener = null;
	private ArrayList<Callback<AmicusRobotConnection>> connectionHandlers = new ArrayList<>();
	private ArrayList<AmicusRobotManagerConnectionListener> connectionListeners = new ArrayList<>();
	public List<DiscoveredBluetoothDevice> discoveredDevices = new ArrayList<>();

	/**
	 * Construct a Bluetooth Low Energy Amicus Robot Manager
	 * @param context A valid non-null Activity context
	 * @param requestedAddress address of the device to connect to automatically once it is found
	 */
	public BleAmicusRobotManager(Context context, String requestedAddress) {
		this.requestedAddress = requestedAddress;
		this.appContext = context;
		// start Timer to verify that the app context is an Activity
		contextCheckTimer = new Timer();
		// The context check runs immediately and then every 1000 ms until destroy cancels it.
		contextCheckTimer.scheduleAtFixedRate(contextCheckTask, 0, 1000);

		centralManager = (BluetoothManager) this.appContext.getSystemService(Context.BLUETOOTH_SERVICE);
		if (centralManager != null) {
			centralAdapter = centralManager.getAdapter();

			if (centralAdapter != null && !this.isRegistered) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
				intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
				intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
				intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
				intentFilter.addAction(BleAmicusRobotManager.ACTION_GATT_CONNECTED);
				intentFilter.addAction(BleAmicusRobotManager.ACTION_GATT_DISCONNECTED);
				intentFilter.addAction(BleAmicusRobotManager.ACTION_GATT_SERVICES_DISCOVERED);
				this.appContext.registerReceiver(this.mReceiver, intentFilter);

				this.isRegistered = true;
			}

		}
		else {
			Toast.makeText(this.appContext, this.appContext.getString(R.string.bluetooth_not_supported), Toast.LENGTH_LONG).show();
			centralAdapter = null;
		}
	}



    private ScanCallback mScanCallback = new ScanCallback(){

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BleAdvertisedData adv = BleUtil.parseAdvertisedData(result.getScanRecord().getBytes());

			String name = result.getDevice().getName();
			if (name == null) {
				name = adv.getName();
			}
			DiscoveredBluetoothDevice foundDevice = new DiscoveredBluetoothDevice(result.getDevice(), name);
			// Only a new device triggers devicesChanged, which may also start a pending connect. A
			// device already listed just has its lastSeen refreshed, which keeps it from being
			// compacted away.
			if (!DiscoveredBluetoothDevice.contains(discoveredDevices, foundDevice)) {
				discoveredDevices.add(foundDevice);
				devicesChanged();
			}
			else{
				int idx = discoveredDevices.indexOf(foundDevice);
				if(idx>=0 && idx<discoveredDevices.size()) {
					discoveredDevices.get(idx).lastSeen = System.currentTimeMillis();
				}
			}
			// The automatic connect fires once per requestedDevice. Clearing requestedDevice on
			// disconnect allows a later scan result to reconnect.
			if(result.getDevice().getAddress().equals(requestedAddress)&&requestedDevice==null){
				//automatically connect to a purely requested address
				requestedDevice = new BleAmicusRobotDevice(result.getDevice(), appContext, name);
				connect(requestedDevice, new Callback<AmicusRobotConnection>() {
					@Override
					public void call(AmicusRobotConnection res) {
					}
				});
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			for (ScanResult result : results) {
				// Batched results go through the same path as single results, with a callback type
				// of 0.
				onScanResult(0, result);
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			// SCAN_FAILED_ALREADY_STARTED shows no message, but every failure still resets the
			// scanning state to stopped.
			if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
				Toast.makeText(appContext, appContext.getString(R.string.bluetooth_scan_error, errorCode), Toast.LENGTH_LONG).show();
			}
			doStopScan();
		}
	};
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            //sends notifications, results in UI/state updates on Activity
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    appContext.sendBroadcast(new Intent(BleAmicusRobotManager.ACTION_GATT_CONNECTED));
                    // Services must be discovered before the characteristic can be used.
                    // onServicesDiscovered then broadcasts ACTION_GATT_SERVICES_DISCOVERED, which
                    // builds the connection.
                    connectedGatt.discoverServices();
                    connectedGatt.readRemoteRssi();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					appContext.sendBroadcast(new Intent(BleAmicusRobotManager.ACTION_GATT_DISCONNECTED));
					if(requestedDevice!=null){
						requestedDevice = null;
					}
					gatt.close();
				}
            } else {
                // disconnect after an error such as 133 or a link timeout
				appContext.sendBroadcast(new Intent(BleAmicusRobotManager.ACTION_GATT_DISCONNECTED));
				gatt.disconnect();
				//look for the peripheral again after a delay
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						lookForPeripheral();
					}
				}, 1000);
            }
        }
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                connectedGatt = gatt;
                appContext.sendBroadcast(new Intent(BleAmicusRobotManager.ACTION_GATT_SERVICES_DISCOVERED));
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            //on any change read the content
			if(currentConnection!=null) {
				currentConnection.readData(characteristic.getValue());
			}
        }
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            characteristic.getValue();
            // Each completed write is followed by a read of the same characteristic. The read
            // result reaches readData through onCharacteristicRead, and then flushData lets the
            // connection continue sending.
            gatt.readCharacteristic(characteristic);
            if(currentConnection!=null) {
				currentConnection.flushData();
			}
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if(currentConnection!=null) {
				currentConnection.readData(characteristic.getValue());
			}
		}
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if(currentConnection!=null) {
                currentConnection.onReadRemoteRssi(gatt, rssi, status);
            }
        }
    };
    private boolean isRegistered = false;
    // BroadcastReceiver for adapter state changes and GATT events
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //this is a broadcast receiver for Bluetooth events that drive the standard Butterfly protocol
            String action = intent.getAction();

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                        	statusChanged();
							// With the adapter off, the doConnect inside devicesChanged is
							// skipped, so no reconnect is attempted here.
							failConnect("BLE Disconnected"); //disconnected or Bluetooth off
							mScanningState = ScanningState.stopped;
							break;
                        case BluetoothAdapter.STATE_ON:
                            statusChanged();
							lookForPeripheral();
							break;
                    }
                    break;

                case BleAmicusRobotManager.ACTION_GATT_CONNECTED:
					if (mScanningState != ScanningState.stopped) {
						doStopScan();
					}
					if(connectedGatt != null) {
						if (!DiscoveredBluetoothDevice.contains(discoveredDevices,connectedGatt.getDevice())) {
							discoveredDevices.add(new DiscoveredBluetoothDevice(connectedGatt.getDevice()));
						}
						connectedGatt.readRemoteRssi();
					}
                    break;

				case BleAmicusRobotManager.ACTION_GATT_SERVICES_DISCOVERED:
					if(connectedGatt!=null) {
						for (BluetoothGattService service : connectedGatt.getServices()) {
							if (service.getUuid().toString().equals("a7bdef44-a80c-11e7-abc4-cec278b6b50a")) {
								for (BluetoothGattCharacteristic character : service.getCharacteristics()) {
									// A connection is created only when none exists, a device was
									// requested, and the GATT device address matches the requested
									// one. This keeps a second discovery from building a duplicate
									// connection.
									if (character.getUuid().toString().equals("a7bdf2aa-a80c-11e7-abc4-cec278b6b50a")
											&& currentConnection == null && requestedDevice != null
											&& connectedGatt.getDevice().getAddress().equals(requestedDevice.peripheral.getAddress())) {
										connectedGatt.setCharacteristicNotification(character, true);
										// client characteristic configuration descriptor
										BluetoothGattDescriptor cccd = character.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
										currentConnection = new BleAmicusRobotConnection(connectedGatt, character, cccd, BleAmicusRobotManager.this);
										for (AmicusRobotManagerConnectionListener listener : connectionListeners) {
											listener.deviceConnected(currentConnection);
										}
										for (Callback<AmicusRobotConnection> c : connectionHandlers) {
											c.call(currentConnection);
										}
										// One-shot connect callbacks fire once and are cleared,
										// while connection listeners stay registered.
										connectionHandlers.clear();
									}
								}
							}
						}
					}
                    break;

                case BleAmicusRobotManager.ACTION_GATT_DISCONNECTED:
					// Listeners are told about the disconnect before the GATT object is closed and
					// dropped. The scan then restarts to find the peripheral again.
					disconnected(currentConnection);
                    if(connectedGatt!=null) {
                        connectedGatt.close();
                        connectedGatt = null;
                    }
					lookForPeripheral();
					break;
            }
        }
    };
    public void compactDevices() {
		compactDevices(true);
	}
    public void compactDevices(boolean notify) {
		// The size is taken before removal so listeners are only notified when something was
		// actually removed.
		int count = discoveredDevices.size();
		for( ListIterator<DiscoveredBluetoothDevice> i = discoveredDevices.listIterator(); i.hasNext();) {
			// Devices with no scan result for more than 10000 ms are removed. For example, a
			// lastSeen of 20000 with a current time of 31000 is 11000 ms old, so it is dropped.
			if(i.next().lastSeen<(System.currentTimeMillis()-10000)){
				i.remove();
			}
		}
		if(notify && count!=discoveredDevices.size()){
			//devices were removed, update from here
			devicesChanged();
		}
	}
	/**
	 * Takes in a connectionListener to listen to connection events
	 * @param connectionListener
	 */
	@Override
	public void add(AmicusRobotManagerConnectionListener connectionListener){
		// Adding the same listener twice is ignored. A new listener immediately receives the
		// current state, which is deviceDisconnected with null when there is no connection.
		if(connectionListeners.indexOf(connectionListener)==-1){
			connectionListeners.add(connectionListener);
			if(currentConnection != null) {
				connectionListener.deviceConnected(currentConnection);
			}
			else {
				connectionListener.deviceDisconnected(currentConnection);
			}
		}
	}
	/**
	 * Takes in a connectionListener to remove it from receiving events for being Connected or Disconnected events
	 * @param connectionListener
	 */
	@Override
	public void remove(AmicusRobotManagerConnectionListener connectionListener){
		connectionListeners.remove(connectionListener);
	}
	/**
	 * combine this with scanning specify requestedAddress and we can be an automated holder of a single butterfly unit
	 */
	private void doConnect() {
		// The connect only proceeds when the requested device appears in the recent scan list.
		// Otherwise it waits until a scan result calls devicesChanged, which calls this again.
		if (currentConnection == null && requestedDevice != null && DiscoveredBluetoothDevice.contains(discoveredDevices, requestedDevice.peripheral)) {
			doStopScan();

			if(connectedGatt!=null){
				connectedGatt.disconnect();
				connectedGatt.close();
				connectedGatt = null;
			}
			// Below Android M, the connectGatt overload that takes a transport is called through
			// reflection. If that fails, the stack trace is printed, connectedGatt stays null, and
			// listeners still receive deviceConnecting.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				try {
					Method m = requestedDevice.peripheral.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
					m.setAccessible(true);
					connectedGatt = (BluetoothGatt) m.invoke(requestedDevice.peripheral, appContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else {
				connectedGatt = requestedDevice.peripheral.connectGatt(this.appContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
			}
			for (AmicusRobotManagerConnectionListener listener : connectionListeners){
				listener.deviceConnecting();
			}
		}
	}

	/**
	 * Will fire a disconnected event when completed
	 */
	@Override
	public void disconnectCurrent() {
		if (this.currentConnection != null) {
			this.currentConnection.disconnect();
			if(this.connectedGatt != null) {
				final BluetoothGatt gatt = this.connectedGatt;
				this.connectedGatt.disconnect();
				// The GATT object is closed 1000 ms after disconnect so the disconnect can
				// complete first. The check covers the case where the disconnected broadcast has
				// already closed and cleared it, or a new link has taken its place.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (connectedGatt == gatt) {
							connectedGatt.close();
							connectedGatt = null;
						}
					}
				}, 1000);
			}
			if(requestedDevice!=null){
				requestedDevice = null;
			}
			// Listeners receive the old connection before currentConnection is cleared.
			disconnected(this.currentConnection);
			this.currentConnection = null;
		}
		else if (this.connectedGatt != null) {
			// a link still connecting, or without the robot's service, has no connection object
			this.connectedGatt.disconnect();
			this.connectedGatt.close();
			this.connectedGatt = null;
		}
	}
	public void disconnected(BleAmicusRobotConnection connection) {
		if(connection!=null) {
			connection.disconnect();
			if(connection==this.currentConnection){
				currentConnection = null;
			}
		}
		for (AmicusRobotManagerConnectionListener listener : connectionListeners){
			listener.deviceDisconnected(connection);
		}
	}


	private TimerTask contextCheckTask = new TimerTask() {
		@Override
		public void run() {
			if (connectedGatt != null) {
				// This runs every 1000 ms on the Timer thread, not the main thread. A held GATT
				// link is dropped, on the main thread, whenever the context is not an
				// AppCompatActivity.
				if (appContext == null || !(appContext instanceof AppCompatActivity)) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							disconnectCurrent();
						}
					});
				}
			}
		}
	};

	/**
	 * Returns whether the current connection is connected.
	 * @return true if there is a connected current connection, false otherwise.
	 */
	@Override
	public boolean isConnected() {
		if (currentConnection != null) {
			return currentConnection.isConnected();
		} else {
			return false;
		}
	}
	static final String TAG = "BLEARM";

	/**
	 * Returns a list of the devices found while scanning.
	 *
	 * @return array of AmicusRobotDevice.
	 */
	@Override
	public AmicusRobotDevice[] devices() {
		// Stale devices are pruned without notifying listeners, because this is a query. The array
		// is sized after pruning so every slot is filled.
		compactDevices(false);
		AmicusRobotDevice[] devices = new AmicusRobotDevice[discoveredDevices.size()];
		int c = 0;
		for(DiscoveredBluetoothDevice device : discoveredDevices){
			devices[c++] = new BleAmicusRobotDevice(device.device, appContext, device.getName());
		}
		return devices;
	}

	/**
	 * Destroy any connections, unregister the receiver and anything else
	 * before we leave
	 */
	@Override
	public void destroy() {
		if(centralScanner!=null) {
			doStopScan();
		}
		connectionListeners.clear();
		this.disconnectCurrent();
		if (this.mReceiver != null) {
			if(this.isRegistered) {
				appContext.unregisterReceiver(this.mReceiver);
				this.isRegistered = false;
			}
		}
		// cancel stops the 1000 ms context check, and purge drops the cancelled task from the
		// timer queue.
		this.contextCheckTimer.cancel();
		this.contextCheckTimer.purge();
	}

	/**
	 * Override the default listener and respond to the actions relating to this object being removed etc.
	 *
	 * @param listener Listener to invoke
	 */
	@Override
	public void setRobotManagerListener(AmicusRobotManagerListener listener) {
		this.listener = listener;
		// A listener set while a scan is already running is told about it at once, since it missed
		// the original scanStarted.
		if(mScanningState==ScanningState.scanning && listener!=null) {
			listener.scanStarted();
		}
	}



	public void lookForPeripheral() {
		if (this.autoScan) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				BleUtil.askForBluetoothPermissions(appContext);
			}
			if (centralAdapter != null && BleUtil.isBLEPermission(appContext)) {
				// Requesting enable casts appContext to Activity. The scan setup still continues,
				// and doStartScan refuses to start while the adapter is off.
				if (!centralAdapter.isEnabled()) {
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					((Activity) this.appContext).startActivityForResult(enableIntent, 1);
				}
				//now we are rolling and scanning for devices
				List<ScanFilter> scanFilters = new ArrayList<>();
				scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString("a7bdef44-a80c-11e7-abc4-cec278b6b50a"))).build());

				ScanSettings settings = new ScanSettings.Builder()
				.setScanMode(ScanSettings.SCAN_MODE_BALANCED)
						.build();
				centralScanner = centralAdapter.getBluetoothLeScanner();
				if(centralScanner!=null) {
					doStartScan(scanFilters, settings);
				}
				else{
					Toast.makeText(appContext, R.string.bluetooth_is_off, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	/**
	 * Notify all the registered listeners that the device state has changed.
	 */
	public void notifyAmicusMode(AmicusMode oldMode, AmicusMode newMode, byte error) {
		for (AmicusRobotManagerConnectionListener listener : this.connectionListeners) {
			listener.deviceStateChanged(oldMode, newMode, error);
		}
	}
	private void statusChanged() {
		if(listener!=null) {
			listener.statusChanged();
		}
	}
	private void devicesChanged() {
		if(listener!=null) {
			listener.devicesChanged();
		}
		// devicesChanged also drives the automatic connect whenever the adapter is on.
		if(centralAdapter!=null && centralAdapter.isEnabled()) {
			doConnect();
		}
	}
	private void failConnect(String reason) {
		disconnectCurrent();
		devicesChanged();
	}

	@Override
	public void connect(AmicusRobotDevice device, Callback<AmicusRobotConnection> onConnect) {
		if(device!=null){
			requestedDevice = (BleAmicusRobotDevice) device;
			if (currentConnection != null) {
				// For the same device, the callback runs at once if the connection is up;
				// otherwise it is queued until service discovery completes.
				if (currentConnection.peripheral.getDevice().equals(requestedDevice.peripheral)) {
					if (currentConnection.connected) {
						onConnect.call(currentConnection);
					}
					else {
						connectionHandlers.add(onConnect);
					}
					lookForPeripheral();
				}
				else {
					// For a different device, the old connection is dropped and the callback waits
					// until the new device is seen in a scan and connected.
					currentConnection.disconnect();
					currentConnection = null;
					connectionHandlers.add(onConnect);
				}
			} else {
				connectionHandlers.add(onConnect);
				this.doConnect();
			}
		}
		else{
			// With no device, no target is set. A queued callback only fires once a later connect
			// supplies a device and its connection is built.
			requestedDevice = null;
			if (currentConnection != null && currentConnection.connected) {
				onConnect.call(currentConnection);
			}
			else {
				connectionHandlers.add(onConnect);
			}
		}
	}
	enum ScanningState{
		stopped, scanning, paused
	}
}
