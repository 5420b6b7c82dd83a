/*
 * Extension operators let a fragment, or any view-model-store owner, fetch registered view models
 * by class, and helpers run each registered argument's setup. The fragment path looks up the
 * argument in the container and uses its cached provider, or else builds one scoped to the host
 * activity or to the fragment itself. Other owners defer to the container's lookup, passing
 * themselves as the fallback store. The KClass overloads only convert to a Java class.
 */
package com.taptap.payment.sdk.activity.base

import androidx.annotation.MainThread
import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.reflect.KClass

@MainThread
inline operator fun <VM: ViewModel, T> T.get(modelClass: Class<VM>): VM where T: Fragment, T: IViewModelContainer {
    // Throws IllegalArgumentException when the class was never registered in the container.
    val argument = viewModelContainer.index(modelClass)
    // A new provider is built only when no cached one exists, and requireActivity throws if the
    // fragment is not attached yet.
    val viewModelProvider = argument.cacheProvider
        ?: if (argument is ViewModelArgumentForActivity<*>) argument.makeViewModelProvider(requireActivity(), this)
        else argument.makeViewModelProvider(this)
    return viewModelProvider.get(modelClass)
}

@MainThread
inline operator fun <VM: ViewModel, T> T.get(modelClass: KClass<VM>): VM where T: Fragment, T: IViewModelContainer =
    get(modelClass.java)

@MainThread
inline operator fun <VM: ViewModel, T> T.get(modelClass: Class<VM>): VM where T: IViewModelContainer, T: ViewModelStoreOwner =
    viewModelContainer[modelClass, this]

@MainThread
inline operator fun <VM: ViewModel, T> T.get(modelClass: KClass<VM>): VM where T: IViewModelContainer, T: ViewModelStoreOwner =
    get(modelClass.java)

@MainThread
@Suppress("UNCHECKED_CAST")
inline fun <T> T.setupViewModels() where T: Fragment, T: IViewModelContainer {
    viewModelContainer.forEach {
        // Same activity-or-fragment split as in get; the cast is needed because iteration yields
        // out-projected arguments.
        if (it is ViewModelArgumentForActivity<*>) it.setupViewModel(requireActivity(), this)
        else (it as ViewModelArgument<ViewModel>).setupViewModel(this)
    }
}

@MainThread
inline fun <T> T.setupViewModels() where T: IViewModelContainer, T: ViewModelStoreOwner, T: HasDefaultViewModelProviderFactory {
    viewModelContainer.forEach { it.setupViewModel(this) }
}
