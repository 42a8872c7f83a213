/*
 * Manages one Bluetooth LE connection to a device and speaks its byte protocol over a vendor GATT
 * service. initialize() must run before connect(). The GATT callback reports connection, discovery
 * and data events to optional listeners, and it reconnects to the saved address when the link
 * drops. After discovery, getGattService() enables notifications and records in mType whether the
 * device has a control descriptor. The write, handshake and naming methods then send bytes through
 * one queue that lets a single GATT write be in flight at a time.
 */
package com.teltedex.app;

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

import java.security.SecureRandom;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BluetoothLeClass {
	private Context mContext;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;

	private BluetoothGattService bleUartService;
	private BluetoothGattCharacteristic bleUartTxCharacteristic,bleUartRxCharacteristic,bleUartCtrlCharacteristic;
	private BluetoothGattDescriptor	bleCtrlDescriptor,bleRxDescriptor;
	/**
	 * 1 when getGattService() found the control descriptor and queued its enable write, otherwise
	 * 0; sendBackAck() and startTran() use it to choose between the control-characteristic
	 * protocol and plain UART bytes.
	 */
	private int mType=0;
	/**
	 * Writes waiting for the one in flight: the stack refuses a write while another is pending, so
	 * they go out one at a time, each when the last one completes.
	 */
	private final LinkedList<Object[]> mWrites=new LinkedList<Object[]>();
	private boolean mWriting=false;
	/**
	 * Starts at 0xff; sendBackAck() sets it to 1 and setName() sets it to 2 after queuing their
	 * control writes, so it shows which control request was sent last.
	 */
	public int 	CtrlState=0xff;
	private static final int SEGMENT_LENGTH=18;
	// Handshake key and code table shared with the device
	private static int[] pinKey = new int[]{0x00,0x00,0x00,0x00};
	/**
	 * Twenty entries; sendBackAck() picks an index below 19 and XORs that entry with each pinKey
	 * byte.
	 */
	private static int[] pinKeycode = new int[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

	public interface OnConnectListener {
		void onConnect(BluetoothGatt gatt);
	}

	private OnConnectListener mOnConnectListener;

	public void setOnConnectListener(OnConnectListener l) {
		mOnConnectListener = l;
	}

	public interface OnDisconnectListener {
		void onDisconnect(BluetoothGatt gatt);
	}

	private OnDisconnectListener mOnDisconnectListener;

	public void setOnDisconnectListener(OnDisconnectListener l) {
		mOnDisconnectListener = l;
	}

	public interface OnServiceDiscoverListener {
		void onServiceDiscover(BluetoothGatt gatt);
	}

	private OnServiceDiscoverListener mOnServiceDiscoverListener;

	public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
		mOnServiceDiscoverListener = l;
	}

	/**
	 * Incoming notifications are passed to onCharacteristicWrite, not to onCharacteristicRead;
	 * write completions never reach a listener because the callback uses them to drain the write
	 * queue.
	 */
	public interface OnDataAvailableListener {
		void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
		void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic);
	}

	private OnDataAvailableListener mOnDataAvailableListener;

	public void setOnDataAvailableListener(OnDataAvailableListener l) {
		mOnDataAvailableListener = l;
	}

	public BluetoothLeClass(Context c) {
		mContext = c;
	}

	// Implements callback methods for GATT events that the app cares about. For
	// example,connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
			// The listener hears of the connection before discovery starts; discovery runs on the
			// stored mBluetoothGatt, so onServicesDiscovered follows later.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (mOnConnectListener != null) {
					mOnConnectListener.onConnect(gatt);
				}
				LogUtils.i("MyLog", "Connected to GATT server.");
				LogUtils.i("MyLog","Attempting to start service discovery:"+mBluetoothGatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				if (mOnDisconnectListener != null) {
					mOnDisconnectListener.onDisconnect(gatt);
				}
				LogUtils.i("MyLog", "Disconnected from GATT server.");
				PubParam.bValidDev=false;
				close();
				PubParam.bConnect=false;
				disconnect();
				connect(mBluetoothDeviceAddress);
			}else if(status==133){
				PubParam.bConnect=false;
				disconnect();
				connect(mBluetoothDeviceAddress);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
				mOnServiceDiscoverListener.onServiceDiscover(gatt);
			} else {
				LogUtils.i("MyLog","onServicesDiscovered received: "+ status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			if (mOnDataAvailableListener != null) {
				mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
			}
		}
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
			if (mOnDataAvailableListener != null) {
				mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic, int status) {
			// A completed write, whatever its status, frees the link, so the next queued write
			// goes out here; without this the queue would stall after its first entry.
			nextWrite();
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,BluetoothGattDescriptor descriptor, int status) {
			nextWrite();
		}
	};

	/**
	 * Creates or reuses the system manager and refreshes the adapter; connect() returns false
	 * until this has succeeded once.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				LogUtils.i("MyLog", "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LogUtils.i("MyLog", "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 *
	 * @param address
	 *            The device address of the destination device.
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			LogUtils.w("MyLog","BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// Previously connected device. Try to reconnect.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)&& mBluetoothGatt != null) {
			LogUtils.d("MyLog","Trying to use an existing mBluetoothGatt for connection.");
			if (mBluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			LogUtils.w("MyLog","Device not found.  Unable to connect.");
			return false;
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		LogUtils.d("MyLog", "Trying to create a new connection.");
		mBluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogUtils.w("MyLog","BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.disconnect();
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public synchronized void close() {
		// Pending writes are dropped and the writing flag is cleared, so a later connection starts
		// with an empty queue and write() will send immediately.
		mWrites.clear();
		mWriting=false;
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 *
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogUtils.w("MyLog","BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	/**
	 * Enables or disables notification on a give characteristic.
	 *
	 * @param characteristic
	 *            Characteristic to act on.
	 * @param enabled
	 *            If true, enable notification. False otherwise.
	 */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,boolean enabled) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogUtils.w("MyLog","BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		// The value is captured now, so later setValue calls on the same characteristic do not
		// change this queued write.
		write(characteristic,characteristic.getValue());
	}

	private void writeDescriptor(BluetoothGattDescriptor descriptor) {
		write(descriptor,descriptor.getValue());
	}

	/**
	 * Queues the write with the value it has now, as the characteristic may take another before
	 * its turn comes.
	 */
	private synchronized void write(Object target,byte[] value) {
		mWrites.add(new Object[]{target,value});
		if(!mWriting){
			nextWrite();
		}
	}

	/**
	 * Sends the next queued write. A write the stack refuses is dropped, as no callback follows it.
	 */
	private synchronized void nextWrite() {
		Object[] w=mWrites.poll();
		// The flag stays false when the queue is empty or the handle is gone; write() then sends
		// the next request directly instead of waiting for a callback.
		mWriting=w!=null && mBluetoothGatt!=null;
		if(!mWriting){
			return;
		}
		boolean sent;
		if(w[0] instanceof BluetoothGattDescriptor){
			((BluetoothGattDescriptor)w[0]).setValue((byte[])w[1]);
			sent=mBluetoothGatt.writeDescriptor((BluetoothGattDescriptor)w[0]);
		}else{
			((BluetoothGattCharacteristic)w[0]).setValue((byte[])w[1]);
			sent=mBluetoothGatt.writeCharacteristic((BluetoothGattCharacteristic)w[0]);
		}
		// Recursion moves on to the following entry, so one refused write does not block the rest;
		// each refusal goes one call deeper.
		if(!sent){
			nextWrite();
		}
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after
	 * {@code BluetoothGatt#discoverServices()} completes
	 * successfully.
	 *
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		if (mBluetoothGatt == null) {
			return null;
		}
		return mBluetoothGatt.getServices();
	}


	/**
	 * Returns false when the service, the RX characteristic or the control characteristic is
	 * missing. A missing control descriptor still returns true, with mType 0. The RX and control
	 * descriptor writes are queued in that order and go out one after the other.
	 */
	public boolean getGattService(){
		if(mBluetoothGatt==null){
			return false;
		}
		bleUartRxCharacteristic=new BluetoothGattCharacteristic(UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"),BluetoothGattCharacteristic.PROPERTY_WRITE|BluetoothGattCharacteristic.PROPERTY_READ,0);
		bleUartCtrlCharacteristic=new BluetoothGattCharacteristic(UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb"),BluetoothGattCharacteristic.PROPERTY_WRITE|BluetoothGattCharacteristic.PROPERTY_READ,0);

		bleUartService=mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
		if(bleUartService==null){
			return false;
		}

		bleUartRxCharacteristic=bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb8"));
		if(bleUartRxCharacteristic==null){
			return false;
		}

		setCharacteristicNotification(bleUartRxCharacteristic,true);
		//启用RX特征值通知，手机收数据时会调用onCharacteristicChanged
		bleRxDescriptor=bleUartRxCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		bleRxDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		writeDescriptor(bleRxDescriptor);


		bleUartCtrlCharacteristic=bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
		if(bleUartCtrlCharacteristic==null){
			return false;
		}

		setCharacteristicNotification(bleUartCtrlCharacteristic,true);
		bleCtrlDescriptor=bleUartCtrlCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
		if(bleCtrlDescriptor!=null) {
			try {
				bleCtrlDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				writeDescriptor(bleCtrlDescriptor);
				// mType becomes 1 as soon as the write is queued, not when the device confirms it.
				mType=1;
			}catch (Exception e){
				LogUtils.e("MyLog", "getGattCtrl Error");
				e.printStackTrace();
				mType=0;
			}
		}else{
			mType=0;
		}

		return true;
	}

	public void writetoUart(String str){
		if(mBluetoothGatt==null){
			return;
		}

		if(bleUartService==null){
			//获取数据交换服务
			bleUartService=mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
			if(bleUartService==null){
				return;
			}
		}

		//获取数据传输特征值，手机通过该特征值向蓝牙设备传输数据
		bleUartTxCharacteristic=bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"));
		if(bleUartTxCharacteristic==null){
			return;
		}

		bleUartTxCharacteristic.setValue(str);
		writeCharacteristic(bleUartTxCharacteristic);
	}

	public void writeBuftoUart(byte[] buffer){
		if(mBluetoothGatt==null){
			return;
		}

		if(bleUartService==null){
			//获取数据交换服务
			bleUartService=mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
			if(bleUartService==null){
				return;
			}
		}

		//获取数据传输特征值，手机通过该特征值向蓝牙设备传输数据
		bleUartTxCharacteristic=bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cba"));
		if(bleUartTxCharacteristic==null){
			return;
		}

		bleUartTxCharacteristic.setValue(buffer);
		writeCharacteristic(bleUartTxCharacteristic);
	}

	/**
	 * Unlike writeBuftoUart, this writes to the characteristic ending in cb9, the one
	 * getGattService() stores as the control characteristic. It splits the buffer into queued
	 * chunks of at most SEGMENT_LENGTH bytes.
	 */
	public void writeBuftoUart2(byte[] buffer) {
		int SegCount = 0;
		if (mBluetoothGatt == null) {
			return;
		}
		if (bleUartService == null) {
			//获取数据交换服务
			//Get the data exchange service.
			bleUartService = mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
			if (bleUartService == null) {
				return;
			}
		}
		//获取数据传输特征值，手机通过该特征值向蓝牙设备传输数据
		//Get the characteristic through which the phone sends data to the Bluetooth device.
		bleUartTxCharacteristic = bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
		if (bleUartTxCharacteristic == null) {
			return;
		}
		// SEGMENT_LENGTH 分包传递
		while (true) {
			if (buffer.length - SEGMENT_LENGTH * SegCount <= 0)
				break;
			else {
				byte[] segment;
				if (buffer.length - SEGMENT_LENGTH * SegCount >= SEGMENT_LENGTH) {
					segment = new byte[SEGMENT_LENGTH];
					System.arraycopy(buffer, SegCount * SEGMENT_LENGTH, segment, 0, SEGMENT_LENGTH);
				} else {
					segment = new byte[buffer.length - SEGMENT_LENGTH * SegCount];
					System.arraycopy(buffer, SegCount * SEGMENT_LENGTH, segment, 0, segment.length);
				}
				LogUtils.e("LBMeter","Write segment:"+ ByteUtil.byteToString(segment));
				bleUartTxCharacteristic.setValue(segment);
				writeCharacteristic(bleUartTxCharacteristic);
				SegCount++;
			}
		}
	}

	/**
	 * In control mode it sends a 6-byte challenge and sets CtrlState to 1; otherwise it sends the
	 * two bytes {0, 3} on the UART TX characteristic.
	 */
	public void sendBackAck(){
		if(mType==1) {
			if (mBluetoothGatt == null) {
				return;
			}

			if (bleUartService == null) {
				//获取数据交换服务
				//Get the data exchange service.
				bleUartService = mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
				if (bleUartService == null) {
					return;
				}
			}

			if (bleUartCtrlCharacteristic == null) {
				bleUartCtrlCharacteristic = bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
				if (bleUartCtrlCharacteristic == null) {
					return;
				}
			}
			byte[] buffer = new byte[6];
			// The bound of 19 gives indexes 0 to 18, which always fall inside the 20-entry code
			// table and fit in one byte.
			int random = new SecureRandom().nextInt(19);
			buffer[0] = 1;
			buffer[1] = (byte) random;

			// Layout: byte 0 is 1, byte 1 is the chosen index, and bytes 2 to 5 are the table
			// entry XORed with pinKey[0] to pinKey[3].
			byte temp = (byte) pinKeycode[random];
			buffer[2] = (byte) (temp ^ pinKey[0]);
			buffer[3] = (byte) (temp ^ pinKey[1]);
			buffer[4] = (byte) (temp ^ pinKey[2]);
			buffer[5] = (byte) (temp ^ pinKey[3]);

			bleUartCtrlCharacteristic.setValue(buffer);
			writeCharacteristic(bleUartCtrlCharacteristic);
			CtrlState = 1;
		}else {
			byte []buffer=new byte[]{0,3};
			writeBuftoUart(buffer);
		}

	}

	/**
	 * Only the non-control mode sends anything. When PubParam reports the new device type, the two
	 * bytes {2, 0} are queued five times as separate one-segment writes; otherwise they are sent
	 * once through writeBuftoUart.
	 */
	public void startTran(){
		if(mType==1) {

		}else{
			byte []buffer=new byte[]{2,0};
			if (PubParam.getInstance().isNew) {
				 writeBuftoUart2(buffer);
				 writeBuftoUart2(buffer);
				 writeBuftoUart2(buffer);
				 writeBuftoUart2(buffer);
				 writeBuftoUart2(buffer);


			} else {
				writeBuftoUart(buffer);
			}
		}
	}

	public void shakeHand() {
		byte[] buffer = new byte[]{0x66, 0x02, 0x02, 0x01, 0x02, 0x6d};
		writeBuftoUart2(buffer);
	}

	/**
	 * Returns 0 when bytes 2 to 5 equal pinKey[0..3] XOR byte 1, 1 when byte 0 is not 1, and
	 * otherwise 2 to 5 for the first byte that differs. The response must hold at least six bytes.
	 */
	public int getBackAck(byte[] response){
		if(response[0]!=1){
			return 1;
		}

		if(response[2]!=(byte)(pinKey[0]^response[1])){
			return 2;
		}

		if(response[3]!=(byte)(pinKey[1]^response[1])){
			return 3;
		}

		if(response[4]!=(byte)(pinKey[2]^response[1])){
			return 4;
		}

		if(response[5]!=(byte)(pinKey[3]^response[1])){
			return 5;
		}

		return 0;
	}

	public void setName(String str){
		if(mBluetoothGatt==null){
			return;
		}

		if(bleUartService==null){
			//获取数据交换服务
			bleUartService=mBluetoothGatt.getService(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb7"));
			if(bleUartService==null){
				return;
			}
		}

		if(bleUartCtrlCharacteristic==null){
			bleUartCtrlCharacteristic=bleUartService.getCharacteristic(UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9"));
			if(bleUartCtrlCharacteristic==null){
				return;
			}
		}
		// A char with value 2 is prepended before encoding with the platform default charset, so
		// the device receives 0x02 followed by the name bytes.
		byte[]buffer=((char) 2 + str).getBytes();
		bleUartCtrlCharacteristic.setValue(buffer);
		writeCharacteristic(bleUartCtrlCharacteristic);
		CtrlState=2;
	}
}
