/*
 * Process-wide static store for the current ride session: driver, customer, cab request, journey,
 * nearby cabs, car types, company and customer location, plus the locale, registration id and a
 * background flag. Screens read and write it through static getters and setters, and the clean
 * methods reset the session parts. Values last only as long as the process holds this class.
 */
package Abstractions;

import Entity.CabRequest;
import Entity.Cabs;
import Entity.CarTypes;
import Entity.Company;
import Entity.Coordinate;
import Entity.Customer;
import Entity.Driver;
import Entity.Journey;

/*
    global static cache
 */
public class GlobalCache {

    private static Journey _journey;
    private static Cabs _cabs;
    private static CabRequest _cabRequest;
    private static Customer _customer;
    private static Coordinate _coordinate;
    private static CarTypes _carTypes;
    private static Company  _company;
    private static Driver _driver;
    private static String _registrationId;
    /**
     * RESTAsyncResponseHandler reads this and switches to Spanish messages when it equals
     * "Spanish", ignoring case.
     */
    private static String _locale;
    /**
     * Stays false until setIsAppInBackground is called.
     */
    private static boolean _isAppInBackground;

    public static String getLocale() {
        return _locale;
    }

    public static void setLocale(String locale) {
        GlobalCache._locale = locale;
    }

    /**
     * Ends a driver-side session: clears the request, cabs, customer, customer location and
     * journey, but keeps the driver, car types, company, locale, registration id and background
     * flag.
     */
    public static void cleanDriverCache() {
        setCabRequest(null);
        setCabs(null);
        setCustomer(null);
        setCustomerLocation(null);
        setJourney(null);
    }

    /**
     * Customer-side counterpart that clears the driver instead of the customer, so the signed-in
     * customer stays cached.
     */
    public static void cleanCustomerCache() {
        setCabRequest(null);
        setCabs(null);
        setDriver(null);
        setCustomerLocation(null);
        setJourney(null);
    }

    /**
     * Clears every cached entity but leaves the registration id, locale and background flag as
     * they are.
     */
    public static void clean() {
        setCabRequest(null);
        setCabs(null);
        setCustomer(null);
        setCustomerLocation(null);
        setJourney(null);
        setCarTypes(null);
        setCompany(null);
        setDriver(null);
    }

    public static Driver getDriver() {
        return _driver;
    }

    public static void setDriver(Driver driver) {
        _driver = driver;
    }

    public static Customer getCustomer() {
        return _customer;
    }

    public static void setCustomer(Customer customer) {
        _customer = customer;
    }

    public static CarTypes getCarTypes() {
        return _carTypes;
    }

    public static void setCarTypes(CarTypes carTypes) {
        _carTypes = carTypes;
    }

    public static Cabs getCabs() {
        return _cabs;
    }

    public static void setCabs(Cabs cabs) {
        _cabs = cabs;
    }

    /**
     * Customer location lives in the _coordinate field, and both clean variants reset it.
     */
    public static void setCustomerLocation(Coordinate coordinate) {
        _coordinate = coordinate;
    }

    public static Coordinate getCustomerLocation() {
        return _coordinate;
    }

    public static void setJourney(Journey journey) { _journey = journey; }

    public static Journey getJourney() {
        return _journey;
    }

    public static void setCabRequest(CabRequest cabRequest) { _cabRequest = cabRequest; }

    public static CabRequest getCabRequest() {
        return _cabRequest;
    }

    public static Company getCompany() {

        return _company;
    }

    public static void setCompany(Company company) {
        _company = company;
    }

    public static String getRegistrationId() {
        return _registrationId;
    }

    public static void setRegistrationId(String registrationId) {
        _registrationId = registrationId;
    }

    public static boolean getIsAppInBackground() {
        return _isAppInBackground;
    }

    public static void setIsAppInBackground(boolean isAppInBackground) {
        _isAppInBackground = isAppInBackground;
    }
}
