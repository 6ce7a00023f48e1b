/*
 * Brings a pinpad's firmware and application up to versions bundled as raw Android resources.
 * execute reads the device type, serial number and both installed versions, then maps the device
 * to two resource ids. It compares each installed version with the version tied to its id and
 * installs the firmware before the application from the matching resource. Between and after
 * installs it waits and reconnects if the connection was lost. Any failure along the way sets code
 * -1 with a message and ends the task.
 */
package com.wellelia.paymentlibrary;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirmwareUpdateTask extends TerminalTask {
	
	/**
	 * Used only by readRawResource to open resources, so it must be set before execute reaches an
	 * install.
	 */
	Context context;
	
	// MARK: Firmware
	
	private int selectDefaultFirmware(int deviceType, String serial) {
		return ResourceIdsC.idFourth;
	}
	
	/**
	 * Type 2 maps to idThird; type 4 chooses by the two-digit year in the serial, and other types
	 * throw. For example, a nine-character serial with characters 21 at positions 1 to 2 gives 21,
	 * which is at least 20, so idSecond. A non-numeric year makes parseInt throw, which execute
	 * reports like any other error.
	 */
	private int resolveFirmwareType(int deviceType, String serial) throws Exception {
		int deviceYear;
		if (deviceType == 2)
			return ResourceIdsC.idThird;
		else if (deviceType == 4) {
			// Год выпуска берётся из серийного номера
			if (serial.length() == 9)
    			deviceYear = Integer.parseInt(serial.substring(1, 3));
    		else if (serial.length() >= 10)
    			deviceYear = Integer.parseInt(serial.substring(2, 4));
    		else
    			throw new Exception("Cannot retrieve manufacture year from serial number: " + serial);
    		if (deviceYear >= 20)
	    		return ResourceIdsC.idSecond;
	    	else
	    		return ResourceIdsC.idFirst;
    	} else
    		throw new Exception("Cannot find firmware for device");
	}
	
	private String firmwareVersionFor(int rid) {
		if (rid == ResourceIdsC.idThird)
			return "2.4.119.71";
		if (rid == ResourceIdsC.idSecond)
			return "3.0.20.35";
		if (rid == ResourceIdsC.idFirst)
			return "3.0.20.5";
		if (rid == ResourceIdsC.idFourth)
			return "2.4.42.40";
		return "0.0.0.0";
	}
	
	/**
	 * Sizes the buffer from available() and fills it with readFully; the stream is closed even
	 * when reading fails.
	 */
	private byte[] readRawResource(int resource) throws IOException {
		InputStream inputStream = context.getResources().openRawResource(resource);
		try {
			byte[] fileBytes = new byte[inputStream.available()];
			DataInputStream stream = new DataInputStream(inputStream);
			stream.readFully(fileBytes);
			return fileBytes;
		} finally {
			inputStream.close();
		}
	}
	
	@Override
	public void execute() {
		super.execute();
		
		if (ensureTerminalReady()) {
			markDone();
			return;
		}
		
		int type = 0;
		try {
			type = this.pinpadConnection.getDeviceType();
		} catch (Exception e) {
			this.result.message = "Не удалось получить тип устройства";
			this.result.code = -1;
			markDone();
			return;
		}
		
		// Only types 2 and 4 pass, matching the cases resolveFirmwareType handles.
		if (type != 4 && type != 2) {
			this.result.message = "Неизвестный тип устройства";
			this.result.code = -1;
			markDone();
			return;
		}
		
		String serial = this.pinpadConnection.getSerialNumber();
		if (serial == null || serial.length() == 0 ) {
			this.result.message = "Не удалось получить серийный номер устройства";
			this.result.code = -1;
			markDone();
			return;
		}
		
		String tVersion = this.pinpadConnection.getFirmwareVersion();
		if (tVersion == null || tVersion.length() == 0) {
			this.result.message = "Не удалось получить версию firmware";
			this.result.code = -1;
			markDone();
			return;
		}
		
		String tsVersion = this.pinpadConnection.getApplicationVersion();
		if (tsVersion == null || tsVersion.length() == 0) {
			this.result.message = "Не удалось получить версию application";
			this.result.code = -1;
			markDone();
			return;
		}
		
		int targetType = 0;
		int defaultType = 0;
		
		try {
			targetType = resolveFirmwareType(type, serial);
			defaultType = selectDefaultFirmware(type, serial);
		} catch (Exception e) {
			this.result.message = "Не удалось получить по для обновления " + e.getLocalizedMessage();
			this.result.code = -1;
			markDone();
			return;
		}
		
		String firmwareVersion = firmwareVersionFor(targetType);
		String appVersion = firmwareVersionFor(defaultType);
		
		// Updates only when compareVersions ranks the installed version below the bundled one.
		boolean shouldUpdateFirmware = ReceiptFormatter.compareVersions(tVersion, firmwareVersion) < 0;
		boolean shouldUpdateApplication = ReceiptFormatter.compareVersions(tsVersion, appVersion) < 0;
		
		boolean updateProgress = false;
		
		if (shouldUpdateFirmware) {
			notifyProgress("Обновление firmware до версии " + firmwareVersion + " (версия на устройстве " + tVersion + ")");
			updateProgress = true;
			
			try {
				byte[] updateBin = readRawResource(targetType);
				this.pinpadConnection.installUpdate(updateBin);
			} catch (Exception e) {
				this.result.message = "Не удалось обновить firmware до версии " + firmwareVersion + " (версия на устройстве " + tVersion + ") " + e.getLocalizedMessage();
				this.result.code = -1;
				markDone();
				return;
			}
		}
		
		// When the firmware was just installed and the application still needs installing, waits
		// 10 seconds and reconnects, aborting if the terminal stays unreachable.
		if (shouldUpdateApplication && updateProgress) {
			try {
				Thread.sleep(10000);
			} catch (Exception e) { }
			
			if (!this.pinpadConnection.isConnected()) {
				notifyProgress("Подключение к терминалу...");
				this.pinpadConnection.connect();
			}
			
			if (!this.pinpadConnection.isConnected()) {
				this.result.message = "Не удалось обновить application до версии " + appVersion + " (версия на устройстве " + tsVersion + ") Не удалось подключиться к терминалу";
				this.result.code = -1;
				markDone();
				return;
			}
		}
		
		if (shouldUpdateApplication) {
			notifyProgress("Обновление application до версии " + appVersion + " (версия на устройстве " + tsVersion + ")");
			
			try {
				byte[] updateBin = readRawResource(defaultType);
				this.pinpadConnection.installUpdate(updateBin);
			} catch (Exception e) {
				this.result.message = "Не удалось обновить application до версии " + appVersion + " (версия на устройстве " + tsVersion + ") " + e.getLocalizedMessage();
				this.result.code = -1;
				markDone();
				return;
			}
		}
		
		// После любого обновления ждём и переподключаемся к терминалу
		if (shouldUpdateApplication || updateProgress) {
			try {
				Thread.sleep(10000);
			} catch (Exception e) { }
			
			if (!this.pinpadConnection.isConnected()) {
				notifyProgress("Подключение к терминалу...");
				this.pinpadConnection.connect();
			}
		}
		
		if (this.pinpadConnection.isConnected()) {
			this.result.serialNumber = this.pinpadConnection.getSerialNumber();
			this.result.appVersion = this.pinpadConnection.getApplicationVersion();
			this.result.firmwareVersion = this.pinpadConnection.getFirmwareVersion();
		}
		
		this.result.code = 0;
		markDone();
	};
	
}
