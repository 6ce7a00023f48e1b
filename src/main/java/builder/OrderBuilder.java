/*
 * Collects the fields of one order through chained setters, each storing its argument and
 * returning the same builder, so calls may come in any order and a repeated call replaces the
 * earlier value. Lines accumulate separately through addItem.
 */
package builder;

import java.util.ArrayList;
import java.util.List;

/**
 * Order (receipt) for the Salut fiscal core's createOrder call, serialized as JSON: cashier,
 * operation and order type, tax system, buyer contact, place of settlement, the amounts paid in
 * each way in kopecks and the lines.
 */
public class OrderBuilder {

    /**
     * Text fields stay null until their setter is called.
     */
    private String cashier;
    private String cashierInn;
    private String operationType;
    private String orderType;
    private String taxSystem;
    private String customerContact;
    private String location;
    /**
     * Amounts are whole kopecks as longs; any amount never set stays 0. No setter checks the sign
     * or that the amounts add up to the lines, so a negative value is stored as given.
     */
    private long cash;
    private long nonCash;
    private long prepayment;
    private long postpayment;
    private long counterProvision;
    /**
     * The list starts empty, is never replaced, and keeps lines in the order addItem was called.
     */
    private List<ReceiptItemBuilder> items = new ArrayList<>();

    public OrderBuilder cashier(String cashier) {
        this.cashier = cashier;
        return this;
    }

    public OrderBuilder cashierInn(String cashierInn) {
        this.cashierInn = cashierInn;
        return this;
    }

    public OrderBuilder operationType(String operationType) {
        this.operationType = operationType;
        return this;
    }

    public OrderBuilder orderType(String orderType) {
        this.orderType = orderType;
        return this;
    }

    public OrderBuilder taxSystem(String taxSystem) {
        this.taxSystem = taxSystem;
        return this;
    }

    public OrderBuilder customerContact(String customerContact) {
        this.customerContact = customerContact;
        return this;
    }

    public OrderBuilder location(String location) {
        this.location = location;
        return this;
    }

    public OrderBuilder cash(long cash) {
        this.cash = cash;
        return this;
    }

    public OrderBuilder nonCash(long nonCash) {
        this.nonCash = nonCash;
        return this;
    }

    public OrderBuilder prepayment(long prepayment) {
        this.prepayment = prepayment;
        return this;
    }

    public OrderBuilder postpayment(long postpayment) {
        this.postpayment = postpayment;
        return this;
    }

    public OrderBuilder counterProvision(long counterProvision) {
        this.counterProvision = counterProvision;
        return this;
    }

    /**
     * Appends without any duplicate or null check. Adding the same builder twice gives two lines
     * that share one object, so a later change to it shows in both.
     */
    public OrderBuilder addItem(ReceiptItemBuilder item) {
        items.add(item);
        return this;
    }
}
