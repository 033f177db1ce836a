/*
 * Single entry point that starts a test, taking two boolean flags.
 */
package app.dcp;

public interface TestStartable {

    void start(boolean normalLogin, boolean writeTestData);
}
