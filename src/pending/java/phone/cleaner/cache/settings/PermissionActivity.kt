/*
 * Shows whether the DeepBoostService accessibility service is on, and lets the user request it
 * when it is not. onCreate sets up the view and ties the button to an AccessibilityAction whose
 * result goes to a PermissionResultListener. It also starts a main-scope coroutine that rechecks
 * the service on every PermissionList change. onResume rechecks the service each time the screen
 * returns. onDestroy cancels the scope.
 */
package phone.cleaner.cache.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch

import app.res.BaseActivity
import lib.cleaner.core.common.ext.addTopPadding
import lib.cleaner.core.common.ext.isAccessibilityServiceOn
import lib.cleaner.core.common.ext.onThrottledClick
import lib.cleaner.core.common.ext.statusBarHeight
import files.fileexplorer.filemanager.R
import lib.cleaner.core.resources.databinding.ActivityPermissionBinding

import phone.cleaner.cache.permission.AccessibilityAction
import phone.cleaner.cache.permission.AccessibilityActionImpl
import phone.cleaner.cache.permission.PermissionList
import phone.cleaner.cache.permission.PermissionResultListener
import phone.cleaner.cache.permission.ServiceUtils
import phone.cleaner.cache.task.DeepBoostService

/**
 * Delegating to MainScope makes launch run on the main thread, so the collector may touch views
 * directly.
 */
class PermissionActivity : BaseActivity(), CoroutineScope by MainScope() {

    private lateinit var viewBinding: ActivityPermissionBinding
    private lateinit var accessibilityPermissionAction: AccessibilityAction
    private var resumeJob: Job? = null

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PermissionActivity::class.java)
            // NEW_TASK lets callers pass a non-Activity context, such as an application context,
            // without startActivity failing.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    private fun runAccessibilityAction() {
        accessibilityPermissionAction.request()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewBinding = ActivityPermissionBinding.inflate(layoutInflater)
        setContentView(viewBinding.root)
        setSupportActionBar(viewBinding.toolbar)
        setTitle(R.string.permission_title)
        addTopPadding(viewBinding.toolbar, statusBarHeight(this))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val accessibilityAction: AccessibilityAction = AccessibilityActionImpl(this)
        accessibilityAction.setResultListener(PermissionResultListener(this))
        // The result listener is attached before the action is stored, so every click requests
        // through a fully configured action.
        this.accessibilityPermissionAction = accessibilityAction
        onThrottledClick(viewBinding.permissionButton) { runAccessibilityAction() }

        // Swap the grant button for the granted state as soon as the service gets enabled
        launch {
            PermissionList.instance.changes().consumeEach {
                // This path only switches to the granted state and never back; onResume handles a
                // service that was turned off.
                if (ServiceUtils.isServiceEnabled(this@PermissionActivity, DeepBoostService::class.java)) {
                    viewBinding.permissionButton.visibility = View.GONE
                    viewBinding.grantedLayout.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy ends the consumeEach loop, so no change event writes
        // to views of a destroyed activity.
        cancel()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's Up arrow behaves like Back, leaving this screen rather than
                // opening a parent.
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        resumeJob?.cancel()
        resumeJob = null
        // Each branch sets both views, so the screen follows the service state in either direction
        // when the user comes back.
        if (isAccessibilityServiceOn(this, DeepBoostService::class.java)) {
            viewBinding.permissionButton.visibility = View.GONE
            viewBinding.grantedLayout.visibility = View.VISIBLE
        } else {
            viewBinding.permissionButton.visibility = View.VISIBLE
            viewBinding.grantedLayout.visibility = View.GONE
        }
    }
}
