/*
 * Base for fragments whose view comes from the ViewBinding class named as the type argument.
 * onCreateView inflates that class by reflection into binding. onViewCreated then runs the
 * subclass's initView before subscribing to bus events, which arrive at onEvent on the main
 * thread.
 */
package com.britelin.dsaixz.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.UiThread
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding
import bus.RxBus
import com.trello.lifecycle4.android.lifecycle.AndroidLifecycle
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.reflect.ParameterizedType

abstract class BaseFragment<VB : ViewBinding> : Fragment() {
    lateinit var binding: VB

    fun subscribeEvents() {
        // Receives every event type posted to the bus, delivered on the main thread. Disposal
        // follows the view's lifecycle, so a recreated view does not add a second subscription.
        RxBus.getInstance().toObservable(Any::class.java)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .compose(AndroidLifecycle.createLifecycleProvider(viewLifecycleOwner).bindToLifecycle())
            .subscribe(Consumer {
                onEvent(it)
            })
    }

    @UiThread
    open fun onEvent(event: Any) {
    }


    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This works only when the concrete class directly extends BaseFragment with a real
        // binding class, as in BaseFragment<FooBinding>. A deeper subclass, or a type variable in
        // that position, makes one of the casts below fail.
        val type = javaClass.genericSuperclass
        val clazz = (type as ParameterizedType).actualTypeArguments[0] as Class<*>
        // Boolean::class.java is the primitive boolean class, which matches the generated
        // inflate(LayoutInflater, ViewGroup, boolean) overload.
        val method = clazz.getMethod(
            "inflate",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Boolean::class.java
        )
        binding = method.invoke(null, layoutInflater, container, false) as VB
        return binding.root
    }

    @CallSuper
    override fun onResume() {
        super.onResume()
    }

    @CallSuper
    override fun onPause() {
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initView()
        // This comes after initView and needs viewLifecycleOwner, which exists only once
        // onCreateView has returned a view.
        subscribeEvents()
    }

    abstract fun initView()
}
