/*
 * Runs as a foreground Android service that keeps one Bluetooth LE GATT link to a remembered
 * paired device and turns its button events into alerts. onCreate restores the paired device,
 * starts the request executor and two polling threads, and initialize() gets the adapter and scans
 * when the device is not connected. When the scan sees the paired address, the service connects,
 * discovers services and queues its setup writes. GATT reads and writes are queued as
 * ReadWriteCharacteristic requests, and their callbacks are rebroadcast as Intents. The static
 * GATT map and adapter, and the volatile panicTimeStamp, are shared between the main thread, the
 * GATT callback thread and the worker threads.
 */
package com.solrenex.vsnconnect.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.mm.guardianangel.R;
import com.mm.neopanicguard.neopg.Storage;
import com.mm.neopanicguard.neopg.cache.Session;
import com.mm.neopanicguard.neopg.util.Utils;
import com.solrenex.vsnconnect.Constants;
import com.solrenex.vsnconnect.DeviceControlActivity;
import com.solrenex.vsnconnect.adapter.ScannedDevice;
import com.solrenex.vsnconnect.executor.ProcessQueueExecutor;
import com.solrenex.vsnconnect.executor.ReadWriteCharacteristic;
import com.solrenex.vsnconnect.utils.LogUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothLeService extends Service {

	private String TAG = LogUtils.makeLogTag(BluetoothLeService.class); //$NON-NLS-1$

	/**
	 * Sleep time in milliseconds between passes of the beeper thread, so stealth mode 3 is written
	 * about every 30 seconds while beeping is allowed.
	 */
	private static final int BEEP_DELAY = 30000;

	/**
	 * Set once by initialize and kept static so the static checkConnectionState overload can query
	 * connection states.
	 */
	private static BluetoothManager bluetoothManager = null;

	/**
	 * Current remote device. toggleStealthMode and toggleUrgentAlert use its address to find the
	 * GATT, and the beeper thread writes only while it is non-null; onCreate, connect and the
	 * logout branch assign it.
	 */
	private BluetoothDevice device = null;

	/**
	 * Null until initialize runs; both checkConnectionState overloads then report false, and
	 * scanLeDevice dereferences it without a check.
	 */
	private static BluetoothAdapter bluetoothAdapter = null;

	/**
	 * Static and overwritten by getGattChar and getGattCharList; most other methods declare a
	 * local of the same name that shadows it.
	 */
	private static BluetoothGattService gattService = null;

	/**
	 * Maps a device address to its open BluetoothGatt. connect adds entries, the disconnect
	 * callback and disconnect() remove them, and onDestroy closes and clears all of them.
	 */
	private static HashMap<String,BluetoothGatt> bluetoothGattMap=new HashMap<String,BluetoothGatt>();

	/**
	 * Set to the verification characteristic when the expected service is found during service
	 * discovery.
	 */
	public BluetoothGattCharacteristic mCharVerification = null;

	/**
	 * Worker thread started in onCreate and interrupted in onDestroy; requests reach it through
	 * the static ProcessQueueExecutor.addProcess.
	 */
	public ProcessQueueExecutor processQueueExecutor = new ProcessQueueExecutor();

	private NotificationCompat.Builder notifyBuilder = null;

	private Notification notification = null;

    /**
     * Created in onCreate before the worker threads start, because the panic thread posts its
     * alert work to this main-looper handler.
     */
    private Handler mMainThreadHandler;
    /**
     * Volatile because onDestroy sets it on the main thread and the beeper thread reads it.
     */
    private volatile boolean stopConnectedBeeperThread = false;
    /**
     * Cleared while the urgent alert or a find alert is running so the beeper thread skips its
     * periodic stealth-mode write.
     */
    private boolean allowBeep = true;

	private Handler mHandler;

	/**
	 * Mirrors the last scanLeDevice call so onDestroy stops a scan only when one was requested.
	 */
	private boolean mScanning;

	private boolean soundIsOff = false;

	/**
	 * True after a release notification and false after a press; onCharacteristicWrite starts the
	 * urgent alert on a mode-1 echo only when it is true, then clears it.
	 */
	private boolean buttonIsUp = false;

	private boolean urgentAlertActivated = false;

	/**
	 * Set when the panic timer starts the alert and cleared by ACTION_TOGGLE_ALERT; it gates the
	 * urgent alert in onCharacteristicWrite.
	 */
	private boolean alertStarted = false;

	/**
	 * Pending action from initFindAlert. onCharacteristicWrite posts it when a stealth-mode write
	 * of 0 is echoed, then nulls it, so that path runs it once.
	 */
	Runnable onFindStealthModeOff;

	/**
	 * With a paired device it disconnects that device's GATT, plays the disconnection feedback,
	 * restarts scanning and allows beeping again.
	 */
	private Runnable disconnectRunnable = new Runnable() {
        public void run() {
            if (mPairedDevice != null) {
                disconnect(getGatt(mPairedDevice.getDeviceMac()));
                notifyDisconnection(BluetoothLeService.this);
                scanLeDevice(true);
                allowBeep = true;
            }
        }
    };
	
	/**
	 * GATT_CONNECTED is broadcast after service discovery succeeds, not when the link itself comes
	 * up.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.solrenex.vsnconnect.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.solrenex.vsnconnect.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.solrenex.vsnconnect.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_RESPONSE = "com.solrenex.vsnconnect.ACTION_DATA_RESPONSE";
	public static final String ACTION_DATA_DEVICE_MODEL = "com.solrenex.vsnconnect.ACTION_DATA_DEVICE_MODEL";
	public static final String ACTION_DATA_DEVICE_SERIAL = "com.solrenex.vsnconnect.ACTION_DATA_DEVICE_SERIAL";
	public static final String ACTION_DATA_BATTERY_LEVEL = "com.solrenex.vsnconnect.ACTION_DATA_BATTERY_LEVEL";

	/**
	 * These three actions arrive through onStartCommand Intents.
	 */
	public static final String ACTION_TOGGLE_ALERT = "com.solrenex.vsnconnect.ACTION_TOGGLE_ALERT";

	public static final String ACTION_STEALTH_MODE = "com.solrenex.vsnconnect.ACTION_STEALTH_MODE";

	public static final String ACTION_LOGOUT = "com.solrenex.vsnconnect.ACTION_LOGOUT";


	/**
	 * The int-status broadcast puts the address in EXTRA_DATA and the status in EXTRA_STATUS; the
	 * string broadcast uses EXTRA_DATA for the value and EXTRA_ADDRESS for its third argument.
	 */
	public static final String EXTRA_DATA = "com.solrenex.vsnconnect.EXTRA_DATA";
	public static final String EXTRA_STATUS = "com.solrenex.vsnconnect.EXTRA_STATUS";
	public static final String EXTRA_ADDRESS = "com.solrenex.vsnconnect.EXTRA_ADDRESS";

	/**
	 * Static paired device restored from preferences in onCreate and cleared by disconnect(gatt,
	 * true); the scan callback connects only to its MAC.
	 */
	private static ScannedDevice mPairedDevice;
	/**
	 * Milliseconds the button must stay pressed before the panic alert fires.
	 */
	private static final int PANIC_DELAY = 3000;
	/**
	 * Sentinels stored in panicTimeStamp, which otherwise holds the press time in milliseconds. -1
	 * means idle and -2 tells the panic thread to exit.
	 */
	private static final int IDLE_PANIC_TIMER_THREAD = -1;
	private static final int STOP_PANIC_TIMER_THREAD = -2;
	private volatile long panicTimeStamp = IDLE_PANIC_TIMER_THREAD;
	/**
	 * Polls panicTimeStamp every 500 ms. Example: a press at t=10000 is checked at 13000
	 * (difference 3000, not greater than 3000) and fires at 13500 (3500 > 3000); a release before
	 * then sets it back to idle and nothing fires.
	 */
	private Thread panicTimerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                if (panicTimeStamp != IDLE_PANIC_TIMER_THREAD && panicTimeStamp != STOP_PANIC_TIMER_THREAD) {
                    Log.d("TAGG", "Check dif " + (System.currentTimeMillis() - panicTimeStamp) + " > " + PANIC_DELAY);
                    if (System.currentTimeMillis() - panicTimeStamp > PANIC_DELAY) {
                    	// The timestamp is reset inside the posted runnable on the main thread, so
                    	// later polls see idle once it has run.
                    	mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                panicTimeStamp = IDLE_PANIC_TIMER_THREAD;
                                // The alert starts only in TRACK state, or in ALARM state with the
                                // deterrent profile; in any other state the press is just dropped.
                                if (Session.appState == Storage.AppState.TRACK) {
                                    // Writes stealth mode 2 before starting the alert. The echo of
                                    // that write in onCharacteristicWrite then writes mode 1 and
                                    // clears soundIsOff.
                                    toggleStealthMode(2);
                                    Utils.startAlert(BluetoothLeService.this);
                                    alertStarted = true;
                                } else if (Session.appState == Storage.AppState.ALARM
                                        && Session.PROFILE_CURRENT.equals("deterrent")) {
                                    toggleStealthMode(2);
                                    Utils.startAlert(BluetoothLeService.this);
                                    alertStarted = true;
                                }
                            }
                        });
                    }
                } else if (panicTimeStamp == STOP_PANIC_TIMER_THREAD) {
                	// stopSelf followed by break ends this thread after onDestroy has set the stop
                	// sentinel; the thread is not interrupted, so this happens within one 500 ms
                	// pass.
                	stopSelf();
                	break;
                }
                try {
                    Thread.sleep(500l);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    });
	/**
	 * Writes stealth mode 3 every BEEP_DELAY while allowed. The echo of each write makes
	 * onCharacteristicWrite write mode 1, which can start the urgent alert once a panic alert is
	 * running.
	 */
	private Thread connectedBeeperThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    Log.d("TAG", "allow beep? " + allowBeep);
                    if (allowBeep && device != null) {
                        toggleStealthMode(3);
                    }
                    Thread.sleep(BEEP_DELAY);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The flag is checked after the sleep, which onDestroy interrupts.
                if (stopConnectedBeeperThread) {
                	stopSelf();
                	break;
                }
            }
        }
    });

	/**
	 * False before initialize has set the adapter, because checkConnectionState then returns
	 * false.
	 */
	public static boolean isPaired() {
		return mPairedDevice != null && checkConnectionState(mPairedDevice.getDeviceMac());
	}

	/**
	 * stopSelf only requests a stop, so when Bluetooth is off this method still goes on to start
	 * the executor and both threads.
	 */
	@Override
    public void onCreate() {
		super.onCreate();

		if(!isBluetoothEnabled(this)){
			stopForeground(false);
			stopSelf();
		}
		// Thread.start throws if the thread was already started, so the executor is started only
		// when it is not running.
		if(!processQueueExecutor.isAlive()){
			processQueueExecutor.start();
		}

		// Restores the paired device saved as JSON; it can be absent, so later code null-checks
		// mPairedDevice.
		String json = this.getSharedPreferences("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_PREF", Context.MODE_PRIVATE).getString("com.mm.neopanicguard.neopg.activity.PAIRED_DEVICE_EXTRA", "");
		mPairedDevice = new Gson().fromJson(json, ScannedDevice.class);

		if (mPairedDevice != null) {
			device = mPairedDevice.getDevice();
		}

        mMainThreadHandler = new Handler(getMainLooper());

        panicTimerThread.start();
        connectedBeeperThread.start();
	}

	/**
	 * Handles the toggle-alert, stealth and logout actions, then always rebuilds and posts the
	 * foreground notification. START_STICKY lets the system restart the service with a null
	 * Intent, which is why every branch checks intent != null.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(!isBluetoothEnabled(this)){
			stopForeground(false);
			stopSelf();
		}

		if (intent != null && ACTION_TOGGLE_ALERT.equalsIgnoreCase(intent.getAction())) {
			// Writes 0 to the urgent-alert characteristic and allows beeping again, then clears
			// alertStarted so later mode-1 echoes cannot restart the alert.
			toggleAlert(false);

            alertStarted = false;

        } else if (intent != null && ACTION_STEALTH_MODE.equalsIgnoreCase(intent.getAction())) {
			toggleStealthMode(3);
		} else if (intent != null && ACTION_LOGOUT.equalsIgnoreCase(intent.getAction())) {
			// Queues stealth mode 3, then disconnects the current device's GATT. When device is
			// null it falls back to the paired device and stores that in device.
			toggleStealthMode(3);
			if (device != null) {
				disconnect(getBluetoothGattMap().get(device.getAddress()));
			} else if (mPairedDevice != null) {
				if ((device = mPairedDevice.getDevice()) != null) {
					disconnect(getBluetoothGattMap().get(device.getAddress()));
				}
			}
		}
		notifyBuilder = new NotificationCompat.Builder(this);
        notifyBuilder.setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_launcher);
		notifyBuilder.setAutoCancel(false);
		notifyBuilder.setPriority(Notification.PRIORITY_MIN);

		// Create an explicit Intent for an activity in your app
		Intent resultIntent = new Intent(this, DeviceControlActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The cast keeps the low 32 bits of the clock, and the value serves as both the
		// PendingIntent request code and the foreground notification id.
		int notificationCode = (int) System.currentTimeMillis();
		// The pending Intent which will open your app on the main screen
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, notificationCode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notifyBuilder.setContentIntent(resultPendingIntent);
		notification = notifyBuilder.build();

		// Send foreground service state
		startForeground(notificationCode, notification);

		return START_STICKY;

	}

	
	@Override
	public void onDestroy() {
		// Worker threads stop through flags. Each one calls stopSelf and ends when it sees its
		// flag on its next pass.
		stopForeground(false);
		processQueueExecutor.interrupt();
		// The panic thread is stopped by the sentinel, not by an interrupt, and exits on its next
		// 500 ms pass.
		panicTimeStamp = STOP_PANIC_TIMER_THREAD;
        stopConnectedBeeperThread = true;
        // The interrupt cuts the 30-second sleep short so the beeper thread sees its flag at once.
        connectedBeeperThread.interrupt();
		if (mScanning) {
			scanLeDevice(false);
		}
		// Closes every GATT and clears the static map, so a later service instance starts without
		// stale connections.
		for (BluetoothGatt gatt : bluetoothGattMap.values()) {
			gatt.disconnect();
			gatt.close();
		}
		bluetoothGattMap.clear();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Replaces only the static paired device; device and the saved preference are left as they
	 * are.
	 */
	public void setPairedDevice(ScannedDevice pairedDevice) {
		mPairedDevice = pairedDevice;
	}

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	/**
	 * Hands the running service instance to clients that bind within the same process.
	 */
	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}

	}

	private final IBinder binder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		// Work is posted to the main thread. On a case-insensitive MAC match with the paired
		// device, scanning stops and connect runs, and connect closes any GATT already held for
		// that address.
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("TAG", "LE SCAN");
                    if (mPairedDevice != null && device.getAddress().equalsIgnoreCase(mPairedDevice.getDeviceMac())) {
                        scanLeDevice(false);
                        connect(mPairedDevice.getDeviceMac());
                    }

                }
            });
		}

	};

	/**
	 * Method used for getting Gatt callback results
	 */
	private BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {

		// Runs on a binder thread. CONNECTED stops the scan and starts service discovery;
		// DISCONNECTED restarts scanning, drops and closes the GATT, gives the user feedback and
		// broadcasts the address with the status.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			BluetoothDevice device = gatt.getDevice();
			String deviceAddress = device.getAddress();
			try {

				switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        scanLeDevice(false);
                        gatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        scanLeDevice(true);
                        try {
                            // Removing the map entry before closing keeps later lookups by address
                            // from returning the closed object.
                            getBluetoothGattMap().remove(deviceAddress);
                            gatt.disconnect();
                            gatt.close();
                        } catch (Exception e) {
                            LogUtils.LOGI(TAG, e.getMessage());
                        }
                        notifyDisconnection(BluetoothLeService.this);
                        broadcastUpdate(ACTION_GATT_DISCONNECTED,
                                deviceAddress,
                                status);
                        if (mPairedDevice != null) {
                            scanLeDevice(true);
                        }
                        break;
                    default:
                        break;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		/**
		 * This method gets called if gatt services for the gatt that it was
		 * connected were discovered. Now we can read services.
		 */
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On success it broadcasts CONNECTED, then queues the verification write, stealth mode
			// 0, the detection config and the notification descriptor, in that order; on failure
			// the GATT is disconnected and closed.
			BluetoothDevice device = gatt.getDevice();
			String deviceAddress = device.getAddress();
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_CONNECTED,
						deviceAddress,
						status);
				// getGattChar throws if the service is missing, so this catch keeps service
				// discovery going without the verification write.
				try {
					appVerification(gatt, getGattChar(gatt, Constants.SERVICE_VSN_SIMPLE_SERVICE,
							Constants.CHAR_APP_VERIFICATION), Constants.NEW_APP_VERIFICATION_VALUE);

				} catch (Exception e) {
					e.printStackTrace();
				}
				List<BluetoothGattService> svcList = gatt.getServices();
				for (BluetoothGattService service : svcList) {
					if (service != null && service.getUuid() != null && Constants.SERVICE_VSN_SIMPLE_SERVICE.equals(service.getUuid())) {
						mCharVerification = service.getCharacteristic(Constants.CHAR_APP_VERIFICATION);

						// The echo of this mode-0 write is what runs a pending
						// onFindStealthModeOff.
						toggleStealthMode(0);
						enableForDetect(gatt, service.getCharacteristic(Constants.CHAR_DETECTION_CONFIG), Constants.ENABLE_KEY_DETECTION_VALUE);
						setCharacteristicNotification(gatt,
								service.getCharacteristic(Constants.CHAR_DETECTION_NOTIFY),
								true);
					}

				}

			} else {
				gatt.disconnect();
				gatt.close();
			}
		}


		/**
		 * This method gets called if Characteristic changes.
		 */
		public void onCharacteristicChanged(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic) {
			// The first byte is read as unsigned 8-bit. 1 records the press time that the panic
			// thread measures, and 0 returns the timer to idle, so a release within 3 s cancels
			// the alert. Every change, matched or not, is broadcast.
			if (Constants.CHAR_DETECTION_NOTIFY.equals(characteristic.getUuid())) {

				switch (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)) {
                    case 1:
                        Log.d("TAGG", "ON PRESS");
                        panicTimeStamp = System.currentTimeMillis();
                        buttonIsUp = false;
                        break;
                    case 0:
                        Log.d("TAGG", "ON RELEASE");
                        panicTimeStamp = IDLE_PANIC_TIMER_THREAD;
                        if (soundIsOff) {
                            toggleAlert(true);
                        }
                        buttonIsUp = true;
                        break;
                    default:
                        break;
				}
			}

			broadcastUpdate(ACTION_DATA_RESPONSE, characteristic.getUuid().toString(), "");
		};

		/**
		 * This method gets called if Characteristic is read.
		 */
		public void onCharacteristicRead(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, int status) {

			// Read results are matched by comparing UUID strings case-insensitively. The battery
			// level byte is sent as a decimal string; for example, byte 0x4B becomes "75".
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (Constants.DEVICE_MODEL_STRING.toString().equalsIgnoreCase(characteristic.getUuid().toString())) {
					broadcastUpdate(ACTION_DATA_DEVICE_MODEL, String.valueOf(characteristic.getStringValue(0)), ""); //$NON-NLS-1$
				} else if (Constants.DEVICE_SERIAL_STRING.toString().equalsIgnoreCase(characteristic.getUuid().toString())) {
					broadcastUpdate(ACTION_DATA_DEVICE_SERIAL, String.valueOf(characteristic.getStringValue(0)), ""); //$NON-NLS-1$
				} else if (Constants.BATTERY_LEVEL_UUID.toString().equalsIgnoreCase(characteristic.getUuid().toString())) {
					broadcastUpdate(ACTION_DATA_BATTERY_LEVEL, String.valueOf(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0)), ""); //$NON-NLS-1$
				}
			}
		};

		/**
		 * This method gets called if Characteristic is written.
		 */
		@Override
        public void onCharacteristicWrite(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattCharacteristic characteristic, int status) {

            // Reacts to echoes of stealth-mode writes by reading back the value last set on the
            // characteristic, whatever the status. Trace: the beeper writes 3, the echo writes 1,
            // and the echo of 1 starts the urgent alert when alertStarted and buttonIsUp hold and
            // soundIsOff is false.
            Log.d("TAGG", "onCharacteristicWrite " + characteristic.getUuid().toString() + " " + characteristic.getIntValue
                    (BluetoothGattCharacteristic.FORMAT_UINT8, 0));

			if (characteristic.getUuid().equals(Constants.STEALTH_MODE_CONFIG)) {
				if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0) == 0) {
                    if (onFindStealthModeOff != null) {
                        mMainThreadHandler.post(onFindStealthModeOff);
                        onFindStealthModeOff = null;
                    }
                }
				if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0) == 3) {
					toggleStealthMode(1);
				} else if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0) != 0) {
					if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0) == 1) {
						if (!soundIsOff && alertStarted) {
							if(buttonIsUp){
								toggleAlert(true);
							}
							buttonIsUp = false;
						}
					} else if (characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0) == 2) {
						toggleStealthMode(1);
						soundIsOff = false;
					}
				}
			}
			if (characteristic.getUuid().equals(Constants.IMMEDIATE_ALERT_ALERT_LEVEL)) {
			}
			// This status broadcast goes out for every written characteristic, not only for
			// stealth mode.
			broadcastUpdate(ACTION_DATA_RESPONSE, characteristic.getUuid().toString(), status);
		};

		/**
		 * This method gets called if Descripor is read.
		 */
		public void onDescriptorRead(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattDescriptor descriptor, int status) {


		};

		/**
		 * This method gets called if Descriptor is written.
		 */
		public void onDescriptorWrite(android.bluetooth.BluetoothGatt gatt, android.bluetooth.BluetoothGattDescriptor descriptor, int status) {
			// EXTRA_DATA carries a fixed text here instead of an address.
			broadcastUpdate(ACTION_DATA_RESPONSE, "enabled key press event", status);
		};

		/**
		 * This method gets called if remote RSSI is read.
		 */
		public void onReadRemoteRssi(android.bluetooth.BluetoothGatt gatt, int rssi, int status) {

			if (status == BluetoothGatt.GATT_SUCCESS) {

				String rssiString=Integer.toString(rssi);
			}
		}
	};

	/**
	 * 
	 * @return true if initialized false otherwise.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter through
		// BluetoothManager.

		if (bluetoothManager == null) {
			// The manager is cached statically once, while the adapter is fetched again on every
			// call. It returns false without a manager or adapter, leaving bluetoothAdapter null;
			// otherwise it scans when a paired device is known but not connected.
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			return false;
		}
		if(mPairedDevice != null && !checkConnectionState(mPairedDevice.getDeviceMac())){
			scanLeDevice(true);
		}

		return true;
	}

	private void scanLeDevice(boolean enable) {
		// mScanning follows the requested state whatever startLeScan returns, and the same
		// callback object is used to start and to stop.
		if (enable) {
			mScanning = true;
			bluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			bluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param mGatt
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public void readCharacteristic(BluetoothGatt mGatt,
			BluetoothGattCharacteristic characteristic) {

		// The request is queued only while the device is connected; otherwise it is dropped
		// without any report. Code 1 marks a characteristic read, and the gatt must not be null.
		if (checkConnectionState(mGatt)) {
			// 1: read characteristic request
			ReadWriteCharacteristic rwCharacteristic = new ReadWriteCharacteristic(
					1, mGatt, characteristic);
			ProcessQueueExecutor.addProcess(rwCharacteristic);
		}
	}

	/**
	 * Request a write on a given {@code BluetoothGattCharacteristic}. The write
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param mGatt
	 * @param characteristic
	 *            The characteristic to write to.
	 * @param data
	 *            The value to write.
	 */
	public void writeCharacteristic(BluetoothGatt mGatt,
			BluetoothGattCharacteristic characteristic, byte[] data) {

		// The value is stored on the characteristic right away and the write is queued with code
		// 2; nothing is queued when the device is not connected.
		if (checkConnectionState(mGatt)) {
			characteristic.setValue(data);
			// 2: write characteristic request
			ReadWriteCharacteristic rwCharacteristic = new ReadWriteCharacteristic(
					2, mGatt, characteristic);
			ProcessQueueExecutor.addProcess(rwCharacteristic);
		}
	}

	/**
	 * Checks the request to enable/disable notification/indication for a given
	 * characteristic. The result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicChanged(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic)}
	 * callback.
	 * 
	 * @param mGatt
	 * @param characteristic
	 *            GATT characteristic to enable/disable notification
	 * @param enabled
	 *            Whether to enable/disable the notification
	 */
	public void setCharacteristicNotification(BluetoothGatt mGatt,
			BluetoothGattCharacteristic characteristic, boolean enabled) {

		// Turns on local notification delivery and then queues a client-configuration descriptor
		// write with code 3. If that descriptor is missing, only the local flag changes.
		if (checkConnectionState(mGatt)) {
			if (mGatt.setCharacteristicNotification(characteristic, enabled)) {

				BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIG);

				if (descriptor != null) {
					descriptor.setValue(enabled ? Constants.ENABLE_NOTIFICATION_VALUE
							: Constants.DISABLE_NOTIFICATION_VALUE);

					// 3: write descriptor request
					ReadWriteCharacteristic rwCharacteristic = new ReadWriteCharacteristic(
							3, mGatt, descriptor);
					ProcessQueueExecutor.addProcess(rwCharacteristic);
				}
			}
		}
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * 
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address) {
		// Closes any GATT already held for the address and calls connectGatt with autoConnect
		// false only when the manager reports the device disconnected. For any other state it
		// returns false, with the old GATT already closed and device reassigned.
		boolean connect=false;
		if (bluetoothAdapter == null || address == null) {
			connect=false;
            return connect;
		}
		// Previously connected device. Try to reconnect.
		BluetoothGatt bluetoothGatt = getBluetoothGattMap().get(address);
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
			bluetoothGatt.close();
		}

		device = bluetoothAdapter.getRemoteDevice(address);
		int state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT);
		
		if (state == BluetoothProfile.STATE_DISCONNECTED && device != null) {
			BluetoothGatt mBluetoothGatt = device.connectGatt(this, false, mGattCallbacks);

			// Both branches leave the address mapped to the new GATT.
			if (!getBluetoothGattMap().containsKey(address)) {
				getBluetoothGattMap().put(address, mBluetoothGatt);
			} else {
				getBluetoothGattMap().remove(address);
				getBluetoothGattMap().put(address, mBluetoothGatt);
			}
			
			connect= true;
		} 
		
		return connect;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 * 
	 * @param gatt
	 */
	public void disconnect(BluetoothGatt gatt, boolean forget) {

		// With forget set, the static paired device is cleared, so later scan results no longer
		// match and trigger connect. A null gatt is ignored, and exceptions are logged.
		if (gatt != null) {
			BluetoothDevice device = gatt.getDevice();
			String deviceAddress = device.getAddress();
			try {
                if (forget) {
                    mPairedDevice = null;
                    scanLeDevice(false);

                }
                    bluetoothGattMap.remove(deviceAddress);
                    gatt.disconnect();
                    gatt.close();

            } catch (Exception e) {
				e.printStackTrace();
				LogUtils.LOGI(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Keeps the paired device, so scanning after the disconnect callback can reconnect it.
	 */
	public void disconnect(BluetoothGatt gatt) {
		disconnect(gatt, false);
    }

	/**
	 * 
	 * @param gatt
	 * 
	 * @return Return true if connected to the GATT else false
	 */
	public boolean checkConnectionState(BluetoothGatt gatt) {

		// Asks the manager about the gatt's device address rather than the gatt itself, and
		// returns false while the adapter is unset. gatt must not be null.
		boolean isConnected = false;
		if (bluetoothAdapter == null) {
			isConnected = false;
			return isConnected;
		}

		BluetoothDevice device = gatt.getDevice();
		String deviceAddress = device.getAddress();

		BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);

		if (bluetoothManager.getConnectionState(bluetoothDevice,
				BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED) {
			isConnected = true;
		}

		return isConnected;
	}


	/**
	 * Static so isPaired can use it; getRemoteDevice throws IllegalArgumentException for a
	 * malformed address.
	 */
	public static boolean checkConnectionState(String deviceAddress) {

		boolean isConnected = false;
		if (bluetoothAdapter == null) {
			isConnected = false;
			return isConnected;
		}

		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);

		if (bluetoothManager.getConnectionState(device,
				BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED) {
			isConnected = true;
		}

		return isConnected;
	}

	/**
	 * 
	 * @param address
	 * 
	 *            This method initialized the battery request to get the battery
	 *            level
	 */
	public void getBatteryLevel(String address) {

		// A GATT must already be mapped for the address, or getService dereferences null. The
		// result arrives later as ACTION_DATA_BATTERY_LEVEL.
		BluetoothGatt mGatt = getBluetoothGattMap().get(address);
		BluetoothGattService gattService = mGatt.getService(Constants.BATTERY_SERVICE_UUID);

		if (gattService == null) {

			Log.d(TAG, "Battery service not found!"); //$NON-NLS-1$
			return;
		}

		BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(Constants.BATTERY_LEVEL_UUID);

		if (gattCharacteristic == null) {
			Log.d(TAG, "Battery level not found!"); //$NON-NLS-1$
			return;
		}

		readCharacteristic(mGatt, gattCharacteristic);
	}

	/**
	 * 
	 * @param address
	 * 
	 *            This method initialized the Device info request to get the
	 *            device details
	 */
	public void getDeviceInfo(String address) {
		
		// Queues the model read before the serial read; if the model characteristic is missing,
		// the serial is never requested.
		BluetoothGatt mGatt = getBluetoothGattMap().get(address);
		BluetoothGattService gattService = mGatt
				.getService(Constants.DEVICE_INFORMATION_SERVICE);

		if (gattService == null) {
			Log.d(TAG, "Info service not found!"); //$NON-NLS-1$
			return;
		}

		BluetoothGattCharacteristic gattCharacteristic = gattService
				.getCharacteristic(Constants.DEVICE_MODEL_STRING);

		if (gattCharacteristic == null) {
			Log.d(TAG, "Device model not found!"); //$NON-NLS-1$
			return;
		}

		readCharacteristic(mGatt, gattCharacteristic);

		gattCharacteristic = gattService
				.getCharacteristic(Constants.DEVICE_SERIAL_STRING);

		if (gattCharacteristic == null) {
			Log.d(TAG, "Device serial not found!"); //$NON-NLS-1$
			return;
		}

		readCharacteristic(mGatt, gattCharacteristic);
	}

	/**
	 * Writes the given mode to the stealth mode characteristic of the connected device.
	 */
	private void toggleStealthMode(int mode) {
		// Writes the mode as a single byte; it does nothing when no device, GATT, service or
		// characteristic is found, or when the device is not connected.
		if (device != null) {
			BluetoothGatt mGatt = getBluetoothGattMap().get(device.getAddress());

			if (device != null && mGatt != null) {
				BluetoothGattService gattService = mGatt.getService(Constants.SERVICE_VSN_SIMPLE_SERVICE);

				if (gattService == null) {
					Log.d(TAG, "Alert service not found!"); //$NON-NLS-1$
					return;
				}

				BluetoothGattCharacteristic gattCharacteristic = gattService
						.getCharacteristic(Constants.STEALTH_MODE_CONFIG);

				if (gattCharacteristic == null) {
					Log.d(TAG, "Alert level not found!"); //$NON-NLS-1$
					return;
				}

				writeCharacteristic(mGatt, gattCharacteristic, new byte[]{(byte) mode});
			}
		}
	}

	/**
	 * urgentAlertActivated is set whenever device is non-null, even for a stop request or when no
	 * write was queued.
	 */
	private void toggleUrgentAlert(boolean state) {
		if (device != null) {
			BluetoothGatt mGatt = getBluetoothGattMap().get(device.getAddress());

			if (device != null && mGatt != null) {
				BluetoothGattService gattService = mGatt.getService(Constants.SERVICE_VSN_SIMPLE_SERVICE);

				if (gattService == null) {
					Log.d(TAG, "Alert service not found!"); //$NON-NLS-1$
					return;
				}

				BluetoothGattCharacteristic gattCharacteristic = gattService
						.getCharacteristic(Constants.URGENT_ALERT_CONFIG);

				if (gattCharacteristic == null) {
					Log.d(TAG, "Alert level not found!"); //$NON-NLS-1$
					return;
				}

				if (state) {
					writeCharacteristic(mGatt, gattCharacteristic, new byte[]{0x01});
				} else {
					writeCharacteristic(mGatt, gattCharacteristic, new byte[]{0x00});
				}
			}
			urgentAlertActivated = true;
		}
	}


	/**
	 * On start, beeping is disabled before the write is queued; on stop, it is enabled only after
	 * the stop write is queued.
	 */
	public void toggleAlert(boolean start) {
		if (start) {
			allowBeep = false;
			toggleUrgentAlert(true);
        } else {
			toggleUrgentAlert(false);
            allowBeep = true;
        }
	}

	/**
	 * Builds an immediate-alert write of 2 to start or 0 to stop for the given address. Start
	 * disables beeping and writes stealth mode 0, and the runnable runs when that write's echo
	 * arrives. Stop enables beeping and posts the runnable right away through a Handler on the
	 * calling thread's Looper.
	 */
	public void initFindAlert(final boolean start, final String address) {
        onFindStealthModeOff = new Runnable() {
            @Override
            public void run() {
                BluetoothGatt bluetoothGatt = getBluetoothGattMap().get(address);
                // When no GATT is mapped for the address, the map keys are logged and the alert is
                // skipped.
                if (bluetoothGatt == null) {
                    Crashlytics.log(1000, "Bluetooth_Attempt_1", "bluetoothGatt is null, trying to get by address " + address +
                            ", getBluetoothGattMap() is " + Arrays.toString(getBluetoothGattMap().keySet().toArray()));
                    return;
                }

                if (bluetoothGatt == null) {
                    if(getBluetoothGattMap().size() == 0){
                        Crashlytics.log(1000, "Bluetooth_Attempt_2", "bluetoothGatt is null, trying to get by address " + address +
                                ", getBluetoothGattMap() is " + Arrays.toString(getBluetoothGattMap().keySet().toArray()));
                        return;
                    }

                    Set<String> addresses = getBluetoothGattMap().keySet();
                    bluetoothGatt = getBluetoothGattMap().get(addresses.iterator().next());
                    if(getBluetoothGattMap() == null){
                        Crashlytics.log(1000, "Bluetooth_Attempt_3", "bluetoothGatt is null, trying to get by address " + address +
                                ", getBluetoothGattMap() is " + Arrays.toString(getBluetoothGattMap().keySet().toArray()));
                    }

                }

                final BluetoothGattService gattService = bluetoothGatt.getService(Constants.IMMEDIATE_ALERT_SERVICE);
                if (gattService == null) {

                    Log.d(TAG, "Alert service not found!"); //$NON-NLS-1$
                    return;
                }

                final BluetoothGattCharacteristic gattCharacteristic = gattService
                        .getCharacteristic(Constants.IMMEDIATE_ALERT_ALERT_LEVEL);

                if (gattCharacteristic == null) {

                    Log.d(TAG, "Alert level not found!"); //$NON-NLS-1$
                    return;
                }

                if (start) {
                    writeCharacteristic(bluetoothGatt, gattCharacteristic, new byte[]{2});
                } else {
                    writeCharacteristic(bluetoothGatt, gattCharacteristic, new byte[]{0});
                }
            }
        };
        allowBeep = !start;
        if (start) {
            toggleStealthMode(0);
        } else {
            new Handler().post(onFindStealthModeOff);
        }
	}

	/**
	 * Static method of notifying the user about disconnection
	 */
	public static void notifyDisconnection(Context context) {

		// Both settings default to false when unset. Vibration lasts 500 ms, and the sound is
		// played through a new MediaPlayer on each call.
		boolean isVibroOn = context.getSharedPreferences("com.mm.neopanicguard.neopg.fragment.dialogs.NOTIFICATION_SETTINGS_PREFS", Context.MODE_PRIVATE).getBoolean("com.mm.neopanicguard.neopg.fragment.dialogs.NOTIFICATION_VIBRO_EXTRA", false);
		boolean isNotificationOn = context.getSharedPreferences("com.mm.neopanicguard.neopg.fragment.dialogs.NOTIFICATION_SETTINGS_PREFS", Context.MODE_PRIVATE).getBoolean("com.mm.neopanicguard.neopg.fragment.dialogs.NOTIFICATION_SOUND_EXTRA", false);

		if (isVibroOn) {
			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

			v.vibrate(500);
		}

		if(isNotificationOn) {

			MediaPlayer mPlayer;
			mPlayer = MediaPlayer.create(context, R.raw.disconnect_notification);
			mPlayer.start();
		}
	}

	/**
	 * 
	 * @param mGatt
	 * @param characteristic
	 * @param data
	 *            This method is used to write application verification key
	 */
	public void appVerification(BluetoothGatt mGatt,
			BluetoothGattCharacteristic characteristic, byte[] data) {

		// Only passes through to writeCharacteristic, so the same connection check and queuing
		// apply.
		writeCharacteristic(mGatt, characteristic, data);
	}

	/**
	 * 
	 * @param mGatt
	 * @param characteristic
	 * @param data
	 *            This method is used to enable key press detection
	 */
	public void enableForDetect(BluetoothGatt mGatt,
			BluetoothGattCharacteristic characteristic, byte[] data) {

		// Only passes through to writeCharacteristic.
		writeCharacteristic(mGatt, characteristic, data);
	}

	/**
	 * 
	 * @param mGatt
	 * @param charectersticuuid
	 * @return BluetoothGattCharacteristic This method is used to return
	 *         appropriate Bluetooth gatt characteristic for specific service
	 */
	public BluetoothGattCharacteristic getGattChar(BluetoothGatt mGatt,
			UUID serviceuuid, UUID charectersticuuid) {
		// The found service is also stored in the static gattService field. A missing service
		// throws NullPointerException here.
		gattService = mGatt.getService(serviceuuid);
		return gattService.getCharacteristic(charectersticuuid);
	}

	/**
	 * 
	 * @param mGatt
	 * @return List<BluetoothGattCharacteristic> This method is used to return
	 *         List of Bluetooth gatt characteristic for specific service
	 */
	public List<BluetoothGattCharacteristic> getGattCharList(BluetoothGatt mGatt,
			UUID serviceuuid) {
		// Like getGattChar, it overwrites the static field and throws when the service is missing.
		gattService = mGatt.getService(serviceuuid);
		return gattService.getCharacteristics();
	}

	/**
	 * 
	 * @param address
	 *            The device address
	 * @return the stored gatt for the given address
	 */
	public BluetoothGatt getGatt(String address) {
		// Returns null for an address that was never connected or has already been removed.
		return bluetoothGattMap.get(address);
	}

	/**
	 * 
	 * @param action
	 * @param value
	 * @param address
	 *            This method broadcasts data received to various activities,
	 *            who need those updates
	 */
	private void broadcastUpdate(final String action, final String value, final String address) {
		// Callers pass an empty string as address, so EXTRA_ADDRESS is empty in these broadcasts.
		final Intent intent = new Intent(action);

		intent.putExtra(EXTRA_DATA, value);
		intent.putExtra(EXTRA_ADDRESS, address);
		sendBroadcast(intent);
	}


	/**
	 * Java picks this overload whenever the third argument is an int. The address goes under
	 * EXTRA_DATA, and no EXTRA_ADDRESS is set.
	 */
	public void broadcastUpdate(final String action, final String address, final int status) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, address);
		intent.putExtra(EXTRA_STATUS, status);
		sendBroadcast(intent);
	}


	/**
	 * Returns false when the device has no Bluetooth adapter.
	 */
	public static boolean isBluetoothEnabled(Context context) {
		boolean enable=false;
		BluetoothManager bluetoothManager =(BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null){
			enable= false;
		} else enable = mBluetoothAdapter.isEnabled();
		return enable;
	}

	/**
	 * Returns the live static map itself, so any change a caller makes changes the service's
	 * connection state.
	 */
	public Map<String, BluetoothGatt> getBluetoothGattMap() {
		return bluetoothGattMap;
	}
}
