/*
 * Turns each public call into a TerminalTask that runs on one shared single-thread executor, and
 * the caller blocks on Future.get until it finishes, so tasks from any thread run one at a time in
 * the order they were submitted. Every task gets the same four collaborators created in the
 * constructor. Most tasks also get this facade as their progress listener, which passes their
 * messages on to the registered MessageListeners. Many public methods first run deferred work from
 * the stored status flags and end with flushPending. An exception while waiting on a main task
 * becomes a result with code -1 and is never thrown to the caller.
 */
package com.wellelia.paymentlibrary;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Фасад для работы с библиотекой.
 * Все задачи выполняются последовательно в отдельном потоке.
 */
public class PaymentFacade implements ProgressListener
{
    /**
     * Соединение с ПИН-падом.
     */
    private PaymentPinpadController pinpadConnection;

    /**
     * Хранилище состояния.
     */
    private TransactionDatabase deviceStore;

    /**
     * Сервис для работы с сетью.
     */
    private HttpService httpService;

    /**
     * Исполнитель задач в отдельном потоке.
     */
    private ExecutorService executor;

    /**
     * Коллекция потребителей статуса в рамках фасада.
     */
    private List listeners = new CopyOnWriteArrayList();

    /**
     * Хранилище настроек.
     */
    private LocalStateStore settingsStore;

    /**
     * Контекст приложения.
     */
    private Context context;

    /**
     * Конструктор класса.
     *
     * @param context        Контекст приложения.
     * @param pinpadProtocol Протокол подключения к терминалу.
     */
    public PaymentFacade(Context context, PLPinpadConnectionType pinpadProtocol)
    {
        // These objects are created once and shared by every task this facade submits, so state
        // such as the pinpad connection carries over between calls; building HttpService also
        // tries to register the Conscrypt provider at top priority.
        this.pinpadConnection = new PaymentPinpadController(context, pinpadProtocol);
        this.settingsStore = new LocalStateStore(context);
        this.deviceStore = new TransactionDatabase(context);
        this.httpService = new HttpService();
        // A single worker thread serialises all tasks, including the helper tasks submitted by
        // updateStatusFlags and flushPending, so a public call also waits behind tasks queued by
        // other threads.
        this.executor = Executors.newSingleThreadExecutor();
        this.context = context;

        // Opening the local database is best effort: a NoClassDefFoundError or any Exception is
        // ignored so the facade is still built, and the opened object is not kept in a field.
        try {
            LocalDatabase db = new LocalDatabase(context, this.deviceStore);
            db.open();
        } catch (NoClassDefFoundError ex) {
        } catch (Exception ex) {
        }
    }

    /**
     * Возвращает результат прерванной операции.
     *
     * @return Результат с кодом ошибки -1.
     */
    private PaymentResult createInterruptedResult()
    {
        // Used whenever Future.get throws, for example an ExecutionException from the task or an
        // InterruptedException in the waiting thread; the value -1 is also what
        // TerminalTask.markDone sets when a task ends without a code, so a caller cannot tell
        // these cases apart by code alone.
        PaymentResult result = new PaymentResult();
        result.code = -1;
        result.message = "Выполнение операции прервано";
        return result;
    }

    /**
     * Выполняет задачу CancelLastPayment и переносит в результат данные запроса.
     *
     * @param request Запрос.
     * @return Результат выполнения задачи.
     */
    private PaymentResult executeRequest(PaymentRequest request)
    {
        PaymentResult result;

        // The task's request field is left unset here; the request is only used afterwards to fill
        // in the result.
        TerminalTask task = new CancelLastPayment();
        task.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
        task.addProgressListener(this);

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            // Blocks the caller until the worker thread finishes TerminalTask.call, which returns
            // only after the task has called markDone.
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        // Runs for both a real and an interrupted result, so the caller always gets the request
        // details echoed back; rrn goes to referenceNumber, cardMask to maskedNumber and
        // cardHolder to cardholderName.
        result.operationType = request.operationType;
        result.terminalNumber = request.terminalNumber;
        result.authCode = request.authCode;
        result.referenceNumber = request.rrn;
        result.traceNumber = request.traceNumber;
        result.maskedNumber = request.cardMask;
        result.cardholderName = request.cardHolder;
        result.bankCode = request.bankCode;
        return result;
    }

    /**
     * Выполняет задачу ShiftCloseTask, игнорируя её результат и ошибки.
     */
    private void flushPending()
    {
        try {
            // No progress listener is attached, so this task's messages never reach facade
            // listeners, and any exception or non-zero code is discarded.
            TerminalTask task = new ShiftCloseTask();
            task.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
            Future<PaymentResult> delegate = this.executor.submit(task);
            // Waiting here means the public method that called this returns only after the task
            // has finished.
            delegate.get();
        } catch (Exception ex) {
        }
    }

    /**
     * Проверка статуса устройства.
     *
     * @return Результат операции.
     */
    private PaymentResult checkDeviceStatus()
    {
        PaymentResult result;

        // refund and confirmWithCode use this as a gate and return its result unchanged when the
        // code is non-zero.
        TerminalTask task = new ContainerDownloadTask();
        task.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
        task.addProgressListener(this);

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        return result;
    }

    /**
     * Выполняет отложенные задачи по флагам состояния (бит 1 - загрузка настроек, бит 2 - синхронизация)
     * и сбрасывает флаги успешно выполненных задач.
     */
    private void updateStatusFlags()
    {
        // Bit 1 (value 1) asks for a settings load and bit 2 (value 2) for a data sync. A null or
        // zero value skips all work, including the save. Example: flags 3 run both tasks in turn;
        // if only the load returns code 0, the flags become 2 and are saved. Any higher bits are
        // kept as they are.
        TerminalConfig configuration = this.settingsStore.loadSettings();
        Integer statusFlags = configuration.statusFlags;

        if (null != statusFlags) {
            if (0 != statusFlags) {
                boolean pullParams = (statusFlags & 1) == 1;
                boolean sync = (statusFlags & 2) == 2;

                if (pullParams) {
                    TerminalTask configLoader = new SettingsLoader();
                    configLoader.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
                    configLoader.addProgressListener(this);
                    // An empty PaymentRequest is supplied here, whereas confirmWithCode passes a
                    // code to the same task class.
                    configLoader.request = new PaymentRequest();
                    Future<PaymentResult> configDelegate = this.executor.submit(configLoader);

                    PaymentResult result = null;

                    try {
                        result = configDelegate.get();
                    } catch (Exception ex) {
                    }

                    // Only code 0 clears the bit; a null result from a failed wait, or any other
                    // code, leaves it set, so the load is tried again on the next call that runs
                    // this method.
                    if (null != result && null != result.code && result.code == 0) {
                        statusFlags &= ~1;
                    }
                }

                if (sync) {
                    TerminalTask syncLoader = new DataSyncTask();
                    syncLoader.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
                    syncLoader.addProgressListener(this);
                    // This starts only after the settings load has been awaited, so the two tasks
                    // never overlap.
                    Future<PaymentResult> syncDelegate = this.executor.submit(syncLoader);

                    PaymentResult result = null;

                    try {
                        result = syncDelegate.get();
                    } catch (Exception ex) {
                    }

                    if (null != result && null != result.code && result.code == 0) {
                        statusFlags &= ~2;
                    }
                }

                // The settings are saved even when no bit was cleared, and a failed save is
                // ignored without notice.
                configuration.statusFlags = statusFlags;

                try {
                    this.settingsStore.saveSettings(configuration);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Передаёт сообщение всем потребителям статуса.
     *
     * @see ProgressListener
     */
    @Override
    public void onMessage(String message)
    {
        // The list is copy-on-write. Adding or removing a listener while a message is being
        // relayed does not affect the snapshot being iterated.
        Iterator iterator = this.listeners.iterator();

        // Task progress messages arrive here on the worker thread, so listeners run on that
        // thread, and an exception thrown by a listener propagates back into the task that
        // reported progress.
        while (iterator.hasNext()) {
            MessageListener element = (MessageListener) iterator.next();
            element.onMessage(message);
        }
    }

    /**
     * Добавляет потребителя статуса в рамках фасада.
     *
     * @param listener Потребитель статуса.
     * @see MessageListener
     */
    public void addListener(MessageListener listener)
    {
        // Duplicates are allowed: a listener added twice receives each message twice.
        this.listeners.add(listener);
    }

    /**
     * Выполняет задачу OpenDayTask.
     *
     * @return Результат операции.
     */
    public PaymentResult purchase()
    {
        PaymentResult result;
        // Deferred flag work runs first, so its progress messages reach listeners before those of
        // OpenDayTask.
        this.updateStatusFlags();

        TerminalTask task = new OpenDayTask();
        task.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
        task.addProgressListener(this);

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        // flushPending runs whatever the main result, including the interrupted -1 case.
        this.flushPending();
        return result;
    }

    /**
     * Разорвать соединение с терминалом.
     */
    public void disconnect()
    {
        // Runs on the caller's thread, not the executor, so it can run while a task is still using
        // the connection.
        this.pinpadConnection.disconnect();
    }

    /**
     * Проверяет статус устройства и при успехе выполняет задачу FetchPairsTask.
     *
     * @return Результат операции.
     */
    public PaymentResult refund()
    {
        PaymentResult result;
        // Any non-zero code from the status check, including -1, is returned unchanged and
        // FetchPairsTask is not submitted; this method runs neither updateStatusFlags nor
        // flushPending.
        PaymentResult checkResult = this.checkDeviceStatus();

        if (checkResult.code != 0) {
            return checkResult;
        }

        TerminalTask task = new FetchPairsTask();
        task.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
        task.addProgressListener(this);

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        return result;
    }

    /**
     * Выполняет задачу TerminalVersionTask.
     *
     * @return Результат операции.
     */
    public PaymentResult reconcile()
    {
        PaymentResult result;

        // Unlike most public methods, this one skips both the deferred flag work and flushPending.
        TerminalTask task = new TerminalVersionTask();
        task.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
        task.addProgressListener(this);

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        return result;
    }

    /**
     * Возвращает отчет, в котором оставлен только первый элемент и нет текста отчета.
     *
     * @return Отчет.
     */
    public PaymentResult getTrimmedReport()
    {
        // Builds on getReport, so HistoryTask and flushPending have both already run.
        PaymentResult result = this.getReport();

        // Only element 0 is kept, in a new mutable list; for example, three operations become one.
        // A null or empty list is left as it is, while slip is always cleared.
        if (null != result.operations && result.operations.size() > 0) {
            result.operations = new ArrayList(Collections.singletonList(result.operations.get(0)));
        }

        result.slip = null;
        return result;
    }

    /**
     * Получение отчета.
     *
     * @return Отчет.
     */
    public PaymentResult getReport()
    {
        PaymentResult result;

        // HistoryTask gets no request, and no flag work runs before it.
        TerminalTask task = new HistoryTask();
        task.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
        task.addProgressListener(this);

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        this.flushPending();
        return result;
    }

    /**
     * Оплата.
     *
     * @param amount                   Сумма.
     * @param terminalAmountCalculator Вычисление суммы.
     * @param operationType            Тип операции.
     * @param terminalNumber           Номер терминала.
     * @param authCode                 Код авторизации.
     * @param rrn                      RRN.
     * @param traceNumber              Номер трассировки.
     * @param cardMask                 Маска карты.
     * @param cardHolder               Держатель карты.
     * @param bankCode                 Код банка.
     * @param tlv                      TLV-объект.
     * @return Результат операции.
     */
    public PaymentResult payWithDetails(double amount, AmountCalculator terminalAmountCalculator, String operationType, String terminalNumber, String authCode, String rrn, String traceNumber, String cardMask, String cardHolder, String bankCode, String tlv)
    {
        // Deferred flag work runs before the request is built or any task is submitted.
        this.updateStatusFlags();

        PaymentResult paymentResult;

        // The pattern "0.00" with English symbols always gives two decimals, a dot and no
        // grouping, for example 1234.5 becomes "1234.50" and -3 becomes "-3.00".
        DecimalFormat formatter = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH));
        PaymentRequest request = new PaymentRequest();
        request.amount = formatter.format(amount);
        request.operationType = operationType;
        request.terminalNumber = terminalNumber;
        request.authCode = authCode;
        request.rrn = rrn;
        request.traceNumber = traceNumber;
        request.cardMask = cardMask;
        request.cardHolder = cardHolder;
        request.bankCode = bankCode;
        request.tlv = tlv;

        // CancelLastPayment runs before the payment; a non-zero code stops here after flushPending
        // and returns that result, which carries the request details.
        PaymentResult result = this.executeRequest(request);

        if (result.code != 0) {
            this.flushPending();
            return result;
        }

        // PaymentPresenter receives the request and the calculator through init instead of
        // setDependencies; the calculator is null when pay was given a null URL.
        PaymentPresenter task = new PaymentPresenter();
        task.init(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore, request, terminalAmountCalculator);
        task.addProgressListener(this);

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            paymentResult = delegate.get();
        } catch (Exception ex) {
            paymentResult = this.createInterruptedResult();
        }

        // CancelLastPayment runs again after the payment, whatever the payment result; its result
        // is discarded and only the payment result is returned.
        this.executeRequest(request);
        this.flushPending();
        return paymentResult;
    }

    /**
     * Оплата с вычислением суммы по указанному адресу.
     *
     * @param amount                      Сумма.
     * @param terminalAmountCalculatorUrl Адрес вычисления суммы или null.
     * @param operationType               Тип операции.
     * @param terminalNumber              Номер терминала.
     * @param authCode                    Код авторизации.
     * @param rrn                         RRN.
     * @param traceNumber                 Номер трассировки.
     * @param cardMask                    Маска карты.
     * @param cardHolder                  Держатель карты.
     * @param bankCode                    Код банка.
     * @param tlv                         TLV-объект.
     * @return Результат операции.
     */
    public PaymentResult pay(double amount, String terminalAmountCalculatorUrl, String operationType, String terminalNumber, String authCode, String rrn, String traceNumber, String cardMask, String cardHolder, String bankCode, String tlv)
    {
        AmountCalculator calculator = null;

        if (null != terminalAmountCalculatorUrl) {
            // A null URL leaves the calculator null, and it is passed on to payWithDetails as
            // null.
            calculator = new RecalculationClient(this.httpService, terminalAmountCalculatorUrl);
        }

        return this.payWithDetails(amount, calculator, operationType, terminalNumber, authCode, rrn, traceNumber, cardMask, cardHolder, bankCode, tlv);
    }

    /**
     * Получить баланс.
     *
     * @return Результат операции.
     */
    public PaymentResult getBalance()
    {
        PaymentResult result;
        this.updateStatusFlags();

        // The task's request field is not set here, unlike in preauthorize, which uses the same
        // task class with an amount.
        TerminalTask task = new TotalsReconciliationTask();
        task.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
        task.addProgressListener(this);

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        this.flushPending();
        return result;
    }

    /**
     * Выполняет задачу TotalsReconciliationTask с указанной суммой.
     *
     * @param amount Сумма.
     * @return Результат операции.
     */
    public PaymentResult preauthorize(double amount)
    {
        PaymentResult result;

        this.updateStatusFlags();

        // This is the same two-decimal formatting as in payWithDetails, for example 10 becomes
        // "10.00".
        DecimalFormat formatter = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH));
        PaymentRequest request = new PaymentRequest();
        request.amount = formatter.format(amount);

        TerminalTask task = new TotalsReconciliationTask();
        task.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
        task.addProgressListener(this);
        // The request carries only the amount; all other request fields keep their defaults.
        task.request = request;

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        this.flushPending();
        return result;
    }

    /**
     * Авторизация.
     *
     * @param amount Сумма.
     * @return Результат операции.
     */
    public PaymentResult authorize(double amount)
    {
        PaymentResult result;
        this.updateStatusFlags();

        DecimalFormat formatter = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH));
        PaymentRequest request = new PaymentRequest();
        request.amount = formatter.format(amount);

        // This is the same CancelLastPayment gate as in payWithDetails. Because the request holds
        // only an amount, the fields copied onto the result are the request's defaults.
        result = this.executeRequest(request);

        if (result.code != 0) {
            this.flushPending();
            return result;
        }

        // PaymentProcessor gets its collaborators and the request through initialize rather than
        // setDependencies.
        PaymentProcessor task = new PaymentProcessor();
        task.initialize(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore, request);
        task.addProgressListener(this);

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        // The post-payment CancelLastPayment result is discarded, so the returned result comes
        // from PaymentProcessor, or is -1 if waiting failed.
        this.executeRequest(request);
        this.flushPending();
        return result;
    }

    /**
     * Удаляет потребителя статуса в рамках фасада.
     *
     * @param listener Потребитель статуса.
     */
    public void removeListener(MessageListener listener)
    {
        // CopyOnWriteArrayList.remove drops only the first match, so a listener added twice must
        // be removed twice.
        this.listeners.remove(listener);
    }

    /**
     * Передает учетные данные.
     *
     * @param login    Логин.
     * @param password Пароль.
     * @return Результат операции.
     */
    public PaymentResult sendCredentials(String login, String password)
    {
        PaymentResult result;

        this.updateStatusFlags();

        // The login and password travel only inside this request object; the facade keeps no copy
        // in its fields.
        PaymentRequest request = new PaymentRequest();
        request.login = login;
        request.password = password;

        // BankPayment is wired through setup, which takes the request together with the
        // collaborators.
        BankPayment task = new BankPayment();
        task.setup(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore, request);
        task.addProgressListener(this);

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        this.flushPending();
        return result;
    }

    /**
     * Выполняет задачу ConnectionCheckTask.
     *
     * @return Результат операции.
     */
    public PaymentResult settle()
    {
        PaymentResult result;

        this.updateStatusFlags();

        // ConnectionCheckTask runs with no request, between the deferred flag work and
        // flushPending.
        TerminalTask task = new ConnectionCheckTask();
        task.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
        task.addProgressListener(this);

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        this.flushPending();
        return result;
    }

    /**
     * Получить информацию об устройстве.
     *
     * @return Результат операции.
     */
    public PaymentResult getDeviceInfo()
    {
        PaymentResult result;

        // This is the only task given the application context, through its context field; neither
        // flag work nor flushPending runs around it.
        FirmwareUpdateTask task = new FirmwareUpdateTask();
        task.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
        task.addProgressListener(this);
        task.context = this.context;

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        return result;
    }

    /**
     * Проверяет статус устройства и при успехе выполняет загрузку настроек с указанным кодом.
     *
     * @param returnCode Код.
     * @return Результат операции.
     */
    public PaymentResult confirmWithCode(String returnCode)
    {
        PaymentResult result;

        // If the status check fails, its result is returned and no settings load or flag work
        // happens.
        PaymentResult checkResult = this.checkDeviceStatus();

        if (checkResult.code != 0) {
            return checkResult;
        }

        PaymentRequest request = new PaymentRequest();
        // The code is placed in the request's login field.
        request.login = returnCode;

        TerminalTask task = new SettingsLoader();
        task.setDependencies(this.pinpadConnection, this.settingsStore, this.httpService, this.deviceStore);
        task.addProgressListener(this);
        task.request = request;

        Future<PaymentResult> delegate = this.executor.submit(task);

        try {
            result = delegate.get();
        } catch (Exception ex) {
            result = this.createInterruptedResult();
        }

        // Flag work runs after the load here, so a pending bit 1 makes SettingsLoader run a second
        // time, now with an empty request.
        this.updateStatusFlags();
        this.flushPending();
        return result;
    }
}
