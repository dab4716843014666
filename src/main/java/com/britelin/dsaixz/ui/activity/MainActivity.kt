/*
 * Hosts the bottom-navigation screen, where each selected item swaps a new fragment into one
 * container. At start the item that maps to HomeFragment is selected, so that fragment loads
 * first. On the first few launches the screen also posts a delayed check. After two seconds that
 * check shows an explanation through PermissionTips, and after two more seconds it requests one
 * permission chosen by the stored launch count. Every delayed task goes through mainHandler, so
 * onDestroy can cancel all of them at once.
 */
package com.britelin.dsaixz.ui.activity

import android.Manifest
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.britelin.dsaixz.R
import com.britelin.dsaixz.base.BaseActivity
import com.britelin.dsaixz.base.BaseFragment
import com.britelin.dsaixz.databinding.ActivityMainBinding
import com.britelin.dsaixz.ui.fragment.HistoryFragment
import com.britelin.dsaixz.ui.fragment.HomeFragment
import com.britelin.dsaixz.ui.fragment.PersonalFragment
import utils.PermissionTips
import session.UserSession

class MainActivity : BaseActivity<ActivityMainBinding>() {
    var tag = "MainActivity-TAG"
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun initView() {
        val view = findViewById<BottomNavigationView>(R.id.b)
        view.setOnNavigationItemSelectedListener {
            onBottomNavigationItemSelected(it)
        }
        // Setting the selection fires the listener above, so a fragment is in place before any
        // tap.
        view.selectedItemId = R.id.K


        // 进入次数少于3次时，延迟2秒 检查权限
        if (UserSession.getLaunchCount() < 3) {
            // The count is raised right away, before the posted check runs, so the check sees the
            // new value. On the first launch it goes from 0 to 1 and asks for coarse location. On
            // the second it goes from 1 to 2 and asks for storage. On the third it goes from 2 to
            // 3 and asks for nothing. After that, no check is posted.
            mainHandler.postDelayed({ checkPermissionsDelayed() }, 2000)
            UserSession.setLaunchCount(UserSession.getLaunchCount() + 1)
        }
    }


    /**
     * 底部导航栏选择监听
     * */
    private fun onBottomNavigationItemSelected(item: MenuItem):Boolean {
        // An unmatched item id leaves this null, so the container is left alone, but true is still
        // returned and the item shows as selected.
        var fragment: BaseFragment<*>? = null
        // 切换页面
        when (item.itemId) {
            R.id.J -> fragment = HistoryFragment()
            R.id.K -> fragment = HomeFragment()
            R.id.L -> fragment = PersonalFragment()
        }

        fragment?.let {
            // A new fragment instance replaces whatever the container held, so each tab starts
            // with no state from an earlier visit.
            navFragmentManager.beginTransaction().replace(R.id.r, it).commit()
        }

        return true
    }

    fun checkPermissionsDelayed() {
        // 检查权限状态
        checkPermissions()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun checkPermissions() {
        val lackedPermission = ArrayList<String>()
        var text: String = ""
        if (UserSession.getLaunchCount() == 1) {
            lackedPermission.add(Manifest.permission.ACCESS_COARSE_LOCATION)
            text = "模糊定位"
        }
        if (UserSession.getLaunchCount() == 2) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            text = "文件读写"
        }
        // With a count other than 1 or 2, the list stays empty and nothing is shown or requested.
        if (!lackedPermission.isEmpty()) {


            val helpText = "${text}权限的申请说明"

            PermissionTips.show(
                this,
                helpText,
                "为了提供更加个性化和相关的广告体验，我们将申请${text}权限，以便根据您在本应用中的浏览习惯和偏好，向您推荐合适的广告内容。" +
                        "不授权该权限将不影响APP的正常使用。"
            )

            // The request waits a further two seconds so the explanation appears before the system
            // prompt.
            mainHandler.postDelayed({ requestLackedPermissions(lackedPermission) }, 2000)
        }
    }

    private fun requestLackedPermissions(lackedPermission: List<String>) {
        // The result comes back to onRequestPermissionsResult with code 1024, and that method only
        // passes it to super.
        requestPermissions(lackedPermission.toTypedArray(), permissionRequestCode)
    }

    val navFragmentManager: FragmentManager = supportFragmentManager

    override fun onDestroy() {
        super.onDestroy()
        // Drops the pending permission note and request, so neither runs after the activity is
        // gone.
        mainHandler.removeCallbacksAndMessages(null)
    }

    companion object {
        const val permissionRequestCode = 1024
    }
}
