package app.headers;

/** Interface responses can call while being parsed. */
public interface ResponseListener2 {
   /** Response headers are complete. */
   public void onHeadersComplete(HttpResponse response);

   /**
    * Called with the total body bytes once the body is complete.
    */
   void onBodyProgress(HttpResponse response, int bytesRead);
}
