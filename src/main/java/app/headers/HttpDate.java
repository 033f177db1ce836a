/*
 * Parses HTTP date header values into epoch milliseconds. Each thread gets its own
 * SimpleDateFormat from the ThreadLocal, because that class must not be shared between threads,
 * and getGmtFormat sets the GMT zone on it before every use.
 */
package app.headers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class HttpDate extends Date
{

    public static final ThreadLocal threadFormatter = new ThreadLocal(){
        @Override
        public synchronized SimpleDateFormat initialValue() {
            // Day and month names in HTTP dates are always English
            return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
        }
    };


    public static SimpleDateFormat getGmtFormat() {
        SimpleDateFormat format = (SimpleDateFormat) threadFormatter.get();
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }


    public static long parseHttpDate(String lastModified) throws ParseException {
        return getGmtFormat().parse(lastModified).getTime();
    }




}
