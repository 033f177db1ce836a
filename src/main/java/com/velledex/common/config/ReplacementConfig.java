/*
 * Holds a find-and-replace pair of strings. Each getter throws NotFoundException instead of
 * returning null when its value was never set, and validate checks nothing, so a missing value
 * only shows up on the first read.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

/**
 * Replacement configuration container. Consists of the text to find and
 * the text to replace it with.
 */
public class ReplacementConfig implements MoboConfigBase {

    private static final long serialVersionUID = 4133090540735892157L;
    private String replaceWith;
    private String toReplace;

    public String getReplaceWith() throws NotFoundException {
        if (replaceWith == null) {
            throw new NotFoundException("No replaceWith configured");
        }
        return replaceWith;
    }

    public String getToReplace() throws NotFoundException {
        if (toReplace == null) {
            throw new NotFoundException("No toReplace configured");
        }
        return toReplace;
    }

    /**
     * Setting null here puts the field back into the state where its getter throws.
     */
    public void setReplaceWith(String replaceWith) {
        this.replaceWith = replaceWith;
    }

    public void setToReplace(String toReplace) {
        this.toReplace = toReplace;
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }
}
