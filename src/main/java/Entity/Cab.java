/*
 * XML cab element giving one cab's position, car type name and driver id, all required.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name ="cab" )
public class Cab {
    @Element(name = "latitude")
    public double latitude;

    @Element(name = "longitude")
    public double longitude;

    @Element(name = "carType")
    public String carType;

    @Element(name = "driverId")
    public int driverId;

}
