package app.asdk;

import app.agent.AsdkAgentKt;

/**
 * The statistics collector ServiceFactory builds.
 */
public class AsdkAgentImpl implements AsdkAgentKt {
}
