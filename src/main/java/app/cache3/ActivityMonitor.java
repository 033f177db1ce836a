package app.cache3;

import app.core.FeatureManagerApi;

public interface ActivityMonitor {

    /**
     * Detected user activity kinds.
     */
    enum ActivityType {
        UNKNOWN,
        VEHICLE,
        BICYCLE,
        FOOT,
        STILL,
        TILTING,
        WALKING,
        RUNNING;

        // order matters!
        public static ActivityType[] getAll() {
            return new ActivityType[]{
                    UNKNOWN, VEHICLE, BICYCLE, FOOT,
                    STILL, TILTING, WALKING, RUNNING
            };
        }
    }

    FeatureManagerApi getSource();

    /**
     * Returns the current activity details
     */
    ActivityRecord getActivity();

    /**
     * Returns the previous activity before the current one
     */
    ActivityRecord getPreviousActivity();

    /**
     * Returns the start time of the current activity.
     */
    long getActivityStartTime();

    int getMinConfidence();

    /**
     * True if the current activity type is VEHICLE, BICYCLE or RUNNING.
     */
    boolean isMoving();

    void start();

    void stop();

    /**
     * Only VEHICLE, BICYCLE and RUNNING count as moving; FOOT and WALKING do not.
     */
    static boolean isMovingType(ActivityType activityType) {
        return activityType == ActivityType.VEHICLE
                || activityType == ActivityType.BICYCLE
                || activityType == ActivityType.RUNNING;
    }

}
