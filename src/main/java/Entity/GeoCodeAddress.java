/*
 * Holds one formatted address string read from a geoCodeAddress element.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="geoCodeAddress")
public class GeoCodeAddress {

    @Element(name = "formattedAddress")
        public String formattedAddress;
}
