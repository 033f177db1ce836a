/*
 * Serializes objects to and from XML with XStream, using a hand-built converter set and a
 * deny-by-default type allow-list. The constructor first suppresses XStream's own converter setup,
 * then registers the converters it wants with explicit priorities, then installs security
 * permissions. fromXml, toXml and aliasField all delegate to that one configured instance.
 * Deserializing XML that names a type outside the allow-list fails inside XStream instead of
 * creating that object.
 */
package app.stats3;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.basic.BigDecimalConverter;
import com.thoughtworks.xstream.converters.basic.BigIntegerConverter;
import com.thoughtworks.xstream.converters.basic.BooleanConverter;
import com.thoughtworks.xstream.converters.basic.ByteConverter;
import com.thoughtworks.xstream.converters.basic.CharConverter;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.converters.basic.DoubleConverter;
import com.thoughtworks.xstream.converters.basic.FloatConverter;
import com.thoughtworks.xstream.converters.basic.IntConverter;
import com.thoughtworks.xstream.converters.basic.LongConverter;
import com.thoughtworks.xstream.converters.basic.NullConverter;
import com.thoughtworks.xstream.converters.basic.ShortConverter;
import com.thoughtworks.xstream.converters.basic.StringBufferConverter;
import com.thoughtworks.xstream.converters.basic.StringConverter;
import com.thoughtworks.xstream.converters.basic.URIConverter;
import com.thoughtworks.xstream.converters.basic.URLConverter;
import com.thoughtworks.xstream.converters.collections.ArrayConverter;
import com.thoughtworks.xstream.converters.collections.BitSetConverter;
import com.thoughtworks.xstream.converters.collections.CharArrayConverter;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.converters.collections.PropertiesConverter;
import com.thoughtworks.xstream.converters.extended.EncodedByteArrayConverter;
import com.thoughtworks.xstream.converters.extended.FileConverter;
import com.thoughtworks.xstream.converters.extended.GregorianCalendarConverter;
import com.thoughtworks.xstream.converters.extended.JavaClassConverter;
import com.thoughtworks.xstream.converters.extended.JavaFieldConverter;
import com.thoughtworks.xstream.converters.extended.JavaMethodConverter;
import com.thoughtworks.xstream.converters.extended.LocaleConverter;
import com.thoughtworks.xstream.converters.extended.SqlDateConverter;
import com.thoughtworks.xstream.converters.extended.SqlTimeConverter;
import com.thoughtworks.xstream.converters.extended.SqlTimestampConverter;
import com.thoughtworks.xstream.converters.reflection.ExternalizableConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.SelfStreamingInstanceChecker;
import com.thoughtworks.xstream.converters.reflection.SerializableConverter;
import com.thoughtworks.xstream.core.JVM;
import com.thoughtworks.xstream.core.util.ClassLoaderReference;
import com.thoughtworks.xstream.io.xml.KXml2Driver;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class XStreamSerializer implements Serializer {

    /**
     * Built once in the constructor and shared by every call; aliases added through aliasField
     * persist for later conversions in both directions.
     */
    public XStream xstream;

    public XStreamSerializer() {

        // Overriding setupConverters with an empty body stops the XStream constructor from
        // registering its default converters, so only those registered below are available.
        this.xstream = new XStream(new KXml2Driver()) {

            @Override
            public void setupConverters() {
            }
        };

        // Used only to test whether java.sql classes are present before the SQL date and time
        // converters are registered.
        JVM jvm = new JVM();
        // The mapper and reflection provider are taken from this instance so that the converters
        // resolve class names and aliases the same way XStream does.
        Mapper mapper = xstream.getMapper();
        ReflectionProvider reflectionProvider =
                xstream.getReflectionProvider();

        // Registered at the lowest priority as the catch-all: XStream tries higher-priority
        // converters first and falls back to field-by-field reflection for any type none of them
        // accepts.
        ReflectionConverter reflectionConverter =
                new ReflectionConverter(mapper, reflectionProvider);
        xstream.registerConverter(reflectionConverter, XStream.PRIORITY_VERY_LOW);

        // Reuses the class loader if XStream already holds it as a ClassLoaderReference and
        // otherwise wraps it, so the converters below share one reference.
        ClassLoaderReference classLoaderReference;
        if (xstream.getClassLoader() instanceof ClassLoaderReference) {
            classLoaderReference = (ClassLoaderReference) xstream
                    .getClassLoader();
        } else {
            classLoaderReference = new ClassLoaderReference(xstream
                    .getClassLoader());
        }

        // Low priority places these above the reflection fallback but below the normal-priority
        // type converters, so a Serializable or Externalizable class gets its own streaming
        // behaviour unless a more specific converter claims it.
        xstream.registerConverter(new SerializableConverter(mapper,
                reflectionProvider, classLoaderReference), XStream.PRIORITY_LOW);
        xstream.registerConverter(new ExternalizableConverter(mapper,
                classLoaderReference), XStream.PRIORITY_LOW);
        // Very high priority means null is handled before any other converter is asked.
        xstream.registerConverter(new NullConverter(), XStream.PRIORITY_VERY_HIGH);
        xstream.registerConverter(new IntConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new FloatConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new DoubleConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new LongConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new ShortConverter(), XStream.PRIORITY_NORMAL);
        // CharConverter implements both Converter and SingleValueConverter, so the cast picks the
        // Converter overload of registerConverter; the same holds for EncodedByteArrayConverter
        // below.
        xstream.registerConverter((Converter) new CharConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new BooleanConverter(),
                XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new ByteConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new StringConverter(),
                XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new StringBufferConverter(),
                XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new DateConverter(), XStream.PRIORITY_NORMAL);

        xstream.registerConverter(new BitSetConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new URIConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new URLConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new BigIntegerConverter(),
                XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new BigDecimalConverter(),
                XStream.PRIORITY_NORMAL);

        xstream.registerConverter(new ArrayConverter(mapper),
                XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new CharArrayConverter(),
                XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new CollectionConverter(mapper),
                XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new MapConverter(mapper), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new PropertiesConverter(),
                XStream.PRIORITY_NORMAL);
        xstream.registerConverter((Converter) new EncodedByteArrayConverter(),
                XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new FileConverter(), XStream.PRIORITY_NORMAL);
        // Skipped when java.sql is unavailable, which leaves SQL date and time values to the
        // lower-priority converters.
        if (jvm.supportsSQL()) {
            xstream.registerConverter(new SqlTimestampConverter(),
                    XStream.PRIORITY_NORMAL);
            xstream.registerConverter(new SqlTimeConverter(),
                    XStream.PRIORITY_NORMAL);
            xstream.registerConverter(new SqlDateConverter(),
                    XStream.PRIORITY_NORMAL);
        }
        xstream.registerConverter(new JavaClassConverter(classLoaderReference),
                XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new JavaMethodConverter(classLoaderReference),
                XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new JavaFieldConverter(classLoaderReference),
                XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new LocaleConverter(), XStream.PRIORITY_NORMAL);
        xstream.registerConverter(new GregorianCalendarConverter(),
                XStream.PRIORITY_NORMAL);
        // Receives the reflection converter as its delegate and this serializer object as the
        // instance it checks for.
        xstream.registerConverter(new SelfStreamingInstanceChecker(
                reflectionConverter, this), XStream.PRIORITY_NORMAL);

        // Adding NoTypePermission.NONE clears all earlier permissions and denies every type, so it
        // must come first; placed after the allowances, it would remove them.
        xstream.addPermission(NoTypePermission.NONE);
        // Nulls, primitives and arrays are allowed first; each element type inside an array still
        // needs its own permission.
        xstream.addPermission(NullPermission.NULL);
        xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
        xstream.addPermission(ArrayTypePermission.ARRAYS);
        // Hierarchy rules admit the named type and all its subtypes, so any Collection, Map, Date
        // or Calendar implementation may be created from XML.
        xstream.allowTypeHierarchy(Collection.class);
        xstream.allowTypeHierarchy(Map.class);
        xstream.allowTypeHierarchy(Date.class);
        xstream.allowTypeHierarchy(Calendar.class);
        // Exact-type rules: this call does not admit subclasses of these classes.
        xstream.allowTypes(new Class[] {
                String.class, StringBuffer.class, BitSet.class, URI.class,
                URL.class, BigInteger.class, BigDecimal.class, File.class,
                Locale.class
        });
        // Also allows any class under the app and com.velledex packages, including their
        // subpackages.
        xstream.allowTypesByWildcard(new String[] {
                "app.**", "com.velledex.**"
        });
    }

    @Override
    public void aliasField(String alias, Class definedIn, String fieldName) {
        xstream.aliasField(alias, definedIn, fieldName);
    }

    /**
     * Returns whatever object graph the XML describes, typed as Object, so callers cast the result
     * themselves.
     */
    @Override
    public Object fromXml(String xml) {
        return xstream.fromXML(xml);
    }

    @Override
    public String toXml(Object object) {
        return xstream.toXML(object);
    }
}
