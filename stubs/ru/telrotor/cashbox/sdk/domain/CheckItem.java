// Stands in for a class of the Prinetec cashbox SDK (ru.telrotor.cashbox.sdk), which no Maven
// registry serves. Only the members this app calls are present.
package ru.telrotor.cashbox.sdk.domain;

/**
 * One receipt line: name, price and quantity, VAT code, subject (product attribute) and
 * calculation method codes.
 */
public class CheckItem {

    private String productName;
    private double price;
    private double quantity;
    private Integer nds;
    private int productAttribute;
    private Integer productCalcMethod;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public Integer getNds() {
        return nds;
    }

    public void setNds(Integer nds) {
        this.nds = nds;
    }

    public void setProductAttribute(int productAttribute) {
        this.productAttribute = productAttribute;
    }

    public Integer getProductCalcMethod() {
        return productCalcMethod;
    }

    public void setProductCalcMethod(Integer productCalcMethod) {
        this.productCalcMethod = productCalcMethod;
    }
}
