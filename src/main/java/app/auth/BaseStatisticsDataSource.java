package app.auth;

/**
 * The web screen a CookieWatcher2 reports to (the actions web view's WebViewActivityCallback,
 * which holds the activity).
 */
public interface BaseStatisticsDataSource {
}
