/*
 * Base for view-binding activities. onCreate inflates the binding named by the subclass's type
 * argument, applies status-bar styling and a portrait lock, sets the binding's root as content,
 * calls initView and subscribes to the event bus. Every bus event reaches onEvent on the main
 * thread until the lifecycle binding disposes the subscription, and a touch outside the focused
 * view hides the keyboard.
 */
package com.britelin.dsaixz.base

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent

import androidx.annotation.CallSuper
import androidx.annotation.RequiresApi
import androidx.annotation.UiThread
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding

import bus.RxBus
import com.gyf.immersionbar.ImmersionBar
import com.britelin.dsaixz.R
import com.britelin.dsaixz.utils.kt.hideKeyboard
import com.britelin.dsaixz.utils.kt.isShouldHideKeyboard
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import java.lang.reflect.ParameterizedType

abstract class BaseActivity<VB : ViewBinding> : AppCompatActivity() {

    /**
     * Both lazies just return this, so context and activity are the activity itself.
     */
    private val contextLazy: Lazy<BaseActivity<VB>> = lazy { this }
    private val activityLazy: Lazy<BaseActivity<VB>> = lazy { this }


    /**
     * Set in onCreate before beforeSetContent runs; reading binding earlier throws.
     */
    lateinit var mBinding: VB
    val binding: VB get() = mBinding


    abstract fun initView()

    @CallSuper
    @SuppressLint("SourceLockedOrientationActivity")
    open fun beforeSetContent(skipImmersion: Boolean = false) {
        // onCreate calls this with the default false, so styling is skipped only by an override
        // that passes true to super.
        if (!skipImmersion) {
            ImmersionBar.with(this).statusBarColor(R.color.v).statusBarDarkFont(true).fitsSystemWindows(true).init()
        }
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    protected val activity: AppCompatActivity
        get() = activityLazy.value

    // 通过反射调用泛型参数中 ViewBinding 的 inflate 方法
    private fun inflateBinding(): VB {
        try {
            // Works only when the concrete class directly extends BaseActivity with a concrete
            // binding, e.g. class X : BaseActivity<XBinding>; a further subclass Y : X() has a
            // plain superclass and reaches the exception below.
            val genericSuperClass = javaClass.genericSuperclass
            if (genericSuperClass is ParameterizedType) {
                val type = genericSuperClass.actualTypeArguments[0]
                val method = (type as Class<*>).getMethod("inflate", LayoutInflater::class.java)
                // inflate is the static method generated on view binding classes, which is why the
                // receiver is null.
                return method.invoke(null, layoutInflater) as VB
            } else {
                throw  Exception("Error View Binding Class!!")
            }
        } catch (e: Throwable) {
            throw e
        }
    }

    open fun getPageTitle(): String {
        return ""
    }

    protected val context: Context
        get() = contextLazy.value

    @UiThread
    open fun onEvent(any: Any) {}

    @RequiresApi(Build.VERSION_CODES.R)
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        mBinding = inflateBinding()
        beforeSetContent()

        setContentView(mBinding.root)

        initView()
        subscribeEvents()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN){
            val currentView = currentFocus
            // Only ACTION_DOWN is checked; the !! relies on isShouldHideKeyboard returning true
            // only for a non-null view.
            if (isShouldHideKeyboard(currentView, ev)){
                hideKeyboard(this, currentView!!.windowToken)
            }

        }
        // The event always goes on to super, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev)
    }

    @CallSuper
    override fun onPause() {
        super.onPause()
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
    }


    private fun subscribeEvents() {
        RxBus.getInstance()
            .toObservable(Any::class.java)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose<Any>(AndroidLifecycle.createLifecycleProvider(this).bindToLifecycle())
            .subscribe { event ->
                onEvent(event)
            }
    }

}
