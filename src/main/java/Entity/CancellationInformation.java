/*
 * XML element holding the reason a journey was cancelled.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "cancellationInformation")
public class CancellationInformation {
    @Element(name = "reason")
    public String reason;
}
