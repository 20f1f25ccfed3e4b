/*
 * Adds a required active flag to User, plus an optional current car, standalone flag and profile
 * image id; the standalone flag is read as text from isStandaloneDriver.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "driver")
public class Driver extends User {

    @Element(name = "isActive")
    public Boolean isActive;

    @Element(name = "currentCar", required = false)
    public Car currentCar;

    @Element(name = "isStandaloneDriver", required = false)
    public String isStandAloneDriver;

    @Element(name = "profileImageId", required = false)
    public String profileImageId;
}
