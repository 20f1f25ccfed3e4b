/*
 * A duration given as an integer value plus its display text.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name ="duration" )
public class Duration {

    @Element(name = "value")
    public int value;

    @Element(name = "displayText")
    public String displayText;

}
