/*
 * Company id and name; isShownToDriver is optional and stays null when the element is absent.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "company")
public class Company {
    @Element(name = "id")
    public int id;

    @Element(name = "name")
    public String name;

    @Element(name = "isShownToDriver", required = false)
    public Boolean isShownToDriver;
}
