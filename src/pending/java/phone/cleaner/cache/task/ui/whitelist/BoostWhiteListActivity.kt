/*
 * Lets the user view and edit the list of apps excluded from boost. onCreate inflates the layout,
 * wires up the list and buttons, observes the view model's app list and empty flag, and then asks
 * it to load. Row toggles and the remove-all button only call into the view model, whose LiveData
 * then refreshes the screen. The back key and the toolbar home arrow both lead to finish, which
 * signals ScanRepository's whitelist channel when the view model reports a change.
 */
package phone.cleaner.cache.task.ui.whitelist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.res.BaseActivity
import app.util.DimenUtils
import utils.ToolbarUtils
import app.library.core.common.util.ViewClickUtils
import files.fileexplorer.filemanager.R
import app.library.core.task.data.ScanRepository
import app.library.core.task.databinding.ActivityBoostWhiteListBinding
import me.drakeet.multitype.MultiTypeAdapter
import kotlinx.coroutines.launch

/**
 * Boost whitelist editor.
 */
class BoostWhiteListActivity : BaseActivity() {
    private val adapter = MultiTypeAdapter()
    private val viewModel by viewModels<BoostWhiteListViewModel>()
    private lateinit var binding: ActivityBoostWhiteListBinding

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BoostWhiteListActivity::class.java))
        }
    }

    private fun initViews() {
        setSupportActionBar(binding.toolbar)
        setTitle(R.string.setting_boost_whitelist)

        // The group's visibility, set from isEmpty below, shows or hides the placeholder and the
        // remove-all button together.
        binding.removeAllGroup.setReferencedIds(intArrayOf(
            R.id.remove_all_placeholder,
            R.id.remove_all_btn
        ))

        ToolbarUtils.fitStatusBar(binding.toolbar, DimenUtils.getStatusBarHeight(this))

        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each row reports its app and whether to add or remove it, and the change reaches the
        // view model keyed by package name.
        adapter.register(WhiteListApp::class.java, WhiteListAppBinder { item, addOrRemove ->
            viewModel.updateWhiteList(item.packageName, addOrRemove)
        })

        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.addItemDecoration(WhiteListItemDecoration(this))
        binding.recyclerView.adapter = adapter

        ViewClickUtils.singleClick(binding.removeAllBtn) {
            viewModel.removeAll()
        }
    }

    override fun finish() {
        // The send runs in lifecycleScope and only when the view model marks the list as changed,
        // so a visit with no edits sends nothing.
        lifecycleScope.launch {
            // notify the data is changed.
            if (viewModel.isChanged) {
                ScanRepository.whiteListChangedChannel().send(true)
            }
        }
        super.finish()
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityBoostWhiteListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initViews()

        // The first list delivered hides the loading view. Each list replaces the adapter items
        // wholesale and redraws every row.
        viewModel.apps.observe(this) {
            binding.loadingView.visibility = View.GONE
            adapter.items = it
            adapter.notifyDataSetChanged()
        }

        viewModel.isEmpty.observe(this) {
            // An empty whitelist hides the remove-all controls.
            binding.removeAllGroup.visibility = if (it) View.GONE else View.VISIBLE
        }

        viewModel.loadApps()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes the back key and routes it through onBackPressed to finish, so the change
        // signal is sent on this path too.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar home arrow takes the same path as the back key.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }
}
