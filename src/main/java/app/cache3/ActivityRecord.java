package app.cache3;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Immutable snapshot of one activity reading and the network at that moment.
 */
public class ActivityRecord {
    public final ActivityMonitor.ActivityType activity;
    public final long startTime;
    public final int confidence;
    public final ConnectionType network;

    public ActivityRecord(ActivityMonitor.ActivityType activity, long startTime, int confidence, ConnectionType network) {
        this.activity = activity;
        this.startTime = startTime;
        this.confidence = confidence;
        this.network = network;
    }

    public ConnectionType getNetwork() {
        return network;
    }

    public ActivityMonitor.ActivityType getActivity() {
        return activity;
    }

    public int getConfidence() {
        return confidence;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ActivityRecord))
            return false;
        if ( obj == this )
            return true;

        ActivityRecord rhs = (ActivityRecord) obj;
        // All four fields count for equality, including startTime, unlike isSameAsLast.
        return new EqualsBuilder()
                .append(activity, rhs.activity)
                .append(startTime, rhs.startTime)
                .append(confidence, rhs.confidence)
                .append(network, rhs.network)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields as equals so equal records hash alike.
        return new HashCodeBuilder(17, 31)
                .append(activity)
                .append(startTime)
                .append(confidence)
                .append(network)
                .toHashCode();
    }

    @Override
    public String toString() {
        return "ActivityModel: start=" + startTime + " activityType=" + activity + " confidence=" + confidence + " activeNetwork=" + network;
    }

}
