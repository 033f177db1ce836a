/*
 * Pairs a MoboSdkResponse result with its text; both fields are fixed at construction. equals and
 * hashCode give value equality over the two fields.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.common.MoboSdkResponse;

import java.util.Objects;

/**
 * Holds the {@link MoboSdkResponse} result of sending a problem report
 * and the text belonging to it.
 */
public class SendProblemReportResultConfig implements MoboConfigBase {

    private final MoboSdkResponse result;
    private final String resultText;

    public SendProblemReportResultConfig(MoboSdkResponse result, String resultText) {
        this.result = result;
        this.resultText = resultText;
    }

    /**
     * The result is compared by identity and the text with Objects.equals, so two null texts count
     * as equal. An instance of a subclass is never equal, because the classes must match.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            return result;
        }
        if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            SendProblemReportResultConfig sendProblemReportResultConfig = (SendProblemReportResultConfig) o;
            if (this.result != sendProblemReportResultConfig.result
                    || !Objects.equals(resultText, sendProblemReportResultConfig.resultText)) {
                result = false;
            }
        }
        return result;
    }

    public MoboSdkResponse getResult() {
        return result;
    }

    public String getResultText() {
        return resultText;
    }

    /**
     * Built from the same two fields that equals compares, so equal objects share a hash code.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(result).append(resultText).toHashCode();
    }

    @Override
    public void validate() throws IllegalArgumentException {

    }

}
