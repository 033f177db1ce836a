package com.valsaro.pr.androidcommon.sim.respository

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.telephony.euicc.EuiccManager
import androidx.core.content.ContextCompat
import app.shared.core.base.logging.LogHelper
import app.shared.core.base.sim.SimUtils
import app.shared.core.base.sim.data.SimService
import app.shared.core.base.sim.data.SimStateInfo
import app.shared.core.base.telephony.TelephonyHelper
import com.valsaro.pr.androidcommon.sim.respository.SimStatesAndEvents.SimEventType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/*
* Roaming and multi SIM details are only read when the application holds the READ_PHONE_STATE permission.
* */
class SimApiServiceImpl(private val context: Context) : SimService {

  override suspend fun getSimInformation(type: SimEventType): SimStateInfo {
    return withContext(Dispatchers.IO) {
      val simOperators = arrayListOf<String>()
      var isSimSwapped: Boolean? = null
      var isMultiSimSupported: Int? = null
      var isMultiSimConfigTriggerReboot: Boolean? = null
      var carrierSimId: Int? = null
      var esimSupported: Boolean? = null

      // Roaming and multi-SIM fields stay null below Android 10 or without READ_PHONE_STATE, so
      // consumers must accept null for them.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
        ContextCompat.checkSelfPermission(
          context,
          Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED
      ) {
        /*
        * This Method is only present in Android 10 and above
        * */

        val subscriptionMgr =
          context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

        // True when at least one active subscription is roaming; with no active subscriptions the
        // list is never read.
        val roamingStatus =
          subscriptionMgr.activeSubscriptionInfoCount > 0 && subscriptionMgr.activeSubscriptionInfoList.any { it ->
            subscriptionMgr.isNetworkRoaming(it.subscriptionId)
          }

        // hasmcc_or_sim_swap receives this roaming result.
        isSimSwapped = roamingStatus

        /*
        * Indicates whether the feature for multiple SIM profiles is supported on the device.
        * */
        isMultiSimSupported = try {
          // An exception here is logged and leaves only this field null.
          TelephonyHelper.getInstance(context).isMultiSimSupported
        } catch (ex: Exception) {
          LogHelper.logException(ex)
          null
        }

        /*
        * Indicates whether this device requires a device reboot to switch
        *  between SSSS and DSDS configurations.
        * */

        isMultiSimConfigTriggerReboot =
          TelephonyHelper.getInstance(context).doesSwitchMultiSimConfigTriggerReboot()
      }
      /*
        * Gets the carrier id of the current SIM.
        * */
      carrierSimId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Carrier id and eSIM capability need Android 9 and are null below it.
        TelephonyHelper.getInstance(context).simCarrierId.toInt()
      } else {
        null
      }

        /*
        * Checks to see if this device is capable of downloading esims.
        * */
        esimSupported = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          val euiccManager = context.getSystemService(Context.EUICC_SERVICE) as EuiccManager
          euiccManager.isEnabled
        } else {
          null
        }

      // An exception while building the record is logged and replaced by a fixed fallback, so
      // these reads do not fail the caller.
      try {
        val simStateInfo = SimStateInfo(
          sim_state = TelephonyHelper.getInstance(context).simState,
          iccid = SimUtils.getSimSerialNumber(context),
          is_sim_available = TelephonyHelper.getInstance(context).simState == TelephonyManager.SIM_STATE_READY,
          is_esim_supported = SimUtils.isEsimSupported(context),
          sim_operator = SimUtils.getSimOperator(context),
          network_operator = SimUtils.getNetworkOperator(context),
          carrier_sim_id = carrierSimId,
          isInternational_mtt = TelephonyHelper.getInstance(context).isNetworkRoaming(),
          hasmcc_or_sim_swap = isSimSwapped,
          isMulti_sim_support = isMultiSimSupported,
          isMulti_sim_config_trigger_reboot = isMultiSimConfigTriggerReboot,
          showmMtt = 1,
          simnumbers = SimUtils.getPhoneNumbers(context),
          sim_esim = esimSupported,
          simEventType = type
        )
        return@withContext simStateInfo
      } catch (ex: Exception) {
        val errorMsg = String.format("Failed to read sim information: %s", ex.message)
        LogHelper.logError(errorMsg)

        // Fallback values, apart from the multi-SIM support read above, are constants and do not
        // reflect the device; simnumbers is the empty list created at the start.
        val simStateInfo = SimStateInfo(
          sim_state = TelephonyManager.SIM_STATE_ABSENT,
          iccid = "",
          is_sim_available = false,
          is_esim_supported = false,
          sim_operator = "",
          network_operator = "",
          carrier_sim_id = 1,
          isInternational_mtt = false,
          hasmcc_or_sim_swap = false,
          isMulti_sim_support = isMultiSimSupported,
          isMulti_sim_config_trigger_reboot = true,
          showmMtt = 1,
          simnumbers = simOperators,
          sim_esim = false,
          simEventType = type
        )

        return@withContext simStateInfo

      }
    }
  }
}
