/*
 * Supplies problem-report submitters. The constructor stores a UI helper, a JSON parser and an
 * HTTP engine, and each newClient call builds a new HttpSupportRequestSender from those three.
 */
package app.engine;

import com.velledex.cacheengine.manager.UiHelper;

import app.core.ConfigSource;

import app.headers.HttpEngine;

import app.json.JsonParser;

import app.problemreport.HttpSupportRequestSender;
import app.problemreport.ProblemReporterFactory;
import app.problemreport.ProblemReporterSubmitter;

public class ProblemReporterFactoryImpl implements ProblemReporterFactory {
    public final HttpEngine credentials;
    public final UiHelper manager;
    public final JsonParser executor;

    public ProblemReporterFactoryImpl(ConfigSource configSource, UiHelper manager, JsonParser executor, HttpEngine credentials) {
        this.manager = manager;
        this.executor = executor;
        this.credentials = credentials;
    }

    /**
     * Synchronized on this factory, so concurrent callers run one at a time, though each still
     * receives its own sender.
     */
    @Override
    public synchronized ProblemReporterSubmitter newClient() {
        return new HttpSupportRequestSender(
                manager, executor, credentials);
    }
}
