/*
 * Wrapper for a genericList root that holds optional inline address entries.
 */
package Entity;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "genericList")
public class Addresses {

   @ElementList(entry = "address",required = false, inline = true)
    public List<Address> addresses;
}
