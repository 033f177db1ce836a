/*
 * Supplies a StatsReportBuilder to whoever asks for one.
 */
package app.stats;

public interface ComponentSupplier {
    StatsReportBuilder getComponent();
}
