/*
 * Base class for the SDK's activities. Before attaching, it wraps each activity's base context
 * with TapSDKManager.wrapperContext. It also gives each activity a lazy TAG from its runtime class
 * name.
 */
package com.taptap.payment.sdk.activity.base

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.taptap.payment.sdk.service.TapSDKManager

open class BaseActivity : AppCompatActivity() {
    val TAG by lazy { javaClass.simpleName }

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(TapSDKManager.wrapperContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
