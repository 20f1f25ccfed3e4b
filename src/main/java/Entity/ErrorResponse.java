/*
 * Server error body whose message RESTAsyncResponseHandler shows when a request fails.
 */
package Entity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Error")
public class ErrorResponse {
    @Element(name = "message")
    public String message;
}
