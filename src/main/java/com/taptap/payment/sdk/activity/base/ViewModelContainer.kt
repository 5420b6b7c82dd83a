/*
 * A registry maps each view model class to its argument, built once from the constructor's
 * varargs. Lookups go through index, which rejects unregistered classes, and get resolves through
 * the argument's cached provider. Iteration walks the original arguments in constructor order.
 */
package com.taptap.payment.sdk.activity.base

import androidx.annotation.MainThread
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.reflect.KClass

open class ViewModelContainer(
    private vararg val viewModelArguments: ViewModelArgument<out ViewModel>
) : Iterable<ViewModelArgument<out ViewModel>> {
    private val viewModelIndex = mutableMapOf<Class<*>, ViewModelArgument<out ViewModel>>()

    init {
        // A later argument with the same class replaces the earlier one in the index, but the
        // iterator still yields both.
        viewModelArguments.forEach { viewModelIndex[it.viewModelClass] = it }
    }

    @MainThread
    operator fun <T : ViewModel> get(modelClass: Class<T>): T? =
        index(modelClass).cacheProvider?.get(modelClass)

    @MainThread
    operator fun <T : ViewModel> get(
        modelClass: Class<T>,
        context: ViewModelStoreOwner
    ): T =
        index(modelClass).cacheProvider?.get(modelClass) ?: ViewModelProvider(context).get(modelClass)

    @MainThread
    operator fun <T : ViewModel> get(modelClass: KClass<T>): T? = get(modelClass.java)

    @MainThread
    operator fun <T : ViewModel> get(
        modelClass: KClass<T>,
        context: ViewModelStoreOwner
    ): T = get(modelClass.java, context)

    @MainThread
    fun index(modelClass: Class<*>): ViewModelArgument<out ViewModel> =
        viewModelIndex[modelClass] ?: throw IllegalArgumentException("ViewModel $modelClass is not registered in $this")

    @MainThread
    fun index(modelClass: KClass<*>): ViewModelArgument<out ViewModel> = index(modelClass.java)

    override fun iterator(): Iterator<ViewModelArgument<out ViewModel>> = viewModelArguments.iterator()
}
