/*
 * Fragment base that gives subclasses a lazy TAG from their runtime class name.
 */
package com.taptap.payment.sdk.activity.base

import androidx.fragment.app.Fragment

open class BaseFragment: Fragment() {
    val TAG by lazy { javaClass.simpleName }
}
