/*
 * Shows a list of JunkItem entries, each drawn by JunkWhitelistDelegate, whose toggles pass the
 * item and its checked state to JunkWhitelistViewModel.setAppWhitelisted. onCreate inflates the
 * binding and wires the toolbar, adapter and clear action. It then attaches observers before
 * asking the view model to load, so the first result is not missed. The list LiveData replaces the
 * adapter contents, and the none-whitelisted flag hides or shows a group of views. Toolbar up,
 * back press and the back key all go through finish, which emits an analytics event when the view
 * model reports changes.
 */
package phone.cleaner.cache.junk.whitelist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.junk.whitelist.JunkItem
import app.junk.whitelist.JunkWhitelistDelegate
import app.junk.whitelist.JunkWhitelistViewModel
import kotlinx.coroutines.launch
import app.res.BaseActivity
import utils.onClick
import utils.setTopPadding
import utils.statusBarHeight
import analytics2.Analytics
import common.AppStrings
import common.Id
import common.MenuIds
import me.drakeet.multitype.MultiTypeAdapter
import viewbinding.ProgressListBinding

class JunkWhitelistActivity : BaseActivity() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, JunkWhitelistActivity::class.java))
        }
    }

    private lateinit var binding: ProgressListBinding
    private val viewModel: JunkWhitelistViewModel by viewModels()
    private val adapter = MultiTypeAdapter()

    private fun setupViews() {
        setSupportActionBar(binding.toolbar)
        setTitle(AppStrings.t)
        // The group ties Id.H and Id.F together, so the single visibility switch in observeData
        // hides or shows both at once.
        binding.group.referencedIds = intArrayOf(Id.H, Id.F)
        binding.toolbar.setTopPadding(statusBarHeight)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Each toggle goes straight to the view model; the activity keeps no whitelist state of
        // its own.
        adapter.register(JunkItem::class.java, JunkWhitelistDelegate { appItem, checked ->
            viewModel.setAppWhitelisted(appItem, checked)
        })
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        binding.emptyText.onClick { viewModel.removeAll() }
    }

    private fun observeData() {
        // Each emission replaces the whole item list and swaps the progress bar for the list, so
        // every reload redraws all rows.
        viewModel.getApps().observe(this) {
            binding.progressBar.visibility = View.GONE
            binding.list.visibility = View.VISIBLE
            adapter.setItems(it)
            adapter.notifyDataSetChanged()
        }
        // True means nothing is whitelisted, so the grouped views are hidden; false shows them.
        viewModel.isNoneWhitelisted().observe(this) {
            binding.group.visibility = if (it) View.GONE else View.VISIBLE
        }
        viewModel.loadApps()
    }

    override fun finish() {
        lifecycleScope.launch {
            // Let listeners know that the whitelist was changed
            if (viewModel.hasChanges()) {
                Analytics.events().emit(true)
            }
        }
        super.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ProgressListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupViews()
        observeData()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(MenuIds.JUNK_WHITELIST, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        if (item.itemId == Id.T) {
            JunkWhiteListGuideActivity.companion.start(this)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Back goes to finish so the change check there also runs on this path.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
