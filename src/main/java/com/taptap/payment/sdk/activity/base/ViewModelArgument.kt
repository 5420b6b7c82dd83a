package com.taptap.payment.sdk.activity.base

import androidx.annotation.MainThread
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Describes one ViewModel to create. factoryProducer, when given, replaces the owner's default
 * factory.
 */
open class ViewModelArgument<VM : ViewModel>(
    val id: Int, val viewModelClass: Class<VM>, val factoryProducer: (() -> ViewModelProvider.Factory)? = null
) {
    // Last view model provider created by this argument
    var cacheProvider: ViewModelProvider? = null
        private set

    companion object {

        const val VIEW_MODEL_ID = 0

    }

    /**
     * Prepare a lazily created ViewModel.
     *
     * @param context owner of the view model store and of the default factory
     * @return LazyViewModel (by lazy{ViewModelProvider(viewModelStoreOwner).get(viewModelClass)})
     */
    @MainThread
    fun <T> makeLazyViewModel(context: T): Lazy<VM>
            where T : ViewModelStoreOwner, T : HasDefaultViewModelProviderFactory {
        // The single-owner overloads use the same object as the store and the default factory
        // source.
        return makeLazyViewModel(context, context)
    }

    @MainThread
    fun makeLazyViewModel(
        storeOwner: ViewModelStoreOwner, context: HasDefaultViewModelProviderFactory
    ): Lazy<VM> {
        // Nothing is created until first access; the value is then kept.
        return lazy {
            makeViewModel(storeOwner, context)
        }
    }

    /**
     * Prepare a ViewModel.
     *
     * @param context owner of the view model store and of the default factory
     * @return ViewModelProvider(viewModelStoreOwner).get(viewModelClass)
     */
    @MainThread
    fun <T> makeViewModel(context: T): VM where T : HasDefaultViewModelProviderFactory, T :
    ViewModelStoreOwner {
        return makeViewModel(context, context)
    }

    @MainThread
    fun makeViewModel(
        storeOwner: ViewModelStoreOwner, context: HasDefaultViewModelProviderFactory
    ): VM {
        return makeViewModelProvider(storeOwner, context).get(viewModelClass)
    }

    @MainThread
    fun <T> makeViewModelProvider(context: T): ViewModelProvider where T : HasDefaultViewModelProviderFactory, T : ViewModelStoreOwner {
        return makeViewModelProvider(
            context, context
        )
    }

    @MainThread
    fun makeViewModelProvider(
        storeOwner: ViewModelStoreOwner, context: HasDefaultViewModelProviderFactory
    ): ViewModelProvider {
        // factoryProducer is invoked again for each provider. Within one store, get returns the
        // existing instance of viewModelClass, so repeated calls share one view model.
        return ViewModelProvider(
            storeOwner.viewModelStore,
            factoryProducer?.invoke() ?: context.defaultViewModelProviderFactory
        ).also {
            cacheProvider = it
        }
    }

    /**
     * Create the ViewModel in the store of the given owner.
     *
     * @param context owner of the view model store and of the default factory
     */
    @MainThread
    fun <T> setupViewModel(context: T) where T : HasDefaultViewModelProviderFactory,
        T : ViewModelStoreOwner {
        setupViewModel(context, context)
    }

    /**
     * The result is discarded; this only makes sure the instance exists in the store.
     */
    @MainThread
    fun setupViewModel(storeOwner: ViewModelStoreOwner, context: HasDefaultViewModelProviderFactory) {
        makeViewModel(storeOwner, context)
    }
}
