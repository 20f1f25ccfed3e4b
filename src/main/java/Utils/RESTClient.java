/*
 * Builds and sends authenticated asynchronous HTTP requests to a service whose URLs have two path
 * segments after "/services/". A caller chains one builder that sets the resource segment
 * (requestFor) and one that sets the sub-path (requestType). It then calls get, post, put or
 * delete, which format both segments into BASE_URL at send time. Each builder returns this and
 * overwrites only its own segment, so a reused instance keeps the other segment from earlier
 * calls. Many sub-paths take ids held in GlobalCache at the moment the builder runs. Responses go
 * to the caller's AsyncHttpResponseHandler.
 */
package Utils;

import Abstractions.GlobalCache;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RESTClient{
    /**
     * Credentials for HTTP basic auth are read only in the constructor, so changing them affects
     * only clients created afterwards.
     */
    public static String SERVICE_USERNAME = "SERVICE_USERNAME_PLACEHOLDER";
    public static String SERVICE_PASSWORD = "SERVICE_PASSWORD_PLACEHOLDER";

    public static String SERVICE_URL = "https://services.example";
    /**
     * This is evaluated once at class initialisation, so reassigning SERVICE_URL later does not
     * change it; the two %s slots take requestFor, then requestType.
     */
    public static String BASE_URL = SERVICE_URL + "/services/%s/%s";
    /**
     * Both segments start empty and change only through the builder methods below; nothing resets
     * them after a request is sent.
     */
    private String requestFor= "", requestType ="";
    /**
     * Each RESTClient owns its own AsyncHttpClient, so the auth and headers set in the constructor
     * apply to every request this instance sends.
     */
    private AsyncHttpClient client = new AsyncHttpClient();

    public RESTClient()
    {
        client.setBasicAuth(SERVICE_USERNAME, SERVICE_PASSWORD);
        // The locale is sampled once here, so an existing instance does not see a later locale
        // change.
        client.addHeader("Language", GlobalCache.getLocale());
        // The value is in milliseconds, so 60 seconds.
        client.setTimeout(60000);
    }

    public void get(RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(), params, responseHandler);
    }

    public void get(AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(), responseHandler);
    }

    public void post(RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.post(getAbsoluteUrl(), params, responseHandler);
    }

    public void put(RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.put(getAbsoluteUrl(), params, responseHandler);
    }

    public void delete(AsyncHttpResponseHandler responseHandler) {
        client.delete(getAbsoluteUrl(), responseHandler);
    }

    /**
     * For example, forDriver().forUserLogout(7) yields SERVICE_URL + "/services/drivers/7/logout".
     */
    private String getAbsoluteUrl() {
        return String.format(BASE_URL, requestFor, requestType);
    }

    /**
     * The resource selectors from here to forLog set only the first path segment.
     */
    public RESTClient forCustomer(){
        requestFor = "customers";
        return this;
    }
    public RESTClient forDriver() {
        requestFor = "drivers";
        return this;
    }
    public RESTClient forRating(){
        requestFor = "ratings";
        return this;
    }
    public RESTClient forCabDetail(){
        requestFor = "cabs";
        return this;
    }
    public RESTClient forJourney(){
        requestFor = "journeys";
        return this;
    }
    public RESTClient forCompanies(){
        requestFor = "companies";
        return this;
    }
    public RESTClient forRouting(){
        requestFor = "routing";
        return this;
    }
    public RESTClient forSurgePricing(){
        requestFor = "surgePricing";
        return this;
    }
    public RESTClient forProfileImage(){
        requestFor = "images";
        return this;
    }
    public RESTClient forCabRequest(){
        requestFor = "cabRequests";
        return this;
    }

    public RESTClient forLog(){
        requestFor = "logs";
        return this;
    }

    /**
     * The sub-path selectors from here on set only the second segment, and the value may itself
     * contain slashes or a query string.
     */
    public RESTClient forSubmit(){
        requestType = "submit";
        return this;
    }
    public RESTClient forCarType(String carType){
        // Only spaces are encoded, so "Black Cab" becomes "Black%20Cab"; other reserved characters
        // pass through unchanged.
        requestType = carType.replace(" ", "%20");
        return this;
    }
    public RESTClient forCabDetailRequest(){
        requestType = "types";
        return this;
    }
    public RESTClient forUserLogin(){
        requestType = "login";
        return this;
    }
    public RESTClient forUserLogout(int id){
        requestType = id + "/logout";
        return this;
    }

    public RESTClient forCabLocations(String latitude, String longitude, String carType){
        // The query string is stored in requestType, so it follows the second path segment, e.g.
        // "cabs/locations?center_lat=51.5&center_lon=-0.1&carType=Black%20Cab". Latitude and
        // longitude are not encoded.
        requestType = "locations?center_lat="+latitude+"&center_lon="+longitude+"&carType="+ carType.replace(" ", "%20");
        return this;
    }

    public RESTClient forId(int id){
        requestType = Integer.toString(id);
        return this;
    }
    public RESTClient forId(String id){
        requestType = id;
        return this;
    }
    /**
     * Reads the current journey id when called, so journey 15 gives "15/status"; a null journey
     * here throws NullPointerException.
     */
    public RESTClient forSetJourneyStatus(){
        requestType = GlobalCache.getJourney().id + "/status";
        return this;
    }
    public RESTClient forCreditCard(){
        requestType = GlobalCache.getCustomer().id + "/creditCards";
        return this;
    }
    public RESTClient creditCardsIncludingTemp(){
        requestType = GlobalCache.getCustomer().id + "/creditCardsIncludingTemp";
        return this;
    }
    /**
     * The token is appended without encoding.
     */
    public RESTClient forDeleteCreditCard(String token){
        requestType = GlobalCache.getCustomer().id + "/creditCards/" + token;
        return this;
    }
    public RESTClient forUpdateLocation(int driverId){
        requestType = driverId + "/locations";
        return this;
    }
    public RESTClient forCabRequests(){
        requestType = GlobalCache.getDriver().id + "/cabRequests";
        return this;
    }
    public RESTClient forJourneyRequest(int id){
        requestType = "requests/" + Integer.toString(id);
        return this;
    }
    public RESTClient forCabAcceptRequest(int requestId){
        requestType = GlobalCache.getDriver().id + "/cabRequests/" + requestId;
        return this;
    }
    public RESTClient forJourneyPaths(){
        requestType = GlobalCache.getJourney().id + "/journeyPaths";
        return this;
    }
    public RESTClient forYellowTaxiCreateReceipt(){
        requestType = GlobalCache.getJourney().id + "/meteredReceipt";
        return this;
    }
    public RESTClient forWhiteCabCreateReceipt(){
        requestType = GlobalCache.getJourney().id + "/generateReceipt";
        return this;
    }
    public RESTClient forCreateCabRequest(){
        requestType = GlobalCache.getCustomer().id + "/requests";
        return this;
    }
    public RESTClient forAddress(){
        requestType = GlobalCache.getCustomer().id + "/addresses";
        return this;
    }
    public RESTClient forDeleteAddress(int addressId){
        requestType = GlobalCache.getCustomer().id + "/addresses/" + addressId;
        return this;
    }
    public RESTClient forDeleteCabRequest(){
        // Needs both a cached customer and a cached cab request; customer 3 with request 21 gives
        // "3/requests/21".
        requestType = GlobalCache.getCustomer().id + "/requests/" + GlobalCache.getCabRequest().id;
        return this;
    }
    /**
     * userId comes from the caller and the journey id from GlobalCache, so (5) with journey 15
     * gives "5/journeys/15/cancellationWithoutCharge".
     */
    public RESTClient forCancelJourneyWithoutCharge(int userId){
        requestType = userId + "/journeys/" + GlobalCache.getJourney().id + "/cancellationWithoutCharge";
        return this;
    }
    public RESTClient forCancelJourneyWithCharge(int userId){
        requestType = userId + "/journeys/" + GlobalCache.getJourney().id + "/cancellationWithCharge";
        return this;
    }
    public RESTClient forStandaloneDriver(){
        requestType = Integer.toString(GlobalCache.getDriver().id) + "/standalone";
        return this;
    }
    public RESTClient forCompanyDriver(){
        // Uses both the cached driver id and the cached company id.
        requestType = Integer.toString(GlobalCache.getDriver().id) + "/company/" + GlobalCache.getCompany().id;
        return this;
    }
    public RESTClient forCars(){
        requestType = Integer.toString(GlobalCache.getDriver().id) + "/cars";
        return this;
    }
    public RESTClient forLinkDriverAndCab(int cabId){
        requestType = Integer.toString(GlobalCache.getDriver().id) + "/cars/" + Integer.toString(cabId);
        return this;
    }
    public RESTClient forETA(){
        requestType = "eta";
        return this;
    }
    public RESTClient forProfileImageUrl(String imageId){
        requestType = "profile/" + imageId;
        return this;
    }
    public RESTClient forEmail(String emailId){
        requestType = "email/" + emailId;
        return this;
    }
    public RESTClient forOffDuty(){
        requestType = GlobalCache.getDriver().id + "/offDuty";
        return this;
    }
    /**
     * Despite its name, this works like the for* builders and only sets the second segment.
     */
    public RESTClient getState(int id){
        requestType = id + "/currentState";
        return this;
    }

    /**
     * Unlike its neighbours, this sets the first segment, so pair it with a second-segment builder
     * such as forApplication.
     */
    public RESTClient getAppVersion(){
        requestFor = "appVersion";
        return this;
    }

    public RESTClient forApplication(String forUser){
        requestType = forUser;
        return this;
    }

    public RESTClient forAddressFromLatLong(){
        requestType = "address";
        return this;
    }
}
