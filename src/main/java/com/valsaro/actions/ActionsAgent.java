package com.valsaro.actions;

import android.content.Context;

import com.valsaro.actions.domain.model.ActionsData;
import com.valsaro.actions.domain.model.ActionsResult;
import com.valsaro.exceptionhandlersdk.exception.ASDKException;

import java.util.Map;

import kotlinx.coroutines.flow.Flow;

import operations.AsdkOperation;

/**
 * ActionsAgent interface defines methods to launch server action and bio server action webpages.
 * Results are delivered either through callbacks, a coroutine Flow or an {@link AsdkOperation}.
 */
public interface ActionsAgent {

    /**
     * This method launches the server action screen and returns the result of the Actions as a coroutine Flow.
     *
     * @param context     medium to launch this component and Perform Actions.
     * @param oAuthParams Parameters needed for OAuth process.
     * @param actionsData Encapsulates actionType, actionReason and popUp info of the Actions Screen
     * @param userID      identifies the user
     * @return flows of type ActionsResult
     */
    Flow<ActionsResult> launchServerActionsScreen(Context context, Map<String, String> oAuthParams, ActionsData actionsData, String userID);

    /**
     * This method launches the server action screen and delivers the result of the Actions asynchronously
     * via an {@link AsdkOperation}.
     *
     * @param context     medium to launch this component and Perform Actions.
     * @param oAuthParams Parameters needed for OAuth process.
     * @param actionsData Encapsulates actionType, actionReason and popUp info of the Actions Screen
     * @param userID      identifies the user
     * @return operation delivering the ActionsResult
     */
    AsdkOperation launchServerActionsScreenObservable(Context context, Map<String, String> oAuthParams, ActionsData actionsData, String userID);

    /**
     * This method will launch a WebView with actions webpage to make server side changes
     *
     * @param context           medium to launch this component and Perform Actions.
     * @param datToken          receives token value from developer
     * @param oAuthParams       Parameters needed for OAuth process.
     * @param actions           a single action featurecode as string
     * @param userId            identifies the user
     * @param responseCallbacks encapsulates success,failure and cancel callbacks.
     * @throws ASDKException when the page cannot be shown.
     */
    void showServerActionPage(Context context, String datToken,Map<String,String> oAuthParams, String actions, String userId, ResponseCallbackListener responseCallbacks) throws ASDKException;

    /**
     * This method is used to show a webpage related to bio server actions
     *
     * @param context     medium to launch this component and Perform Actions.
     * @param datToken    receives token value from developer
     * @param oAuthParams Parameters needed for OAuth process.
     * @param actions     comma seperated strings of actions to be implemented.
     * @param userId      identifies the user
     * @param callbacks   encapsulates success,failure and cancel callbacks.
     * @throws ASDKException when the page cannot be shown.
     */
    void showBioServerActionPage(Context context, String datToken, Map<String, String> oAuthParams, String actions, String userId, ResponseCallbackListener callbacks) throws ASDKException;

}
