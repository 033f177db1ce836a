package app.auth;

/**
 * The fallback login flow's REM report context: the key its report is filed under.
 */
public final class SdkContextHolder {
    private SdkContextHolder() {
    }

    public static String getContext() {
        return FallbackLoginViewModel.getReportKey();
    }
}
