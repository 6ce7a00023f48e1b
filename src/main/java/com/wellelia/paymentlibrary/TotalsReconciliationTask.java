/*
 * Runs a totals reconciliation. It gets the local operation history from a HistoryTask, derives
 * the terminal total, posts it as a type-520 request and compares it with the total in the host
 * reply. The parsed reply updates the stored TerminalConfig before the receipt and totals are
 * written into result. Every exit path calls markDone.
 */
package com.wellelia.paymentlibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class TotalsReconciliationTask extends TerminalTask {
  TerminalConfig terminal;

  /**
   * Takes the host total from index 2 of the unpacked reply; a shorter reply or a non-Double value
   * raises an exception.
   */
  private double getAmount(byte[] data) throws Exception {
    Object[] response = ReceiptFormatter.unpackArray(data);
    if (response == null || response.length < 3 || response[2].getClass() != Double.class) {
      throw new Exception("Некорректный ответ со стороны сервера");
    }
    return (Double)response[2];
  }

  /**
   * Returns the text at index 1 only for a reply of exactly two elements; any other shape yields
   * null.
   */
  private String getMessageFromResponse(byte[] data) throws IOException {
    Object[] response = ReceiptFormatter.unpackArray(data);
    if (response != null && response.length == 2 && response[1].getClass() == String.class) {
      return (String)response[1];
    }
    return null;
  }

  private Integer getResultCode(byte[] data) throws Exception {
    Object[] response = ReceiptFormatter.unpackArray(data);
    if (response == null || response.length < 2 || response[0].getClass() != Integer.class) {
      throw new Exception("Некорректный ответ со стороны сервера");
    }
    return (Integer)response[0];
  }

  /**
   * The transaction id is at index 18, so a reply with fewer than 19 elements yields null and the
   * stored batch number is left unchanged.
   */
  private Integer getTransactionId(byte[] data) throws IOException {
    Object[] response = ReceiptFormatter.unpackArray(data);
    if (response != null && response.length >= 19 && response[18].getClass() == Integer.class) {
      return (Integer)response[18];
    }
    return null;
  }

  private byte[] sendAmountRequest(double amount) throws Exception {
    TerminalConfig terminal = settingsStore.getTerminalConfig();
    byte[] key = terminal.clientKey;
    byte[] encryptedPassword = settingsStore.secretKey;
    // Stays empty when decrypt returns null; any decryption exception is replaced by a single
    // generic error.
    String password = "";
    try {
      byte[] p = pinpadConnection.decrypt(encryptedPassword);
      if (p != null) {
        password = new String(p);
      }
    }
    catch (Exception e) {
      throw new Exception("Ошибка расшифровки PKCS12 контейнера");
    }
    Object[] parameters = new Object[] {
      520,
      0,
      new byte[] {},
      terminal.terminalId,
      terminal.merchantId,
      amount, new byte[] {},
      "",
      pinpadConnection.readStatus(),
      "",
      new byte[0],
      0
    };
    byte[] data = ReceiptFormatter.packArray(parameters, false);
    try {
      // Posts with the terminal's client key and the decrypted password. Any transport error
      // becomes one generic message, which execute copies into result.message.
      return super.httpService.post("https://203.0.113.10:48080", data, HttpService.formContentType, key, password);
    } catch (Exception e) {
      throw new Exception("Ошибка отправки запроса");
    }
  }

  // Only operations with status 0 are counted: 200 and 420 add, 220 and 400 subtract.
  private double sumOperations(ArrayList<HistoryEntry> history) {
    double customTotal = 0.0;
    for (HistoryEntry he : history) {
      if (he.status == null || Integer.parseInt(he.status) != 0) {
        continue;
      }
      double value = 0.0;
      try {
        // An unparsable amount counts as 0.0. For example, completed entries 200:100, 420:50 and
        // 400:30 give 100 + 50 − 30 = 120.0.
        value = Double.parseDouble(he.amount);
      }
      catch (Exception e) {
      }
      if (he.type.intValue() == 200 || he.type.intValue() == 420) {
        customTotal += value;
      }
      else if (he.type.intValue() == 220 || he.type.intValue() == 400) {
        customTotal -= value;
      }
    }
    return customTotal;
  }

  @Override
  public void execute() {
    double amount;
    double recon = 0.0;
    Date reconTime;
    super.execute();
    if (ensureTerminalReady()) {
      markDone();
      return;
    }
    if (needsInit()) {
      result.message = "Необходимо обновить настройки терминала";
      markDone();
      return;
    }
    notifyProgress("Отправка запроса сверки итогов...");
    TerminalTask tt = new HistoryTask();
    tt.setDependencies(pinpadConnection, settingsStore, httpService, deviceStore);
    ExecutorService executor = Executors.newSingleThreadExecutor();
    // The history task runs on a new single-thread executor. shutdown still lets it finish, and
    // get blocks until its PaymentResult is ready or the call fails.
    Future future = executor.submit(tt);
    executor.shutdown();
    PaymentResult opResult = null;
    try {
      opResult = (PaymentResult)future.get();
    }
    catch (Exception e) {
    }
    if (opResult == null) {
      result.message = "Operation was interrupted";
      markDone();
      return;
    }
    if (opResult.code.intValue() != 0) {
      result.code = opResult.code;
      result.message = opResult.message;
      markDone();
      return;
    }
    // An explicit request amount overrides the history sum. A malformed value stops the task
    // before any request is sent.
    if (request != null && request.amount != null) {
      try {
        amount = Double.parseDouble(request.amount);
      }
      catch (Exception e) {
        result.message = "Неверный формат";
        markDone();
        return;
      }
    }
    else {
      amount = sumOperations(opResult.operations);
    }
    reconTime = new Date();
    byte[] recvData = null;
    try {
      recvData = sendAmountRequest(amount);
    }
    catch (Exception e) {
      result.message = e.getLocalizedMessage();
      markDone();
      return;
    }
    // The reads run in order, so the first failure skips the rest. A bad result code keeps tResult
    // at -1, and a bad amount leaves recon at 0.0 and transactionId null.
    Integer tResult = -1;
    String resultMessage = "";
    Integer transactionId = null;

    terminal = settingsStore.getTerminalConfig();

    try {
      tResult = getResultCode(recvData);
      resultMessage = getMessageFromResponse(recvData);
      recon = getAmount(recvData);
      transactionId = getTransactionId(recvData);
    }
    catch (Exception e) {
    }
    try {
      // The batch number is replaced only when the reply carries a transaction id that differs
      // from the stored one.
      if (transactionId != null && (terminal.batchNumber == null || !terminal.batchNumber.equals(transactionId))) {
        terminal.batchNumber = transactionId;
      }
      terminal.lastOperationType = 520;
      terminal.lastResultCode = tResult;
      terminal.lastRequestDate = reconTime;
      settingsStore.saveTerminalConfig(terminal);
    }
    catch (Exception e) {
    }
    // On success the host total is set equal to the terminal total, so the difference is 0.
    if (tResult != 0) {
      if (resultMessage != null && resultMessage.length() > 0) {
        result.message = resultMessage;
      }
    }
    else {
      recon = amount;
    }
    try {
      result.slip = ReceiptFormatter.buildSettlementReceipt(opResult.operations, amount, recon, terminal.terminalId, terminal.merchantId,
          terminal.keyIds);
    }
    catch (Exception e) {
    }
    result.code = tResult;
    result.terminalTotal = amount;
    result.hostTotal = recon;
    // Host minus terminal: a terminal total of 1500.0 and a host total of 1400.0 give -100.0.
    result.totalsDifference = recon - amount;
    markDone();
  }
}
