/*
 * Keeps one Bluetooth Low Energy link to a POS terminal as a Vpos transport. It scans for devices,
 * opens a GATT connection, picks a chunk size, writes commands in pieces and rebuilds notified
 * bytes into frames. open() calls connect() and then polls the status field, which gattCallback
 * moves from connecting through service discovery and notification setup to ACTION_GATT_CONNECTED.
 * onDataReceived appends each notification to recvBuffer. read() polls that buffer for a whole 'M'
 * frame, or in update mode a 'DP' frame with an XOR check, while handleReceivedFrame parses frames
 * that arrive while receiving and passes them to mposService. Callback threads and callers share
 * status, recvBuffer, recvLength and the receiver flags without a lock.
 */
package com.gardazo.xpos;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@SuppressLint({ "NewApi" })
public class VPosBluetoothBLE extends Vpos {
   
    private Set<BluetoothSocket> sockets = new HashSet();
   /**
    * mac
    */
    private String address = "";
    public final static String INCOMING_MSG = "INCOMING_MSG"; 
	public final static String OUTGOING_MSG = "OUTGOING_MSG";
	public final static String ALERT_MSG = "ALERT_MSG"; 
	public final static String NOTIFY_UI = "NOTIFY_UI";
	public final static int MSG_CODE_1 = 1000000001;
	public final static int MSG_CODE_2 = 1000000002;
	public final static int MSG_CODE_3 = 1000000003;
	public final static int MSG_CODE_4 = 1000000004; 
	public final static int MSG_CODE_5 = 1000000005; 
	public final static int MSG_CODE_6 = 1000000006; 
	public final static String DEVICE_ADDRESS = "device_address";
	public final static String DISCONNECTED_DEVICE_ADDRESS = "disconnected_device_address";
	public final static String TOAST = "toast"; 
	public static final int STATE_ONE = 1; 
	public static final int STATE_TWO = 2; 
	public static final String POS_PREFIX = "VPosBluetoothBLEpos_";

	// Capacity of recvBuffer; onDataReceived drops a whole notification when adding it would go
	// past this many bytes.
	private static final int BUFFER_SIZE = 10240;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothManager bluetoothManager;
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCharacteristic;
	// Descriptor that enableNotification and enableIndication look up and write; if a
	// characteristic has none with this id, both return false.
	private static final UUID descriptorUuid = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");

	// Set false at the start of writeChunk and true once a chunk is handed to GATT;
	// readUpdateResponse will not wait unless it is true, and readNormalResponse needs it or
	// isReceiver().
	private boolean receiver =false;
	// Guards only the reset of connectSucceeded in close.
	private Object lock = new Object();
	// Static, so the result of the last open outlives a release() of the singleton.
	private static boolean connectSucceeded = false;
	private boolean receiver2 =true;
	private static VPosBluetoothBLE instance = null;
	// Address the current gatt was made for; connect reuses gatt only when the address matches,
	// and disconnectGatt clears it so the next connect makes a new one.
	private String gattAddress = "";
	private Context context;
	private MPOSService posService;

	private String serviceUuidString = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
	private String writeUuidString = "49535343-8841-43f4-a8d4-ecbe34729bb3";
	private String notifyUuidString = "49535343-1e4d-4bd9-ba61-23c647249616";
	// The properties value of this characteristic decides, in onServicesDiscovered, which chunk
	// size path is taken.
	private String propertiesUuidString = "49535343-6daa-4d02-abf6-19569aca69fe";
	// Re-entry guard for closeSafely.
	private boolean processing = false;
	private boolean addressNull = false;
	private boolean opening = false;
	// Connection state machine; isConnected and the wait loop in open both read only this field.
	private BlutoothBLEStatus status = BlutoothBLEStatus.NONE;

	private List<BluetoothDevice> scannedDevices = new ArrayList();
	
	@SuppressLint("NewApi")
	private VPosBluetoothBLE()
	{

	}

	// Posted by scan(true) with a delay of time*2000 ms, e.g. time 5 gives 10000 ms; it stops the
	// scan, reports the end and empties the list.
	private Runnable stopScanTask = new Runnable() {
		@Override
		public void run() {
			bluetoothAdapter.stopLeScan(scanCallback);
			posService.notifyRequestDeviceScanFinished();
			clearScannedDevices();
		}
	};

	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// contains relies on BluetoothDevice equality, so a device seen again in later scan
			// results is not reported twice.
			if (!scannedDevices.contains(device)){
				scannedDevices.add(device);
				posService.notifyDeviceFound(device);
			}
		}
	};

	// Only asks the link to disconnect; the gatt itself is closed later, when the disconnect
	// callback calls closeGatt. Nothing is sent when no address is set.
	private void closeSafely() {
		if( processing==true )
			return;
		processing = true;
		if( this.address==null || "".equals(this.address) )
			;
		else
			disconnectGatt();
		processing = false;
	}

	// Runs on each notification while receiving is on. readFrame gives null when disconnected, an
	// empty array while a frame is incomplete, one byte when more bytes came than the header
	// announced, and otherwise the whole frame.
	private void handleReceivedFrame() {
		byte result[] = readFrame();
		if( result==null ) {
			Tip.d("没有连接");
			clearBuffer();
			return;
		}
		// An empty result after an 'M' header is a frame still arriving: its bytes stay buffered
		// for the next notification.
		if( result.length==0 ) {
			Tip.d("b.length == 0");
			// Bytes that do not start with 'M' cannot begin a frame, so they are thrown away
			// instead of waiting for more.
			if( recvBuffer[0]!='M' )
				clearBuffer();
			return;
		}
		if( result.length==1 ) {
			Tip.d("b.length ==1");
			clearBuffer();
			return;
		}
		// The frame is taken, so a later partial frame does not hand it out again.
		frameBuffer = new byte[0];
		// Receiving is switched off while this frame is parsed and dispatched and switched back on
		// at the end.
		setReceiver(false);

		Tip.i("doTrade()"+"setReceiver(false);");


		// Resets the header length and last seen length so the next frame is measured from
		// scratch.
		expectedLength = 0;
		lastRecvLength = 0;

		PosResponse response = parseResponse(result);
		if(response==null||response.isInvalid())
		{
			return;
		}

		byte cmd=response.getCommand();
		// Offsets are into the parsed response: byte 2 is the mode and byte 3 is the length of the
		// text that starts at byte 4. For example mark 3 gives text in bytes 4 to 6, a length byte
		// at 7 and a hex field from byte 8.
		int mod= Util.byteArrayToInt(response.getBytes(2,1));


		int mark=Util.byteArrayToInt(response.getBytes(3, 1));
		String data = new String(response.getBytes(4, mark));
		String dataLen =Util.byteArray2Hex(response.getBytes(mark + 5, Util.byteArrayToInt (response.getBytes(mark+4, 1)) ));
		Tip.d("mod:"+mod);
		if(mposService!=null){
			// Command 51 cancels the trade, 40 reports a cancelled result, 32 reports a device
			// reset; any other command hands its fields to notifyPosComm.
			if(cmd==51){
				mposService.notifyTradeCancelled();
				mposService.initCancelTrade();
			}
			else if(cmd ==40){
				mposService.notifyTransactionResult(QPOSService.TransactionResult.CANCEL);
			}else if(cmd==32){
				mposService.onError(QPOSService.Error.DEVICE_RESET);
			}else{
				mposService.notifyPosComm(mod,data, dataLen);
			}
		}
		Tip.d("MESSAGE_READ:"+ Util.byteArray2Hex(result));
		setReceiver(true);
	
	}

	// Builds the singleton on first use; after release() the next call builds a fresh one.
	protected static VPosBluetoothBLE getInstance(){
		if(instance == null){
			instance = new VPosBluetoothBLE();
		}
		return instance;
	}
	
	@SuppressLint("NewApi")
	private List<BluetoothGattService> getGattServices() {
		if (gatt == null) return null;
		List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
		return bluetoothGattServices;
	}
	private byte[] lastData;

	// Busy-polls recvBuffer until it holds exactly the frame length named in the header: bytes 1
	// and 2 give the payload length high byte first, plus 4 header bytes, so 'M',0x00,0x0A means
	// 10+0+4 = 14 bytes. It returns empty when not connected, when asked to quit, or when neither
	// receiving flag is on, and it stops with empty on a non-'M' start or too many bytes.
	private byte[] readNormalResponse() {
		byte[] ret = new byte[0];
		try {
			if ((this.isReceiver() || receiver) ==false)
			{
				Tip.e("readNormalResponse--isReceiver--isWrite" + isReceiver() + " " + receiver);
				return ret;
			}
			int l = 0;
			for (; ; ) {
				if (!this.isConnected()) {
					Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
					return new byte[0];
				}
				int len = this.recvLength;
				if ((len > 0) && (len != l)) {
					byte[] tmp = new byte[len];
					System.arraycopy(this.recvBuffer, 0, tmp, 0, len);
				}
				if (len > 3) {
					if (this.recvBuffer[0] == 'M') {
						int l1 = this.recvBuffer[2];
						// Java bytes are signed, so a low length byte of 0xC8 reads as -56 and
						// becomes 200 here.
						if (l1 < 0) l1 += 256;
						int need_read_len = (l1 + (256 * this.recvBuffer[1])) + 4;
						if (need_read_len == len) {
							ret = new byte[len];
							System.arraycopy(this.recvBuffer, 0, ret, 0, len);
							break;
						}
						if (need_read_len < len) {
							Tip.w("[VPosBluetooth_2mode--]need_read_len < len");
							break;
						}
					} else {
						Tip.d("[VPosBluetoothble--]read_buf[0] != 'M'");
						break;
					}
				}
				// Besides a disconnect, the quit flag set by close is what ends a wait for bytes
				// that never arrive.
				if (this.isNeedQuit()) {
					Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
					return new byte[0];
				}
				l = len;
			}
		} catch (Exception ex) {
			ret = new byte[0];
			Tip.d("[VPosBluetoothble--]"+ex.toString());
		}

		Tip.w("VposBle Read:"+ Util.byteArray2Hex(ret));
		return ret;
	}

	// Last complete frame found by readFrame; handleReceivedFrame empties it once the frame is
	// taken.
	private byte[] frameBuffer = new byte[0];

	// Non-blocking frame check. Returns null when not connected and the whole frame once its
	// length matches the header. Otherwise it returns whatever frameBuffer holds, which is empty
	// once handleReceivedFrame has taken the last frame.
	private byte[] readFrame() {
		try {
			if (!this.isConnected()) {
				Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
				return null;
			}
			int nowRecvLength = recvLength;
			if ((nowRecvLength > 0) && (nowRecvLength != lastRecvLength)) {
				byte[] tmp = new byte[nowRecvLength];
				System.arraycopy(this.recvBuffer, 0, tmp, 0, nowRecvLength);
			}
			// Stored so later calls can tell whether new bytes arrived.
			lastRecvLength = nowRecvLength;
			if (nowRecvLength > 3) {
				if (this.recvBuffer[0] == 'M') {
					int l1 = this.recvBuffer[2];
					// Same header rule as readNormalResponse, kept in expectedLength: low byte
					// made unsigned, plus 256 times byte 1, plus 4.
					expectedLength = l1;
					if (l1 < 0) {
						l1 += 256;
						expectedLength = l1;
					}
					expectedLength += (256 * this.recvBuffer[1] ) + 4;


					if (expectedLength == nowRecvLength) {
						frameBuffer = new byte[nowRecvLength];
						System.arraycopy(this.recvBuffer, 0, frameBuffer, 0, nowRecvLength);
					}else if(expectedLength < nowRecvLength){
						// A one-byte array signals an overrun to handleReceivedFrame, which then
						// clears the buffer.
						return new byte[1];
					}
				} else {
					// When byte 0 is not 'M', frameBuffer is returned unchanged: empty once
					// handleReceivedFrame has taken the last frame.
					return frameBuffer;
				}
			}
			
			// A quit request drops any frame found on this call.
			if (this.isNeedQuit()) {
				Tip.w("[VPosBluetooth_2mode--]read >> isNeedQuit");
				frameBuffer = new byte[0];
			}
		} catch (Exception ex) {
			frameBuffer = new byte[0];
		}
		return frameBuffer;
	}

	// Update-mode frames start with 'D','P', carry a payload length l in bytes 4 and 5, and are
	// 12+l bytes long, with byte 11 holding an XOR of all other bytes. For example l = 4 means the
	// loop waits for exactly 16 bytes. It returns empty on a bad header, a bad check, disconnect
	// or a quit request.
	private byte[] readUpdateResponse() {
		byte[] ret = new byte[0];
		try {
			if (receiver ==false)
			{
				Tip.d("Read:!isWrite");
				return ret;
			}
			byte[] head = new byte[2];
			int l = 0, n = 0;
			for (; ; ) {

				if (!this.isConnected()) {
					Tip.d("[VPosBluetooth_2mode--]read >> is not connected");
					return new byte[0];
				}

				if (this.isNeedQuit()) {
					return new byte[0];
				}

				if (recvLength >= 6) {
					Thread.sleep(10);

					if (this.recvBuffer[0] != 'D') {
						Tip.d("head[0] != 'D'");
						return new byte[0];
					}
					if (this.recvBuffer[1] != 'P') {
						Tip.d("head[1] != 'P'");
						return new byte[0];
					}
					l = 0;
					for (n = 4; n < 4 + 2; n++) {
						if (this.isNeedQuit()){
							Tip.d("超时超时超时超时超时6");
							return new byte[0];
						}
						head[l++] = this.recvBuffer[n];
					}
					l = Util.byteArrayToInt(head);
				}
				int len = recvLength;
				// While l is known but fewer than 13 bytes are in, keep polling without testing
				// the total length.
				if (len < 6 + 6 + 1 && l != 0) {
					continue;
				}
				if (len == 6 + 6 + l) {
					int length = 6 + 6 + l;
					byte[] buf = new byte[length];
					System.arraycopy(this.recvBuffer, 0, buf, 0, length);
					Tip.d("Read: " + Util.byteArray2Hex(buf));
					byte check = 0;
					// XOR of every byte except the check byte itself; the frame is returned only
					// when it equals buf[11].
					for (n = 0; n < length; n++) {
						if (n != 11)
							check = (byte) (check ^ buf[n]);
					}
					Tip.d("crc: " + check + ", check: " + buf[11]);
					if (check == buf[11]) ret = buf;
					else {
						Tip.d("-------crc error------------- " + check);
						return new byte[0];
					}
					break;
				}
			}

		} catch (Exception ex) {
			Tip.e("Read:"+ex.toString());
			ret = new byte[0];
		}

		return ret;
	}
	
	@Override
	public boolean open() {
		Tip.d("低功耗蓝牙初始化操作");
		opening = true;
		if( getContext()==null )
			return false;
		context = getContext();
		posService=mposService;

        if (bluetoothManager == null)
        {
            bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter == null)
        {
        	return false;
        }
        
        // The enabled check uses the default adapter, not the one from bluetoothManager.
        if(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
			opening = false;
        	return false;
        }

		if( this.address==null || "".equals(this.address) ) {
			opening = false;
			return false;
		}else {
			if(this.status == BlutoothBLEStatus.ACTION_GATT_CONNECTED){
				opening = false;
    			connectSucceeded = true;
    			return true;
    		}else{
    			// Clears a quit flag left by an earlier close so the wait below does not end at
    			// once.
    			setNeedQuit(false);
    	        Tip.d("低功耗蓝牙开始创建连接");
    			this.connect(this.address);
    			this.status = BlutoothBLEStatus.ACTION_GATT_CONNECTING;
    		}

            int timeout = 0;
			//Waiting for the connection to be established
            for( ; ; ) {
            	BlutoothBLEStatus currStatus = this.status;
				if(  (currStatus != BlutoothBLEStatus.NONE) ){
            		if(currStatus == BlutoothBLEStatus.ACTION_GATT_CONNECTED){
                		try {
    						Thread.sleep(100);
    					} catch (InterruptedException e) {
    					}
                		connectSucceeded = true;
                		break;
                	}else if(currStatus == BlutoothBLEStatus.ACTION_GATT_CONNECTFAIL || currStatus == BlutoothBLEStatus.ACTION_GATT_DISCONNECTED){
                		Tip.d("open false");
                		connectSucceeded = false;
                		break;
                	}
            	}
            	if (isNeedQuit()) {
            		connectSucceeded = false;
                    break;
                }
                try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
                // Each pass sleeps at least 1 ms, so 20000 passes give up after no less than about
                // 20 seconds.
                if (timeout++ >= 1000*20) {
                	connectSucceeded = false;
                    break;
                }
            }
            
            if( connectSucceeded==false )
            	this.closeSafely();
		}
		if( connectSucceeded==false )
			opening = false;
		return connectSucceeded;
		
	}
	
	// Set through setOptionFlag.
	private boolean optionFlag=false;

	@Override
	public byte[] read() {
		try {
			if( isUpdateMode() ) {
				Tip.d("Read:readUpdateResponse");
				return readUpdateResponse();
			} else {
				Tip.d("Read:readNormalResponse");
				return readNormalResponse();
			}
		} catch(Exception ex) {
		}
		return new byte[0];
	}

	// The link counts as connected only after notifications are set up, not when the radio link
	// first comes up.
	protected boolean isConnected(){
		return this.status == BlutoothBLEStatus.ACTION_GATT_CONNECTED;
	}

	@Override
	protected String getAddress() { return address; }

	@Override
	protected Set<BluetoothSocket> getSockets() { return sockets; }
  
	@Override
	protected void disconnect(String address) { 
		this.closeSafely();
     }

	@Override
	protected void setAddress(String address) {
    	Tip.d("[VPosBluetooth_2mode--]"+address);
    	if ( address==null || "".equals(address) ){
            addressNull = true;
            Tip.w("[VPosBluetooth_2mode--]------address is null");
            this.close();
            connectSucceeded = false;
            closeSafely();
            this.address = "";
            return;
        } else {
        	Tip.w("[VPosBluetooth_2mode--]------address is"+address);
    	}
    	this.address = address;

	}

	// Of these, the code moves status only through NONE, CONNECTING, CONNECTED, DISCONNECTED and
	// CONNECTFAIL.
	private enum BlutoothBLEStatus{
		NONE,
		ACTION_GATT_CONNECTED,
		ACTION_GATT_DISCONNECTED,
		ACTION_GATT_SERVICES_DISCOVERED,
		ACTION_DATA_AVAILABLE,
		EXTRA_DATA,
		ACTION_GATT_CONNECTING,		
		ACTION_GATT_CONNECTFAIL;
	}

	// Link up leads to service discovery. The service with serviceUuidString yields the write and
	// notify characteristics, and the properties characteristic picks a path: value 10 finishes at
	// once with chunk size 16; other values read that characteristic and wait on a thread. After
	// the wait, update mode requests a larger MTU and finishes in onMtuChanged, and normal mode
	// finishes with chunk size 20.
	private final BluetoothGattCallback gattCallback =
	        new BluetoothGattCallback() {

				// First byte of the properties read; -1 while the waiting thread polls, and the
				// thread proceeds only when it becomes 1.
				private int readValue;

				private BluetoothGattCharacteristic notifyCharacteristic;
				@Override
	            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
	                // discoverServices runs only once connect has stored the gatt returned by
	                // connectGatt.
	                if (newState == BluetoothProfile.STATE_CONNECTED) {
	                    Tip.i("蓝牙连接成功");
	                    if( VPosBluetoothBLE.this.gatt!=null ) {
              
	                        Tip.i("发现服务");
	                        VPosBluetoothBLE.this.gatt.discoverServices();
	                    }
	                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
	                    // A drop marks the state disconnected, which also ends the wait in open,
	                    // then tells the service and releases the gatt.
	                    VPosBluetoothBLE.this.status = BlutoothBLEStatus.ACTION_GATT_DISCONNECTED;
	                    VPosBluetoothBLE.this.mposService.handleQposDisconnected();
	                    VPosBluetoothBLE.this.closeGatt();
	                    Tip.d("Disconnected from GATT server.");
	                }
	            }
	
	            @Override
	            // New services discovered
	            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
	                if (status == BluetoothGatt.GATT_SUCCESS){
	                    Tip.i("onServicesDiscovered");

	                    List<BluetoothGattService> gattServices = VPosBluetoothBLE.this.gatt.getServices();
	                    
	                    for (BluetoothGattService gattService : gattServices) {
	                    	String uuid = gattService.getUuid().toString();
	                    	Tip.w("service_uuid "+uuid);
		       				if(uuid.equals(serviceUuidString)){
		       					Tip.i("service_uuid");
		       					List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
		       			 		for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
		       			 			Tip.d("gattCharacteristic: " + gattCharacteristic.getUuid().toString());
		       			 			String charUuid=gattCharacteristic.getUuid().toString();
									// The notify characteristic found in this same loop is the one
									// enabled when the properties characteristic is reached.
									if(charUuid.equals(writeUuidString)) {
										Tip.d("write_uuid");
										writeCharacteristic = gattCharacteristic;
									}
		       						if(charUuid.equals(notifyUuidString)){
		       							Tip.d("AAAAAnotify_uuid");
		       							notifyCharacteristic = gattCharacteristic;
		       							Tip.d("BBBBBnotify_uuid");
		       						}
		       						if(gattCharacteristic.getUuid().toString().equals(propertiesUuidString))
		       						{
		       							Tip.d("properties:"+gattCharacteristic.getProperties());
		       							// 10 is the read (2) plus write (8) property bits.
		       							if(gattCharacteristic.getProperties()==10){
		       								Tip.d("onServicesDiscovered:老蓝牙");
		       								mtu = 16;
		       								VPosBluetoothBLE.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
									        VPosBluetoothBLE.this.status = BlutoothBLEStatus.ACTION_GATT_CONNECTED;
		       							}else {
		       	                            Tip.d("onServicesDiscovered:新蓝牙");
		       								VPosBluetoothBLE.this.gatt.readCharacteristic(gattCharacteristic);
		       								readValue = -1;
											// wait for the read result before choosing the MTU
											new Thread(new Runnable() {
												@Override
												public void run() {
													int readTime = 0;
													while (readValue != 1) {
														try {
															Thread.sleep(1);
														} catch (InterruptedException e) {
														}
														// About 15 seconds of 1 ms sleeps; giving up leaves
														// status unchanged, so open ends on its own timeout.
														if (readTime++ >= 15 * 1000) {
															return;
														}
													}
													if (isUpdateMode()) {
														Tip.i("set MTU 182");
														// 3 bytes of the requested MTU go to the ATT header,
														// leaving 182 bytes per chunk.
														VPosBluetoothBLE.this.gatt.requestMtu(182 + 3);
														mtu = 182;

													} else {
														Tip.i("set MTU 20");
														mtu = 20;
														VPosBluetoothBLE.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);
														VPosBluetoothBLE.this.status = BlutoothBLEStatus.ACTION_GATT_CONNECTED;
													}

												}
											}).start();

		       							}
		       						}
		       			 		}
		       				}
		       			}
	       			}else{
	       				Tip.w("onServicesDiscovered received: " + status);
	       				VPosBluetoothBLE.this.status=BlutoothBLEStatus.ACTION_GATT_CONNECTFAIL;
	       			}
	            }
	
	            @Override
	            // Result of a characteristic read operation
	            public void onCharacteristicRead(BluetoothGatt gatt,
	                                             BluetoothGattCharacteristic characteristic,
	                                             int status) {
                    Tip.d("onCharacteristicRead status:" + status);
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        byte[] data = characteristic.getValue();
                        Tip.d("onCharacteristicRead" + Util.byteArray2Hex(data));
                        if (data.length > 0) {
                            readValue = data[0];
                        }
                    } else if (status == 137) {
                        readValue = 1;
                    }


                }

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
					super.onCharacteristicWrite(gatt, characteristic, status);
					Tip.d("onCharacteristicWrite" + Util.byteArray2Hex(characteristic.getValue()));

				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
					byte[] data1 = characteristic.getValue();
					Tip.d("onCharacteristicChanged+getValue" + Util.byteArray2Hex(data1));
					// Only non-empty values are appended to the receive buffer.
					if (data1 != null && data1.length > 0) {
						VPosBluetoothBLE.this.onDataReceived(data1);
                    }
				}

            @Override
				public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                    super.onMtuChanged(gatt, mtu, status);
                    // Success enables notifications and marks the link connected; failure marks it
                    // failed, which makes open return false, and reports a disconnect.
                    if(status == BluetoothGatt.GATT_SUCCESS)
                    {
                    	Tip.i("onMtuChanged success MTU = "+ mtu);

                    	VPosBluetoothBLE.this.gatt.setCharacteristicNotification(notifyCharacteristic, true);

                    	VPosBluetoothBLE.this.status = BlutoothBLEStatus.ACTION_GATT_CONNECTED;
                    }
                    else
                    {
                        Tip.i("onMtuChanged fail ");
                    	VPosBluetoothBLE.this.status = BlutoothBLEStatus.ACTION_GATT_CONNECTFAIL;
                        posService.handleQposDisconnected();
                    }
                }
            };

	
	// Bytes per write chunk: 16 by default, then 16, 20 or 182 depending on the path chosen after
	// service discovery.
	private int mtu = 16;
	
	// volatile covers only the array reference, not writes to its elements.
	private volatile byte recvBuffer[] = new byte[BUFFER_SIZE];
	private int recvLength = 0;
	private int expectedLength = 0;
	@Override
	protected void clearBuffer() {
		recvLength = 0;
		for(int i=0;i<4;i++)
			recvBuffer[i]=0;
	}

	private int lastRecvLength = 0;

	@Override
	protected void shutdown() {
		this.status=BlutoothBLEStatus.NONE;
		this.close();
		this. closeSafely();
		closeGatt();
	}

	public boolean debugFlag = false;

	@Override
	public void close() {
		Tip.w("[VPosBluetooth_ble] close()");
		this.setNeedQuit(true);
		if( connectSucceeded==false )
			return;
		synchronized(lock) {
			connectSucceeded = false;
		}
	}
	
	// Returns true only when both arrays have the same length and contents; otherwise it stores a
	// copy of thisData in the field lastData and returns false.
	private boolean copyIfChanged(byte[] lastData, byte[] thisData) {
		if( lastData==null || lastData.length!=thisData.length ) {
			this.lastData = new byte[thisData.length];
			System.arraycopy(thisData, 0, this.lastData, 0, thisData.length);
			return false;
		} else {
			for(int i=0;i<lastData.length;i++) {
				if( lastData[i] != thisData[i] ) {
					System.arraycopy(thisData, 0, this.lastData, 0, thisData.length);
					return false;
				}
			}
		}
		return true;		
	}

	// Needs a gatt and the notify property; it writes the descriptor and returns that call's
	// result, or false when the descriptor is absent.
	protected final boolean enableNotification(BluetoothGattCharacteristic Characteristic)
	{
		if ((gatt == null) || (Characteristic == null))
			return false;
		if ((Characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0)
			return false;
		Tip.d("gatt.setCharacteristicNotification(" +
				Characteristic.getUuid() + ", true)");
		gatt.setCharacteristicNotification(Characteristic,true);
		BluetoothGattDescriptor clientConfig = Characteristic.getDescriptor(descriptorUuid);
		if (clientConfig != null)
		{
			clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			Tip.d("Enabling notifications for " + Characteristic.getUuid());
			Tip.d("gatt.writeDescriptor(" + descriptorUuid +  ", value=0x01-00)");
			return gatt.writeDescriptor(clientConfig);  
		}
        
		return false;
	}

	// Same as enableNotification but needs the indicate property and writes the indication value.
	protected final boolean enableIndication(BluetoothGattCharacteristic characteristic)
	{
		if ((gatt == null) || (characteristic == null))
			return false;
		if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0)
			return false;
		Tip.d("gatt.setCharacteristicNotification(" +
				characteristic.getUuid() + ", true)");
		gatt.setCharacteristicNotification(characteristic,true);
		BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(descriptorUuid);
		if (clientConfig != null)
		{
			clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			Tip.d("Enabling indications for " + characteristic.getUuid());
			Tip.d("gatt.writeDescriptor(" + descriptorUuid +  ", value=0x02-00)");
			return gatt.writeDescriptor(clientConfig);
		}

		return false;
	}

	@SuppressLint("NewApi")
	public boolean connect(String address) {
		if ((bluetoothAdapter == null) || (address == null)){
			Tip.d("BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		
		if ((gattAddress != null) && (address.equals(gattAddress)) && (gatt != null)){
			Tip.d("Trying to use an existing mBluetoothGatt for connection.");
			if (gatt.connect()) {
				status = BlutoothBLEStatus.ACTION_GATT_CONNECTED;
				return true;
			}else{
				return false;
			}
		}
		
		this.device = bluetoothAdapter.getRemoteDevice(address);
		if (this.device == null) {
			Tip.d("Device not found.  Unable to connect.");
			return false;
		}
		this.gatt = device.connectGatt(context, false, this.gattCallback, BluetoothDevice.TRANSPORT_LE);//API 23++
		Tip.d("Trying to create a new connection.");
		gattAddress = address;  
		status = BlutoothBLEStatus.ACTION_GATT_CONNECTING;
		return true;
	}

	@Override
	public void write(byte[] data) {
		setReceiver(false);
		this.setWriteSuccess(false);
		Tip.d("Write:" + Util.byteArray2Hex(data));

		if( data.length==0 || data.length>1024 )
			return;

		int sendTimes = data.length / mtu;
		int sendIndext = 0;
		int k = data.length;
		boolean send = false;
		while (sendTimes-- != 0) {
			byte[] sendData = new byte[mtu];
			System.arraycopy(data, sendIndext, sendData, 0, mtu);
			send = writeChunk(Util.byteArray2Hex(sendData));
			if (send == false) {
				this.setWriteSuccess(false);
				return;
			}
			k -= mtu;
			sendIndext += mtu;
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
			}
		}

		// When the length is an exact multiple of mtu, k is 0 and the result of the last full
		// chunk stands.
		if (k != 0) {
			byte[] sendData = new byte[k];
			System.arraycopy(data, sendIndext, sendData, 0, k);
			send = writeChunk(Util.byteArray2Hex(sendData));
		}
		this.setWriteSuccess(send);
	}

	// Clears the receive buffer before each chunk so the reply starts at index 0. It writes
	// without response and returns true whenever the string is non-empty.
	private boolean writeChunk(String outString){
		this.clearBuffer();
		receiver = false;
		if(outString.length()>0){
				this.writeCharacteristic.setValue(Util.HexStringToByteArray(outString));
				this.writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
				this.gatt.writeCharacteristic(this.writeCharacteristic);
				receiver = true;
		}
		return receiver;
	}

	@Override
	protected void setOptionFlag(boolean p) { this.optionFlag=p;}

	@Override
	protected boolean isBle() { return true; }
	
	// Adds bytes at recvLength. When receiving is on it clears the quit flag and tries to take a
	// frame at once.
	private void onDataReceived(byte[] values)
	{

	    Tip.d("updateReceivedData: " + Util.byteArray2Hex(values));
		if( recvLength + values.length <= BUFFER_SIZE )
		{
			System.arraycopy(values, 0, recvBuffer, recvLength, values.length);
			recvLength += values.length;

			{
				byte[] length = new byte[values.length];
				System.arraycopy(values, 0, length, 0, values.length);
			}
        
			if( isReceiver() ) {
				setNeedQuit(false);
				handleReceivedFrame();
			}
		}
	}
	
	

	@SuppressLint("NewApi")
	protected void scan(final boolean paramBoolean, int time) {
		context = getContext();
		posService=mposService;

		if (bluetoothManager == null)
		{
			bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		}
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(bluetoothAdapter == null)
		{
			return;
		}

		if (paramBoolean) {
			handler.postDelayed(stopScanTask, time * 2000);

			bluetoothAdapter.startLeScan(scanCallback);
		} else {
			handler.removeCallbacks(stopScanTask);
			bluetoothAdapter.stopLeScan(scanCallback);
			clearScannedDevices();
		}
	}


	public void clearScannedDevices(){
		if (scannedDevices!=null){
			scannedDevices.clear();
		}
	}

	// Bound to the looper of the thread that created the singleton; stopScanTask runs there.
	private Handler handler = new Handler();

	protected List<BluetoothDevice> getScannedDevices() {
		if (this.scannedDevices!=null){
			return this.scannedDevices;
		}else{
			return null;
		}
	}

	// Releases the gatt and nulls it so the next connect makes a new one.
	protected void closeGatt() {
		if (this.gatt == null) {
			return;
		}
		this.gatt.close();
		this.gatt = null;
	}

	@SuppressLint("NewApi")
	protected void disconnectGatt() {
		if ((this.bluetoothAdapter == null) || (this.gatt == null)) {
			Tip.d("BluetoothAdapter not initialized");
			return;
		}
		this.gattAddress = "";

		Tip.d("BluetoothAdapter disconnect");
		this.gatt.disconnect();
		Tip.d("BluetoothAdapter close");
	}

	protected void onStop() {
	}
	// Drops the singleton so getInstance builds a new object; the static connectSucceeded is kept.
	protected void release() {
		instance = null;
	}

	protected void setReceiver2(boolean bl){
		receiver2=bl;
	}

	protected boolean isReceiver2(){
		return receiver2;
	}
}
