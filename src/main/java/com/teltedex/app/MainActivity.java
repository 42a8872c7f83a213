/*
 * Runs the dashboard: onCreate records the portrait screen size in PubParam, shows a MeterView and
 * starts GPS updates that feed the speed. SetView scans for Bluetooth LE devices and lists them in
 * a dialog; picking one calls connect, which builds a BluetoothLeClass, hands it to PubParam and
 * wires its callbacks. Service discovery sends the module ack, and startComm begins the exchange
 * once that ack is answered, or at once when no answer is awaited. Every value reported by the
 * write callback is passed to PubParam.recvData.
 */
package com.teltedex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The dashboard screen. It finds the controller over Bluetooth LE, connects to it and feeds its
 * notifications and the phone's location speed into PubParam.
 */
public class MainActivity extends Activity {

	/**
	 * Set to the newest activity in onCreate so other code can reach it; nothing here clears it.
	 */
	public static MainActivity instance = null;

	private static final long SCAN_PERIOD = 3000;
	private static final UUID CTRL_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9");

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeClass mBLE;
	private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		// 隐藏标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView, which comes further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// MeterView fits its art to the portrait size; landscape drawing swaps the two.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: a 1920×1080 display held in landscape still gives iWidth 1080 and iHeight 1920.
		PubParam.getInstance().iWidth = Math.min(dm.widthPixels, dm.heightPixels);
		PubParam.getInstance().iHeight = Math.max(dm.widthPixels, dm.heightPixels);
		setContentView(new MeterView(this));

		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Asks for a fix about once a second, with no distance filter.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
	}

	// 速度来自手机定位, m/s 转 km/h
	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Example: 10 m/s becomes 36 km/h.
			PubParam.getInstance().setSpeed(location.getSpeed() * 3.6f);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Searches for devices for SCAN_PERIOD, then lets the person pick one to connect to.
	 */
	public void SetView() {
		BluetoothManager bm = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bm.getAdapter();
		mDevices.clear();
		Toast.makeText(this, PubParam.getInstance().getDev(0), Toast.LENGTH_SHORT).show();
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		// The runnable runs on the main thread, the same thread that adds found devices, so the
		// list is not read while it grows.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				if (mDevices.isEmpty()) {
					Toast.makeText(MainActivity.this, PubParam.getInstance().getDev(1), Toast.LENGTH_LONG).show();
					return;
				}
				String[] names = new String[mDevices.size()];
				for (int i = 0; i < names.length; i++) {
					// Each entry is the name, a newline, then the address; the index clicked in
					// the dialog is the index into mDevices.
					names[i] = mDevices.get(i).getName() + "\n" + mDevices.get(i).getAddress();
				}
				new AlertDialog.Builder(MainActivity.this).setTitle(PubParam.getInstance().getDev(0))
						.setItems(names, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								connect(mDevices.get(which));
							}
						}).show();
			}
		}, SCAN_PERIOD);
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Moves the add onto the main thread, where the list is also read; contains drops
			// repeated reports of the same device.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mDevices.contains(device)) {
						mDevices.add(device);
					}
				}
			});
		}
	};

	private void connect(BluetoothDevice device) {
		Toast.makeText(this, PubParam.getInstance().getDev(2), Toast.LENGTH_SHORT).show();
		// A new BluetoothLeClass for each pick; its listeners are set before initialize and
		// connect so no callback finds them missing.
		mBLE = new BluetoothLeClass(getApplicationContext());
		PubParam.getInstance().setBLE(mBLE);
		mBLE.setOnConnectListener(new BluetoothLeClass.OnConnectListener() {
			@Override
			public void onConnect(BluetoothGatt gatt) {
				PubParam.bConnect = true;
			}
		});
		mBLE.setOnServiceDiscoverListener(new BluetoothLeClass.OnServiceDiscoverListener() {
			@Override
			public void onServiceDiscover(BluetoothGatt gatt) {
				// When getGattService returns false, the handshake stops here and startComm is
				// never reached.
				if (!mBLE.getGattService()) {
					return;
				}
				mBLE.sendBackAck();
				// Without the control path no answer comes, so the exchange starts at once.
				if (mBLE.CtrlState != 1) {
					startComm();
				}
			}
		});
		mBLE.setOnDataAvailableListener(new BluetoothLeClass.OnDataAvailableListener() {
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
				byte[] value = characteristic.getValue();
				if (mBLE.CtrlState == 1 && CTRL_UUID.equals(characteristic.getUuid())) {
					// The module's answer to sendBackAck.
					mBLE.CtrlState = 0;
					if (mBLE.getBackAck(value) == 0) {
						startComm();
					} else {
						// A refused answer leaves the link up but never starts the exchange.
						LogUtils.w("MyLog", "Module answer refused");
					}
				}
				// Every value, the answer included, still goes to recvData.
				PubParam.getInstance().recvData(value, value.length);
			}
		});
		if (mBLE.initialize()) {
			mBLE.connect(device.getAddress());
		}
	}

	private void startComm() {
		// Order kept: transfer, handshake, then the parameter read, with bMeter set last.
		mBLE.startTran();
		mBLE.shakeHand();
		PubParam.getInstance().readData();
		PubParam.bMeter = true;
	}
}
