/*
 * Deferred source that opens a server action page. On each subscribe it first records the msisdn
 * in the controller's userInfo. It then asks the ActionsAgentImpl singleton to show the page with
 * the controller's activity, DAT token, parameters, action name and msisdn, reporting back through
 * a new ActionsWebviewListener.
 */
package com.valsaro.nalactivitysdk.controller;

import operations.BioRequestCallback;
import operations.AsdkOperation;
import com.valsaro.actions.ActionsAgentImpl;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.util.Map;

/**
 * Opens a server action page for a given msisdn, DAT token, action name and parameters.
 */
public final class ServerActionRequest implements AsdkOperation.Source {
    public final String actionName;
    public final String datToken;
    public final NalControllerImpl controller;
    public final String msisdn;
    public final Map parameters;

    public ServerActionRequest(NalControllerImpl nalControllerImpl, String msisdn, String datToken, String actionName, Map map) {
        this.controller = nalControllerImpl;
        this.msisdn = msisdn;
        this.datToken = datToken;
        this.parameters = map;
        this.actionName = actionName;
    }

    @Override
    public final void subscribe(BioRequestCallback bioRequestCallback) throws ASDKException {
        // The msisdn is set on userInfo before the page is opened, so it is already recorded even
        // if the page call throws.
        this.controller.userInfo.msisdn(this.msisdn);
        ActionsAgentImpl.getInstance().showServerActionPage(this.controller.activity, this.datToken, this.parameters, this.actionName, this.msisdn, new ActionsWebviewListener(bioRequestCallback));
    }
}
