package app.headers;

import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

/** Provides a callback to verify an established SSL connection. */
public interface ConnectionVerifier {
   /**
    * Returns whether the connection may be used for the given host names.
    */
   boolean verifyConnection(HttpsURLConnection connection, Set actualHostnames);
}
