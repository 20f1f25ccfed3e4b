/*
 * XML-mapped saved address whose description element maps to the address field; by extending
 * Addresses, each instance also carries the optional inherited addresses list.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "address")
public class Address extends Addresses {
    @Element(name = "id")
    public int id;

    @Element(name = "type")
    public String type;

    @Element(name = "description")
    public String address;

    @Element(name = "latitude")
    public double latitude;

    @Element(name = "longitude")

    public double longitude;

    @Element(name = "customerId")
    public int customerId;
}
