/*
 * Subclass that adds no behaviour; it passes the id, the class and the optional factory producer
 * straight to ViewModelArgument.
 */
package com.taptap.payment.sdk.activity.base

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

open class ViewModelArgumentForActivity<VM : ViewModel>(
    id: Int, viewModelClass: Class<VM>, factoryProducer: (() -> ViewModelProvider.Factory)? = null
) : ViewModelArgument<VM>(id, viewModelClass, factoryProducer)
