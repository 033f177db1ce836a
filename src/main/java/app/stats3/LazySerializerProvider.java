/*
 * Creates one XStreamSerializer on the first getSerializer call and returns that same instance
 * afterwards.
 */
package app.stats3;

public class LazySerializerProvider implements SerializerProvider {

    public Serializer serializer;

    @Override
    public Serializer getSerializer() {

        if (serializer == null) {
            serializer = new XStreamSerializer();
        }
        return serializer;
    }
}
