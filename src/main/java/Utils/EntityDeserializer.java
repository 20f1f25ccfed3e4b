/*
 * Reads an XML string into an instance of the given class with Simple XML's Persister; callers
 * must check for a null result on any read failure.
 */
package Utils;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class EntityDeserializer {
    public static <T> T getObjectFor(final String content, Class<T> cls) {
        T object = null;
        Serializer serializer = new Persister();
        try {
            object = serializer.read(cls, content);
        } catch (Exception exception) {
            // Malformed content yields null
        }

        return object;
    }
}
