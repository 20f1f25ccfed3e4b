package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="geoCodeAddress")
public class GeoCodeAddress {

    /**
     * The field is named Address but holds the formattedAddress text.
     */
    @Element(name = "formattedAddress")
        public String Address;
}
