/*
 * Shows the live progress of one DownloadService task in a dialog-styled activity. onCreate wires
 * up the views, reads taskId from the intent and binds the service. Once connected,
 * onServiceConnected registers this activity as a progress listener and shows the task's current
 * state, or finishes if the task is missing or already complete. Later service callbacks for the
 * same id fetch the task's TransferSummary and pass it to updateProgress, which applies every view
 * change on the UI thread. The listener is removed in onPause when finishing and again in
 * onDestroy, and the service is unbound in onDestroy.
 */
package filemanger.manager.iostudio.manager.service.dialog;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.blankj.utilcode.util.FileUtils;

import app.binding.ProgressInfoBinding;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.ThemedActivity;
import filemanger.manager.iostudio.manager.service.DownloadService;
import filemanger.manager.iostudio.manager.service.TransferSummary;

import files.fileexplorer.filemanager.R;

import format2.CommonUtils;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import callback.TaskCallback;

import kotlin.jvm.internal.StringCompanionObject;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadDialog extends ThemedActivity implements View.OnClickListener, ServiceConnection, DownloadService.ProgressListener, TaskCallback {
    /**
     * Set in onCreate; every later read checks for null and throws Kotlin's uninitialized-property
     * exception rather than continuing.
     */
    private ProgressInfoBinding binding;
    private View closeButton;
    private TextView countView;
    private TextView errorView;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected, so every use is
     * null-checked and simply skipped while unbound.
     */
    private DownloadService downloadService;
    private TextView speedView;
    /**
     * Read from the "taskId" intent extra, defaulting to 0; callbacks carrying any other id are
     * ignored.
     */
    private int taskId;
    private TextView titleView;
    /**
     * Built on first use, which only happens when a remaining-time value is shown.
     */
    private final Lazy timeFormat = LazyKt.lazy(() -> DownloadDialog.timeFormat_delegate$lambda$0());

    /**
     * Uses the pattern H:mm:ss in UTC so a millisecond duration formats as hours, minutes and
     * seconds without a time-zone offset; for example, 3,723,000 ms formats as 1:02:03.
     */
    private static final SimpleDateFormat timeFormat_delegate$lambda$0() {
        SimpleDateFormat format = new SimpleDateFormat("H:mm:ss", MyApplication.helper.getApp().getLocale());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private final SimpleDateFormat getTimeFormat() {
        return (SimpleDateFormat)this.timeFormat.getValue();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.bc;
    }

    /**
     * A click on closeButton only finishes. A click on the other registered view first cancels
     * taskId in the service, if it is bound, and then finishes. Clicks from any other id do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "v");
        int id = view.getId();
        if(id != R.id.ej) {
            if(id == R.id.fx) {
                DownloadService service = this.downloadService;
                if(service != null) {
                    service.cancelTask(this.taskId);
                }
                this.finish();
            }
        }
        else {
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View childView;
        super.onCreate(savedInstanceState);
        // The binding is built on the first child of this view; checkNotNull throws if the view is
        // not a ViewGroup or has no child.
        View content = this.findViewById(16908290);
        ViewGroup group = content instanceof ViewGroup ? ((ViewGroup)content) : null;
        if(group != null) {
            childView = group.getChildAt(0);
        }
        else {
            childView = null;
        }
        Intrinsics.checkNotNull(childView);
        this.binding = ProgressInfoBinding.bind(childView);
        // A fully transparent window background lets only the dialog layout show.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.titleView = (TextView)this.findViewById(files.fileexplorer.filemanager.R.id.title);
        TextView title = this.titleView;
        if(title != null) {
            title.setText(R.string.ft);
        }
        this.countView = (TextView)this.findViewById(R.id.wf);
        this.speedView = (TextView)this.findViewById(R.id.a1b);
        this.errorView = (TextView)this.findViewById(R.id.a19);
        this.findViewById(R.id.fx).setOnClickListener(((View.OnClickListener)this));
        this.closeButton = this.findViewById(R.id.ej);
        View close = this.closeButton;
        if(close != null) {
            close.setOnClickListener(((View.OnClickListener)this));
        }
        ProgressInfoBinding linkBinding = this.binding;
        // throwUninitializedPropertyAccessException always throws, so the null assignment after it
        // is never reached; the same pattern repeats for each binding read below.
        if(linkBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            linkBinding = null;
        }
        TextView linkText = linkBinding.linkText;
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        // Appends a colon to the localized label, so a label X becomes "X:".
        String format = String.format("%s:", Arrays.copyOf(new Object[]{this.getString(R.string.t1)}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        linkText.setText(format);
        ProgressInfoBinding barrierBinding = this.binding;
        if(barrierBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            barrierBinding = null;
        }
        // The barrier takes its position from the two referenced views.
        barrierBinding.labelBarrier.setReferencedIds(new int[]{R.id.mm, R.id.a4j});
        ProgressInfoBinding permissionsBinding = this.binding;
        if(permissionsBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            permissionsBinding = null;
        }
        permissionsBinding.permissionsText.setVisibility(View.GONE);
        this.taskId = this.getIntent().getIntExtra("taskId", 0);
        // The result arrives asynchronously in onServiceConnected; until then downloadService is
        // null, so progress callbacks and the cancel click have no effect.
        this.bindService(new Intent(this, DownloadService.class), ((ServiceConnection)this), 1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DownloadService service = this.downloadService;
        if(service != null) {
            service.removeListener(((DownloadService.ProgressListener)this));
        }
        // Pairs with the bindService call in onCreate. The listener is removed first, so no
        // further callbacks reach this activity.
        this.unbindService(((ServiceConnection)this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When the activity is finishing, the listener is dropped early so no more UI updates are
        // queued for it; onDestroy removes it again.
        if(this.isFinishing()) {
            DownloadService service = this.downloadService;
            if(service != null) {
                service.removeListener(((DownloadService.ProgressListener)this));
            }
        }
    }

    @Override
    public void onProgressChanged(int id, int index) {
        // Passes index through unchanged, whereas onSubTaskChanged adds one.
        if(this.taskId == id) {
            DownloadService service = this.downloadService;
            if(service != null) {
                TransferSummary summary = service.getTask(id);
                if(summary != null) {
                    this.updateProgress(summary, index);
                }
            }
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(binder, "binder");
        // Only a LocalBinder yields a service reference. Without one, or when the service has no
        // task with this id, the dialog finishes. Unit.INSTANCE then fails the TransferSummary
        // test below, so nothing more runs.
        if((binder instanceof DownloadService.LocalBinder)) {
            this.downloadService = ((DownloadService.LocalBinder)binder).getService();
        }
        DownloadService service = this.downloadService;
        if(service != null) {
            service.addListener(((DownloadService.ProgressListener)this));
        }
        Object task;
        service = this.downloadService;
        if(service == null || (task = service.getTask(this.taskId)) == null) {
            this.finish();
            task = Unit.INSTANCE;
        }

        if((task instanceof TransferSummary)) {
            // Opened late, the dialog counts the files already down; when all are, the task has
            // finished and no more events come.
            int done = 0;
            for(TransferSummary.TransferItem item : ((TransferSummary)task).getItems()) {
                if(item.getTransferred() >= item.getSize()) {
                    done++;
                }
            }
            // An empty item list gives 0 == 0 and finishes at once. With 3 items of which 2 are
            // complete, updateProgress receives 2, so the count reads "2 / 3" and the third item's
            // file name is shown.
            if(done == ((TransferSummary)task).getItems().size()) {
                this.finish();
                return;
            }
            this.updateProgress(((TransferSummary)task), done);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Clearing the reference makes later callbacks and cancel clicks skip the service.
        this.downloadService = null;
    }

    @Override
    public void onSubTaskChanged(int id, int index) {
        if(this.taskId == id) {
            DownloadService service = this.downloadService;
            if(service != null) {
                TransferSummary summary = service.getTask(id);
                if(summary != null) {
                    // The index is shifted by one; for example, index 2 of 5 items displays as "3
                    // / 5", and item 3 is the one whose name is shown.
                    this.updateProgress(summary, index + 1);
                }
            }
        }
    }

    @Override
    public void onTaskFinished(int id) {
        if(this.taskId == id) {
            this.finish();
        }
    }

    private final void updateProgress(TransferSummary summary, int index) {
        // Service callbacks may arrive on other threads; runOnUiThread runs the update at once
        // when already on the UI thread and otherwise posts it there.
        this.runOnUiThread(() -> {
            DownloadDialog.updateProgress$lambda$4(summary, this, index);
        });
    }

    private static final void updateProgress$lambda$4(TransferSummary summary, DownloadDialog dialog, int index) {
        // Computes a float percentage; for example, 512 of 2048 bytes gives 25.0, shown as "25.0%"
        // with the progress bar at 25 after truncation to int.
        float percent = ((float)summary.getTransferredBytes()) * 100f / (((float)summary.getTotalBytes()));
        ProgressInfoBinding footerBinding = dialog.binding;
        if(footerBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            footerBinding = null;
        }

        TextView footerText = footerBinding.footerText;
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        String format = String.format("%.1f%%", Arrays.copyOf(new Object[]{Float.valueOf(percent)}, 1));
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        footerText.setText(format);
        TextView countText = dialog.countView;
        if(countText != null) {
            MyApplication.AppHelper helper = MyApplication.helper;
            Locale locale = helper.getApp().getLocale();
            String pattern = dialog.getString(R.string.m);
            Intrinsics.checkNotNullExpressionValue(pattern, "getString(...)");
            Object[] args = new Object[1];
            // Builds "index / size" first, for example "2 / 5", and then inserts it as the single
            // argument of the localized count pattern.
            String format1 = String.format(helper.getApp().getLocale(), "%d / %d", Arrays.copyOf(new Object[]{Integer.valueOf(index), Integer.valueOf(summary.getItems().size())}, 2));
            Intrinsics.checkNotNullExpressionValue(format1, "format(...)");
            args[0] = format1;
            String format2 = String.format(locale, pattern, Arrays.copyOf(args, 1));
            Intrinsics.checkNotNullExpressionValue(format2, "format(...)");
            countText.setText(format2);
        }

        ProgressInfoBinding summaryBinding = dialog.binding;
        if(summaryBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            summaryBinding = null;
        }

        summaryBinding.summaryText.setText(summary.label);
        ProgressInfoBinding pathBinding = dialog.binding;
        if(pathBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            pathBinding = null;
        }

        pathBinding.pathText.setText(CommonUtils.formatFileSize(summary.getTotalBytes()));
        ProgressInfoBinding progressBinding = dialog.binding;
        if(progressBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            progressBinding = null;
        }

        progressBinding.progressBar.setProgress(((int)percent));
        // For a finished summary, the close view is disabled and dimmed to half opacity, and the
        // title and error texts are replaced. The method returns before the file-name, speed and
        // time updates, so those keep their previous values.
        if(summary.isFinished()) {
            View close = dialog.closeButton;
            if(close != null) {
                close.setEnabled(false);
            }

            close = dialog.closeButton;
            if(close != null) {
                close.setAlpha(0.5f);
            }

            View error = dialog.errorView;
            if(error != null) {
                error.setVisibility(View.VISIBLE);
            }

            TextView title = dialog.titleView;
            if(title != null) {
                title.setText(R.string.u9);
            }

            TextView errorText = dialog.errorView;
            if(errorText != null) {
                errorText.setText(R.string.ni);
            }

            return;
        }

        // The bounds test keeps get from being called with an index equal to the item count, which
        // the +1 shift in onSubTaskChanged can produce; in that case the file name shown keeps its
        // previous value.
        if(index < summary.getItems().size()) {
            List<TransferSummary.TransferItem> items = summary.getItems();
            if(items != null) {
                TransferSummary.TransferItem item = items.get(index);
                if(item != null) {
                    ProgressInfoBinding dateBinding = dialog.binding;
                    if(dateBinding == null) {
                        Intrinsics_throwBinding();
                        dateBinding = null;
                    }
                    dateBinding.dateText.setText(FileUtils.getFileName(item.getPath()));
                }
            }
        }

        TextView speedText = dialog.speedView;
        if(speedText != null) {
            // The per-second figure comes from getFailedBytes, and the same value is the divisor
            // in the time estimate below.
            String format3 = String.format("%s/s", Arrays.copyOf(new Object[]{CommonUtils.formatFileSize(summary.getFailedBytes())}, 1));
            Intrinsics.checkNotNullExpressionValue(format3, "format(...)");
            speedText.setText(format3);
        }

        // Remaining milliseconds equal bytes left divided by the per-second value, times 1000. For
        // example, 10,485,760 bytes left at 1,048,576 per second gives 10,000 ms, shown as
        // 0:00:10. When the divisor is not positive, the old text stays.
        double remainingBytes = (((double)(summary.getTotalBytes() - summary.getTransferredBytes()))) * 1;
        double bytesPerSecond = ((double)summary.getFailedBytes());
        ProgressInfoBinding timeBinding = dialog.binding;
        if(timeBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            timeBinding = null;
        }
        if(bytesPerSecond > 0) {
            timeBinding.modifiedText.setText(dialog.getTimeFormat().format(((long)(remainingBytes / bytesPerSecond * 1000))));
        }
    }

    /**
     * Throws the same uninitialized-binding exception as the inline checks.
     */
    private static void Intrinsics_throwBinding() {
        Intrinsics.throwUninitializedPropertyAccessException("binding");
    }
}
