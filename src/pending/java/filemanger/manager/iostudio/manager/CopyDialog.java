/*
 * Shows progress for one copy task in a transparent activity; the task is named by the "id" intent
 * extra. onCreate binds views, binds CopyService and registers with TaskManager. When the service
 * connects, the task is looked up: a single-file task hides the overall pane and the count bar,
 * and the task is passed to TaskManager.notifyState. The TaskListener callbacks then update the
 * views; a name conflict opens a dialog that the static handlers resolve, and the task finishing
 * closes the activity. Cancel marks the task canceled through TaskManager, and teardown removes
 * the listener, resets TaskManager and unbinds.
 */
package filemanger.manager.iostudio.manager;

import app.res.BaseActivity;
import files.fileexplorer.filemanager.R;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import filemanger.manager.iostudio.manager.service.CopyService;
import filemanger.manager.iostudio.manager.service.CopyTask;
import filemanger.manager.iostudio.manager.service.TaskListener;
import filemanger.manager.iostudio.manager.service.TaskManager;
import filemanger.manager.iostudio.manager.utils.FileUtils;
import app.util.FileUtil;

import unnamed.nolog;

public class CopyDialog extends BaseActivity implements ServiceConnection, View.OnClickListener, TaskListener {
  /**
   * All three handlers work the same way. With "apply to all" checked, the choice is stored as the
   * task's conflict policy before the current conflict is resolved; unchecked, only the current
   * conflict is resolved.
   */
  private static void onSkipChosen(CheckBox cb, CopyTask copyTask, DialogInterface dialog, int which) {
    if (cb.isChecked()) {
      copyTask.setConflictPolicy(CopyTask.ConflictPolicy.SKIP);
    }
    copyTask.skip();
  }

  private static void onRenameChosen(CheckBox cb, CopyTask copyTask, DialogInterface dialog, int which) {
    if (cb.isChecked()) {
      copyTask.setConflictPolicy(CopyTask.ConflictPolicy.RENAME);
    }
    copyTask.rename();
  }

  private static void onOverwriteChosen(CheckBox cb, CopyTask copyTask, DialogInterface dialog, int which) {
    if (cb.isChecked()) {
      copyTask.setConflictPolicy(CopyTask.ConflictPolicy.OVERWRITE);
    }
    copyTask.overwrite();
  }

  private TextView titleView;
  private TextView totalPercentView;
  private ProgressBar totalProgressBar;
  private TextView progressCountView;
  private TextView progressPercentView;
  private ProgressBar countProgressBar;
  private TextView sizeTransView;
  private TextView errorView;
  /**
   * onOpenRequested acts on any task, while the other non-empty callbacks ignore tasks with a
   * different id.
   */
  private String taskId;
  /**
   * Null until the binding connects and again after it disconnects; while null, Cancel closes the
   * dialog without touching the task.
   */
  private CopyService copyService;

  private View totalProgressPane;
  private View backgroundView;

  @Override
  protected int getLayoutId() {
    return R.layout.copy_dialog_activity;
  }

  @Override
  public void onTaskError(TaskEvent event, CopyTask copyTask) {
    if(copyTask == null) {
      return;
    }
    if (!copyTask.getId().equals(taskId)) {
      return;
    }
    // EXT_PERMISSION errors leave the dialog unchanged. Any other error freezes the progress
    // display, blocks background taps and switches the title to the failure text.
    if (event != TaskEvent.EXT_PERMISSION) {
      long sizeDone = copyTask.getDoneSize();
      long sizeTotal = copyTask.getTotalSize();
      int countTotal = copyTask.getTotalCount();
      int countDone = copyTask.getDoneCount();
      countProgressBar.setMax((int) (1f * countTotal / 1024));
      countProgressBar.setProgress((int) (1f * countDone / 1024));
      sizeTransView.setText(FileUtil.formatFileSize(sizeDone) + "/" + FileUtil.formatFileSize(sizeTotal));
      // Example: 3 of 4 files done gives "75.0%". The app locale decides the decimal separator.
      progressPercentView.setText(String.format(MyApplication.getInstance()
              .getLocale(), "%.1f", 1f * countDone * 100 / countTotal) + "%");
      // disable pressing on the dialog background
      backgroundView.setEnabled(false);

      errorView.setVisibility(View.VISIBLE);
      titleView.setText(R.string.task_failed);

      if (event == TaskEvent.MOVE_TO_SUB_DIR) {
        errorView.setText(R.string.move_to_sub_dir_error);
      } else if (event == TaskEvent.SPACE_INSUFFICIENT) {
        errorView.setText(R.string.no_enough_space);
      } else {
        // For other errors the failed title is shown with no message.
        errorView.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public void onTaskStarted(CopyTask copyTask) {

  }

  @Override
  public void onTotalProgress(CopyTask copyTask) {
    if(copyTask == null) {
      return;
    }
    if (!copyTask.getId().equals(taskId)) {
      return;
    }
    CopyTask.ProgressInfo info = copyTask.getProgressInfo();
    if(info != null) {
      long totalSize = info.getLength();
      long sizeDone = info.getTransferred();
      // Byte counts are divided by 1024 so they fit ProgressBar's int range. For example, 3 GiB is
      // 3,221,225,472 bytes, which is past the int maximum, but 3,145,728 KiB fits.
      totalProgressBar.setMax((int)(1f * totalSize / 1024));
      totalProgressBar.setProgress((int)(1f * sizeDone / 1024));
      totalPercentView.setText(String.format(MyApplication.getInstance()
              .getLocale(), "%.1f", 1f * sizeDone * 100 / totalSize) + "%");
    }
  }

  @Override
  public void onOpenRequested(CopyTask copyTask) {
    if(copyTask == null) {
      return;
    }
    CopyTask.ProgressInfo info = copyTask.getProgressInfo();
    if(info != null) {
      FileUtils.refreshFile(info.getSource().getPath());
    }
  }

  @Override
  public void onCountUpdated(CopyTask copyTask) {
    if(copyTask == null) {
      return;
    }
    if (!copyTask.getId().equals(taskId)) {
      return;
    }
    int countTotal = copyTask.getTotalCount();
    int countDone = copyTask.getDoneCount();
    // _progress is a format with one placeholder, filled with "done / total", for example "3 /
    // 10".
    progressCountView.setText(String.format(MyApplication.getInstance().getLocale(), getString(R.string._progress), String
            .format(MyApplication.getInstance().getLocale(), "%d / %d", countDone, countTotal)));
  }

  @Override
  public void onTaskFinished(CopyTask copyTask) {
    // Unlike the other callbacks, a null task here also closes the dialog.
    if(copyTask == null || copyTask.getId().equals(taskId)) {
      nolog.mark();
      finish();
    }
  }

  @Override
  public void onSizeUpdated(CopyTask copyTask) {
    if(copyTask == null) {
      return;
    }
    if (!copyTask.getId().equals(taskId)) {
      return;
    }
    long sizeTotal = copyTask.getTotalSize();
    long sizeDone = copyTask.getDoneSize();
    // countProgressBar shows the task's own byte totals in KiB, while onTotalProgress drives
    // totalProgressBar from ProgressInfo.
    countProgressBar.setMax((int) (1f * sizeTotal / 1024));
    countProgressBar.setProgress((int) (1f * sizeDone / 1024));
    progressPercentView.setText(String.format(MyApplication.getInstance()
            .getLocale(), "%.1f", 1f * sizeDone * 100 / sizeTotal) + "%");
    sizeTransView.setText(FileUtil.formatFileSize(sizeDone) + "/" + FileUtil.formatFileSize(sizeTotal));
  }

  @Override
  public void onFileExists(CopyTask copyTask) {
    if(copyTask == null) {
      return;
    }
    if (!copyTask.getId().equals(taskId)) {
      return;
    }
    CopyTask.ProgressInfo info = copyTask.getProgressInfo();
    if(info != null) {
      // The inflated layout is used only for its checkbox, which becomes the "apply to all"
      // option.
      final View checkBoxView = LayoutInflater.from(this).inflate(R.layout.delete_confirm_dialog, null, false);
      final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
      checkBox.setText(R.string.apply_to_all);
      // Not cancelable, so the conflict stays open until one of the three buttons resolves it.
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
              .setTitle(R.string.pasting)
              .setMessage(getString(R.string.file_exists, info.getSource().getName()))
              .setCancelable(false)
              .setPositiveButton(R.string.overwrite, (dialog, which) -> onOverwriteChosen(checkBox, copyTask, dialog, which))
              .setNegativeButton(R.string.rename, (dialog, which) -> onRenameChosen(checkBox, copyTask, dialog, which))
              .setNeutralButton(R.string.skip, (dialog, which) -> onSkipChosen(checkBox, copyTask, dialog, which));
      // The checkbox only appears when the task has several files; otherwise it stays unchecked
      // and the choice affects just this file.
      if (copyTask.getFiles().size() > 1) {
        builder.setView(checkBoxView);
      }
      builder.show();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.background:
      {
        // A background tap only closes the dialog; nothing in this branch touches the task.
        finish();
        break;
      }
      case R.id.cancel:
      {
        if(copyService != null) {
          CopyTask copyTask = (CopyTask) copyService.getTasks().get(taskId);
          if(copyTask != null) {
            // The state is set before TaskManager.cancel, and the dialog closes whether or not the
            // service is connected.
            copyTask.setState(CopyTask.TaskState.CANCELED);
            TaskManager.cancel(copyTask);
          }
        }
        finish();
        break;
      }
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The transparent window lets the activity look like a dialog over the previous screen.
    getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

    titleView = (TextView) findViewById(R.id.title);
    titleView.setText(R.string.pasting);
    totalPercentView = (TextView) findViewById(R.id.total_percent);
    totalProgressBar = (ProgressBar) findViewById(R.id.total_progress);
    progressCountView = (TextView) findViewById(R.id.progress_count);
    progressPercentView = (TextView) findViewById(R.id.progress_percent);
    countProgressBar = (ProgressBar) findViewById(R.id.count_progress);
    sizeTransView = (TextView) findViewById(R.id.size_trans);
    errorView = (TextView) findViewById(R.id.space_error);
    totalProgressPane = findViewById(R.id.total_progress_pane);

    findViewById(R.id.cancel).setOnClickListener(this);
    backgroundView = findViewById(R.id.background);
    backgroundView.setOnClickListener(this);

    // If the extra is missing, taskId is null, equals(null) is false, and every id-checked
    // callback ignores all tasks.
    taskId = getIntent().getStringExtra("id");
    nolog.mark();

    // BIND_AUTO_CREATE starts the service if needed; onServiceConnected arrives later.
    bindService(new Intent(this, CopyService.class), this, BIND_AUTO_CREATE);

    // Registered before the service connects, so events can arrive while copyService is still
    // null; the callbacks use the task they are given.
    TaskManager.addListener(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    TaskManager.reset();
    TaskManager.removeListener(this);
    unbindService(this);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Removing the listener while finishing stops callbacks from reaching views during teardown;
    // onDestroy removes it again.
    if(isFinishing()) {
      TaskManager.removeListener(this);
    }
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service) {
    // Any other binder type is ignored and copyService keeps its current value.
    if(service instanceof CopyService.CopyBinder) {
      copyService = ((CopyService.CopyBinder)service).service;
    }
    if(copyService != null) {
      CopyTask copyTask = (CopyTask) copyService.getTasks().get(taskId);
      if(copyTask != null) {
        if(copyTask.getFiles().size() == 1) {
          totalProgressPane.setVisibility(View.GONE);
          countProgressBar.setVisibility(View.GONE);
        }
        TaskManager.notifyState(copyTask);

        // A task that already completed before the connection closes the dialog at once.
        if (copyTask.getState() == CopyTask.TaskState.COMPLETED) {
          finish();
        }
      }
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    copyService = null;
  }
}
