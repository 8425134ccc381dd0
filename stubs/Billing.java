/**
 * Stands in for the operator's billing service, which a shop list (a Product's name and price,
 * screen 42 of the program) charges a purchase through. The service is not rebuilt here: every
 * purchase is answered unpaid and nothing is charged.
 */
public final class Billing {
    /**
     * Always false: the product is not paid for.
     */
    public static boolean buy(Product product) {
        return false;
    }
}
