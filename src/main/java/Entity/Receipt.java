/*
 * Trip receipt with payment type, total cost, distance and optional inline charges entries, each
 * one a Charge.
 */
package Entity;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "receipt")
public class Receipt {
    @Element(name = "paymentType")
    public String paymentType;

    @ElementList(entry = "charges",inline = true,required = false)
    public List<Charge> charges;

    @Element(name = "cost")
    public double cost;

    @Element(name = "distance")
    public double distance;
}
