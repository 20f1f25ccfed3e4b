/*
 * Maps a user XML record; elements marked required=false may be absent, leaving password null and
 * rating and logLevel at zero.
 */
package Entity;

import org.simpleframework.xml.Element;

public class User {
    @Element(name = "id")
    public int id;

    @Element(name = "emailAddress")
    public String emailAddress;

    @Element(name = "password", required = false)
    public String password;

    @Element(name = "rating", required = false)
    public double rating;

    @Element(name = "firstName")
    public String firstName;

    @Element(name = "lastName")
    public String lastName;

    @Element(name = "mobileNumber")
    public String mobileNumber;

    @Element(name = "logLevel", required = false)
    public int logLevel;

    /**
     * Joins the names with one space; a missing name shows as the text "null".
     */
    public String getFullName(){
        return firstName + " " + lastName;
    }
}
