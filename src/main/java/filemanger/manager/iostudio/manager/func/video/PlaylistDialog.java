/*
 * Shows the current playlist in a sheet dialog with a play-mode toggle, a skip-forward button, a
 * close button and an item count. show() builds the views and fills a PlaylistAdapter from
 * PlayerManager's items. It registers this object with PlaybackController for mode and playback
 * callbacks and scrolls to the playing item once the list is laid out. Mode changes redraw the
 * mode icon and label, queue changes refresh the list, and a stop closes the dialog. onDismiss
 * removes both registrations, so every way of closing the dialog detaches it from the controller.
 */
package filemanger.manager.iostudio.manager.func.video;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaylistAdapter;

import app.dialog.ExpandableSheetDialog;

import app.storage.FileItem;

import app.util.DimenUtils;

import files.fileexplorer.filemanager.R;

import java.util.List;

import player.PlaybackController;
import player.PlayerManager;

public class PlaylistDialog implements View.OnClickListener,
        DialogInterface.OnDismissListener,
        PlayModeManager.PlayModeListener,
        PlaybackCallbacks.PlaybackListener {

    private RecyclerView recyclerView;
    private ExpandableSheetDialog dialog;
    private ImageView modeIcon;
    private TextView modeLabel, countView;
    private PlaylistAdapter adapter;
    private Context context;

    /**
     * Compares each item's path with the controller's current path and returns the position of the
     * first match. It returns 0 when there is no item list, no current path or no match, so the
     * list then stays at the top. indexOf searches again by equals, which yields the first equal
     * item.
     */
    private int findCurrentIndex() {
        List<FileItem> items = adapter.getItems();
        if (items == null) return 0;
        String current = PlaybackController.getInstance().getCurrentPath();
        if (current == null) return 0;
        for (FileItem item : items) {
            if (item.getPath().equals(current)) {
                return items.indexOf(item);
            }
        }
        return 0;
    }

    /**
     * An offset of 0 places the playing item at the top edge of the list.
     */
    private void scrollToCurrent(LinearLayoutManager layoutManager) {
        int index = findCurrentIndex();
        layoutManager.scrollToPositionWithOffset(index, 0);
    }

    /**
     * Maps each of the four modes to its own icon and label. Both views must already be found,
     * which happens only in show().
     */
    private void updateModeView(PlayModeManager.PlayMode mode) {
        switch (mode) {
            case ORDER:
                modeIcon.setImageResource(R.drawable.lx);
                modeLabel.setText(R.string.qv);
                break;
            case LOOP_ALL:
                modeIcon.setImageResource(R.drawable.lj);
                modeLabel.setText(R.string.qr);
                break;
            case LOOP_ONE:
                modeIcon.setImageResource(R.drawable.li);
                modeLabel.setText(R.string.qu);
                break;
            case SHUFFLE:
                modeIcon.setImageResource(R.drawable.ml);
                modeLabel.setText(R.string.t0);
                break;
        }
    }

    @Override
    public void onModeChanged(PlayModeManager.PlayMode mode) {
        // show() registers this listener before it looks up the mode views, so a callback that
        // arrives first would find them null.
        if (modeIcon != null && modeLabel != null) {
            updateModeView(mode);
        }
    }

    @Override
    public void onQueueChanged() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onTrackChanged() {

    }

    @Override
    public void onStopped() {
        // Closes the playlist when playback stops. dismissDialog decides whether dismissal is
        // still allowed.
        dismissDialog();
    }

    @Override
    public void onPlayStateChanged() {

    }

    @Override
    public void onReleased() {

    }

    /**
     * Dismisses only while the dialog is showing and its context is an Activity that is neither
     * finishing nor destroyed. With a non-Activity context this method does nothing.
     */
    public void dismissDialog() {
        if (dialog != null
                && dialog.isShowing()
                && context instanceof Activity && !((Activity) context).isFinishing()) {
            if (!((Activity) context).isDestroyed()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * countView is set only in show(), so this must not be called before show().
     */
    public void setCountText(int size) {
        countView.setText(String.valueOf(size));
    }

     public void show(Context context) {
        this.context = context;
        // The dialog size is 55% of the screen width. For example, 1080 px gives 594, which
        // becomes the window height while the width fills the parent.
        int layoutParamsTargetWidth = (int) (DimenUtils.getScreenWidth(context) * 0.55);
        dialog = new ExpandableSheetDialog(context, layoutParamsTargetWidth, layoutParamsTargetWidth);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, layoutParamsTargetWidth);
        View v = View.inflate(context, R.layout.h2, null);
        dialog.setContentView(v);
        dialog.show();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Every dismissal, whether by button, back key or touch outside, reaches onDismiss, which
        // undoes the listener registrations made next.
        dialog.setOnDismissListener(this);
        PlaybackController.getInstance().addListener(this);
        PlaybackController.getInstance().addPlaybackListener(this);

        modeIcon = v.findViewById(R.id.ql);
        modeLabel = v.findViewById(R.id.qm);
        modeLabel.setOnClickListener(this);
        v.findViewById(R.id.qn).setOnClickListener(this);
        v.findViewById(R.id.ho).setOnClickListener(this);

        countView = v.findViewById(R.id.ws);
        // The starting mode is read from the controller directly, so the label is correct before
        // any change callback.
        updateModeView(PlaybackController.getInstance().getPlayMode());

        recyclerView = v.findViewById(R.id.xf);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new PlaylistAdapter(this);
        adapter.setItems(PlayerManager.getInstance().getItems());
        // The count shows the adapter's size right after the items are set.
        countView.setText(String.valueOf(adapter.getItemCount()));
        recyclerView.setAdapter(adapter);
        // Posting defers the scroll until the RecyclerView has been attached and laid out, so the
        // position can be applied.
        recyclerView.post(() -> scrollToCurrent(layoutManager));
    }

    @Override
    public void onClick(View v) {
        // Clicking the mode label only cycles the mode. The icon and label change later, when the
        // new mode is reported back through onModeChanged.
        switch (v.getId()) {
            case R.id.ho: {
                dismissDialog();
                break;
            }
            case R.id.qn: {
                PlaybackController.getInstance().skipForward();
                break;
            }
            case R.id.qm: {
                PlaybackController.getInstance().getPlayModeManager().cycleMode();
                break;
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Matches the two registrations made in show().
        PlaybackController.getInstance().removeListener(this);
        PlaybackController.getInstance().removePlaybackListener(this);
    }
}
