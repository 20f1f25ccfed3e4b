/*
 * Car a driver is currently using; its root name currentCar matches the element Driver reads it
 * from.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "currentCar")
public class Car {
    @Element(name = "id")
    public int id;

    @Element(name = "carType")
    public String carType;

    @Element(name = "carModel")
    public String carModel;

    @Element(name = "carNumber")
    public String carNumber;


}
