/*
 * Adapts the KkmDriver interface to a fiscal core that runs as a bound local Android service. The
 * constructor binds the service and waits for CashboxConnection to store it in the shared volatile
 * field. Every device call then goes through that field, so no method works after close() or a
 * disconnect has cleared it. printReceipt makes sure a shift is open and converts the receipt and
 * its items into CheckData and CheckItem using the static code tables. It then prints and builds
 * its result by reading the last fiscal document back from the device info. Several operations are
 * not supported: some throw RuntimeException, others return null or do nothing.
 */
package app.kkt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.melrinia.cashdesk.client.bean.PaymentType;
import com.melrinia.cashdesk.mobile.application.App;
import com.melrinia.cashdesk.mobile.enums.CorrectionReason;
import com.melrinia.cashdesk.mobile.kkt.bean.CashierInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.ClosedReceiptInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.FnInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktProfile;
import com.melrinia.cashdesk.mobile.kkt.bean.OfdSettings;
import com.melrinia.cashdesk.mobile.kkt.bean.ShiftState;
import com.melrinia.cashdesk.mobile.models.CorrectionPaymentType;
import com.melrinia.cashdesk.mobile.models.EnumVat;
import com.melrinia.cashdesk.mobile.models.KkmConnectionType;
import com.melrinia.cashdesk.mobile.models.KktParametersInfo;
import com.melrinia.cashdesk.mobile.models.KktRegistrationInfo;
import com.melrinia.cashdesk.mobile.models.Receipt;
import com.melrinia.cashdesk.mobile.models.ReceiptItem;
import com.melrinia.cashdesk.mobile.models.ReceiptType;
import com.melrinia.cashdesk.mobile.models.TaxSystemCode;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import json.JsonUtils;
import app.util.CommonUtils;
import app.util.MoneyMath;
import prinetec.PrinetecSettings;
import kkt.KkmDriver;

import ru.telrotor.cashbox.sdk.CashboxCoreService;
import ru.telrotor.cashbox.sdk.domain.CheckData;
import ru.telrotor.cashbox.sdk.domain.CheckItem;
import ru.telrotor.cashbox.sdk.domain.DeviceInfo;
import ru.telrotor.cashbox.sdk.domain.PrintFrag;
import ru.telrotor.cashbox.sdk.domain.RegisterData;
import ru.telrotor.cashbox.sdk.exception.CommandExecutionException;

public class CashboxKktDriver implements KkmDriver {
	/**
	 * Written by CashboxConnection's callbacks and by close(); volatile so the constructor's
	 * polling loop sees the value set by the connection callback.
	 */
	private volatile CashboxCoreService cashboxService;
	/**
	 * Parsed from the profile's JSON in the constructor; only getInfo reads it, for the model
	 * name.
	 */
	private PrinetecSettings settings;
	/**
	 * Kept so that close() and the failing constructor path unbind the same connection they bound.
	 */
	private ServiceConnection connection;

	/**
	 * Maps the app's calculation-method code (key) to the device's code (value): 0 becomes 4, 1 to
	 * 3 stay the same, and 4 to 6 move up by one. A code not listed yields null from get.
	 */
	private static final Map<Integer, Integer> productCalcMethods = new HashMap<Integer, Integer>() {
		{
			put(0, 4);
			put(1, 1);
			put(2, 2);
			put(3, 3);
			put(4, 5);
			put(5, 6);
			put(6, 7);
		}
	};

	/**
	 * Maps an item's integer VAT value to the device tax code. HashMap accepts a null key, so an
	 * item with no VAT is sent as 6. Example: a VAT value of 20 yields 1 and 110 yields 4; a value
	 * not listed yields null.
	 */
	private static final Map<Integer, Integer> vatCodes = new HashMap<Integer, Integer>() {
		{
			put(20, 1);
			put(10, 2);
			put(120, 3);
			put(110, 4);
			put(0, 5);
			put(null, 6);
			put(5, 7);
			put(7, 8);
			put(105, 9);
			put(107, 10);
			put(22, 11);
			put(122, 12);
		}
	};

	/**
	 * LinkedHashMap keeps the 0..4 order; getPaymentTypeNames hands out this same mutable map.
	 */
	private static Map paymentTypeNames = new LinkedHashMap();

	static {
		paymentTypeNames.put(0, "Наличными");
		paymentTypeNames.put(1, "Безналичными");
		paymentTypeNames.put(2, "Предоплатой");
		paymentTypeNames.put(3, "Постоплатой");
		paymentTypeNames.put(4, "Встречным предоставлением");
	}

	public CashboxKktDriver(final KktProfile profile) throws Exception {
		settings = JsonUtils.fromJson(profile.getSettings(),
				PrinetecSettings.class);
		connection = new CashboxConnection();
		App.getInstance().bindService(
				new Intent(App.getInstance().getApplicationContext(),
						CashboxCoreService.class), connection,
				Context.BIND_AUTO_CREATE);
		// Binding is asynchronous, so this polls every 50 ms for up to 5000 ms until
		// onServiceConnected has stored the service. If it never arrives, the connection is
		// unbound and an exception is thrown, so a driver that was constructed always starts with
		// a non-null service.
		long waitUntil = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < waitUntil) {
			if (cashboxService == null) {
				Thread.sleep(50);
			} else {
				break;
			}
		}
		if (cashboxService == null) {
			App.getInstance().unbindService(connection);
			throw new Exception("Невозможно подключиться к фискальному ядру");
		}

		// Resumes any printing the core left pending; any failure here is ignored so construction
		// still succeeds.
		try {
			cashboxService.continuePrinting();
		} catch (Exception e) {
		}
	}

	@Override
	public CashierInfo setCashier(final CashierInfo cashier) {
		throw new RuntimeException("Операция не поддерживается");
	}

	@Override
	public void feedLines(final int count) throws RemoteException,
			CommandExecutionException {
		// Prints count blank lines; a negative value makes nCopies throw
		// IllegalArgumentException.
		List<String> lines = new ArrayList<String>(Collections.nCopies(count, " "));
		this.printText(lines);
	}

	@Override
	public KkmConnectionType getConnectionType() {
		return KkmConnectionType.SOCKET;
	}

	@Override
	public void close() {
		App.getInstance().unbindService(connection);
		// From here on, every method that uses cashboxService throws NullPointerException; a new
		// driver has to be constructed.
		cashboxService = null;
	}

	@Override
	public ClosedReceiptInfo printReceipt(final List<ReceiptItem> items,
			final Receipt receipt) throws RemoteException, ParseException,
			CommandExecutionException {
		// Opens a shift first, with the app-wide cashier name and organization INN, whenever the
		// device reports none open.
		if (!getShiftState().isOpen()) {
			openShift();
		}
		CheckData checkData = new CheckData();
		checkData.setCashier(receipt.getCashierName());
		checkData.setCashierInn(receipt.getCashierInn());
		checkData.setTaxSystem(receipt.getTaxSystemCode().getValueForKkt());
		// Receipt type codes are shifted by one for the device, so code 0 is sent as 1.
		checkData.setCalculationType(receipt.getReceiptType().getCode() + 1);
		// A phone number takes precedence over an email; when both are empty, no address is set.
		if (CommonUtils.isNotEmpty(receipt.getPhoneNotificationAddress())) {
			checkData.setUserMailOrPhone(receipt.getPhoneNotificationAddress());
		} else if (CommonUtils.isNotEmpty(receipt.getEmailNotificationAddress())) {
			checkData.setUserMailOrPhone(receipt.getEmailNotificationAddress());
		}

		if (!CommonUtils.isBlank(receipt.getLocation())) {
			checkData.setPointPlace(receipt.getLocation());
		}

		Map<String, BigDecimal> paymentInfo = receipt.getPaymentAmountsInfo();
		BigDecimal totalPayment = receipt.getTotalAmount();
		// Change is the total amount minus the sum of the card, prepayment, postpayment and other
		// amounts, with cash left out, at scale 2. For example, a total of 150.00 with 100.00 by
		// card gives a change of 50.00.
		BigDecimal totalItemsAmount = MoneyMath.sumScaled2(paymentInfo.get(PaymentType.CARD.getDescription()), paymentInfo.get(PaymentType.PREPAYMENT.getDescription()),
				paymentInfo.get(PaymentType.POSTPAYMENT.getDescription()), paymentInfo.get(PaymentType.OTHER.getDescription()));
		BigDecimal changeAmount = MoneyMath.differenceScaled2(totalPayment, totalItemsAmount);

		// Each payment amount is looked up by its payment type's code as a string and converted to
		// minor units before it is set on CheckData.
		checkData.setPayCash(MoneyMath.toMinorUnits(receipt.getPaymentAmountsInfo().get(String.valueOf(PaymentType.CASH.getCode()))));
		checkData.setPayElectron(MoneyMath.toMinorUnits(receipt.getPaymentAmountsInfo().get(String.valueOf(PaymentType.CARD.getCode()))));
		checkData.setPayDeposit(MoneyMath.toMinorUnits(receipt.getPaymentAmountsInfo().get(String.valueOf(PaymentType.PREPAYMENT.getCode()))));
		checkData.setPayCredit(MoneyMath.toMinorUnits(receipt.getPaymentAmountsInfo().get(String.valueOf(PaymentType.POSTPAYMENT.getCode()))));
		checkData.setPayBarter(MoneyMath.toMinorUnits(receipt.getPaymentAmountsInfo().get(String.valueOf(PaymentType.OTHER.getCode()))));

		List<CheckItem> checkItems = new ArrayList<>();
		for (ReceiptItem ri : items) {
			CheckItem ci = new CheckItem();
			ci.setProductName(ri.getDescription());
			// Items are sent at their discounted price, and both price and quantity pass through
			// double.
			ci.setPrice(ri.getPriceDiscounted().doubleValue());
			ci.setQuantity(ri.getQuantity().doubleValue());
			// intValue drops any fraction of the VAT value, and a missing VAT is looked up under
			// the null key.
			ci.setNds(vatCodes.get(ri.getVatValue() != null ? ri.getVatValue()
					.intValue() : null));
			ci.setProductAttribute(ri.getPaymentSubject().getCode());
			ci.setProductCalcMethod(productCalcMethods.get(ri
					.getCalculationMethod().getCode()));
			checkItems.add(ci);
		}

		try {
			cashboxService.processPrintCheck(checkData, checkItems);
		} catch (CommandExecutionException e) {
			// For the one message matched here, the core is told to continue the pending print and
			// the same check is sent again, once. A second failure propagates as
			// CommandExecutionException. Any other failure is rethrown as RuntimeException
			// carrying only the message.
			if (e.getMessage()
					.equals("Необходимо вставить рулон бумаги и распечатать последний документ, сформированный ККТ")) {
				cashboxService.continuePrinting();
				cashboxService.processPrintCheck(checkData, checkItems);
			} else {
				throw new RuntimeException(e.getMessage());
			}
		}

		// The result is read back after printing from the device's last fiscal document. Its date
		// text must match "dd.MM.yy HH:mm" in the default time zone, or ParseException propagates.
		DeviceInfo deviceInfo = cashboxService.getDeviceInfo();
		Calendar datetime = Calendar.getInstance();
		datetime.setTime(new SimpleDateFormat("dd.MM.yy HH:mm")
				.parse(deviceInfo.getLastDocumentFiscalData().getDatetime()));

		// The receipt and session numbers pass through intValue before being widened to Long. The
		// fiscal serial string must parse as a long, or NumberFormatException is thrown.
		return new ClosedReceiptInfo(Long.valueOf(deviceInfo.getLastDocumentFiscalData()
				.getReceipt().intValue()), changeAmount,
				Long.valueOf(deviceInfo.getLastDocumentFiscalData().getSession().intValue()),
				deviceInfo.getLastDocumentFiscalData().getFd(),
				Long.parseLong(deviceInfo.getFiscalSerial()),
				deviceInfo.getLastDocumentFiscalData().getFpd(), datetime);
	}

	@Override
	public ClosedReceiptInfo printCorrectionReceipt(BigDecimal entryAmount,
			final ReceiptType receiptType,
			final CorrectionPaymentType paymentType, final EnumVat vat,
			final CorrectionReason reason, final String documentNumber,
			final long entryDate, final String documentDate,
			final TaxSystemCode taxSystemId) {
		return null;
	}

	@Override
	public Map getPaymentTypeNames() {
		return paymentTypeNames;
	}

	@Override
	public ShiftState getShiftState() {
		// Built from a fresh device-info query: the open flag, the session number and the last
		// document number.
		DeviceInfo deviceInfo = cashboxService.getDeviceInfo();
		return new ShiftState(deviceInfo.isSessionIsOpen(),
				deviceInfo.getSessionNumber(),
				deviceInfo.getLastDocumentNumber());
	}

	@Override
	public Integer getLineWidth() {
		// Always 32 characters.
		return 32;
	}

	@Override
	public void updateRegistration(final KktRegistrationInfo info) {
	}

	@Override
	public KktParametersInfo getParameters() {
		return null;
	}

	@Override
	public KktInfo getInfo() {
		// Device info and register data are each checked for null, and fields from a missing
		// source stay unset; the model always comes from the settings.
		KktInfo info = new KktInfo();
		RegisterData registerData = cashboxService.getRegisterData();
		DeviceInfo deviceInfo = cashboxService.getDeviceInfo();
		if (deviceInfo != null) {
			info.setFactoryNumber(deviceInfo.getDeviceSerial());
			info.setDocumentNumber(deviceInfo.getLastDocumentNumber());
			info.setSessionNumber((long) deviceInfo.getSessionNumber());
		}
		if (registerData != null) {
			info.setRegistartionNumber(registerData.getRnm());
			info.setInn(registerData.getOrgInn());
		}
		info.setModel(settings.getModel().getName());
		return info;
	}

	@Override
	public String getSerialNumber() {
		return "ИНКОТЕКС";
	}

	@Override
	public void openShift() throws RemoteException, CommandExecutionException {
		// Uses the app-wide cashier name and organization INN, not values taken from any receipt.
		cashboxService.processOpenSession(App.getInstance().getCashierName(),
				App.getInstance().getOrganizationInn());
	}

	@Override
	public void printSlip(final String text, final String image) {
	}

	@Override
	public void register(final KktRegistrationInfo info) {
	}

	@Override
	public OfdSettings getOfdSettings() {
		return null;
	}

	@Override
	public void closeShift() throws RemoteException, CommandExecutionException {
		// Closes the session with the same app-wide cashier name and INN that openShift uses.
		cashboxService.processCloseSession(
				App.getInstance().getCashierName(),
				App.getInstance().getOrganizationInn());
	}

	@Override
	public void printXReport() {
		throw new RuntimeException("Операция не поддерживается");
	}

	@Override
	public void printText(final List<String> data) throws RemoteException,
			CommandExecutionException {

		// Each line becomes one fragment with the same fixed formatting arguments. Empty strings
		// are replaced by a single space, and a null line throws NullPointerException at equals.
		List<PrintFrag> fragments = new ArrayList<>();
		for (String line : data) {
			if (line.equals("")) {
				line = " ";
			}
			PrintFrag frag = new PrintFrag(line, 1, 0, 0, false);
			fragments.add(frag);
		}
		cashboxService.printFragments(fragments);
	}

	@Override
	public void cutReceipt() {
		throw new RuntimeException("Операция не поддерживается");
	}

	@Override
	public void setOfdSettings(final OfdSettings settings) {
	}

	@Override
	public void openDrawer() {
	}

	@Override
	public void cancelReceipt() {
	}

	@Override
	public FnInfo getFnInfo() {
		// Unlike getInfo, this does not check device info for null. The fiscal serial must parse
		// as a long.
		DeviceInfo deviceInfo = cashboxService.getDeviceInfo();
		FnInfo fnInfo = new FnInfo();
		fnInfo.setFnNumber(Long.parseLong(deviceInfo.getFiscalSerial()));
		fnInfo.setLastFdNumber(deviceInfo.getLastDocumentNumber());
		return fnInfo;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public List findCashiers(final String name) {
		throw new RuntimeException("Операция не поддерживается");
	}

	@Override
	public KktParametersInfo setParameters(
			final KktParametersInfo parametersInfo) {
		return null;
	}

	/**
	 * Casting to LocalBinder succeeds only for a binder from a service in the same process.
	 */
	private class CashboxConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			CashboxCoreService.LocalBinder b = (CashboxCoreService.LocalBinder) binder;
			cashboxService = b.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Device calls fail with NullPointerException until the system reconnects and
			// onServiceConnected stores the service again.
			cashboxService = null;
		}
	}
}
