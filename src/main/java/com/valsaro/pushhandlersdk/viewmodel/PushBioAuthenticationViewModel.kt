/*
 * Drives the biometric or PIN push-approval screen, exposing LiveData that the view observes for
 * progress, icons, title, messages and the bio result. The init block fills the shared DAT
 * parameters and builds the DAT agent and user info that every later network call depends on.
 * handleAuthOrder decides from the authentication order and requestStatus whether the device
 * result applies, and onBioResult then either approves directly or runs the DAT-token and
 * auth-code chain. basAuthCode returns an operation whose result picks the final screen. Both
 * showSuccessState and showFailureState set the screen and emit analytics page views. Every Rx
 * subscription goes into one CompositeDisposable, which onCleared clears.
 */
package com.valsaro.pushhandlersdk.viewmodel

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import android.app.Activity
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import auth.PushAuthController
import com.valsaro.bassdk.BasAgentImpl
import com.valsaro.commonssdk.models.ConfigService
import com.valsaro.commonssdk.models.RunTimeVariables
import com.valsaro.datsdk.DatSdkAgentImpl
import com.valsaro.environmentsdk.Environment
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.utils.AsdkLog
import com.valsaro.pr.analyticssdk.sdk.event.schemabuilders.TmoAnalytics
import com.valsaro.pushhandlersdk.controller.PushAuthControllerImpl
import com.valsaro.pushhandlersdk.model.BioResponse
import com.valsaro.ras.RasAgentImpl
import com.valsaro.ras.model.UserInfo
import com.valsaro.remmodule.PrimaryAppParams
import com.velledex.cacheengine.R
import com.valsaro.commonssdk.models.AuthCodeResponse
import com.valsaro.datsdk.dat.model.DatResponse
import com.valsaro.pushhandlersdk.model.PushStatusResponse
import operations.AsdkOperation
import java.util.UUID

/**
 * datParams is mutated in init and then becomes RunTimeVariables oauthParams, so the caller's map
 * also gains trans_id and environment. The map must hold client_id, or agent creation fails.
 */
class PushBioAuthenticationViewModel(private val activity: Activity,
                                     internal val controller: PushAuthController?,
                                     internal val datParams: MutableMap<String, String>,
                                     private val pushRequesterType: String,
                                     private val isPinFlow: Boolean) : ViewModel() {

    private val inProgressLiveData = MutableLiveData<Boolean>(false)
    private val statusMessageLiveData = MutableLiveData<String>()
    /**
     * Starts at "default" so observers see neither outcome before a result arrives. onBioResult
     * replaces it with "success" or "failure".
     */
    private val bioResponseLiveData = MutableLiveData<BioResponse>(BioResponse("default"))
    /**
     * This is the neutral icon shown until showSuccessState or showFailureState swaps it.
     */
    private val iconLiveData = MutableLiveData<Int>(R.drawable.ic_user_smile)
    private val statusIconLiveData = MutableLiveData<Int>()
    private val titleLiveData = MutableLiveData<String>()
    private val messageLiveData = MutableLiveData<String>()
    internal var authCodeValue: String? = null
    internal var datSdkAgent: DatSdkAgentImpl? = null
    /**
     * Overwritten on every getCurrentUuid call.
     */
    private var currentUuid: String? = null
    private var userInfo: UserInfo? = null
    /**
     * Stays null until set. handleAuthOrder tests it against "not_received", and basAuthCode sets
     * it to "approved" or "denied".
     */
    internal var requestStatus: String? = null
    private val paramsBuilder: PrimaryAppParams.Builder = PrimaryAppParams.Builder()
    var failurePageName = ""
    var successPageName = ""
    /**
     * The public properties hand out the same MutableLiveData objects as the private fields, so
     * outside code can also post values to them.
     */
    val bioResponse: MutableLiveData<BioResponse> = bioResponseLiveData
    val inProgress: MutableLiveData<Boolean> = inProgressLiveData
    val icon: MutableLiveData<Int> = iconLiveData
    val statusIcon: MutableLiveData<Int> = statusIconLiveData
    val title: MutableLiveData<String> = titleLiveData
    val message: MutableLiveData<String> = messageLiveData
    val statusMessage: MutableLiveData<String> = statusMessageLiveData
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    init {
        // add transaction id if not part of the params
        if (!datParams.containsKey("trans_id")) {
            // A fresh random UUID is used only when the caller gave no trans_id, so an existing id
            // is kept.
            val transId = UUID.randomUUID().toString()
            datParams["trans_id"] = transId
        }

        if (!datParams.containsKey("environment")) {
            datParams["environment"] = Environment.PROD.name
        }

        // The same map instance is published globally. The DAT chains later read it back as
        // authparams.
        RunTimeVariables.getInstance().oauthParams = datParams
        // Page names must be set before showSuccessState or showFailureState reports analytics.
        setPageNames()
        try {
            datSdkAgent = createDatAgent()
            // getCurrentUuid can return null here, in which case userInfo carries a null user id.
            userInfo = UserInfo.getInstance(activity)
                    .bioUpdateEmail(false)
                    .clientId(datParams["client_id"])
                    .isPrimaryUser(true)
                    .userId(getCurrentUuid())
                    .transId(datParams["trans_id"])
        } catch (e: Exception) {
            // After a failure here, datSdkAgent or userInfo can remain null. The `!!` in
            // authorizeAuthCodeBio and updatePushStatus then throws.
            AsdkLog.e(e)
        }
    }

    fun getActivity(): Activity {
        return activity
    }

    /**
     * Asks the RAS agent each time and caches the answer. Any exception yields null, which
     * onBioResult treats as a missing user.
     */
    fun getCurrentUuid(): String? {
        try {
            currentUuid = RasAgentImpl.getInstance().getCurrentUUID(activity.applicationContext)
            return currentUuid
        } catch (e: Exception) {
            //todo log exception
        }
        return null
    }

    /**
     * "2FA" is checked first, so a type containing both markers gets the 2FA names. For example,
     * "push_2FA" gives BioPush2FAFailure and BioPush2FASuccess, while a type with neither marker
     * gets the Care names.
     */
    fun setPageNames() {
        if (pushRequesterType.contains("2FA")) {
            failurePageName = "BioPush2FAFailure"
            successPageName = "BioPush2FASuccess"
        } else if (pushRequesterType.contains("1FA")) {
            failurePageName = "BioPush1FAFailure"
            successPageName = "BioPush1FASuccess"
        } else {
            failurePageName = "BioPushCareFailure"
            successPageName = "BioPushCareSuccess"
        }
    }

    private fun createDatAgent(): DatSdkAgentImpl? {
        try {
            // environment and trans_id are always present after init. A missing client_id makes
            // `!!` throw a NullPointerException, which is not an ASDKException, so init's catch
            // handles it.
            return DatSdkAgentImpl.getInstance(
                    datParams["environment"]!!,
                    datParams["client_id"]!!,
                    datParams["trans_id"]!!)
        } catch (e: ASDKException) {
            AsdkLog.e(e)
        }
        return null
    }

    /**
     * The PIN and bio flows differ only in icon and message; the title and check icon are shared.
     * The NativeBioPush page view is stopped before the success page starts.
     */
    internal fun showSuccessState() {
        if (isPinFlow) {
            iconLiveData.setValue(R.drawable.join_dude_satisfied)
            messageLiveData.setValue(activity.resources.getString(R.string.pin_confirmed_text_msg))
        } else {
            iconLiveData.setValue(R.drawable.user_satisfied_icon)
            messageLiveData.setValue(activity.resources.getString(R.string.bio_confirmed_msg))
        }
        titleLiveData.setValue(activity.resources.getString(R.string.bio_confirmed_title))
        statusIconLiveData.setValue(R.drawable.check)
        TmoAnalytics
                .pageViewStop("True Native", "NativeBioPush")
                .componentId(PushBioAuthenticationViewModel::class.java.name)
                .build()
        TmoAnalytics
                .pageViewStart("True Native", successPageName)
                .componentId(PushBioAuthenticationViewModel::class.java.name)
                .build()
        //Adobe Analytics
        TmoAnalytics
                .pageViewAdobe("True Native", successPageName)
                .componentId(PushBioAuthenticationViewModel::class.java.name)
                .build()
    }

    fun showFailureState(verificationStatus: String, reportDenied: Boolean = true) {
        // An expired request is not reported back as denied, nor is one whose status report has
        // just failed (reportDenied false); any other status first sends "denied" to the server.
        if (reportDenied && verificationStatus != "expired") {
            updatePushStatus("denied")
        }
        // Every failure status gets the same oops and cancel icons. Only the message depends on
        // isPinFlow.
        iconLiveData.setValue(R.drawable.ic_pin_oops)
        statusIconLiveData.setValue(R.drawable.ic_cancel)
        titleLiveData.setValue(activity.resources.getString(R.string.bio_failure_title))
        messageLiveData.setValue(if (isPinFlow) activity.resources.getString(R.string.bio_failure_msg_2FA)
        else activity.resources.getString(R.string.bio_failure_msg))
        TmoAnalytics
                .pageViewStop("True Native", "NativeBioPush")
                .componentId(PushBioAuthenticationViewModel::class.java.name)
                .build()
        TmoAnalytics
                .pageViewStart("True Native", failurePageName)
                .componentId(PushBioAuthenticationViewModel::class.java.name)
                .build()
        //Adobe Analytics
        TmoAnalytics
                .pageViewAdobe("True Native", failurePageName)
                .componentId(PushBioAuthenticationViewModel::class.java.name)
                .build()
    }

    /**
     * Example: with requestStatus "not_received" and ["bio"], onBioResult runs. With
     * ["pin","bio"], it runs whatever the status is. A null requestStatus does not equal
     * "not_received". A one-element order whose entry is not "bio" does nothing and leaves
     * progress true.
     */
    fun handleAuthOrder(authenticationOrderPush: Array<String>, updatedStatus: Boolean){

        inProgressLiveData.setValue(true)

        if (requestStatus.equals("not_received", true) && authenticationOrderPush.size == 1) {
            if( authenticationOrderPush[0].equals("bio", true) ) {
                onBioResult(updatedStatus)
            }
        } else {
            // The bio step's position in a two-step order does not change the outcome; either slot
            // leads to onBioResult. A two-step order without "bio" leaves progress true.
            if (authenticationOrderPush.size == 2) {
                if (authenticationOrderPush[0].equals("bio", true)) {
                    onBioResult(updatedStatus)
                } else if (authenticationOrderPush[1].equals("bio", true)) {
                    onBioResult(updatedStatus)
                }
            } else {
                // Any other size means the request was already handled, so progress is cleared and
                // nothing is sent.
                inProgressLiveData.setValue(false)
                AsdkLog.d("request is already $requestStatus")
            }
        }
    }

    /**
     * An empty or null UUID fails at once, and showFailureState also reports "denied". With a
     * UUID, a true device result plus the SKIP_VERIFY_BIO_PUSH config approves without server
     * verification. Anything else goes through authorizeAuthCodeBio.
     */
    fun onBioResult(deviceStatus: Boolean) {
        if(!TextUtils.isEmpty(getCurrentUuid())){
            if (deviceStatus && RunTimeVariables.getInstance().configServiceEnabled(ConfigService.SKIP_VERIFY_BIO_PUSH)) {
                bioResponseLiveData.setValue(BioResponse("success"))
                updatePushStatus("approved")
                showSuccessState()
            } else {
                authorizeAuthCodeBio()
            }
        } else {
            bioResponseLiveData.setValue(BioResponse("failure"))
            showFailureState("denied")
        }
    }

    private fun authorizeAuthCodeBio() {
        // The controller must be a non-null PushAuthControllerImpl, because the cast throws
        // otherwise.
        paramsBuilder.flow("bio_push").flowcomponent("login")
                .authparams(RunTimeVariables.getInstance().oauthParams)
                .ssottlremaining((controller as PushAuthControllerImpl).getSsoSessionTTL())
                .transid(RunTimeVariables.getInstance().transId)
        // Takes one DAT token, exchanges its auth code for an authorization, and delivers the
        // result on the scheduler from AndroidSchedulers.mainThread(). The `!!` throws if the DAT agent could not be
        // created in init.
        disposables.add(datSdkAgent!!.getDatForASDK()
                .take(1)
                .map { AuthorizeAuthCodeBioDatTokenMapper(it as DatResponse) }
                .flatMap { AuthorizeAuthCodeBioBasRequest(this)(it as String) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response -> AuthorizeAuthCodeBioSuccessHandler(this)(response as AuthCodeResponse) },
                        { error -> AuthorizeAuthCodeBioErrorHandler(this)(error as Throwable) }))
    }

    /**
     * Registration and the auth-code request start together. The side effects in doOnNext happen
     * only once the caller subscribes to the returned operation.
     */
    internal fun basAuthCode(authCode: String?, challengeId: String): AsdkOperation<AuthCodeResponse> {
        try {
            val basAgent = BasAgentImpl.getInstance(activity)
            // Registration runs on the Schedulers.io() scheduler and only feeds its failure into the
            // status message; the result of the auth-code call does not wait on it.
            disposables.add(basAgent.initNokNokForReg()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ }, { throwable ->
                        statusMessageLiveData.setValue("failure")
                    }))

            // userInfo is whatever init built, and it may be null if init failed.
            return basAgent.basAuthCode(userInfo, authCode, challengeId, true)
                    .doOnError { throwable -> AsdkLog.d("Error message: ${throwable.message}") }
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext { result ->
                        if (result.isSuccess()) {
                            // The approval is reported to the server before requestStatus and the
                            // screen change.
                            updatePushStatus("approved")
                            requestStatus = "approved"
                            showSuccessState()
                        } else {
                            // showFailureState reports the request denied.
                            requestStatus = "denied"
                            showFailureState("denied")
                        }
                    }
        } catch (e: Exception) {
            AsdkLog.d("Error message: ${e.message}")
        }
        // Reached when getInstance or either call throws. The caller then receives an empty
        // operation with no result.
        return AsdkOperation.empty()
    }

    /**
     * Called for approvals and from showFailureState for denials. Progress is set true here; this
     * file never clears it on the success or error paths.
     */
    internal fun updatePushStatus(status: String) {
        inProgressLiveData.setValue(true)
        paramsBuilder.flow("bio_push").flowcomponent("login")
                .authparams(RunTimeVariables.getInstance().oauthParams)
                .ssottlremaining((controller as PushAuthControllerImpl).getSsoSessionTTL())
                .transid(RunTimeVariables.getInstance().transId)
        // Fetches one DAT token and sends the status with it. The `!!` throws if init could not
        // create the agent.
        disposables.add(datSdkAgent!!.getDatForASDK()
                .take(1)
                .map { UpdatePushStatusTokenMapper(it as DatResponse) }
                .flatMap { lDat -> UpdatePushStatusRequest(this, status)(lDat as String) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ pushRequest ->
                    UpdatePushStatusSuccessHandler(this)(pushRequest as PushStatusResponse)
                }, { throwable ->
                    UpdatePushStatusErrorHandler(this)(throwable as Throwable)
                }))
    }

    /**
     * clear() disposes the subscriptions in flight, so results that arrive after the ViewModel is
     * gone are not delivered to it.
     */
    override fun onCleared() {
        disposables.clear()
        super.onCleared()
    }
}
