/*
 * Fixed text labels for why a journey was cancelled, split by whether the customer or the driver
 * cancelled and by the charge, no-show or two-minute cases.
 */
package State;

public class CancelledJourneyReason {
    public final static String CUSTOMER_CANCELLATION_WITHOUT_CHARGE = "CUSTOMER CANCELLATION WITHOUT CHARGE";
    public final static String CUSTOMER_CANCELLATION_WITH_CHARGE = "CUSTOMER CANCELLATION WITH CHARGE";
    public final static String CUSTOMER_NO_SHOW = "CUSTOMER NO SHOW";
    public final static String DRIVER_CANCELLED = "DRIVER CANCELLED";
    public final static String DRIVER_CANCELLED_AFTER_TWO_MINUTES = "DRIVER CANCELLED AFTER TWO MINUTES";
}
