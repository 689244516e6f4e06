/*
 * Shows the active shortcuts in a draggable grid and the removed ones in a second grid, with an
 * edit action mode. Entering edit mode takes copies of both adapter lists. Saving clears those
 * copies and persists through shortcutAdapter.saveItems, while any other exit restores both lists
 * from the copies. The back key is intercepted only while the fragment is resumed and an action
 * mode is open.
 */
package fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import analytics2.Analytics;

import androidx.appcompat.view.ActionMode;

import app.adapter.ShortcutAdapter;
import app.adapter.ShortcutEditAdapter;
import app.filecache.CacheCleaner;
import app.storage.TabInfo;

import org.greenrobot.eventbus.EventBus;

import event.MediaRescanEvent;

import filemanger.manager.iostudio.manager.SortedActivity;

import files.fileexplorer.filemanager.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import listener.BackPressHandler;

public class ShortcutManageFragment extends AppFragment implements BackPressHandler {
    /**
     * Non-null only while editing; onBackPressed uses it to decide whether to consume the back
     * press.
     */
    private ActionMode actionMode;
    private ShortcutAdapter removedAdapter;
    private ShortcutEditAdapter shortcutAdapter;
    /**
     * Copies taken in onPrepareActionMode. They are set to null on save so that
     * onDestroyActionMode keeps the edits.
     */
    private List<TabInfo> savedShortcuts;
    private List<TabInfo> savedRemoved;
    private RecyclerView shortcutList;
    private RecyclerView removedList;
    /**
     * Bound to the removed-items header, which is visible only when the removed list has items.
     */
    private View emptyView;

    /**
     * Three columns in portrait and six in landscape, used when the grids are created.
     * updateSpanCount applies the same rule on rotation.
     */
    private int spanCount() {
        return isLandscape() ? 6 : 3;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Needs both lists, so it only works after onViewCreated. Any layout manager other than
     * GridLayoutManager is left untouched.
     */
    private void updateSpanCount(boolean landscape) {
        RecyclerView.LayoutManager lm1 = shortcutList.getLayoutManager();
        if (lm1 instanceof GridLayoutManager) {
            ((GridLayoutManager) lm1).setSpanCount(landscape ? 6 : 3);
        }
        RecyclerView.LayoutManager lm2 = removedList.getLayoutManager();
        if (lm2 instanceof GridLayoutManager) {
            ((GridLayoutManager) lm2).setSpanCount(landscape ? 6 : 3);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Finishing the action mode consumes the back press; returning false lets the activity
        // handle it.
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The edit item starts the action mode, and super's result is returned in every case.
        if (menuItem.getItemId() == R.id.action_edit_shortcut) {
            startActionMode();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // This is paired with onResume, so the handler is registered only while the fragment is resumed.
        super.onPause();
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).removeBackPressHandler(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.trackPageView("ShortcutManage");
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).addBackPressHandler(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_shortcut_manage, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.manage_shortcuts);

        emptyView = view.findViewById(R.id.removed_header);
        shortcutList = view.findViewById(R.id.shortcut_list);
        shortcutList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        shortcutList.setLayoutManager(new GridLayoutManager(getActivity(), spanCount(), RecyclerView.VERTICAL, false));
        shortcutAdapter = new ShortcutEditAdapter(this);
        shortcutList.setAdapter(shortcutAdapter);
        // Dragging reorders only the active shortcut grid.
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int i) {
                super.onSelectedChanged(viewHolder, i);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Drag (action state 2) in every direction (63); no swipe.
                return ItemTouchHelper.Callback.makeFlag(2, 63);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Adjacent swaps shift the neighbours; e.g. moving from 1 to 4 swaps (1,2), (2,3),
                // (3,4), so the item ends at 4 and the former items 2 to 4 move back one place,
                // matching notifyItemMoved.
                int fromPosition = viewHolder.getAdapterPosition();
                int toPosition = target.getAdapterPosition();
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(shortcutAdapter.getItems(), i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(shortcutAdapter.getItems(), i, i - 1);
                    }
                }
                shortcutAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            }
        }).attachToRecyclerView(shortcutList);

        removedList = view.findViewById(R.id.removed_list);
        removedList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        removedList.setLayoutManager(new GridLayoutManager(getActivity(), spanCount(), RecyclerView.VERTICAL, false));
        removedAdapter = new ShortcutAdapter(this);
        removedList.setAdapter(removedAdapter);
        // Sets the header visibility for the initial removed list.
        updateEmptyState();

        // Each adapter gets a reference to the other; both must exist before they are linked.
        shortcutAdapter.setShortcutAdapter(removedAdapter);
        removedAdapter.setEditAdapter(shortcutAdapter);
    }

    /**
     * Called after the view is built and after the removed list is restored.
     */
    public void updateEmptyState() {
        List<TabInfo> items = removedAdapter.getItems();
        emptyView.setVisibility(items != null && !items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void startActionMode() {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            // If the activity is not an AppCompatActivity, no action mode starts and actionMode
            // stays null.
            actionMode = ((AppCompatActivity) activity).startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {
                    // Clearing the copies before mode.finish() makes onDestroyActionMode skip the
                    // restore. Every item click returns false.
                    if (menuItem.getItemId() == R.id.menu_save) {
                        savedShortcuts = null;
                        savedRemoved = null;
                        shortcutAdapter.saveItems();
                        CacheCleaner.unhideAll();
                        EventBus.getDefault().post(new MediaRescanEvent());
                        mode.finish();
                    }
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    mode.getMenuInflater().inflate(R.menu.shortcut_edit, menu);
                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    mode.setTitle(R.string.edit_shortcuts);
                    // The framework can call onPrepareActionMode again when the mode is
                    // invalidated, and each call takes the copies again.
                    savedShortcuts = new ArrayList<>(shortcutAdapter.getItems());
                    savedRemoved = new ArrayList<>(removedAdapter.getItems());
                    shortcutAdapter.setEditMode(true);
                    removedAdapter.setEditMode(true);
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    // Any exit other than save restores both lists. They are cleared and refilled
                    // in place, so the adapters keep the same list objects.
                    actionMode = null;
                    shortcutAdapter.setEditMode(false);
                    removedAdapter.setEditMode(false);
                    if (savedShortcuts != null) {
                        shortcutAdapter.getItems().clear();
                        shortcutAdapter.getItems().addAll(savedShortcuts);
                    }
                    if (savedRemoved != null) {
                        removedAdapter.getItems().clear();
                        removedAdapter.getItems().addAll(savedRemoved);
                        updateEmptyState();
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the column count from the new orientation, since the grids are not recreated.
        updateSpanCount(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first removes items already in the menu, so only the shortcut_manage items
        // appear.
        menu.clear();
        menuInflater.inflate(R.menu.shortcut_manage, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }
}
