package com.taptap.payment.sdk.activity.base

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.annotation.LayoutRes

/**
 * [MVVMActivity]
 * @desc the base activity class that sets its layout and sets up its [ViewModel]s.
 */
@Suppress("MemberVisibilityCanBePrivate")
open class MVVMActivity(
    @LayoutRes private var layoutId: Int,
    vararg viewModels: ViewModelArgument<out ViewModel>
) : BaseActivity(), IViewModelContainer {

    /**
     * Built from the constructor arguments; the view models are created in onCreate, after the
     * layout is set.
     */
    override val viewModelContainer = ViewModelContainer(*viewModels)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        setupViewModels()
    }
}
