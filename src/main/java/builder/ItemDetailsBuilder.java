package builder;

/**
 * What a Salut order line sells: name, price in kopecks, VAT code and calculation method.
 */
public class ItemDetailsBuilder {

    private String name;
    private long price;
    private Integer vat;
    private String calculationMethod;

    public ItemDetailsBuilder name(String name) {
        this.name = name;
        return this;
    }

    public ItemDetailsBuilder price(long price) {
        this.price = price;
        return this;
    }

    public ItemDetailsBuilder vat(Integer vat) {
        this.vat = vat;
        return this;
    }

    public ItemDetailsBuilder calculationMethod(String calculationMethod) {
        this.calculationMethod = calculationMethod;
        return this;
    }
}
