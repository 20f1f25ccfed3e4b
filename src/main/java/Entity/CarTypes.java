/*
 * Car type list read from a genericList root, with lookup by name.
 */
package Entity;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "genericList")
public class CarTypes {
    @ElementList(entry = "carType",required = false,inline = true)
    public List<CarType> carTypes;

    /**
     * Scans the list in order and returns the first type whose name equals cabType exactly, or
     * null if there is none.
     */
    public CarType getDetailFor(String cabType)
    {
        for (int i=0;i<carTypes.size();i++){
            CarType c = carTypes.get(i);
            if(c.name.equals(cabType))
                return c;
        }
        return null;
    }

}
