package builder;

import java.math.BigDecimal;

/**
 * One line of a Salut order: its quantity and the details of what is sold.
 */
public class ReceiptItemBuilder {

    private BigDecimal quantity;
    private ItemDetailsBuilder details;

    public ReceiptItemBuilder quantity(BigDecimal quantity) {
        this.quantity = quantity;
        return this;
    }

    public ReceiptItemBuilder details(ItemDetailsBuilder details) {
        this.details = details;
        return this;
    }
}
