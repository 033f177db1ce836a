package app.stats3;

/**
 * Turns console messages into XML and back (XStreamSerializer).
 */
public interface Serializer {

    /** Writes the field fieldName of definedIn under the element name alias. */
    void aliasField(String alias, Class definedIn, String fieldName);

    Object fromXml(String xml);

    String toXml(Object object);
}
