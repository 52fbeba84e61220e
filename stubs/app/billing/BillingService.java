// Stand-in for the store's billing service: no store can be reached here, so every purchase
// answers unpaid. Only a test's own call to answerPaid makes it answer paid.
package billing;

public class BillingService {

    private static boolean paid = false;

    /** For tests: whether the following purchases answer paid. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    /** Buys the product; true when the store reports it paid. */
    public static boolean purchase(String productId) {
        return paid;
    }
}
