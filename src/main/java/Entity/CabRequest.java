/*
 * XML-mapped cab request with value equality over all seven fields, so two parsed copies of the
 * same request compare equal and hash alike.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "cabRequest")
public class CabRequest {
    @Element(name = "customerId")
    public int customerId;

    @Element(name = "id")
    public int id;

    /**
     * The only optional element; an absent location stays null, which equals and hashCode treat as
     * its own value.
     */
    @Element(name = "location",required = false)
    public Location location;

    @Element(name = "carType")
    public String carType;

    @Element(name = "creditCardToken")
    public String creditCardToken;

    @Element(name = "status")
    public String status;

    @Element(name = "surgeCoefficient")
    public String surgeCoefficient;

    /**
     * Compares field by field; null strings and locations equal only null, and location equality
     * defers to Location.equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check stops subclasses from comparing equal to a CabRequest.
        if (o == null || getClass() != o.getClass()) return false;

        CabRequest that = (CabRequest) o;

        if (customerId != that.customerId) return false;
        if (id != that.id) return false;
        if (carType != null ? !carType.equals(that.carType) : that.carType != null) {
            return false;
        } else if (creditCardToken != null ? !creditCardToken.equals(that.creditCardToken) : that.creditCardToken != null) {
            return false;
        } else if (location != null ? !location.equals(that.location) : that.location != null) {
            return false;
        } else if (status != null ? !status.equals(that.status) : that.status != null) {
            return false;
        } else if (surgeCoefficient != null ? !surgeCoefficient.equals(that.surgeCoefficient) : that.surgeCoefficient != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, folded with multiplier 31: id 1, customerId 2 and
        // every reference null give 1, then 33, then five more multiplications by 31 to 944761983.
        int result = id;
        result = 31 * result + customerId;
        result = 31 * result + (location != null ? location.hashCode() : 0);
        result = 31 * result + (carType != null ? carType.hashCode() : 0);
        result = 31 * result + (creditCardToken != null ? creditCardToken.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (surgeCoefficient != null ? surgeCoefficient.hashCode() : 0);
        return result;
    }
}
