package app.engine;

import app.core.PreferenceApi;

import app.agent.AsdkAgentKt;

public abstract class ReporterFactory {
    /**
     * Creates an instance of {@code ReporterProviderImpl}.
     * 
     * @param config
     *            passed on to the reporters it creates.
     * @return a new reporter provider
     */
    public static ReporterProviderImpl createReporterHolder(AsdkAgentKt db,
            PreferenceApi config) {
        // Each call returns a new holder, and each holder lazily builds its own reporter.
        return new ReporterProviderImpl(db, config);
    }
}
