package app.base;

import app.json.JsonParser;

/**
 * Component whose only state is the parsed config, passed through unchanged to the base class.
 */
public class DefaultComponent extends AbstractComponent {
    public DefaultComponent(JsonParser config) {
        super(config);
    }
}
