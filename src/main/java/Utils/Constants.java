/*
 * Holds the sender identifier as a mutable static string.
 */
package Utils;

public class Constants {
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
}
