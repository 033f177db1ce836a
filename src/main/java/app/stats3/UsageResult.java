package app.stats3;

import com.velledex.agent.messaging.model.MoboManagerResult;

/**
 * Holds the results of an attempt to post a UsageBatch
 */
public class UsageResult {

    /**
     * Pairs a batch with the result of posting it, so the caller can act on the outcome for that
     * specific batch.
     */
    public UsageResult(UsageBatch usage, MoboManagerResult result) {
        this.usage = usage;
        this.result = result;
    }

    public final UsageBatch usage;
    public final MoboManagerResult result;

    public UsageBatch getUsage() {
        return usage;
    }

    public MoboManagerResult getResult() {
        return result;
    }
}
