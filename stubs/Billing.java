/**
 * Stand-in for the handset's SMS billing service, which cannot be had here: it charges nothing
 * and always answers unpaid. Only a test's own call may make it answer paid.
 */
public final class Billing {
    private static boolean paid;

    /**
     * Asks to be paid for feature; true when the payment went through.
     */
    public static boolean charge(int feature) {
        return paid;
    }

    /**
     * For tests only.
     */
    static void setPaid(boolean answer) {
        paid = answer;
    }
}
