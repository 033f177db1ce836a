/*
 * Source of a Serializer; LazySerializerProvider builds an XStreamSerializer on demand.
 */
package app.stats3;

public interface SerializerProvider {

    Serializer getSerializer();
}
