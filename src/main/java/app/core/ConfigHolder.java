/*
 * Immutable cache value object wrapping one MoboConfig. Equality and hash both come from the
 * wrapped config through null-safe calls, so two holders of null configs are equal. Two holders of
 * configs that MoboConfig considers equal are equal too.
 */
package app.core;

import app.cache3.ValueObject;
import com.velledex.common.config.MoboConfig;

import java.util.Objects;

public class ConfigHolder implements ValueObject {
    public final MoboConfig config;

    public ConfigHolder(MoboConfig config) {
        this.config = config;
    }

    public MoboConfig getConfig() {
        return config;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConfigHolder that = (ConfigHolder) o;
        return Objects.equals(config, that.config);
    }

    @Override
    public int hashCode() {
        return new org.apache.commons.lang3.builder.HashCodeBuilder()
                .append(config)
                .toHashCode();
    }
}
