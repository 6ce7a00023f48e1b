package driver;

import com.crestwavetech.multipos.Type;

public class SimpleTransactionResult extends TransactionResult {

    /**
     * Package-private, so result objects are created only inside this package.
     */
    SimpleTransactionResult(Type type) {
        super(type);
    }
}
