/*
 * Shows a confirmation dialog whose button and message texts depend on the mode and scanning flags
 * given at construction. onCreate loads the layout, sizes the window, binds the three text views
 * and only then fills in their texts, because updateTexts writes to views that initViews assigns.
 * Button clicks go to the ExitCleaningListener, and a cancel by back press or outside touch goes
 * to the separate CancelListener. Either listener may be null, in which case the event is ignored.
 */
package app.dialog3

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.dialog.SizedDialog as BaseDialog
import app.util.DimenUtils
import res.AppStrings
import files.fileexplorer.filemanager.R.id as Id
import files.fileexplorer.filemanager.R.layout as Layout

class ExitCleaningDialog(
    context: Context,
    private val scanning: Boolean,
    private val mode: Int
) : BaseDialog(context), View.OnClickListener,
    DialogInterface.OnCancelListener {
    /**
     * Application context used to look up strings, held apart from the dialog's own context.
     */
    private val appContext: Context
    private lateinit var messageView: TextView
    private lateinit var confirmButton: TextView
    private lateinit var cancelButton: TextView
    private var cancelListener: CancelListener? = null
    private var listener: ExitCleaningListener? = null
    private lateinit var appName: String
    private lateinit var title: String

    init {
        appContext = context.applicationContext
        setOnCancelListener(this)
    }

    /**
     * With mode 1, confirm reads force_stop and cancel reads cancel; with any other mode, confirm
     * shows the title string and cancel reads force_stop.
     */
    private fun updateTexts() {
        appName = appContext.getString(AppStrings.app_name)
        title = appContext.getString(AppStrings.title)
        var buttonText: String = title
        var cancelText: String

        if (mode == 1) {
            cancelText = appContext.getString(AppStrings.cancel)
            buttonText = appContext.getString(AppStrings.force_stop)
        } else {
            cancelText = appContext.getString(AppStrings.force_stop)
        }

        confirmButton.text = buttonText
        cancelButton.text = cancelText

        val messageRaw = appContext.getString(AppStrings.exit_cleaning_des)
        var messageText: String

        // Mode 2 or an active scan gives the exit_cleaning_des text with the app name put in; any
        // other case uses exit_scanning_des unchanged.
        if (mode == 2 || scanning) {
            messageText = String.format(messageRaw, appName)
        } else {
            messageText = appContext.getString(AppStrings.exit_scanning_des)
        }

        messageView.text = messageText
    }

    private fun initViews() {
        // Leaves a 24dp margin on each side, so a 1080px-wide screen at density 3 gives 1080 - 72
        // * 2 = 936px.
        val availableWidth =
            DimenUtils.getScreenWidth(context) - DimenUtils.dp2px(context, 24.0f) * 2

        window?.setLayout(availableWidth, ViewGroup.LayoutParams.WRAP_CONTENT)

        confirmButton = findViewById<TextView>(Id.confirm)
        cancelButton = findViewById<TextView>(Id.cancel)
        messageView = findViewById<TextView>(Id.message)

        confirmButton.setOnClickListener(this)
        cancelButton.setOnClickListener(this)
    }

    fun setListener(listener: ExitCleaningListener?) {
        this.listener = listener
    }

    fun setCancelListener(cancelListener: CancelListener?) {
        this.cancelListener = cancelListener
    }

    /**
     * Runs only on a dialog cancel, not when the cancel button is clicked, which goes to
     * listener.onCancelClicked instead.
     */
    override fun onCancel(dialogInterface: DialogInterface) {
        if (cancelListener != null) {
            cancelListener!!.onCancel()
        }
    }

    /**
     * Neither branch dismisses the dialog here.
     */
    override fun onClick(view: View) {
        val viewId = view.id
        if (viewId == Id.confirm) {
            if (listener != null) {
                listener!!.onConfirmClicked()
            }
        } else if (viewId == Id.cancel && listener != null) {
            listener!!.onCancelClicked()
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(Layout.dialog_exit_cleaning)
        initViews()
        updateTexts()
    }

    companion object

    interface CancelListener {
        fun onCancel()
    }
}
