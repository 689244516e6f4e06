/*
 * Builds the base form dialog for entering connection details for a network share: host, port,
 * path, share name, domain and password fields, plus an anonymous option. The constructor inflates
 * the layout and calls bindViews, which caches each field and wires the click targets to onClick.
 * Each time the dialog starts, onStart calls initialize, which subclasses fill in. Before
 * connecting, validateInput checks the fields in a fixed order and shows inline errors; the
 * getters read trimmed field text. errorMessageFor turns a connection failure into a message
 * string after logging it.
 */
package app.lan;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import app.dialog.CoroutineDialog;
import app.dialog.DelayedProgressDialog;
import app.util.CommonUtils;
import app.util.DimenUtils;
import app.util.InputErrorHelper;

import filesystem.FileException;

import files.fileexplorer.filemanager.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import logging.LoggerFactory;

import smb.SmbAuthException;
import smb.SmbConnectException;
import smb.SmbDenyException;

public class ConnectionDialog extends CoroutineDialog implements View.OnClickListener {
    /**
     * When true, validateInput accepts the form once the host is filled in and skips the path and
     * password checks; subclasses change it through setAnonymous.
     */
    private boolean anonymous;
    /**
     * Holds a DelayedProgressDialog that is only built on the first getThemedContext call, so a
     * dialog that never shows progress never creates one.
     */
    private final Lazy<DelayedProgressDialog> themedContext;

    public ConnectionDialog(final Context context) {
        super(context, -2, R.style.u9);
        Intrinsics.checkNotNullParameter(context, "context");
        // The lambda captures the constructor's context, so the progress dialog shares this
        // dialog's context but uses its own style.
        this.themedContext = LazyKt.lazy(() -> createProgressDialog(context));
        setGravity(Gravity.CENTER);
        setHorizontalMargin(DimenUtils.dpToPx(24.0f));
        setVerticalMargin(DimenUtils.dpToPx(24.0f));
        View langView = LayoutInflater.from(context).inflate(R.layout.c4, null);
        Intrinsics.checkNotNullExpressionValue(langView, "inflate(...)");
        // A tap outside the window cannot dismiss the form, so typed input is kept until a button
        // closes it.
        setCanceledOnTouchOutside(false);
        setContentView(langView);
        // This runs after setContentView, so the views it looks up already belong to the dialog
        // window.
        bindViews(langView);
    }

    private static final DelayedProgressDialog createProgressDialog(Context context) {
        return new DelayedProgressDialog(context, R.style.u7);
    }

    private TextView titleView;
    private TextInputLayout hostLayout;
    private TextInputLayout portLayout;
    private TextInputLayout pathLayout;
    private TextInputLayout passwordLayout;
    private CheckBox anonymousCheck;
    private TextInputLayout domainLayout;
    private TextInputLayout shareNameLayout;
    private View authPanel;
    private View anonymousPanel;
    private View guestPanel;
    private View domainPanel;
    private View extraPanel;
    private TextView toggleView;

    protected final DelayedProgressDialog getThemedContext() { return this.themedContext.getValue(); }
    protected final TextView getTitleView() { return this.titleView; }
    protected final TextInputLayout getHostLayout() { return this.hostLayout; }
    protected final TextInputLayout getPortLayout() { return this.portLayout; }
    protected final TextInputLayout getPathLayout() { return this.pathLayout; }
    protected final TextInputLayout getPasswordLayout() { return this.passwordLayout; }
    protected final CheckBox getAnonymousCheck() { return this.anonymousCheck; }
    protected final TextInputLayout getDomainLayout() { return this.domainLayout; }
    protected final TextInputLayout getShareNameLayout() { return this.shareNameLayout; }
    protected final View getAuthPanel() { return this.authPanel; }
    protected final View getAnonymousPanel() { return this.anonymousPanel; }
    protected final View getGuestPanel() { return this.guestPanel; }
    protected final View getDomainPanel() { return this.domainPanel; }
    protected final TextView getToggleView() { return this.toggleView; }
    protected final boolean isAnonymous() {
        return this.anonymous;
    }

    protected final void setAnonymous(final boolean anonymous) {
        this.anonymous = anonymous;
    }

    /**
     * Looks up every field once and stores it, so the getters and validateInput never search the
     * view tree again; any id missing from the layout leaves its field null, and the getters then
     * return null.
     */
    public void bindViews(final View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        this.titleView = (TextView) view.findViewById(files.fileexplorer.filemanager.R.id.title);
        this.hostLayout = (TextInputLayout) view.findViewById(R.id.no);
        this.authPanel = view.findViewById(R.id.w4);
        this.portLayout = (TextInputLayout) view.findViewById(R.id.w3);
        this.pathLayout = (TextInputLayout) view.findViewById(R.id.a61);
        this.passwordLayout = (TextInputLayout) view.findViewById(R.id.v6);
        this.anonymousPanel = view.findViewById(R.id.cy);
        this.anonymousCheck = (CheckBox) view.findViewById(R.id.cz);
        this.guestPanel = view.findViewById(R.id.k6);
        this.domainLayout = (TextInputLayout) view.findViewById(R.id.k5);
        this.domainPanel = view.findViewById(R.id.a0e);
        this.shareNameLayout = (TextInputLayout) view.findViewById(R.id.a0d);
        TextInputLayout textInputLayout = this.hostLayout;
        if (textInputLayout != null) {
            EditText editText = textInputLayout.getEditText();
            if (editText != null) {
                // The hint is a format string that is filled with a sample address, which shows
                // the user the expected host format.
                editText.setHint(getContext().getString(R.string.g3, "192.168.0.1"));
            }
        }
        // The fx view closes the dialog through onClick; the toggle and extra panel below get the
        // same listener only when they exist in the layout.
        view.findViewById(R.id.fx).setOnClickListener(this);
        this.toggleView = (TextView) view.findViewById(R.id.u8);
        TextView textView = this.toggleView;
        if (textView != null) {
            textView.setOnClickListener(this);
        }
        this.extraPanel = view.findViewById(R.id.ru);
        View view2 = this.extraPanel;
        if (view2 != null) {
            view2.setOnClickListener(this);
        }
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Routes clicks by view id: fx dismisses the dialog, u8 hides the soft keyboard through
        // toggleSystemUi, and ru hides the extra panel. A null view or any other id does nothing.
        Integer clickedId = view != null ? Integer.valueOf(view.getId()) : null;
        if (clickedId == null || clickedId.intValue() != R.id.fx) {
            if (clickedId == null || clickedId.intValue() != R.id.u8) {
                if (clickedId != null && clickedId.intValue() == R.id.ru) {
                    hideExtraPanel();
                }
                return;
            } else {
                toggleSystemUi();
                return;
            }
        }

        dismiss();
    }

    public void hideExtraPanel() {
        View view = this.extraPanel;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public void toggleSystemUi() {
        // Hides the soft keyboard from the window's decor view; this does nothing before the
        // dialog has a window.
        Window window = getWindow();
        View decorView = window != null ? window.getDecorView() : null;
        if (decorView != null) {
            CommonUtils.setKeyboardVisible(decorView, false);
        }
    }

    @Override // android.app.Dialog
    protected void onStart() {
        super.onStart();
        // initialize runs on every start, not just once, so a subclass's setup must be safe to
        // repeat when the dialog is shown again.
        initialize();
    }

    /**
     * Checks in order, stopping at the first failure: host, then, unless anonymous, path, then,
     * only if needsCredentials returns true, password. A field's error is cleared only when its
     * check is reached and passes, so after a host failure an older path error stays visible.
     * Example: anonymous with host "  nas " gives true, even when the path is empty.
     */
    public final boolean validateInput() {
        if (TextUtils.isEmpty(getHost())) {
            InputErrorHelper.setErrorWithMargin(this.hostLayout, getContext().getString(R.string.pi));
            return false;
        }
        InputErrorHelper.setErrorWithMargin(this.hostLayout, null);
        if (this.anonymous) {
            return true;
        }
        if (TextUtils.isEmpty(getPath())) {
            InputErrorHelper.setErrorWithMargin(this.pathLayout, getContext().getString(R.string.pk));
            return false;
        }
        InputErrorHelper.setErrorWithMargin(this.pathLayout, null);
        if (!needsCredentials()) return true;
        if (TextUtils.isEmpty(getPassword())) {
            InputErrorHelper.setErrorWithMargin(this.passwordLayout, getContext().getString(R.string.pj));
            return false;
        }
        InputErrorHelper.setErrorWithMargin(this.passwordLayout, null);
        return true;
    }

    // Subclasses provide the implementation.
    public boolean needsCredentials() {
        throw null;
    }

    // Subclasses provide the implementation.
    public void initialize() {
        throw null;
    }

    /**
     * Trims the text, so a host of only spaces becomes "" and fails the TextUtils.isEmpty check in
     * validateInput.
     */
    public final String getHost() {
        TextInputLayout textInputLayout = this.hostLayout;
        if (textInputLayout != null) {
            EditText editText = textInputLayout.getEditText();
            if (editText != null) {
                Editable text = editText.getText();
                if (text != null) {
                    return StringsKt.trim(text.toString()).toString();
                }
            }
        }
        return null;
    }

    /**
     * Unlike the other getters, this does not trim: " 445" fails to parse and yields null, as do
     * empty text and a missing field; the parse error is printed, not thrown.
     */
    public final Integer getPort() {
        TextInputLayout textInputLayout = this.portLayout;
        Integer port = null;
        EditText editText;
        Editable text;
        String value;
        if (textInputLayout != null && (editText = textInputLayout.getEditText()) != null && (text = editText.getText()) != null) {
            value = text.toString();
        } else {
            value = null;
        }
        if (!TextUtils.isEmpty(value)) {
            try {
                port = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return port;
    }

    public final String getPath() {
        TextInputLayout textInputLayout = this.pathLayout;
        if (textInputLayout != null) {
            EditText editText = textInputLayout.getEditText();
            if (editText != null) {
                Editable text = editText.getText();
                if (text != null) {
                    return StringsKt.trim(text.toString()).toString();
                }
            }
        }
        return null;
    }

    public final String getShareName() {
        TextInputLayout textInputLayout = this.shareNameLayout;
        if (textInputLayout != null) {
            EditText editText = textInputLayout.getEditText();
            if (editText != null) {
                Editable text = editText.getText();
                if (text != null) {
                    return StringsKt.trim(text.toString()).toString();
                }
            }
        }
        return null;
    }

    /**
     * Not trimmed, so leading or trailing spaces count as part of the password, and a password of
     * only spaces passes validateInput.
     */
    public final String getPassword() {
        TextInputLayout textInputLayout = this.passwordLayout;
        if (textInputLayout != null) {
            EditText editText = textInputLayout.getEditText();
            if (editText != null) {
                Editable text = editText.getText();
                if (text != null) {
                    return text.toString();
                }
            }
        }
        return null;
    }

    /**
     * Logs every failure under the "SmbException" tag with a label for its kind. It returns a
     * message only for connect, auth and deny failures; any other kind returns null, so callers
     * must supply their own fallback text.
     */
    public final String errorMessageFor(FileException fileException) {
        Intrinsics.checkNotNullParameter(fileException, "e");
        String string;

        if (fileException instanceof SmbConnectException) {
            LoggerFactory.getLogger("SmbException").logError(fileException, "ConnectException");
            string = getContext().getString(R.string.iy);
        } else if (fileException instanceof SmbAuthException) {
            LoggerFactory.getLogger("SmbException").logError(fileException, "AuthException");
            string = getContext().getString(R.string.al);
        } else if (fileException instanceof SmbDenyException) {
            LoggerFactory.getLogger("SmbException").logError(fileException, "DenyException");
            string = getContext().getString(R.string.p1);
        } else {
            LoggerFactory.getLogger("SmbException").logError(fileException, "UnknownException");
            string = null;
        }
        return string;
    }
}
