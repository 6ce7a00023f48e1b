package com.wellelia.paymentlibrary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Задача для обеспечения функциональности терминала.
 */
abstract class TerminalTask implements Callable
{
    /**
     * Соединение с ПИН-падом.
     */
    PaymentPinpadController pinpadConnection;

    /**
     * Хранилище настроек.
     */
    LocalStateStore settingsStore;

    /**
     * Запрос.
     */
    PaymentRequest request;

    /**
     * Результат операции.
     */
    PaymentResult result;

    /**
     * Сервис для работы с сетью.
     */
    HttpService httpService;

    /**
     * Хранилище состояния.
     */
    TransactionDatabase deviceStore;

    /**
     * Коллекция потребителей статуса в рамках задачи.
     */
    private List progressListeners = new ArrayList();

    /**
     * Признак завершения операции.
     */
    private volatile CountDownLatch doneLatch;

    /**
     * Добавляет потребителя статуса в рамках задачи.
     *
     * @param listener Потребитель статуса.
     */
    public void addProgressListener(ProgressListener listener)
    {
        this.progressListeners.add(listener);
    }

    /**
     * Запускает задачу и ожидает её завершения через {@link #markDone()}.
     *
     * @return Результат операции.
     */
    @Override
    public PaymentResult call()
    {
        // A null errorCode marks the result as not yet decided, which markDone relies on.
        this.result = new PaymentResult();
        this.result.code = null;
        // The latch must exist before execute runs, because execute may call markDone
        // synchronously. volatile lets markDone on another thread see this latch.
        this.doneLatch = new CountDownLatch(1);
        // execute must eventually lead to markDone. Otherwise this call never returns and the
        // single-thread executor blocks every later task.
        this.execute();

        try
        {
            this.doneLatch.await();
        }
        catch (InterruptedException e)
        {
            // The InterruptedException is rethrown unwrapped. Future.get reports it as an
            // ExecutionException, which the facade turns into a -1 result.
            throw TerminalTask.<RuntimeException>sneakyThrow(e);
        }

        return this.result;
    }

    /**
     * Устанавливает зависимости, необходимые для выполнения операции.
     *
     * @param pinpadConnection Соединение с ПИН-падом.
     * @param settingsStore    Хранилище настроек.
     * @param httpService      Сервис для работы с сетью.
     * @param deviceStore      Хранилище состояния.
     */
    void setDependencies(PaymentPinpadController pinpadConnection, LocalStateStore settingsStore, HttpService httpService, TransactionDatabase deviceStore)
    {
        this.pinpadConnection = pinpadConnection;
        this.settingsStore = settingsStore;
        this.httpService = httpService;
        this.deviceStore = deviceStore;
    }

    /**
     * Требуется ли первоначальная инициализация терминала.
     *
     * @return Требуется ли первоначальная инициализация терминала.
     */
    boolean needsInit()
    {
        // Without a settings store the terminal always counts as needing initialization.
        if (null == this.settingsStore)
        {
            return true;
        }

        TerminalConfig configuration = this.settingsStore.loadSettings();

        // All three values must be non-null. Empty strings count as present.
        if ((null != configuration) && (null != configuration.terminalId) && (null != configuration.merchantId) && (null != configuration.serverUrl))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Завершает задачу; без кода ошибки результат получает код -1.
     */
    void markDone()
    {
        // Valid only after call has started; before that, result and the latch are null.
        if (null == this.result.code)
        {
            this.result.code = -1;
        }

        // Calls beyond the first have no effect on the latch.
        this.doneLatch.countDown();
    }

    /**
     * Выполняет задачу.
     */
    public void execute()
    {
    }

    /**
     * Передаёт информацию о статусе выполнения операции потребителям.
     *
     * @param message Сообщение.
     * @see ProgressListener
     */
    void notifyProgress(String message)
    {
        // Listeners must not be added during a notification, or the iteration throws
        // ConcurrentModificationException.
        Iterator iterator = this.progressListeners.iterator();

        while (iterator.hasNext())
        {
            ProgressListener element = (ProgressListener) iterator.next();
            element.onMessage(message);
        }
    }

    /**
     * Проверяет значения полей на заполненность и пытается подключиться к терминалу.
     *
     * @return true, если операцию выполнить нельзя.
     */
    boolean ensureTerminalReady()
    {
        // The return value is inverted: true means the operation must not run, with the reason in
        // errorMessage.
        if (null != this.settingsStore && null != this.pinpadConnection && null != this.httpService)
        {
            
            // The root check comes before any connection attempt.
            if (this.settingsStore.isDeviceRooted())
            {
                this.result.message = "Устройство имеет root доступ";
                return true;
            }
            
            if (this.pinpadConnection.isConnected() == false)
            {
                this.notifyProgress("Подключение к терминалу...");
                // Only one connection attempt is made per check.
                this.pinpadConnection.connect();
            }

            if (this.pinpadConnection.isConnected() == false)
            {
                this.result.message = "Не удалось подключиться к терминалу";
                return true;
            }
        }
        else
        {
            // A missing dependency yields an empty message rather than a description.
            this.result.message = "";
            return true;
        }

        return false;
    }

    /**
     * Пробрасывает проверяемое исключение без объявления в сигнатуре.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked. With T inferred as RuntimeException, the checked exception
        // escapes without being declared. The method never returns.
        throw (T) thrown;
    }
}
