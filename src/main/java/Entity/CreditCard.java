/*
 * Saved card summary mapped from a creditCard element, with card type, issuer type, token and last
 * four digits.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "creditCard")
public class CreditCard {
    @Element(name = "cardType")
    public String cardType;

    @Element(name = "lastFourDigits")
    public String lastFourDigits;

    @Element(name = "token")
    public String token;

    @Element(name = "cardIssuerType")
    public String cardIssuerType;

    /**
     * For example, VISA and 1234 give "VISA ****1234".
     */
    public String getCardDisplayName() {
        return cardType + " ****" + lastFourDigits;
    }
}
