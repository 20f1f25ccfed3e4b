/*
 * Fare table for one car type, keyed by the name that CarTypes.getDetailFor matches against; fares
 * are Double wrappers, while maxSize stays a string.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "carType")
public class CarType {
    @Element(name = "name")
    public String name;

    @Element(name = "baseFare")
    public Double baseFare;

    @Element(name = "unitDistanceFare")
    public Double unitDistanceFare;

    @Element(name = "perMinFare")
    public Double perMinFare;

    @Element(name = "minFare")
    public Double minFare;

    @Element(name = "maxSize")
    public String maxSize;

    @Element(name = "cancellationFee")
    public Double cancellationFee;



}
