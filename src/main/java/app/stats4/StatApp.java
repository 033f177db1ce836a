/*
 * Fixed set of app categories, each of which prints as its readable label.
 */
package app.stats4;

public enum StatApp {
    BROWSER("Browser"),
    OFFICE("MS Office"),
    WEBCLIENT("WebClient Service"),
    SYNC("Sync");

    public final String label;

    StatApp(String label) {
        this.label = label;
    }

    /**
     * Returns a new array on each call, in declaration order.
     */
    public static StatApp[] all() {
        return new StatApp[]{BROWSER, OFFICE, WEBCLIENT, SYNC};
    }

    @Override
    public String toString() {
        return label;
    }
}
