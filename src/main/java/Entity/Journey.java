/*
 * One ride that links customer, driver, car detail and cab request by id, with pickup location,
 * status and pin required.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "journey")
public class Journey {
    @Element(name = "id")
    public int id;

    @Element(name = "customerId")
    public int customerId;

    @Element(name = "driverId")
    public int driverId;

    @Element(name = "carDetailId")
    public int carDetailId;

    @Element(name = "pickUpLocation")
    public Location pickUpLocation;

    /**
     * Destination, cancellation details and receipt are optional and stay null when absent.
     */
    @Element(name = "destinationLocation", required = false)
    public Location destinationLocation;

    @Element(name = "status")
    public String status;

    @Element(name = "cancellationInformation", required = false)
    public CancellationInformation cancellationInformation;

    @Element(name = "cabRequestId")
    public int cabRequestId;

    @Element(name = "pin")
    public String pin;

    @Element(name = "receipt", required = false)
    public Receipt receipt;
}
