package com.melrinia.cashdesk.client.bean.fiscal_processing;

import com.melrinia.cashdesk.client.bean.ReceiptDtoType;
import com.melrinia.cashdesk.client.bean.TaxSystemCodeDto;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * A receipt sent to the processing service for registration: type, tax system, place of
 * settlement, total, cashier, buyer, the amounts paid in each way and the lines.
 */
public class Receipt {

    private ReceiptDtoType type;

    private TaxSystemCodeDto taxSystem;

    private String paymentAddress;

    private BigDecimal total;

    private Cashier cashier;

    private Client client;

    private Map<PaymentType, BigDecimal> payments;

    private List<ReceiptItem> items;

    public void setType(ReceiptDtoType type) {
        this.type = type;
    }

    public void setTaxSystem(TaxSystemCodeDto taxSystem) {
        this.taxSystem = taxSystem;
    }

    public void setPaymentAddress(String paymentAddress) {
        this.paymentAddress = paymentAddress;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public void setCashier(Cashier cashier) {
        this.cashier = cashier;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public void setPayments(Map<PaymentType, BigDecimal> payments) {
        this.payments = payments;
    }

    public void setItems(List<ReceiptItem> items) {
        this.items = items;
    }
}
