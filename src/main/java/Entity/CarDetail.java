/*
 * Same fields as Car under a carDetail root, which is the entry name Cars uses for its list.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "carDetail")
public class CarDetail {
    @Element(name = "id")
    public int id;

    @Element(name = "carType")
    public String carType;

    @Element(name = "carModel")
    public String carModel;

    @Element(name = "carNumber")
    public String carNumber;
}
