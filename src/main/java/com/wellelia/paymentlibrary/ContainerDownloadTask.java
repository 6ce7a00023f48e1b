/*
 * Downloads a PKCS12 container for the connected terminal and stores it in the terminal settings
 * as the client key. execute calls fetchContainer. That method uses the pinpad to decrypt the
 * stored secret key into a password, then requests the per-serial directory listing from the
 * initialization server with the stored certificate. It picks the link ending in p12 and downloads
 * it. execute then loads the settings, sets clientKey and saves them.
 */
package com.wellelia.paymentlibrary;

class ContainerDownloadTask extends TerminalTask {
	/**
	 * Each step's failure is rethrown as an Exception with its own message, which execute copies
	 * into the result.
	 */
	private byte[] fetchContainer() throws Exception {
		String serialNumber = this.pinpadConnection.getSerialNumber();
		
		byte[] certificate = this.settingsStore.certificate;
		byte[] secretKey = this.settingsStore.secretKey;
		byte[] passwordData = null;
		
		try {
			passwordData = this.pinpadConnection.decrypt(secretKey);
		} catch (Exception e) {
			throw new Exception("Ошибка расшифровки PKCS12 контейнера");
		}
		
		// A null decryption result leaves the password empty rather than failing.
		String password = "";
		if (passwordData != null)
			password = new String(passwordData);
		
		String url = "";
		url = "https://203.0.113.10:58070/terminals/" + serialNumber + "/";
		
		byte[] remoteDir = null;
		try {
			remoteDir = this.httpService.get(url, certificate, password);
		} catch (Exception e) {
			throw new Exception("Не удалось получить содержимое директории инициализационного сервера");
		}
		
		String urlBoolean = "";
		String remoteDirString = new String(remoteDir);
		urlBoolean = ReceiptFormatter.findLinkEndingWith(remoteDirString, "p12");
		
		if (urlBoolean == null)
			throw new Exception("Не удалось найти PKCS12 контейнер в директории инициализационного сервера");
		
		url = url + urlBoolean; 
		
		byte[] containerData = null;
		try {
			containerData = this.httpService.get(url, certificate, password);
		} catch (Exception e) {
			throw new Exception("Не удалось загрузить PKCS12 контейнер с удалённого сервера");
		}
		
		return containerData;
	}
	
	@Override
	public void execute() {
		super.execute();
		
		// When ensureTerminalReady returns true the task ends at once without touching the result.
		if (ensureTerminalReady()) {
			markDone();
			return;
		}
		
		notifyProgress("Отправка запроса PKC12 контейнера...");
		
		byte[] cartridge = null;
		
		try {
			cartridge = fetchContainer();
		} catch (Exception e) {
			this.result.message = e.getLocalizedMessage();
			markDone();
			return;
		}
		
		try {
			TerminalConfig settings = this.settingsStore.loadSettings();
			settings.clientKey = cartridge;
			this.settingsStore.saveSettings(settings);
		} catch (Exception e) {
			this.result.code = -1;
			this.result.message = "Ошибка записи настроек терминала";
			markDone();
			return;
		}
		
		this.result.code = 0;
		markDone();
	}
}
