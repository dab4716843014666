package com.britelin.dsaixz.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.viewbinding.ViewBinding
import java.lang.reflect.ParameterizedType

/**
 * Subclasses must extend this class directly with a concrete binding type, as with
 * BaseSystemDialog: the binding is inflated from that type argument.
 */
abstract class BaseDialogFragment<VB : ViewBinding> : DialogFragment() {
    lateinit var binding: VB

    abstract fun initView()
    abstract fun createParams(): DialogParams

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 去掉标题栏，必须在创建 Dialog 之前设置
        setStyle(STYLE_NO_TITLE, 0)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val clz = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>
        binding = clz.getMethod(
            "inflate",
            LayoutInflater::class.java,
            ViewGroup::class.java,
            Boolean::class.java
        ).invoke(null, inflater, container, false) as VB
        return binding.root
    }

    /**
     * The dialog exists by now (DialogFragment creates it before the view), and it is shown only
     * in onStart, so the params apply before it appears.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val params = createParams()
        isCancelable = params.cancelable
        dialog?.apply {
            setCanceledOnTouchOutside(params.canceledOnTouchOutside)
            window?.setGravity(params.gravity)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        initView()
    }

    fun showDialog(fm: FragmentManager, tag: String) {
        show(fm, tag)
    }

    //窗口的一些配置
    class DialogParams {
        var cancelable = true    //是否可取消
        var canceledOnTouchOutside = true    //点击外部可取消
        var gravity = Gravity.CENTER//窗体在界面中的位置
    }
}
