package com.velledex.common.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The device account types (with sub-types) that identify the owner.
 */
public class AccountInfoConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    private List<MoboAccountInfo> moboAccountInfoList = new ArrayList<>();

    public List<MoboAccountInfo> getMoboAccountInfoList() {
        return moboAccountInfoList;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (moboAccountInfoList != null) {
            for (MoboAccountInfo info : moboAccountInfoList) {
                info.validate();
            }
        }
    }
}
