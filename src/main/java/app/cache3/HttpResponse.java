package app.cache3;

/**
 * Result of sending a report or request to a server: sent, failed, or handed to a background
 * task (ASYNC) whose result is delivered later (INPROGRESS while it runs).
 */
public enum HttpResponse {
    SUCCESS,
    FAILURE,
    ASYNC,
    INPROGRESS
}
