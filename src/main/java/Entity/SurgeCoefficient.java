/*
 * Maps a surgePricing XML element to the numeric value in its coefficient child.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="surgePricing")
public class SurgeCoefficient {
    @Element(name = "coefficient")
    public Double coefficient;
}
