package app.engine;

import com.velledex.utilities.exceptions.NotFoundException;

import app.json.JsonParser;

import app.parser.ParserApi;

public abstract class DefaultPartnerFactory {


    /**
     * @throws NotFoundException always, as there is no parser for the default partner.
     */
    public static ParserApi createDefaultParser(
            JsonParser jsonParser) throws NotFoundException {
        // Callers must handle NotFoundException, since no ParserApi is ever returned for any
        // jsonParser.
        throw new NotFoundException("No parser for default partner");
    }
}
