/*
 * Latitude, longitude and an optional description with value equality, used inside CabRequest and
 * Journey.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "location")
public class Location {
    @Element(name = "latitude")
    public double latitude;

    @Element(name = "longitude")
    public double longitude;

    @Element(name = "description", required = false)
    public String description;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Location location = (Location) o;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0.
        if (Double.compare(location.latitude, latitude) != 0) return false;
        if (Double.compare(location.longitude, longitude) != 0) return false;
        if (description != null ? !description.equals(location.description) : location.description != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Both zeros compare equal to +0.0 here and hash as 0, so locations that differ only in
        // the sign of a zero still hash alike, while NaN hashes through its canonical bits.
        temp = latitude != +0.0d ? Double.doubleToLongBits(latitude) : 0L;
        result = (int) (temp ^ (temp >>> 32));
        temp = longitude != +0.0d ? Double.doubleToLongBits(longitude) : 0L;
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (description != null ? description.hashCode() : 0);
        return result;
    }
}
