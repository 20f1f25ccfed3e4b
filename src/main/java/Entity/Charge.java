/*
 * One receipt line, a charge type and its cost, under the charges element that Receipt lists.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "charges")
public class Charge {
    @Element(name = "type")
    public String type;

    @Element(name = "cost")
    public double cost;
}
