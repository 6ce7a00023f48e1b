/*
 * Turns terminal library responses and states into this package's result and State types. Both
 * convertResult overloads fill a new SimpleTransactionResult field by field. stateMapper exposes
 * state conversion as an untyped RxJava Function that both drivers use.
 */
package driver;

import com.crestwavetech.multipos.Result;
import com.crestwavetech.multipos.State;
import com.crestwavetech.multipos.Type;

import io.reactivex.functions.Function;

abstract class ResponseConverter {

    private static State convertState(com.crestwavetech.usbpos.State state) {
        // READY, RUNNING and PERMISSION_DENIED map by name; every other library state becomes
        // STOPPED.
        switch (state) {
            case READY: return State.READY;
            case RUNNING: return State.RUNNING;
            case PERMISSION_DENIED: return State.PERMISSION_DENIED;
            default: return State.STOPPED;
        }
    }

    static SimpleTransactionResult convertResult(com.crestwavetech.ingenicopos.h_2 response, Type type) {
        SimpleTransactionResult result = new SimpleTransactionResult(type);
        if (response.h()) {
            result.result = Result.SUCCESS;
        } else {
            result.result = Result.FAILED;
        }
        // statusCode is set only when e() is non-null, and Integer.parseInt throws
        // NumberFormatException for non-numeric text. responseCode keeps the raw string, null
        // included.
        if (response.e() != null) {
            result.statusCode = Integer.parseInt(response.e());
        }
        result.responseCode = response.e();
        result.authCode = response.d();
        result.transactionId = response.f();
        result.referenceNumber = response.b();
        result.amount = response.a();
        result.date = response.c();
        return result;
    }

    /**
     * Result is SUCCESS only when the terminal reports success. The two-digit response code is
     * also the numeric status code, so "00" gives 0.
     */
    static SimpleTransactionResult convertResult(skypos.SkyPosResult response, Type type) {
        SimpleTransactionResult result = new SimpleTransactionResult(type);
        result.result = response.isSuccess() ? Result.SUCCESS : Result.FAILED;
        if (response.getResponseCode() != null) {
            result.statusCode = Integer.parseInt(response.getResponseCode());
        }
        result.responseCode = response.getResponseCode();
        result.message = response.getMessage();
        result.authCode = response.getAuthCode();
        result.transactionId = response.getTransactionId();
        result.referenceNumber = response.getReferenceNumber();
        result.amount = response.getAmount();
        result.date = response.getDate();
        result.slip = response.getSlip();
        return result;
    }

    static Function stateMapper() {
        // The cast throws ClassCastException for any other input; getState in both drivers catches
        // it.
        return state -> convertState((com.crestwavetech.usbpos.State) state);
    }
}
