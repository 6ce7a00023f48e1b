package driver;

import com.crestwavetech.multipos.Result;
import com.crestwavetech.multipos.State;
import com.crestwavetech.multipos.Type;

import io.reactivex.functions.Function;

abstract class ResponseConverter {

    private static State convertState(com.crestwavetech.usbpos.State state) {
        switch (state) {
            case READY: return State.READY;
            case RUNNING: return State.RUNNING;
            case PERMISSION_DENIED: return State.PERMISSION_DENIED;
            // Any other library state, including ones added later, is reported as STOPPED.
            default: return State.STOPPED;
        }
    }

    /**
     * Result is SUCCESS only when h() returns true; every other field is copied as is and may be
     * null.
     */
    static SimpleTransactionResult convertResult(com.crestwavetech.ingenicopos.h_2 response, Type type) {
        SimpleTransactionResult result = new SimpleTransactionResult(type);
        if (response.h()) {
            result.result = Result.SUCCESS;
        } else {
            result.result = Result.FAILED;
        }
        // statusCode stays null when e() is null. A non-numeric value makes parseInt throw
        // NumberFormatException to the caller.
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

    static Function stateMapper() {
        return state -> convertState((com.crestwavetech.usbpos.State) state);
    }
}
