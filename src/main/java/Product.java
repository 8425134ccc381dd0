/**
 * An entry offered for sale on a shop list (screen 42): the list's title shows its name and
 * price. A purchase would be charged through the billing service, which is not rebuilt: its
 * stand-in is stubs/Billing.java.
 */
public final class Product {
    public String name;
    public String price;
}
