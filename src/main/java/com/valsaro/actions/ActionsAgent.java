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
     * @param userId            identifies the user
     * @param oAuthParams       Parameters needed for OAuth process.
     * @param requestCode       server requestCode which want to show
     * @param actions           a single action featurecode as string
     * @param responseCallbacks encapsulates success,failure and cancel callbacks.
     * @throws ASDKException when the page cannot be shown.
     */
    void showServerActionPage(Context context, String userId,Map<String,String> oAuthParams, String requestCode, String actions, ResponseCallbackListener responseCallbacks) throws ASDKException;

    /**
     * This method is used to show a webpage related to bio server actions
     *
     * @param context     medium to launch this component and Perform Actions.
     * @param userId      identifies the user
     * @param oAuthParams Parameters needed for OAuth process.
     * @param datToken    receives token value from developer
     * @param actions     comma seperated strings of actions to be implemented.
     * @param callbacks   encapsulates success,failure and cancel callbacks.
     * @throws ASDKException when the page cannot be shown.
     */
    void showBioServerActionPage(Context context, String userId, Map<String, String> oAuthParams, String datToken, String actions, ResponseCallbackListener callbacks) throws ASDKException;

}
