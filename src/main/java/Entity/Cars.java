/*
 * Wrapper for a genericList root that holds optional inline carDetail entries.
 */
package Entity;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "genericList")
public class Cars {

    @ElementList(entry = "carDetail",required = false,inline = true)
    public List<CarDetail> carsDetail;
}
