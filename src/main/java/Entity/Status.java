/*
 * Maps a Status XML element whose message child carries a text message.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Status")
public class Status {
    @Element(name = "message")
    public String message;
}
