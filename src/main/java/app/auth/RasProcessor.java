/*
 * Processor subclass adding no members, with one shared INSTANCE created when the class loads.
 */
package app.auth;

import com.valsaro.commonssdk.Processor;

public final class RasProcessor extends Processor {
    public static final RasProcessor INSTANCE = new RasProcessor();
}
