package environment;

import com.valsaro.environmentsdk.Environment;

/**
 * Companion of {@link Environment}: the same name lookup by position.
 */
public final class EnvironmentCompanion {

    public final String getName(int index) {
        return Environment.getName(index);
    }
}
