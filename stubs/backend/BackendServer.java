// Stands in for the backend REST service of the driver app (Utils.RESTClient talks to it).
// A small in-memory server: it keeps drivers, customers, cars, cab requests and journeys in maps,
// answers only the routes the app calls (plus the two customer-side routes needed to play the
// customer) and writes the app's own Entity classes with simple-xml, so bodies have the exact
// shapes the app reads. Its own data (car types, companies and their cars, app versions) is in
// data.xml beside this class.
package backend;

import Entity.*;
import State.CancelledJourneyReason;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Persister;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    /** Average city speed used for ETAs, in km/h. */
    public static final double CITY_SPEED_KMH = 25.0;
    public static final String REALM = "services";
    /** Written as the creditCardToken of a request made without a card (the element must not be empty). */
    public static final String NO_CARD = "NONE";
    public static final String OPEN = "OPEN", ACCEPTED = "ACCEPTED", CANCELLED = "CANCELLED", COMPLETED = "COMPLETED";
    /** Journey statuses in their forward order; CANCELLED is reached only through the cancellation routes. */
    public static final List<String> JOURNEY_FLOW = List.of("CREATED", "ARRIVED", "STARTED", "PAYMENT PENDING", COMPLETED);

    // ---- What the server holds; tests may read and seed these. Ids of drivers and customers share one
    // space (a rating's userId names either); a new id is one more than the largest in use.
    public final Map<Integer, Driver> drivers = new ConcurrentSkipListMap<>();
    public final Map<Integer, Customer> customers = new ConcurrentSkipListMap<>();
    /** Per driver: company, duty, login and last position (kept beside the Driver entity). */
    public final Map<Integer, DriverInfo> driverInfo = new ConcurrentSkipListMap<>();
    public final Map<Integer, CarDetail> cars = new ConcurrentSkipListMap<>();
    /** Owner of each car: a company (fleet car) or a standalone driver. */
    public final Map<Integer, Integer> carCompany = new ConcurrentSkipListMap<>(), carDriver = new ConcurrentSkipListMap<>();
    public final Map<Integer, CabRequest> cabRequests = new ConcurrentSkipListMap<>();
    public final Map<Integer, Journey> journeys = new ConcurrentSkipListMap<>();
    /** GPS trail of each journey: {latitude, longitude, altitude, timeMillis, accuracy}. */
    public final Map<Integer, List<double[]>> journeyPaths = new ConcurrentSkipListMap<>();
    public final Map<Integer, Long> journeyStartedAt = new ConcurrentSkipListMap<>();
    /** Ratings received, by rated user id. */
    public final Map<Integer, List<Double>> ratings = new ConcurrentSkipListMap<>();
    /** Submitted log records: the posted params plus "time". */
    public final List<Map<String, String>> logs = new CopyOnWriteArrayList<>();
    /** Profile images by image id. */
    public final Map<String, byte[]> images = new ConcurrentSkipListMap<>();
    public final Data data;
    public LongSupplier clock = System::currentTimeMillis;
    public Random random = new Random();

    private final String user, password;
    private HttpServer server;
    private ExecutorService executor;

    public static class DriverInfo {
        public Integer companyId;
        public boolean onDuty, loggedIn;
        public Double latitude, longitude;
        public String deviceToken, deviceType;
    }

    @Root(name = "backendData")
    public static class Data {
        @Element(name = "carTypes") public CarTypes carTypes;
        @Element(name = "companies") public Companies companies;
        @ElementList(name = "fleet", entry = "car", required = false) public List<FleetCar> fleet = new ArrayList<>();
        @ElementList(name = "appVersions", entry = "appVersion") public List<AppVersion> appVersions;
    }

    /** A company's car in data.xml: a CarDetail with the owning company as an attribute. */
    public static class FleetCar extends CarDetail {
        @Attribute(name = "companyId") public int companyId;
    }

    /** A 4xx answer: an Error body, or a paymentError body when payment is true. */
    static class Fail extends RuntimeException {
        final int status; final boolean payment;
        Fail(int status, String message) { this(status, message, false); }
        Fail(int status, String message, boolean payment) { super(message); this.status = status; this.payment = payment; }
    }

    public BackendServer(String user, String password) {
        this.user = user; this.password = password;
        try (InputStream in = BackendServer.class.getResourceAsStream("data.xml")) {
            if (in == null) throw new IllegalStateException("backend/data.xml is not on the class path");
            data = new Persister().read(Data.class, in);
        } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new IllegalStateException("bad data.xml", e); }
        for (FleetCar f : data.fleet) {
            cars.put(f.id, car(f.id, f.carType, f.carModel, f.carNumber, CarDetail.class));
            carCompany.put(f.id, f.companyId);
        }
    }

    public static BackendServer start(int port, String user, String password) {
        BackendServer b = new BackendServer(user, password);
        try {
            b.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        b.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        b.server.setExecutor(b.executor);
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }
    public String url() { return "http://127.0.0.1:" + port(); }
    public void stop() { server.stop(0); executor.shutdownNow(); }

    /** Points the app's RESTClient at this server: SERVICE_URL is scheme and host alone, as the app's own value; the port goes in BASE_URL. */
    public void useForApp() {
        Utils.RESTClient.SERVICE_URL = "http://127.0.0.1";
        Utils.RESTClient.BASE_URL = url() + "/services/%s/%s";
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String username = args.length > 1 ? args[1] : Utils.RESTClient.SERVICE_USERNAME;
        String password = args.length > 2 ? args[2] : Utils.RESTClient.SERVICE_PASSWORD;
        System.out.println("Backend REST service stand-in on " + start(port, username, password).url());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(auth)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
                send(ex, 401, "application/xml; charset=UTF-8", xml(error("Authentication required")));
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = Optional.ofNullable(ex.getRequestHeaders().getFirst("Content-Type")).orElse("");
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if (type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            Object result;
            try {
                synchronized (this) { result = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), p, body, type); }
            } catch (Fail f) {
                result = f;
            } catch (RuntimeException e) {
                e.printStackTrace();
                result = new Fail(500, "Internal error: " + e);
            }
            if (result instanceof byte[] bytes) { send(ex, 200, "image/png", bytes); return; }
            int status = 200;
            if (result instanceof Fail f) {
                status = f.status;
                result = f.payment ? paymentError(f.getMessage()) : error(f.getMessage());
            }
            send(ex, status, "application/xml; charset=UTF-8", xml(result));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static byte[] xml(Object o) {
        try {
            StringWriter w = new StringWriter();
            new Persister().write(publicView(o), w);
            return w.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Users go out without their password. */
    private static Object publicView(Object o) throws IllegalAccessException {
        if (!(o instanceof User)) return o;
        User copy = o instanceof Driver ? new Driver() : new Customer();
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers())) { f.setAccessible(true); f.set(copy, f.get(o)); }
        copy.password = null;
        return copy;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    static byte[] multipartPart(byte[] body, String contentType, String name) {
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) return null;
        String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + m.group(1);
        Pattern wanted = Pattern.compile("(?i)[;\\s]name=\"" + Pattern.quote(name) + "\"");
        int pos = s.indexOf(delim);
        while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
            int headersEnd = s.indexOf("\r\n\r\n", pos), next = s.indexOf("\r\n" + delim, headersEnd + 4);
            if (headersEnd < 0 || next < 0) return null;
            if (wanted.matcher(s.substring(pos, headersEnd)).find())
                return s.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            pos = next + 2;
        }
        return null;
    }

    // ---------------------------------------------------------------- routes

    private Object route(String method, String path, Map<String, String> p, byte[] body, String type) {
        List<String> segs = new ArrayList<>();
        for (String s : path.replaceFirst("^/services/?", "").split("/")) if (!s.isEmpty()) segs.add(s);
        if (!path.startsWith("/services/") || segs.isEmpty()) throw new Fail(404, "No such resource: " + path);
        // Free-text path tails first, then routes keyed by their shape with numeric ids as '#'.
        if (segs.size() == 3 && method.equals("GET") && segs.get(0).equals("customers") && segs.get(1).equals("email"))
            return emailAvailable(segs.get(2));
        if (segs.size() == 3 && method.equals("GET") && segs.get(0).equals("images") && segs.get(1).equals("profile")) {
            byte[] img = images.get(segs.get(2));
            if (img == null) throw new Fail(404, "No image " + segs.get(2));
            return img;
        }
        if (segs.size() == 2 && method.equals("GET") && segs.get(0).equals("appVersion")) {
            for (AppVersion v : data.appVersions) if (v.type.equals(segs.get(1))) return v;
            throw new Fail(404, "No version for " + segs.get(1));
        }
        List<Integer> ids = new ArrayList<>();
        StringBuilder key = new StringBuilder(method).append(' ');
        for (int i = 0; i < segs.size(); i++) {
            String s = segs.get(i);
            if (s.matches("\\d{1,9}")) { ids.add(Integer.parseInt(s)); s = "#"; }
            key.append(i == 0 ? "" : "/").append(s);
        }
        int firstId = ids.isEmpty() ? 0 : ids.get(0), secondId = ids.size() < 2 ? 0 : ids.get(1);
        switch (key.toString()) {
            case "POST drivers": return createDriver(p);
            case "POST drivers/login": return login(p);
            case "GET drivers/#": return driver(firstId);
            case "PUT drivers/#": return updateDriver(firstId, p);
            case "POST drivers/#/standalone": return standalone(firstId, p);
            case "POST drivers/#/company/#": return joinCompany(firstId, secondId);
            case "GET drivers/#/cars": return carsOf(firstId);
            case "POST drivers/#/cars/#": return linkCar(firstId, secondId);
            case "GET drivers/#/offDuty": info(firstId).onDuty = false; return status("Driver " + firstId + " is off duty");
            case "GET drivers/#/logout": { DriverInfo i = info(firstId); i.onDuty = false; i.loggedIn = false; return status("Driver " + firstId + " logged out"); }
            case "PUT drivers/#/locations": return updateLocation(firstId, p);
            case "GET drivers/#/cabRequests": return openRequestsFor(firstId);
            case "GET drivers/#/cabRequests/#": return accept(firstId, secondId);
            case "GET drivers/#/currentState": return currentState(firstId);
            case "PUT drivers/#/profileImage": case "PUT customers/#/profileImage": return profileImage(segs.get(0), firstId, body, type);
            case "POST drivers/#/journeys/#/cancellationWithoutCharge": return cancel(true, firstId, secondId, false, p.get("cancellationReason"));
            case "POST drivers/#/journeys/#/cancellationWithCharge": return cancel(true, firstId, secondId, true, null);
            case "POST customers": return createCustomer(p);
            case "GET customers/#": return customer(firstId);
            case "POST customers/#/requests": return createRequest(firstId, p);
            case "POST customers/#/journeys/#/cancellationWithoutCharge": return cancel(false, firstId, secondId, false, null);
            case "POST customers/#/journeys/#/cancellationWithCharge": return cancel(false, firstId, secondId, true, null);
            case "GET cabRequests/#": return request(firstId);
            case "GET journeys/#": return journey(firstId);
            case "POST journeys/#/status": return setStatus(firstId, p.get("status"));
            case "POST journeys/#/journeyPaths": return addPath(firstId, p);
            case "POST journeys/#/meteredReceipt": return meteredReceipt(firstId, p);
            case "POST journeys/#/generateReceipt": return generateReceipt(firstId, p);
            case "POST ratings": return rate(p);
            case "POST logs/submit": { Map<String, String> r = new TreeMap<>(p); r.put("time", Long.toString(clock.getAsLong())); logs.add(r); return status("Log received"); }
            case "GET routing/eta": return eta(p);
            case "GET routing/address": return address(p);
            case "GET companies": return shownCompanies();
            default: throw new Fail(404, "No such resource: " + method + " " + path);
        }
    }

    // ---- users

    private Driver createDriver(Map<String, String> p) {
        Driver d = fillUser(new Driver(), p, true);
        d.isActive = true;
        drivers.put(d.id, d);
        DriverInfo i = info(d.id);
        i.deviceToken = p.get("deviceToken"); i.deviceType = p.get("deviceType");
        return d;
    }

    private Customer createCustomer(Map<String, String> p) {
        Customer c = fillUser(new Customer(), p, true);
        c.brainTreeCustomerId = "bt-" + c.id;
        customers.put(c.id, c);
        return c;
    }

    /** Sets the user fields from the params; on create all are required and the user gets a new id. */
    private <U extends User> U fillUser(U u, Map<String, String> p, boolean create) {
        String[][] fields = {{"firstName", "firstName"}, {"lastName", "lastName"}, {"phoneNumber", "mobileNumber"},
                {"emailAddress", "emailAddress"}, {"password", "password"}};
        String email = opt(p, "emailAddress");
        if (email != null) {
            if (!email.matches("[^@\\s]+@[^@\\s]+")) throw new Fail(400, "Invalid email address: " + email);
            User holder = userByEmail(email);
            if (holder != null && holder != u) throw new Fail(409, "The email address " + email + " is already registered");
        }
        if (p.get("phoneNumber") == null && p.get("mobileNumber") != null) p.put("phoneNumber", p.get("mobileNumber"));
        for (String[] f : fields) {
            String v = opt(p, f[0]);
            if (v == null && create) throw new Fail(400, "Missing " + f[0]);
            if (v != null) try { User.class.getField(f[1]).set(u, v); } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        }
        if (create) u.id = nextId(drivers, customers);
        return u;
    }

    /** One more than the largest id in use in the given stores, 1 when they are empty. */
    @SafeVarargs
    private static int nextId(Map<Integer, ?>... stores) {
        int max = 0;
        for (Map<Integer, ?> store : stores) for (int id : store.keySet()) max = Math.max(max, id);
        return max + 1;
    }

    /** The stored value, or a 404 naming what is missing. */
    private static <T> T found(T value, String what, int id) {
        if (value == null) throw new Fail(404, "No " + what + " " + id);
        return value;
    }

    private User userByEmail(String email) {
        for (User u : drivers.values()) if (email.equalsIgnoreCase(u.emailAddress)) return u;
        for (User u : customers.values()) if (email.equalsIgnoreCase(u.emailAddress)) return u;
        return null;
    }

    private Status emailAvailable(String email) {
        if (userByEmail(email) != null) throw new Fail(409, "The email address " + email + " is already registered");
        return status("Email address " + email + " is available");
    }

    private Driver login(Map<String, String> p) {
        String email = opt(p, "emailAddress"), pass = p.get("password");
        User u = email == null ? null : userByEmail(email);
        if (!(u instanceof Driver) || u.password == null || !u.password.equals(pass))
            throw new Fail(403, "Invalid email address or password");
        DriverInfo i = info(u.id);
        i.loggedIn = true;
        if (p.get("deviceToken") != null) i.deviceToken = p.get("deviceToken");
        if (p.get("deviceType") != null) i.deviceType = p.get("deviceType");
        return (Driver) u;
    }

    private Driver driver(int id) {
        return found(drivers.get(id), "driver", id);
    }

    private Customer customer(int id) {
        return found(customers.get(id), "customer", id);
    }

    private DriverInfo info(int driverId) {
        driver(driverId);
        return driverInfo.computeIfAbsent(driverId, k -> new DriverInfo());
    }

    private Driver updateDriver(int id, Map<String, String> p) { return fillUser(driver(id), p, false); }

    // ---- cars and companies

    private Driver standalone(int id, Map<String, String> p) {
        Driver d = driver(id);
        String type = opt(p, "carType"), model = opt(p, "carModel"), number = opt(p, "carNumber");
        if (type == null || model == null || number == null) throw new Fail(400, "carType, carModel and carNumber are required");
        carType(type);
        int carId = nextId(cars);
        cars.put(carId, car(carId, type, model, number, CarDetail.class));
        carDriver.put(carId, id);
        d.currentCar = car(carId, type, model, number, Car.class);
        d.isStandAloneDriver = "true";
        info(id).companyId = null;
        return d;
    }

    private Driver joinCompany(int id, int companyId) {
        Driver d = driver(id);
        if (company(companyId) == null) throw new Fail(404, "No company " + companyId);
        info(id).companyId = companyId;
        d.isStandAloneDriver = "false";
        return d;
    }

    private Company company(int id) {
        if (data.companies.companies != null) for (Company c : data.companies.companies) if (c.id == id) return c;
        return null;
    }

    private Companies shownCompanies() {
        Companies out = new Companies();
        out.companies = new ArrayList<>();
        for (Company c : data.companies.companies) if (c.isShownToDriver == null || c.isShownToDriver) out.companies.add(c);
        return out;
    }

    /** The driver's own cars and, for a company driver, its company's. */
    private Cars carsOf(int id) {
        Integer companyId = info(id).companyId;
        Cars out = new Cars();
        out.carsDetail = new ArrayList<>();
        for (CarDetail c : cars.values())
            if (Objects.equals(carDriver.get(c.id), id) || (companyId != null && companyId.equals(carCompany.get(c.id)))) out.carsDetail.add(c);
        return out;
    }

    private Driver linkCar(int id, int carId) {
        Driver d = driver(id);
        CarDetail c = found(cars.get(carId), "car", carId);
        if (!carsOf(id).carsDetail.contains(c)) throw new Fail(403, "Car " + carId + " is not available to driver " + id);
        d.currentCar = car(c.id, c.carType, c.carModel, c.carNumber, Car.class);
        return d;
    }

    private static <T> T car(int id, String type, String model, String number, Class<T> cls) {
        try {
            T t = cls.getDeclaredConstructor().newInstance();
            cls.getField("id").set(t, id); cls.getField("carType").set(t, type);
            cls.getField("carModel").set(t, model); cls.getField("carNumber").set(t, number);
            return t;
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    private CarType carType(String name) {
        CarType t = name == null ? null : data.carTypes.getDetailFor(name);
        if (t == null) throw new Fail(400, "Unknown car type: " + name);
        return t;
    }

    private Status updateLocation(int id, Map<String, String> p) {
        DriverInfo i = info(id);
        i.latitude = num(p, "latitude"); i.longitude = num(p, "longitude");
        i.onDuty = true;
        return status("Location of driver " + id + " updated");
    }

    // ---- cab requests and journeys

    private CabRequest createRequest(int customerId, Map<String, String> p) {
        customer(customerId);
        Location l = new Location();
        String[] loc = Optional.ofNullable(opt(p, "location")).orElse("").split(",", 3); // or location=lat,lon[,description]
        for (int i = 0; i < loc.length && loc.length > 1; i++) p.putIfAbsent(new String[]{"latitude", "longitude", "description"}[i], loc[i].trim());
        l.latitude = num(p, "latitude"); l.longitude = num(p, "longitude"); l.description = opt(p, "description");
        CabRequest r = new CabRequest();
        r.carType = carType(opt(p, "carType")).name;
        String token = opt(p, "creditCardToken");
        r.creditCardToken = token == null ? NO_CARD : token;
        String surge = opt(p, "surgeCoefficient");
        r.surgeCoefficient = surge == null ? "1.0" : Double.toString(num(p, "surgeCoefficient"));
        r.customerId = customerId; r.location = l; r.status = OPEN;
        r.id = nextId(cabRequests);
        cabRequests.put(r.id, r);
        return r;
    }

    private CabRequest request(int id) {
        return found(cabRequests.get(id), "cab request", id);
    }

    /** Open requests for the car type of the driver's current car (none without a car). */
    private CabRequests openRequestsFor(int driverId) {
        Driver d = driver(driverId);
        CabRequests out = new CabRequests();
        out.cabRequests = new ArrayList<>();
        for (CabRequest r : cabRequests.values())
            if (OPEN.equals(r.status) && d.currentCar != null && r.carType.equals(d.currentCar.carType)) out.cabRequests.add(r);
        return out;
    }

    private Journey accept(int driverId, int requestId) {
        Driver d = driver(driverId);
        CabRequest r = request(requestId);
        if (!OPEN.equals(r.status)) throw new Fail(409, "This cab request is no longer available");
        if (d.currentCar == null) throw new Fail(409, "Choose a car before accepting requests");
        if (!r.carType.equals(d.currentCar.carType)) throw new Fail(409, "This cab request is for a " + r.carType);
        for (Journey j : journeys.values())
            if (j.driverId == driverId && JOURNEY_FLOW.indexOf(j.status) >= 0 && JOURNEY_FLOW.indexOf(j.status) <= 2)
                throw new Fail(409, "Driver " + driverId + " already has journey " + j.id + " in progress");
        Journey j = new Journey();
        j.id = nextId(journeys);
        j.customerId = r.customerId; j.driverId = driverId; j.carDetailId = d.currentCar.id;
        j.pickUpLocation = r.location; j.cabRequestId = r.id; j.status = "CREATED";
        j.pin = String.format("%03d", random.nextInt(1000));
        r.status = ACCEPTED;
        journeys.put(j.id, j);
        journeyPaths.put(j.id, new CopyOnWriteArrayList<>());
        return j;
    }

    /** The driver's latest journey, or a Status when there is none. */
    private Object currentState(int driverId) {
        driver(driverId);
        Journey latest = null;
        for (Journey j : journeys.values()) if (j.driverId == driverId) latest = j;
        return latest != null ? latest : status("Driver " + driverId + " has no journey");
    }

    private Journey journey(int id) {
        return found(journeys.get(id), "journey", id);
    }

    /** Moves a journey forward through CREATED, ARRIVED, STARTED, PAYMENT PENDING, COMPLETED. */
    private Journey setStatus(int id, String status) {
        Journey j = journey(id);
        int to = JOURNEY_FLOW.indexOf(status), from = JOURNEY_FLOW.indexOf(j.status);
        if (to < 0) throw new Fail(400, "Unknown journey status: " + status);
        if (CANCELLED.equals(j.status) || COMPLETED.equals(j.status)) throw new Fail(409, "Journey " + id + " is already " + j.status);
        if (to < from) throw new Fail(409, "Journey " + id + " is " + j.status + " and cannot go back to " + status);
        if (COMPLETED.equals(status) && j.receipt == null) throw new Fail(409, "Journey " + id + " has no receipt yet");
        if ("STARTED".equals(status) && !"STARTED".equals(j.status)) journeyStartedAt.put(id, clock.getAsLong());
        j.status = status;
        if (COMPLETED.equals(status) && cabRequests.get(j.cabRequestId) != null) cabRequests.get(j.cabRequestId).status = COMPLETED;
        return j;
    }

    /** Adds the gpsTrail records "lat;lon;alt;time;accuracy;provider|" to the journey's path. */
    private Status addPath(int id, Map<String, String> p) {
        Journey j = journey(id);
        String trail = p.get("gpsTrail");
        if (trail == null) throw new Fail(400, "Missing gpsTrail");
        if (CANCELLED.equals(j.status)) throw new Fail(409, "Journey " + id + " is cancelled");
        List<double[]> path = journeyPaths.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
        int added = 0;
        for (String rec : trail.split("\\|")) {
            String[] f = rec.trim().split(";");
            if (f.length < 5) continue;
            try {
                path.add(new double[]{Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]),
                        Long.parseLong(f[3]), Double.parseDouble(f[4])});
                added++;
            } catch (NumberFormatException e) { /* a malformed record is skipped */ }
        }
        return status(added + " points added to journey " + id);
    }

    /** Length in km of the journey's path, its points taken in time order. */
    public double pathKm(int journeyId) {
        List<double[]> pts = new ArrayList<>(journeyPaths.getOrDefault(journeyId, List.of()));
        pts.sort(Comparator.comparingDouble(x -> x[3]));
        double km = 0;
        for (int i = 1; i < pts.size(); i++) km += km(pts.get(i - 1)[0], pts.get(i - 1)[1], pts.get(i)[0], pts.get(i)[1]);
        return km;
    }

    /** Great-circle distance in km. */
    public static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** Checks the journey can be billed and the request has a card; sets the destination. */
    private CabRequest prepareReceipt(Journey j, Map<String, String> p) {
        if (!"STARTED".equals(j.status) && !"PAYMENT PENDING".equals(j.status))
            throw new Fail(409, "Journey " + j.id + " is " + j.status + ", not STARTED");
        CabRequest r = request(j.cabRequestId);
        if (r.creditCardToken == null || r.creditCardToken.isBlank() || NO_CARD.equals(r.creditCardToken))
            throw new Fail(402, "No credit card is on file for this request", true);
        Location dest = new Location();
        dest.latitude = num(p, "latitude"); dest.longitude = num(p, "longitude"); dest.description = opt(p, "description");
        j.destinationLocation = dest;
        return r;
    }

    private Journey meteredReceipt(int id, Map<String, String> p) {
        Journey j = journey(id);
        double cost = num(p, "cost");
        if (cost <= 0) throw new Fail(400, "The fare must be positive");
        prepareReceipt(j, p);
        j.receipt = receipt(pathKm(id), charge("TAXI_METER_FARE", cost));
        j.status = "PAYMENT PENDING";
        return j;
    }

    /** base + km x unit fare + minutes since STARTED x per-minute fare, at least the minimum, times the surge. */
    private Journey generateReceipt(int id, Map<String, String> p) {
        Journey j = journey(id);
        CabRequest r = prepareReceipt(j, p);
        CarType t = carType(r.carType);
        double km = pathKm(id);
        Long started = journeyStartedAt.get(id);
        double minutes = started == null ? 0 : Math.max(0, (clock.getAsLong() - started) / 60000.0);
        List<Charge> charges = new ArrayList<>();
        double fare = t.baseFare + km * t.unitDistanceFare + minutes * t.perMinFare;
        if (fare < t.minFare) {
            fare = t.minFare;
            charges.add(charge("MIN_FARE", fare));
        } else {
            charges.add(charge("BASE_FARE", t.baseFare));
            charges.add(charge("DISTANCE_FARE", km * t.unitDistanceFare));
            charges.add(charge("TIME_FARE", minutes * t.perMinFare));
        }
        double surge = 1;
        try { surge = Double.parseDouble(r.surgeCoefficient); } catch (RuntimeException e) { /* no surge */ }
        if (surge > 0 && surge != 1) charges.add(charge("SURGE_PREMIUM", fare * (surge - 1)));
        j.receipt = receipt(km, charges.toArray(new Charge[0]));
        j.status = "PAYMENT PENDING";
        return j;
    }

    private static Charge charge(String type, double cost) {
        Charge c = new Charge();
        c.type = type; c.cost = round(cost, 2);
        return c;
    }

    private static Receipt receipt(double km, Charge... charges) {
        Receipt r = new Receipt();
        r.paymentType = "CREDIT_CARD";
        r.charges = new ArrayList<>(Arrays.asList(charges));
        for (Charge c : charges) r.cost += c.cost;
        r.cost = round(r.cost, 2);
        r.distance = round(km, 3);
        return r;
    }

    private static double round(double v, int places) { return Math.round(v * Math.pow(10, places)) / Math.pow(10, places); }

    /** Cancels a CREATED or ARRIVED journey; with charge it also bills the car type's cancellation fee. */
    private Journey cancel(boolean byDriver, int userId, int journeyId, boolean withCharge, String reason) {
        if (byDriver) driver(userId); else customer(userId);
        Journey j = journey(journeyId);
        if ((byDriver ? j.driverId : j.customerId) != userId) throw new Fail(403, "Journey " + journeyId + " is not yours");
        if (!"CREATED".equals(j.status) && !"ARRIVED".equals(j.status))
            throw new Fail(409, "Journey " + journeyId + " is " + j.status + " and can no longer be cancelled");
        if (byDriver && withCharge && !"ARRIVED".equals(j.status))
            throw new Fail(409, "A no-show can only be reported after arriving");
        CancellationInformation info = new CancellationInformation();
        if (byDriver) info.reason = withCharge ? CancelledJourneyReason.CUSTOMER_NO_SHOW
                : (reason == null || reason.isBlank() ? CancelledJourneyReason.DRIVER_CANCELLED : reason);
        else info.reason = withCharge ? CancelledJourneyReason.CUSTOMER_CANCELLATION_WITH_CHARGE
                : CancelledJourneyReason.CUSTOMER_CANCELLATION_WITHOUT_CHARGE;
        CabRequest r = cabRequests.get(j.cabRequestId);
        if (withCharge) {
            double fee = r == null ? 0 : carType(r.carType).cancellationFee;
            j.receipt = receipt(0, charge("CANCELLATION_CHARGE", fee));
        }
        j.cancellationInformation = info;
        j.status = CANCELLED;
        if (r != null) r.status = CANCELLED;
        return j;
    }

    // ---- ratings, routing

    private Status rate(Map<String, String> p) {
        int userId = (int) num(p, "userId"), raterId = (int) num(p, "raterId");
        double rating = num(p, "rating");
        User rated = drivers.containsKey(userId) ? drivers.get(userId) : customers.get(userId);
        if (rated == null) throw new Fail(404, "No user " + userId);
        if (!drivers.containsKey(raterId) && !customers.containsKey(raterId)) throw new Fail(404, "No user " + raterId);
        if (rating <= 0 || rating > 5) throw new Fail(400, "A rating is between 0 and 5");
        List<Double> list = ratings.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>());
        list.add(rating);
        rated.rating = round(list.stream().mapToDouble(Double::doubleValue).average().orElse(0), 2);
        return status("User " + userId + " is rated " + rated.rating);
    }

    private Duration eta(Map<String, String> p) {
        double km = km(num(p, "origin_lat"), num(p, "origin_lon"), num(p, "destination_lat"), num(p, "destination_lon"));
        Duration d = new Duration();
        d.value = (int) Math.round(km / CITY_SPEED_KMH * 3600);
        long min = Math.max(1, (d.value + 59) / 60);
        d.displayText = min + (min == 1 ? " min" : " mins");
        return d;
    }

    /** A text for the position, ending in ", " like the geocoder text the app trims. */
    private GeoCodeAddress address(Map<String, String> p) {
        double lat = num(p, "latitude"), lon = num(p, "longitude");
        GeoCodeAddress a = new GeoCodeAddress();
        a.formattedAddress = String.format(Locale.ROOT, "%.5f %s, %.5f %s, ", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E");
        return a;
    }

    private Object profileImage(String kind, int id, byte[] body, String type) {
        User u = kind.equals("drivers") ? driver(id) : customer(id);
        byte[] img = type.toLowerCase().startsWith("multipart/") ? multipartPart(body, type, "image") : null;
        if (img == null || img.length == 0) throw new Fail(400, "Missing multipart part \"image\"");
        int n = 1;
        while (images.containsKey(Integer.toString(n))) n++;
        String imageId = Integer.toString(n);
        images.put(imageId, img);
        if (u instanceof Driver d) d.profileImageId = imageId; else ((Customer) u).profileImageId = imageId;
        return u;
    }

    // ---- small helpers

    private static String opt(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null || v.isBlank() ? null : v.trim();
    }

    private static double num(Map<String, String> p, String k) {
        String v = opt(p, k);
        if (v == null) throw new Fail(400, "Missing " + k);
        try { return Double.parseDouble(v); } catch (NumberFormatException e) { throw new Fail(400, "Not a number: " + k + "=" + v); }
    }

    public static Status status(String message) { Status s = new Status(); s.message = message; return s; }
    private static ErrorResponse error(String message) { ErrorResponse e = new ErrorResponse(); e.message = message; return e; }
    private static PaymentError paymentError(String message) { PaymentError e = new PaymentError(); e.message = message; return e; }
}
