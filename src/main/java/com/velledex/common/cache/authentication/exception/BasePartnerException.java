package com.velledex.common.cache.authentication.exception;

/**
 * An error answer of a partner (carrier) server: the HTTP status and the error body the server
 * sent.
 */
public class BasePartnerException extends Exception
{
  /**
   * Public mutable fields filled from an error body; any may stay null.
   */
  public static class ErrorResponse
  {
    public String type;

    public String title;

    public String detail;

    public String instance;

    public String message;
  }

  private final int statusCode;

  private final ErrorResponse errorResponse;

  public BasePartnerException(int statusCode, ErrorResponse errorResponse)
  {
    super(describe(statusCode, errorResponse));
    this.statusCode = statusCode;
    this.errorResponse = errorResponse;
  }

  public int getStatusCode()
  {
    return statusCode;
  }

  /** The error body; null when the server sent none. */
  public ErrorResponse getErrorResponse()
  {
    return errorResponse;
  }

  /** "HTTP 403: detail" with the first of detail, message, title the body has. */
  private static String describe(int statusCode, ErrorResponse body)
  {
    String text = null;
    if (body != null)
    {
      text = body.detail != null ? body.detail : body.message != null ? body.message : body.title;
    }
    return "HTTP " + statusCode + (text != null ? ": " + text : "");
  }
}
