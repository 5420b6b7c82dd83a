package com.taptap.payment.sdk.activity.base

/** A screen that owns the ViewModels its container lists. */
interface IViewModelContainer {
    val viewModelContainer: ViewModelContainer
}
