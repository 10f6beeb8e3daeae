/**
 * Stand-in for the phone's payment service (not the real one: nothing is charged). It answers
 * every purchase unpaid; only a test's own call to answerPaid makes it answer paid.
 */
public final class Billing {
    private static boolean paid = false;

    /** Asks the service to charge price for the goods named by code; true when paid. */
    public static boolean pay(String code, int price) {
        System.out.println("billing stand-in: " + code + " " + price + (paid ? " paid" : " unpaid"));
        return paid;
    }

    /** For tests only. */
    static void answerPaid(boolean answer) {
        paid = answer;
    }
}
