/*
 * Base for dialogs shown as overlay windows rather than inside an activity's window. onCreate
 * fixes the order of steps. First createParams supplies a SystemDialogParams and applyWindow
 * copies it onto the window. Only then is the binding named by the type argument inflated and set
 * as content, before the subclass's init runs. The nested params class holds defaults that
 * subclasses adjust through chained setters.
 */
package com.britelin.dsaixz.base

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.viewbinding.ViewBinding
import com.britelin.dsaixz.MyApp
import java.lang.reflect.ParameterizedType

abstract class BaseSystemDialog<VB : ViewBinding>(context: Context) : Dialog(context) {
    lateinit var binding: VB
    lateinit var params: SystemDialogParams

    @Suppress("UNCHECKED_CAST")
    fun inflateBinding(): VB {
        // The inflater comes from the application context, not from this dialog's own context.
        val inflater = LayoutInflater.from(MyApp.getContext())
        val superClass = javaClass.genericSuperclass
        // Only a class declared directly as BaseSystemDialog<SomeBinding> passes this check. The
        // binding's one-argument inflate(LayoutInflater) overload is then called statically.
        if (superClass !is ParameterizedType) throw Exception("Error View Binding Class!!")
        val type = superClass.actualTypeArguments[0]
        val clz = type as Class<*>
        return clz.getMethod("inflate", LayoutInflater::class.java)
            .invoke(null, inflater) as VB
    }


    fun applyWindow() {
        // A window feature must be requested before setContentView, which is why onCreate runs
        // applyWindow ahead of inflation. params must already be assigned by then.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        //设置窗体
        window?.apply {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            decorView.setPadding(0, 0, 0, 0)
            //设置窗体大小和位置
            val layoutParams = attributes
            layoutParams.dimAmount = params.dimAmount//背景的透明度   [0~1]越大越暗
            layoutParams.gravity = params.gravity//窗体在界面中的位置
            layoutParams.width = params.width
            layoutParams.height = params.height
            layoutParams.x = params.x//x轴偏移
            layoutParams.y = params.y//y轴偏移
            // From Android 8.0 on, apps use TYPE_APPLICATION_OVERLAY for overlay windows. Either
            // type needs the draw-over-other-apps permission before the window can be shown.
            layoutParams.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            }else{
                @Suppress("DEPRECATION")
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
            }
            // When no animation resource was set, the window keeps its default animations.
            params.windowAnimations?.apply {
                setWindowAnimations(this)
            }
            // Assigning attributes pushes the edited copy back to the window, so the new size,
            // position and type take effect.
            attributes = layoutParams
        }
        setCancelable(params.cancelable)
        setCanceledOnTouchOutside(params.canceledOnTouchOutside)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        params = createParams()
        applyWindow()
        binding = inflateBinding()
        setContentView(binding.root)
        init()
    }


    abstract fun init()
    abstract fun createParams(): SystemDialogParams

    //窗口的一些配置
    class SystemDialogParams {
        /**
         * The defaults give a centered, content-sized, half-dimmed dialog that back and outside
         * taps can cancel.
         */
        var dimAmount = 0.5f//背景的透明度  [0~1]越大越暗
        var gravity = Gravity.CENTER//窗体在界面中的位置
        var width = ViewGroup.LayoutParams.WRAP_CONTENT
        var height = ViewGroup.LayoutParams.WRAP_CONTENT
        var x = 0//x轴偏移
        var y = 0//y轴偏移
        var cancelable = true    //是否可取消
        var canceledOnTouchOutside = true    //点击外部可取消
        var windowAnimations: Int? = null //自定义弹窗动画

        /**
         * Each setter returns this, so createParams can chain calls such as
         * SystemDialogParams().size(MATCH_PARENT, WRAP_CONTENT).gravity(Gravity.BOTTOM).
         */
        fun cancelable(cancelable: Boolean): SystemDialogParams {
            this.cancelable = cancelable
            return this
        }

        fun canceledOnTouchOutside(canceledOnTouchOutside: Boolean): SystemDialogParams {
            this.canceledOnTouchOutside = canceledOnTouchOutside
            return this
        }

        fun dimAmount(dimAmount: Float): SystemDialogParams {
            this.dimAmount = dimAmount
            return this
        }

        fun gravity(gravity: Int): SystemDialogParams {
            this.gravity = gravity
            return this
        }

        fun size(width: Int, height: Int): SystemDialogParams {
            this.width = width
            this.height = height
            return this
        }

        /**
         * x and y are offsets from the edge chosen by gravity. With the default CENTER, they shift
         * the dialog away from the middle.
         */
        fun position(x: Int, y: Int): SystemDialogParams {
            this.x = x
            this.y = y
            return this
        }

        fun windowAnimations(windowAnimations: Int): SystemDialogParams {
            this.windowAnimations = windowAnimations
            return this
        }

    }

}
