package app.cache3;

import com.velledex.utilities.ControlMessageBuilder;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import app.core.PrefKey;
import app.core.PreferenceApi;

/**
 * The YAML configuration the management console keeps for an owner's resource group: where it is
 * downloaded from (on the console address of the preferences) and its current version.
 */
public enum DatabaseDefinition {
    INSTANCE;

    public String getDownloadUrl(String ownerGuid, PreferenceApi prefs) throws IOException {
        return new URL(ControlMessageBuilder.consoleUrl(prefs.getStringPref(PrefKey.MMC_ADDRESS)), "yml/" + ownerGuid + ".yml").toString();
    }

    /** The version the console gives the owner's YAML (its ETag, else its last-modified time). */
    public Object getResourceGroupVersion(String ownerGuid, PreferenceApi prefs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(getDownloadUrl(ownerGuid, prefs)).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            String etag = connection.getHeaderField("ETag");
            return etag != null ? etag : Long.valueOf(connection.getLastModified());
        } finally {
            connection.disconnect();
        }
    }
}
