/*
 * Drives a QPOS card reader over either Bluetooth or USB, with the channel fixed at construction
 * by useUsb. In Bluetooth mode, connect, disconnect and isConnected simply defer to
 * BaseQposReader. In USB mode an inner UsbConnector scans attached devices on a background thread,
 * asks the user for permission when needed, opens the first device whose vendor id matches on its
 * QPOSService, and watches for that device being unplugged. Permission results arrive through a
 * broadcast receiver that wakes the scanning thread through a shared lock, and an unplug broadcast
 * calls back into disconnect.
 */
package app.qpos;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.gardazo.xpos.QPOSService;
import com.gardazo.xpos.Tip;
import com.galvevik.sdk.PaymentController;
import com.galvevik.sdk.hardware.reader.ReaderListener;

import java.lang.reflect.Field;
import java.util.HashMap;

public class QposReader extends BaseQposReader {

	private static final String TAG = "QPOS";
	private static final String USB_PERMISSION = "com.galvevik.sdk.USB_PERMISSION";

    // In debug mode, switch on the two hidden static flags of the Tip class.
    static {
	    if (PaymentController.debug) {
		    // Any reflection failure, such as a missing field, is only printed, so loading the
		    // class still succeeds.
		    try {
			    Field f = Tip.class.getDeclaredField("a");
			    f.setAccessible(true);
			    f.set(null, true);

			    f = Tip.class.getDeclaredField("b");
				f.setAccessible(true);
			    f.set(null, true);
		    } catch (Exception e) {
			    e.printStackTrace();
		    }
	    }
    }

	/**
	 * Picks both the communication mode in createService and which branch connect, disconnect and
	 * isConnected take.
	 */
	private final boolean useUsb;
	private final UsbConnector usbConnector;

	public QposReader(Context context, String bluetoothAddress, ReaderListener listener, boolean useUsb) {
		this.context = context;
		this.useUsb = useUsb;
		// useUsb must already be assigned here, because createService reads it to choose
		// USB_OTG_CDC_ACM or BLUETOOTH.
		this.usbConnector = new UsbConnector(createService(context));

        posService = createService(context);
        posService.setContext(context);

		this.bluetoothAddress = bluetoothAddress;
		setListener(listener);
	}

	protected QPOSService createService(Context context) {
		return QPOSService.getInstance(context, useUsb ? QPOSService.CommunicationMode.USB_OTG_CDC_ACM : QPOSService.CommunicationMode.BLUETOOTH);
	}

	@Override
	public boolean isConnected() {
		// In USB mode the reader counts as connected only while the opened device is still in
		// UsbManager's device list, on top of the base check.
		return useUsb ? usbConnector.isDevicePresent() && super.isConnected() :  super.isConnected();
	}

	@Override
	protected void connect() {
		if (useUsb) {
			usbConnector.connect(getContext());
		} else {
			super.connect();
		}

	}

	@Override
	protected void disconnect() {
		if (useUsb) {
			posService.closeUsb();
			usbConnector.disconnect();
		} else {
			super.disconnect();
		}
	}

	/**
	 * device holds the opened device, or null when none is open; connecting stops a second connect
	 * call from starting another scan while one is running.
	 */
	private class UsbConnector {
		/**
		 * The scanning thread waits on this after requesting permission; both permission callbacks
		 * notify it, so the wait ends before its 30 second limit.
		 */
		private final Object lock = new Object();
        private UsbDevice device;
		private volatile boolean connecting;
		private final QPOSService service;

        public UsbConnector(QPOSService service) {
            this.service = service;
        }

		private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (USB_PERMISSION.equals(action)) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        onPermissionGranted(usbDevice);
                    }
                    else {
                        onPermissionDenied(usbDevice);
                    }
                }
            }
        };

		/**
		 * Reacts only while a device is open, and only to the unplugging of that device, matched
		 * by device name.
		 */
		private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (device != null && UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (usbDevice != null && usbDevice.getDeviceName().equals(device.getDeviceName())) {
                        Log.i(TAG, "usb unplugged "+intent);

                        QposReader.this.disconnect();
                    }
                }
            }
        };

		private void onPermissionDenied(UsbDevice device) {
            Log.i(TAG, "usb permission denied for device " + device);
			synchronized (lock) {
				lock.notifyAll();
			}
		}

        private void onPermissionGranted(UsbDevice device) {
            if (device != null) {
                Log.i(TAG, "usb permission granted for device " + device);

				synchronized (lock) {
					lock.notifyAll();
				}
            }
        }

        /**
         * Returns at once, because the scan runs on a new thread. The permission receiver is
         * registered before the thread starts, and the thread's finally block unregisters it and
         * clears connecting on every exit path.
         */
        public synchronized void connect(final Context context) {
			if (!connecting) {
				connecting = true;

				final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
				PendingIntent pendingIntent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// FLAG_MUTABLE lets the system add the EXTRA_DEVICE and
					// EXTRA_PERMISSION_GRANTED extras that permissionReceiver reads.
					pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
				} else {
					pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(USB_PERMISSION).setPackage(context.getPackageName()), 0);
				}

				IntentFilter filter = new IntentFilter(USB_PERMISSION);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					context.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					context.registerReceiver(permissionReceiver, filter);
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// Only devices with one of the two supported vendor ids are used.
							for (final UsbDevice usbDevice : usbManager.getDeviceList().values()) {
								if (usbDevice.getVendorId() == 2965|| usbDevice.getVendorId() == 1003) {
									if (!usbManager.hasPermission(usbDevice)) {
										usbManager.requestPermission(usbDevice, pendingIntent);
										synchronized (lock) {
											try {
												// A notify, the timeout or an interrupt all lead on
												// to the permission check below.
												lock.wait(30000);
											} catch (InterruptedException e) {
												if (PaymentController.debug) {
													e.printStackTrace();
												}
											}
										}
										if (!usbManager.hasPermission(usbDevice)) {
											// Stops scanning instead of trying further devices, so
											// control falls through to onRequestNoQposDetected.
											break;
										}
									}

									service.setUsbSerialDriver(QPOSService.UsbOTGDriver.CDCACM);
									service.openUsb(usbDevice);
									// Set only after openUsb, so isDevicePresent and the detach
									// receiver see a device only once it has been opened.
									device = usbDevice;

									IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
										context.registerReceiver(detachReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
									} else {
										context.registerReceiver(detachReceiver, filter);
									}
									// Skips onRequestNoQposDetected, though the finally block
									// still runs.
									return;
								}
							}

							onRequestNoQposDetected();
						} finally {
							context.unregisterReceiver(permissionReceiver);
							connecting = false;
						}
					}
				}, "QposUsbConnectThread").start();
			}
		}

		public synchronized void disconnect() {
			if (device != null) {
				// Unregisters only when device is set, which matches the single registration made
				// after openUsb.
				getContext().unregisterReceiver(detachReceiver);
				device = null;
			}
		}

		public boolean isDevicePresent() {
			if (device != null) {
				final UsbManager usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
				final HashMap<String, UsbDevice> map = usbManager.getDeviceList();
				// Because presence is checked against the live device list, an unplugged device
				// reads as absent even before the detach broadcast arrives.
				return map != null && map.containsKey(device.getDeviceName());
			}

			return false;
		}
	}
}
