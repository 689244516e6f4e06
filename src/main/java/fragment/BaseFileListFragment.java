package fragment;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import app.adapter.CategorySelectionAdapter;
import app.adapter.ImageListAdapter;
import app.dialog.RecyclerViewHelper;
import app.media2.IntervalListener;
import app.media2.SelectIntervalHelper;
import app.storage.FileItem;
import filemanger.manager.iostudio.manager.SortedActivity;
import filemanger.manager.iostudio.manager.view.DragSelectView;
import files.fileexplorer.filemanager.R;

/**
 * Base of the media folder pages (audio, video and image folders). It keeps the grid and list
 * adapters the subclasses build in createAdapter, the files to group (set for a search), and runs
 * the selection that CategorySelectionAdapter drives: action mode, title count and the common
 * control bar of SortedActivity. Subclasses supply the title, the folder click, the reload and the
 * re-sort.
 */
public abstract class BaseFileListFragment<T> extends ListFragment {

    protected ImageListAdapter<T> adapter;
    protected ImageListAdapter<T> mSelectionAdapter;
    private ImageListAdapter<T> helper;
    private List<FileItem> fileItems;
    private List<T> originalItems;
    private boolean pendingReload;
    private ActionMode actionMode;
    private SelectIntervalHelper actionModeHelper;

    /** Name SortedActivity's common control bar is opened with while a selection is active. */
    public abstract String getScreenTitle();

    @Override
    protected abstract ImageListAdapter<T> createAdapter();

    /** Opens the clicked folder's item list. */
    public abstract void onItemClick(T item);

    /** Loads the page again; withMinDuration keeps the spinner up for its minimum time. */
    public abstract void onSelectionModeChanged(boolean withMinDuration);

    /** Re-sorts the shown items after a sort change. */
    public abstract void onDataRefreshed();

    /** Called when a selection starts; the pages lock their parent's pager. */
    public void onSelectionChanged() {
    }

    /** Called when the selection ends; the pages unlock their parent's pager. */
    public void onSelectionCleared() {
    }

    @Override
    protected void loadData() {
        onSelectionModeChanged(false);
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public void openFolder(T item) {
        onItemClick(item);
    }

    /** Shows the common control bar for this page's selection. */
    public void applyTitle() {
        FragmentActivity activity = getActivity();
        if (activity instanceof SortedActivity) {
            ((SortedActivity) activity).openCommonFragment(getScreenTitle());
        }
    }

    public void setupActionMode() {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof AppCompatActivity) || actionMode != null) {
            return;
        }
        actionModeHelper = new SelectIntervalHelper((AppCompatActivity) activity, new IntervalListener() {
            @Override
            public void onCancelClicked() {
                adapter.toggleSelectAll();
            }

            @Override
            public void onIntervalSelected() {
            }

            @Override
            public void onActionModeCreated() {
                refreshLayout.setEnabled(false);
            }

            @Override
            public void onActionModeDestroyed() {
                // A close from the action bar ends the selection; a close from onSelectionDone has
                // already cleared actionMode.
                if (actionMode != null) {
                    actionMode = null;
                    actionModeHelper = null;
                    exitSelectionMode();
                }
                if (!canRestore()) {
                    refreshLayout.setEnabled(true);
                }
            }

            @Override
            public boolean isIntervalSelectable() {
                return false;
            }
        });
        actionMode = actionModeHelper.startSelectMode();
    }

    /** Shows the selected count; enabled null leaves the action items to the helper's own rule. */
    public void updateSelectionUi(int count, Boolean enabled) {
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string.n, count));
        }
        if (getActivity() instanceof SortedActivity) {
            ((SortedActivity) getActivity()).setSortType(count);
        }
        if (actionModeHelper != null) {
            if (enabled == null) {
                actionModeHelper.setItemsEnabled();
            } else {
                actionModeHelper.setItemsEnabled(enabled);
            }
        }
    }

    /** Ends the action mode and removes the common control bar. */
    public void onSelectionDone() {
        ActionMode mode = actionMode;
        actionMode = null;
        actionModeHelper = null;
        if (mode != null) {
            mode.finish();
        }
        if (getActivity() instanceof SortedActivity) {
            ((SortedActivity) getActivity()).removeCommonFragment();
        }
    }

    public void startSelection(int position) {
        recyclerView.startDragSelect(true, position);
    }

    /** Enters selection mode with nothing selected yet. */
    public void clearSelection() {
        if (adapter != null) {
            adapter.selectItem(null);
        }
    }

    public void exitSelectionMode() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    /** Rebuilds adapter, layout manager and decoration after a view type change, keeping items. */
    public void reloadAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (itemDecoration != null) {
            recyclerView.removeItemDecoration(itemDecoration);
        }
        List<T> items = adapter == null ? null : adapter.getItems();
        createAdapter();
        recyclerView.setLayoutManager(createLayoutManager());
        itemDecoration = createItemDecoration();
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
        adapter.setItems(items);
        recyclerView.setAdapter(adapter);
        RecyclerViewHelper.setupScrollBar(recyclerView);
    }

    /** Removes the fragment on top of SortedActivity's back stack (a search page). */
    protected void popTopFragment() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    public void setRefreshingWithMinDuration(boolean refreshing, boolean withMinDuration) {
        updateRefreshing(refreshing, withMinDuration);
    }

    public DragSelectView getDragSelectView() {
        return recyclerView;
    }

    public RecyclerView.ItemDecoration getItemDecoration() {
        return itemDecoration;
    }

    public void setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
        this.itemDecoration = itemDecoration;
    }

    public ImageListAdapter<T> getAdapter() {
        return adapter;
    }

    public void setAdapter(ImageListAdapter<T> adapter) {
        this.adapter = adapter;
    }

    public ImageListAdapter<T> getSelectionAdapter() {
        return mSelectionAdapter;
    }

    public void setSelectionAdapter(ImageListAdapter<T> selectionAdapter) {
        mSelectionAdapter = selectionAdapter;
    }

    public ImageListAdapter<T> getHelper() {
        return helper;
    }

    public void setHelper(ImageListAdapter<T> helper) {
        this.helper = helper;
    }

    public List<FileItem> getFileItems() {
        return fileItems;
    }

    /** Files to group into folders instead of the parent's media list (a search page). */
    public void setFileItems(List<FileItem> fileItems) {
        this.fileItems = fileItems;
    }

    public List<T> getOriginalItems() {
        return originalItems;
    }

    public void setOriginalItems(List<T> originalItems) {
        this.originalItems = originalItems;
    }

    public boolean isPendingReload() {
        return pendingReload;
    }

    public void setPendingReload(boolean pendingReload) {
        this.pendingReload = pendingReload;
    }

    /** Grid adapter of the folder pages. */
    public static class FileListAdapter extends CategorySelectionAdapter {
        public FileListAdapter(BaseFileListFragment listener) {
            super(listener);
        }

        @Override
        protected int getLayoutStyle() {
            return 0;
        }
    }
}
