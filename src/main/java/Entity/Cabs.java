/*
 * Nearby cabs read from a genericList root, which can be filtered by car type.
 */
package Entity;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "genericList")
public class Cabs {
        @ElementList(entry = "cab",inline = true,required=false)
        public List<Cab> cabs;

        /**
         * Returns a new list, in the original order, of the cabs whose carType equals the argument
         * exactly; no match gives an empty list, and cabs must be loaded first.
         */
        public List<Cab> getCabsFor(String carType)
        {
            List<Cab> cabsForSpecifiedCarType =new ArrayList<Cab>();

            for(int i=0;i<cabs.size();i++)
            {
                Cab c =cabs.get(i);
                if (c.carType.equals(carType))
                {
                    cabsForSpecifiedCarType.add(c);
                }

            }
            return cabsForSpecifiedCarType;
        }
}
