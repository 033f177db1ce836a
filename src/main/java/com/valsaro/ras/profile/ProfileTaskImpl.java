/*
 * Exposes ProfileAgent through one lazily created shared instance. Each call either delegates to
 * ProfileTaskHelper or, while refactoredCodeEnabled is true, returns an operation from
 * AgentObservableInterface.
 */
package com.valsaro.ras.profile;

import android.content.Context;

import com.valsaro.ras.sdk.AgentObservableInterface;

import java.util.Map;

import operations.AsdkOperation;

public class ProfileTaskImpl implements ProfileAgent {
    public static ProfileTaskImpl instance;

    public final ProfileTaskHelper helper;

    public Boolean refactoredCodeEnabled = false;


    public ProfileTaskImpl(Context context) {
        helper = new ProfileTaskHelper(context);
    }

    /**
     * Synchronized so only one instance is created. The context is used only on the first call and
     * ignored afterwards.
     */
    public static synchronized ProfileTaskImpl getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileTaskImpl(context);
        }
        return instance;
    }

    @Override
    public AsdkOperation doV1ProfileCall(String flow, String msisdn, String moduleName) {
        // In the refactored branch, none of the call's arguments are passed on.
        if (refactoredCodeEnabled) {
            return AgentObservableInterface.INSTANCE.getV1Profile();
        } else {
            return helper.doV1ProfileCall(flow, msisdn, moduleName);
        }
    }

    @Override
    public AsdkOperation doV3ProfileCall(Map<String, String> queryParams, String datToken) {
        if (refactoredCodeEnabled) {
            return AgentObservableInterface.INSTANCE.getV3Profile();
        } else {
            return helper.doV3ProfileCall(queryParams, datToken);
        }

    }

    /**
     * The flag is a boxed Boolean, so passing null makes the next profile call throw
     * NullPointerException when the flag is tested.
     */
    public void useRefactoredCode(Boolean flag) {
        this.refactoredCodeEnabled = flag;
    }
}
