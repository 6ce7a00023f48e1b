/*
 * Probes terminal protocols in turn until one passes a connection test. For each candidate,
 * testMode builds and starts a driver, installs it as the owner's driver, waits for READY and then
 * runs testConnection. On success the owner takes over the driver's mode and state stream. On
 * failure, error or timeout the driver is stopped and the next mode is tried, as long as the owner
 * is not idle.
 */
package driver;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.crestwavetech.multipos.Mode;
import com.crestwavetech.multipos.Result;
import com.crestwavetech.multipos.State;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.atomic.AtomicInteger;

class ProtocolSelector {

    /**
     * The first pass waits 1 s both for READY and for the test; nextTry raises timeoutMs to 10 s
     * for later passes. The field is volatile because io-thread callbacks read it.
     */
    private final long minTimeoutMs = SECONDS.toMillis(1);
    private final long maxTimeoutMs = SECONDS.toMillis(10);
    private volatile long timeoutMs = minTimeoutMs;
    private Mode currentMode = Mode.AUTO;
    private MultiPosDriver driver;
    private final AtomicInteger tryCount = new AtomicInteger(0);
    private Disposable pollDisposable;

    ProtocolSelector(MultiPosDriver driver) {
        this.driver = driver;
    }

    private boolean nextTry() {
        // tryCount starts at 1, so a second and a third pass are allowed; the third arrival at
        // LAN4GATE ends selection with no driver chosen.
        if (tryCount.get() > 2) {
            logging.ConsoleLogger.tag("ProtocolSelector").error("No terminal found");
            return false;
        }
        logging.ConsoleLogger.tag("ProtocolSelector").info("TRY %s", tryCount.incrementAndGet());
        timeoutMs = maxTimeoutMs;
        return true;
    }

    void startSelection() {
        logging.ConsoleLogger.tag("ProtocolSelector").info("startSelection");
        tryCount.set(1);
        tryNextMode();
    }

    void startSelectionWithCallback(SelectionCallback callback) {
        logging.ConsoleLogger.tag("ProtocolSelector").info("startSelection with callback");
        tryCount.set(1);
        tryNextMode();
    }

    void stopSelection() {
        logging.ConsoleLogger.tag("ProtocolSelector").info("stopSelection");
        pollDisposable.dispose();
    }

    private static boolean isNotReady(PosDriver posDriver, Long aLong) {
        return posDriver.getState() != State.READY;
    }

    private void onTestResult(Mode mode, PosDriver posDriver, SimpleTransactionResult result) {
        if (result.getResult() == Result.SUCCESS) {
            logging.ConsoleLogger.log("%s selected", mode);
            driver.observeDriverState(posDriver.observeState());
            // Storing the mode lets the owner's stopDriver stop this driver through its default
            // branch.
            driver.mode = mode;
            driver.updateState(State.READY);
        } else {
            logging.ConsoleLogger.log("%s testing failed", mode);
            posDriver.stop();
            if (!MultiPosDriver.idle) {
                tryNextMode();
            }
        }
    }

    private void onTestError(Mode mode, PosDriver posDriver, Throwable throwable) {
        logging.ConsoleLogger.log("Timeout or error in %s library", mode);
        posDriver.stop();
        if (!MultiPosDriver.idle) {
            tryNextMode();
        }
    }

    private void onConnectTimeout(Mode mode, PosDriver posDriver, Throwable throwable) {
        logging.ConsoleLogger.log("Connection timeout for %s library", mode);
        posDriver.stop();
        if (!MultiPosDriver.idle) {
            tryNextMode();
        }
    }

    private void onPollTick(PosDriver posDriver, Mode mode, Long aLong) {
        // Disposing the poll first means only the first READY tick starts a test. The test gets
        // its own timeout of the current timeoutMs.
        pollDisposable.dispose();
        Disposable d = posDriver.testConnection().timeout(timeoutMs, MILLISECONDS)
                .subscribeOn(Schedulers.io()).subscribe(
                        result -> onTestResult(mode, posDriver, (SimpleTransactionResult) result),
                        throwable -> onTestError(mode, posDriver, throwable));
        driver.disposables.add(d);
    }

    @SuppressWarnings("unchecked")
    private void testMode(Mode mode) {
        logging.ConsoleLogger.tag("ProtocolSelector").info("testPos %s, try %s", mode, tryCount);
        final PosDriver posDriver = DriverFactory.create(driver.getContext(), mode);
        // The candidate is installed before start so that the owner can stop it mid-probe.
        // Bluetooth takes precedence; otherwise the USB device is passed, even when it is null.
        driver.driver = posDriver;
        posDriver.setOptions(driver.getOptions());
        if (driver.getBluetoothDevice() != null) {
            posDriver.setBluetoothDevice(driver.getBluetoothDevice());
        } else {
            posDriver.setUsbDevice(driver.getUsbDevice());
        }
        posDriver.start();

        // skipWhile drops ticks until the driver reports READY. timeout measures the gap between
        // items, so if nothing passes the filter the stream errors after timeoutMs and
        // onConnectTimeout moves on.
        pollDisposable = Observable.interval(100, MILLISECONDS)
        .skipWhile(aLong -> isNotReady(posDriver, aLong))
        .timeout(timeoutMs, MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .subscribe(aLong -> onPollTick(posDriver, mode, aLong),
                throwable -> onConnectTimeout(mode, posDriver, throwable));
        driver.disposables.add(pollDisposable);
    }

    private void tryNextMode() {
        // Worked order: from AUTO, INGENICO and then SKYPOS are tested. From SKYPOS the code
        // recurses past SBERBANK and CASTLES to LAN4GATE, which counts a pass and restarts at
        // INGENICO. That gives three passes, the first with 1 s timeouts and the other two with 10
        // s.
        switch (currentMode) {
            case AUTO:
                currentMode = Mode.INGENICO;
                break;
            case INGENICO:
                currentMode = Mode.SKYPOS;
                break;
            case SKYPOS:
                currentMode = Mode.SBERBANK;
                tryNextMode();
                return;
            case SBERBANK:
                currentMode = Mode.CASTLES;
                tryNextMode();
                return;
            case CASTLES:
                currentMode = Mode.LAN4GATE;
                tryNextMode();
                return;
            case LAN4GATE:
                if (!nextTry()) {
                    return;
                }
                currentMode = Mode.INGENICO;
                break;
        }
        testMode(currentMode);
    }
}
