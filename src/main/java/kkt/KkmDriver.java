/*
 * Declares the operations a receipt-printing cash register driver gives the app: connecting and
 * closing, cashier and shift control, printing sale, correction, slip and plain-text output, paper
 * and drawer actions, and reading or writing device, registration and OFD settings. Callers hold
 * one driver and call these methods directly. Several shift and printing methods declare remote or
 * command exceptions that callers must handle.
 */
package kkt;

import android.os.RemoteException;

import com.melrinia.cashdesk.mobile.enums.CorrectionReason;
import com.melrinia.cashdesk.mobile.kkt.bean.CashierInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.ClosedReceiptInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.FnInfo;
import com.melrinia.cashdesk.mobile.kkt.bean.KktInfo;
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

import exceptions.KktException;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import ru.telrotor.cashbox.sdk.exception.CommandExecutionException;

public interface KkmDriver {

	CashierInfo setCashier(CashierInfo cashierInfo);

	/**
	 * Advances the paper by count lines.
	 */
	void feedLines(final int count) throws RemoteException, CommandExecutionException;

	KkmConnectionType getConnectionType();

	void close();

	/**
	 * Prints a sale receipt from the items and receipt data and returns the closed receipt's
	 * details. It may throw any exception.
	 */
	ClosedReceiptInfo printReceipt(List<ReceiptItem> items, Receipt receipt) throws Exception;

	Map getPaymentTypeNames();

	/**
	 * Reads the current shift state from the device.
	 */
	ShiftState getShiftState() throws KktException, RemoteException;

	Integer getLineWidth();

	void updateRegistration(final KktRegistrationInfo registrationInfo);

	KktParametersInfo getParameters();

	KktInfo getInfo();

	String getSerialNumber();

	/**
	 * openShift may throw any exception, while closeShift declares device, remote and command
	 * failures.
	 */
	void openShift() throws Exception;

	void printSlip(final String text, final String image) throws RemoteException;

	void register(KktRegistrationInfo registrationInfo);

	OfdSettings getOfdSettings();

	void closeShift() throws KktException, RemoteException, CommandExecutionException;

	void printXReport();

	void printText(List<String> lines) throws RemoteException, CommandExecutionException;

	void openDrawer();

	void setOfdSettings(OfdSettings ofdSettings);

	void cutReceipt();

	/**
	 * Voids the receipt left open on the device, if any. Drivers that print each receipt in one
	 * call keep none open.
	 */
	void cancelReceipt();

	FnInfo getFnInfo();

	void disconnect();

	List findCashiers(final String name);

	/**
	 * Writes the given parameters and returns a KktParametersInfo.
	 */
	KktParametersInfo setParameters(final KktParametersInfo parameters);

	/**
	 * Prints a correction receipt for one amount with one payment type and VAT rate. It cites the
	 * reason, the reason text, and the number and date of the document it refers to, then returns
	 * the closed receipt's details.
	 */
	ClosedReceiptInfo printCorrectionReceipt(BigDecimal amount, ReceiptType receiptType,
	                                         CorrectionPaymentType paymentType, EnumVat vat,
	                                         CorrectionReason correctionReason, String correctionReasonText,
	                                         long documentNumber, String documentDate, TaxSystemCode taxSystem);
}
