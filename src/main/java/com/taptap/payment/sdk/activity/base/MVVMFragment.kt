/*
 * Fragment base that inflates a fixed layout. It builds a ViewModelContainer from its arguments
 * and calls setupViewModels while creating the view.
 */
package com.taptap.payment.sdk.activity.base

import android.os.Bundle
import androidx.lifecycle.ViewModel
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

open class MVVMFragment(
    @LayoutRes private var layoutId: Int,
    vararg viewModels: ViewModelArgument<out ViewModel>
) : BaseFragment(), IViewModelContainer {

    override val viewModelContainer = ViewModelContainer(*viewModels)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        val view = inflater.inflate(layoutId, container, false)
        setupViewModels()
        return view
    }

}
