/*
 * Adds a required brainTreeCustomerId and an optional profileImageId to the inherited User fields.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "customer")
public class Customer extends User {

    @Element(name = "brainTreeCustomerId")
    public String brainTreeCustomerId;

    @Element(name = "profileImageId", required = false)
    public String profileImageId;
}
