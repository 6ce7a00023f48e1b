// Stand-in for com.crestwavetech.ingenicopos.e_2, the device object of the CrestWave Ingenico USB
// terminal library (obfuscated names kept, since the driver calls them). It behaves like a
// terminal that approves every operation once it is started on a USB device.
package com.crestwavetech.ingenicopos;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.crestwavetech.usbpos.State;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.BehaviorSubject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * e(context) creates the device; n sets the USB device, o starts and p stops it. q tests the link,
 * m pays, d closes the day and h cancels the running operation. f and g give the transport state.
 */
public class e_2 {

    /**
     * How long the simulated terminal takes to process a payment, in milliseconds.
     */
    private static final long PROCESSING_MS = 300;

    private final BehaviorSubject<State> states = BehaviorSubject.createDefault(State.STOPPED);
    private final AtomicLong sequence = new AtomicLong(System.currentTimeMillis() % 1000000L);
    private volatile UsbDevice device;
    private volatile boolean cancelled;

    private e_2() {
    }

    /**
     * The simulated terminal needs nothing from the context.
     */
    public static e_2 e(Context context) {
        return new e_2();
    }

    public void n(UsbDevice device) {
        this.device = device;
    }

    /**
     * Starts the link. Without a USB device the terminal cannot be reached and stays stopped.
     */
    public void o() {
        if (device == null) {
            states.onNext(State.STOPPED);
            return;
        }
        states.onNext(State.RUNNING);
        states.onNext(State.READY);
    }

    public void p() {
        states.onNext(State.STOPPED);
    }

    public State f() {
        return states.getValue();
    }

    public Observable<State> g() {
        return states;
    }

    public void h() {
        cancelled = true;
    }

    public Single<h_2> q() {
        return Single.fromCallable(() -> f() == State.READY
                ? response(true, "00", null, null)
                : response(false, "99", null, null));
    }

    public Single<h_2> m(final BigDecimal amount) {
        return Single.fromCallable(() -> pay(amount));
    }

    public Single<h_2> d() {
        return Single.fromCallable(() -> f() == State.READY
                ? response(true, "00", null, null)
                : response(false, "99", null, null));
    }

    private h_2 pay(BigDecimal amount) throws InterruptedException {
        if (f() != State.READY) {
            return response(false, "99", null, amount);
        }
        cancelled = false;
        Thread.sleep(PROCESSING_MS);
        if (cancelled) {
            // Cancelled at the terminal: declined with the "operation cancelled" code.
            return response(false, "17", null, amount);
        }
        long number = sequence.incrementAndGet();
        return response(true, "00", String.format(Locale.ROOT, "%06d", number % 1000000L), amount);
    }

    private h_2 response(boolean success, String code, String authCode, BigDecimal amount) {
        long number = sequence.incrementAndGet();
        String transactionId = success && authCode != null ? String.valueOf(number) : null;
        String rrn = success && authCode != null ? String.format(Locale.ROOT, "%012d", number) : null;
        return new h_2(success, code, authCode, transactionId, rrn, amount, new Date());
    }
}
