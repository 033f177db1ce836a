package otp;

import java.util.List;

/**
 * The per-feature details appended to the protection status sentence: for each feature, by its
 * wire name, whether it works (on), does not (not protected), is inactive on this connection or
 * is off; without a network the details say so.
 */
public final class StatusTextFormatter {

    private StatusTextFormatter() {
    }

    public static String buildDetails(List allFeatures, List goodFeatures, List badFeatures, List inactiveFeatures,
                                      boolean isConnected) {
        if (!isConnected) {
            return "no network";
        }
        StringBuilder details = new StringBuilder();
        for (Object feature : allFeatures) {
            String state;
            if (goodFeatures.contains(feature)) {
                state = "on";
            } else if (badFeatures.contains(feature)) {
                state = "not protected";
            } else if (inactiveFeatures.contains(feature)) {
                state = "inactive";
            } else {
                state = "off";
            }
            if (details.length() > 0) {
                details.append(", ");
            }
            details.append(feature).append(": ").append(state);
        }
        return details.toString();
    }

    /** The sentence followed by the details on a line of their own; the sentence alone without details. */
    public static String appendDetails(String text, String details) {
        if (details == null || details.isEmpty()) {
            return text;
        }
        if (text == null || text.isEmpty()) {
            return details;
        }
        return text + "\n" + details;
    }
}
