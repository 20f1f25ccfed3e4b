/*
 * XML appVersion element that pairs a type string with a numeric version.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "appVersion")
public class AppVersion {
    @Element(name = "type")
    public String type;

    @Element(name = "version")
    public Integer version;
}
