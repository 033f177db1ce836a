/*
 * Hosts the actions navigation graph in a screen that callers open either with a ProducerScope
 * emitter or through an ActivityResultLauncher. Both paths put the ActionsInput under
 * "ACTIONS_INPUT" in the intent extras, and onCreate hands those extras to the graph's start
 * destination. On the emitter path the companion keeps the emitter, and onDestroy closes its
 * channel and clears it. On the launcher path ActionsActivityResultContract reads the
 * ActionsResult back from "ACTIONS_INTENT_RESULT" and falls back to an unknown-error result.
 */
package com.valsaro.actions.ui

import common.ActionsActivityBinding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.fragment.NavHostFragment

import com.valsaro.actions.domain.model.ActionsInput
import com.valsaro.actions.domain.model.ActionsResult
import com.valsaro.commonssdk.utils.disableScreenShot
import com.valsaro.exceptionhandlersdk.exception.ASDKException
import com.valsaro.exceptionhandlersdk.exception.ExceptionCode
import com.velledex.cacheengine.R

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.ProducerScope

import androidx.viewbinding.ViewBindings as ChildViewFinder

@ExperimentalCoroutinesApi
class ActionsActivity : AppCompatActivity() {

    /**
     * Set in onCreate only after all three views are found, so reading it before then throws.
     */
    lateinit var binding: ActionsActivityBinding

    companion object {
        /**
         * Emitter path: the caller collects results from its own flow rather than through an
         * activity result.
         */
        @Keep
        @JvmStatic
        fun launchActionsActivity(
            context: Context,
            actionsInput: ActionsInput,
            emitter: ProducerScope<ActionsResult>
        ) {
            // The emitter is stored before the activity starts so the screen can send its
            // ActionsResult back to the caller.
            responseEmitter = emitter
            val extras = Bundle()
            extras.putParcelable("ACTIONS_INPUT", actionsInput)
            val intent = Intent(context, ActionsActivity::class.java)
            intent.putExtras(extras)
            // Started without a result: the result goes back through the emitter.
            context.startActivity(intent)
        }

        /**
         * The flow of the caller that launched the screen through launchActionsActivity; null when it was
         * launched for a result.
         */
        internal var responseEmitter: ProducerScope<ActionsResult>? = null

        /**
         * Launcher path: the launcher must be registered with ActionsActivityResultContract, whose
         * createIntent builds the same extras as the emitter path; responseEmitter is not touched
         * here.
         */
        @Keep
        @JvmStatic
        fun launchActionsActivity(
            launcher: ActivityResultLauncher<ActionsInput>,
            input: ActionsInput
        ) = launcher.launch(input)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disableScreenShot()
        // Inflated with no parent, then checked one view at a time instead of through a generated
        // bind call.
        val view = layoutInflater.inflate(R.layout.asdk_actions_activity, null, false)
        // Holds the id of the view being looked up, reported if it is missing
        var id = R.id.nav_host_fragment
        val containerView = ChildViewFinder.findChildViewById(view, id) as FragmentContainerView?
        if (containerView != null) {
            id = R.id.toolbar
            val toolbarView = ChildViewFinder.findChildViewById(view, id) as Toolbar?
            if (toolbarView != null) {
                id = R.id.toolbarTitle
                val toolbarTitle = ChildViewFinder.findChildViewById(view, id) as TextView?
                if (toolbarTitle != null) {
                    val root = view as ConstraintLayout
                    binding = ActionsActivityBinding(
                        root,
                        toolbarView,
                        toolbarTitle
                    )
                    setContentView(root)

                    // Cast without a null check, so the layout must place a NavHostFragment in
                    // nav_host_fragment.
                    val navHostFragment =
                        supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
                    // The intent extras become the start destination's arguments, which is how
                    // ACTIONS_INPUT reaches the first screen.
                    navHostFragment.navController
                        .setGraph(R.navigation.nav_actions, intent.extras)

                    // The action bar shows the close icon as its up indicator, along with the
                    // actions title.
                    setSupportActionBar(binding.toolbar)
                    supportActionBar?.let {
                        it.setDisplayHomeAsUpEnabled(true)
                        it.setHomeAsUpIndicator(R.drawable.asdk_close_24)
                        it.title = getString(R.string.auth_actions_actions_text)
                    }

                    return
                }
            }
        }
        // Reached when any lookup returns null; id still holds the one that failed, so a missing
        // toolbar reports the toolbar's resource name.
        throw NullPointerException("Missing required view with ID: ".plus(view.resources.getResourceName(id)))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing the channel ends the caller's flow of actions results.
        responseEmitter?.channel?.close()
        // Cleared so the companion no longer holds the caller's scope once this screen is gone.
        responseEmitter = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.actions_toolbar_menu_close_24, menu)
        // Assumes the inflated menu has at least one item; that item's icon is replaced with the
        // close drawable.
        val menuItem: MenuItem = menu.getItem(0)
        menuItem.icon = ContextCompat.getDrawable(this, R.drawable.asdk_close_24)
        return true
    }

    /**
     * Contract for the launcher path: the ActionsInput goes out as an intent extra and the result
     * comes back as one.
     */
    @Keep
    class ActionsActivityResultContract :
        ActivityResultContract<ActionsInput, ActionsResult?>() {

        override fun createIntent(context: Context, input: ActionsInput): Intent {
            val extras = Bundle()
            extras.putParcelable("ACTIONS_INPUT", input)
            val intent = Intent(context, ActionsActivity::class.java)
            intent.putExtras(extras)
            return intent
        }

        override fun parseResult(resultCode: Int, intent: Intent?): ActionsResult {
            // resultCode is not read, so only the extra decides the outcome. If the screen
            // finishes without setting ACTIONS_INTENT_RESULT, or with no intent, the caller gets
            // an ActionsResult whose exception carries the code and description of
            // TMO_UNKNOWN_ERROR, so the value returned is never null.
            return intent?.getParcelableExtra<ActionsResult>("ACTIONS_INTENT_RESULT")
                ?: ExceptionCode.TMO_UNKNOWN_ERROR.let {
                    ActionsResult(
                        exception = ASDKException(it.errorCode, it.errorDescription)
                    )
                }
        }
    }
}
