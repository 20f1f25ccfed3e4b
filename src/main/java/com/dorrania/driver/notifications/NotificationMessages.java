/*
 * Action names passed to BroadcastHandler to pick which broadcast each receiver gets; each string
 * matches its field name.
 */
package com.dorrania.driver.notifications;

public class NotificationMessages {
    public static String CUSTOMER_CANCELLED_JOURNEY_WITH_CHARGE = "CUSTOMER_CANCELLED_JOURNEY_WITH_CHARGE";
    public static String CUSTOMER_CANCELLED_JOURNEY_WITHOUT_CHARGE = "CUSTOMER_CANCELLED_JOURNEY_WITHOUT_CHARGE";
    public static String CAB_REQUEST_CREATED = "CAB_REQUEST_CREATED";

    public static String GOOGLE_PLAY_CLIENT_CONNECTION_FAILED = "GOOGLE_PLAY_CLIENT_CONNECTION_FAILED";
}
