/*
 * Holds a payment failure message read from a paymentError element.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name ="paymentError")
public class PaymentError {
    @Element(name = "message")
    public String message;
}
