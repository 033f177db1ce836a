package parsing;

import app.json.JsonParser;

/**
 * The JsonParser the component graph provides (CacheEngineModule.providesJsonParser).
 */
public class DefaultJsonParser extends JsonParser {
}
