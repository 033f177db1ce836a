package com.velledex.common.config;

import java.io.Serializable;

/**
 * Base of every configuration object bound from the YAML files. After a config is parsed the
 * loader validates it, and each object checks its own values (and those of the objects it holds);
 * config objects are also serialized when they are stored, hence Serializable.
 */
public interface MoboConfigBase extends Serializable {

    /**
     * Checks the configured values.
     *
     * @throws IllegalArgumentException when a value is invalid
     */
    void validate() throws IllegalArgumentException;
}
