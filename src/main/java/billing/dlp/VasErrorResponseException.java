/*
 * Checked exception that carries a parsed service error body; getMessage builds its text from the
 * error's code and message, so both response and response.error must be non-null.
 */
package billing.dlp;

import com.velledex.common.billing.provider.dish.schema.ErrorResponseJsonFields;

public class VasErrorResponseException extends Exception
{
    public ErrorResponseJsonFields response;

    public VasErrorResponseException(ErrorResponseJsonFields response)
    {
        this.response = response;
    }

    public ErrorResponseJsonFields getResponse() {
        return response;
    }

    @Override
    public String getMessage() {
        return "VasErrorResponseException: code= " + response.error.code + ", message= " + response.error.message;
    }
}
