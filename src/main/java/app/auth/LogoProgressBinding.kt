/*
 * Binds a push biometric authentication view model's LiveData to a logo, a progress bar, a close
 * icon, a title and a subtitle. Each of the five sources owns one dirty bit: 0x1 message, 0x2
 * progress, 0x4 title, 0x8 status icon and 0x10 icon. The view model owns 0x20, and invalidateAll
 * sets 0x40. A change sets its bit under a lock and requests a rebind. executeBindings then takes
 * the flags, rereads only the sources whose masks match, re-registers their observers and writes
 * only the affected views.
 */
package app.auth

import android.util.SparseIntArray
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import androidx.databinding.adapters.TextViewBindingAdapter
import androidx.lifecycle.LiveData
import com.valsaro.pushhandlersdk.viewmodel.PushBioAuthenticationViewModel
import com.velledex.cacheengine.R

/**
 * bindings holds the views found by mapBindings. Slots 1 to 5 are passed to the parent as its view
 * fields, and slot 0 is the root layout.
 */
internal class LogoProgressBinding(
        bindingComponent: DataBindingComponent?, root: View, bindings: Array<Any?>
) : PushBioAuthenticationFragmentBinding(
        bindingComponent, root,
        bindings[1] as ImageView, bindings[5] as ProgressBar, bindings[2] as ImageView,
        bindings[4] as TextView, bindings[3] as TextView
) {
    /**
     * Set, read and cleared only under this object's monitor; the init block replaces the initial
     * -1 with 0x40.
     */
    private var mDirtyFlags = -1L

    init {
        logoImage.tag = null
        progressBar.tag = null
        (bindings[0] as RelativeLayout).tag = null
        closeImage.tag = null
        subtitleText.tag = null
        titleText.tag = null
        setRootTag(root)
        // Marks everything dirty so the first pass writes all five views.
        invalidateAll()
    }

    /**
     * Nine views are mapped, and sViewsWithIds places id-only views in slots 6 to 8.
     */
    constructor(bindingComponent: DataBindingComponent?, root: View) : this(
            bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, null, sViewsWithIds)
    )

    override fun invalidateAll() {
        synchronized(this) {
            // This assigns rather than ORs, so pending per-source bits are dropped. That is
            // harmless, because 0x40 alone matches every mask in executeBindings.
            mDirtyFlags = 0x40L
        }
        requestRebind()
    }

    override fun hasPendingBindings(): Boolean {
        synchronized(this) {
            if (mDirtyFlags != 0L) {
                return true
            }
        }
        return false
    }

    override fun setVariable(variableId: Int, variable: Any?): Boolean {
        // 5 is the binding key of the push view model (BindingKeys).
        if (variableId == 5) {
            setViewModel(variable as PushBioAuthenticationViewModel?)
            return true
        }
        return false
    }

    override fun setViewModel(viewModel: PushBioAuthenticationViewModel?) {
        this.viewModel = viewModel
        synchronized(this) {
            // Bit 0x20 lies in every per-view mask, so a new view model refreshes all five views
            // and registers observers on its LiveData.
            mDirtyFlags = mDirtyFlags or 32
        }
        notifyPropertyChanged(5)
        requestRebind()
    }

    override fun executeBindings() {
        var viewModelStatusIconViewE: Int = 0
        var progressViewGetValueE: Boolean = false
        var progressViewVisibility: Int = 0
        var iconViewGetValueE: Int = 0
        var messageViewGetValueE: String? = null
        var titleViewGetValueE: String? = null
        var dirtyFlags = 0L
        // Flags are copied and cleared under the lock, so changes that arrive during this pass set
        // fresh bits for the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags
            mDirtyFlags = 0
        }
        val viewModel = this.viewModel
        // 0x7f covers the five source bits plus 0x20 and 0x40; when none is set, no value is read.
        if (dirtyFlags and 0x7fL != 0L) {


            if (dirtyFlags and 0x61L != 0L) {

                    // read viewModel.message.getValue()
                    val messageViewGet: LiveData<*>? = if (viewModel != null) viewModel.message else null

                    // Local field id 0 ties this LiveData to case 0 of onFieldChange, which sets
                    // bit 0x1.
                    updateLiveDataRegistration(0, messageViewGet)

                    messageViewGetValueE = if (messageViewGet != null) messageViewGet.value as String? else null
            }
            if (dirtyFlags and 0x62L != 0L) {
                // read viewModel.inProgress.getValue()
                val viewModelProgressViewGetValue: LiveData<*>? = if (viewModel != null) viewModel.inProgress else null

                updateLiveDataRegistration(1, viewModelProgressViewGetValue)

                // safeUnbox turns a null into false. So inProgress true gives VISIBLE, while
                // false, null or a missing view model gives GONE.
                progressViewGetValueE = ViewDataBinding.safeUnbox(
                        if (viewModelProgressViewGetValue != null) viewModelProgressViewGetValue.value as Boolean? else null
                )
                dirtyFlags = if (progressViewGetValueE)
                    dirtyFlags or 0x100 else dirtyFlags or 128
                progressViewVisibility = if (!progressViewGetValueE) View.GONE else View.VISIBLE
            }
            if (dirtyFlags and 0x64L != 0L) {
                // read viewModel.title.getValue()
                val titleViewGet: LiveData<*>? = if (viewModel != null) viewModel.title else null

                updateLiveDataRegistration(2, titleViewGet)

                        titleViewGetValueE = if (titleViewGet!= null) titleViewGet.value as String? else null
            }
            if (dirtyFlags and 0x68L != 0L) {
                // read viewModel.statusIcon.getValue()
                val viewModelStatusIconViewGet: LiveData<*>? = if (viewModel != null) viewModel.statusIcon else null

                updateLiveDataRegistration(3, viewModelStatusIconViewGet)

                // A null status icon unboxes to 0, and that 0 is passed on as the resource id.
                viewModelStatusIconViewE = ViewDataBinding.safeUnbox(
                        if (viewModelStatusIconViewGet != null) viewModelStatusIconViewGet.value as Int? else null
                )
            }
            if (dirtyFlags and 0x70L != 0L) {
                // read viewModel.icon.getValue()
                val viewModelIconViewGet: LiveData<*>? = if (viewModel != null) viewModel.icon else null

                updateLiveDataRegistration(4, viewModelIconViewGet)

                // read ViewDataBinding.safeUnbox(viewModel.icon.getValue())
                iconViewGetValueE = ViewDataBinding.safeUnbox(
                        if (viewModelIconViewGet != null) viewModelIconViewGet.value as Int? else null
                )
            }
        }
        // Views are written only after all reads, and only where their mask matched; for example,
        // flags of 0x4 touch only titleText.
        if (dirtyFlags and 0x70L != 0L) {
            logoImage.setImageResource(iconViewGetValueE)
        }
        if (dirtyFlags and 0x62L != 0L) {
            progressBar.visibility = progressViewVisibility
        }
        if (dirtyFlags and 0x68L != 0L) {
            closeImage.setImageResource(viewModelStatusIconViewE)
        }
        if (dirtyFlags and 0x61L != 0L) {
            TextViewBindingAdapter.setText(subtitleText, messageViewGetValueE)
        }
        if (dirtyFlags and 0x64L != 0L) {
            TextViewBindingAdapter.setText(titleText, titleViewGetValueE)
        }
    }

    /**
     * Routes a LiveData change by the local field id given at registration and reports whether a
     * dirty bit was set.
     */
    override  fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int): Boolean {
        when (localFieldId) {
            0 -> {
                return onChangeViewModelMessageView(fieldId)
            }
            1 -> {
                return onChangeViewModelProgressView(fieldId)
            }
            2 -> {
                return onChangeViewModelTitleView(fieldId)
            }
            3 -> {
                return onChangeViewModelStatusIconView(fieldId)
            }
            4 -> {
                return onChangeViewModelIconView(fieldId)
            }
        }
        return false
    }

    // fieldId 0 stands for a change of all properties
    private  fun onChangeViewModelMessageView(fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x1
            }
            return true
        }
        return false
    }
    private  fun onChangeViewModelProgressView(fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x2
            }
            return true
        }
        return false
    }
    private  fun onChangeViewModelTitleView(fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x4
            }
            return true
        }
        return false
    }
    private  fun onChangeViewModelStatusIconView(fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x8
            }
            return true
        }
        return false
    }
    private  fun onChangeViewModelIconView(fieldId: Int): Boolean {
        if (fieldId == 0) {
            synchronized(this) {
                mDirtyFlags = mDirtyFlags or 0x10
            }
            return true
        }
        return false
    }

    companion object {
        /**
         * Maps views that have ids but no bound value to slots after the root and the five bound
         * views.
         */
        private  val sViewsWithIds: SparseIntArray? = SparseIntArray()
        init {
            sViewsWithIds!!.put(R.id.Logo_tmob, 6)
            sViewsWithIds.put(R.id.rootView, 7)
            sViewsWithIds.put(R.id.logo, 8)
        }
    }
}
