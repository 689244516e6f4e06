/*
 * Provides a dialog with an optional title, message and hint, up to three buttons, and a container
 * that holds either a custom view or a generated radio list. The constructor inflates the layout
 * and wires the positive, negative and neutral buttons to onClick, which forwards to an
 * ActionListener or dismisses. setOptions builds a single-choice list reported through a
 * RadioGroup change listener. setOptionsWithDescription puts a description under each choice and
 * reports clicks through OptionClickListener by tagged index. Setters null-check their views and
 * return the dialog for chaining.
 */
package app.dialog2;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.dialog.CoroutineDialog;
import app.dialog.SizedDialog;

import kotlin.math.MathKt;
import kotlin.Pair;
import androidx.appcompat.content.res.AppCompatResources;
import app.util.DimenUtils;
import app.util.DlgUtils;
import app.util.ThemeManager;

import filemanger.manager.iostudio.manager.MyApplication;

import files.fileexplorer.filemanager.R;

import kotlin.jvm.internal.Ref;

public final class MultiOptionDialog extends CoroutineDialog implements View.OnClickListener {
    private TextView titleView;
    private TextView messageView;
    /**
     * Holds the view given to setCustomView, including the generated option lists.
     */
    private ViewGroup buttonContainer;
    private TextView positiveButton;
    /**
     * Clickable only after setDividerVisible(true); a click on it then dismisses the dialog
     * directly.
     */
    private View dividerView;
    private TextView negativeButton;
    private TextView neutralButton;
    private ViewGroup buttonBar;
    private TextView hintView;
    /**
     * When null, every button click falls back to DlgUtils dismissing the dialog.
     */
    private MultiOptionDialog.ActionListener listener;

    public MultiOptionDialog(Context context) {
        super(context, -2, R.style.u8);
        setGravity(Gravity.CENTER);
        setHorizontalMargin(DimenUtils.dpToPx(24.0F));
        View view = LayoutInflater.from(context).inflate(R.layout.bx, null);
        this.setContentView(view);
        this.titleView = (TextView) view.findViewById(files.fileexplorer.filemanager.R.id.title);
        this.messageView = (TextView) view.findViewById(files.fileexplorer.filemanager.R.id.message);
        this.buttonContainer = (ViewGroup) view.findViewById(R.id.ia);
        this.positiveButton = view.findViewById(R.id.w6);
        TextView button = this.positiveButton;
        if (button != null) {
            button.setOnClickListener((View.OnClickListener) this);
        }

        this.negativeButton = view.findViewById(R.id.tp);
        button = this.negativeButton;
        if (button != null) {
            button.setOnClickListener((View.OnClickListener) this);
        }

        this.neutralButton = view.findViewById(R.id.a44);
        button = this.neutralButton;
        if (button != null) {
            button.setOnClickListener((View.OnClickListener) this);
        }

        this.hintView = view.findViewById(R.id.ri);
        this.dividerView = view.findViewById(R.id.ho);
        this.buttonBar = (ViewGroup) view.findViewById(R.id.fj);
    }

    /**
     * Applies defaults chosen by bit flags, ignoring the values passed for those arguments: bit 2
     * resets selection to 0 and bit 4 turns scrolling off. Other bits and o are not read. For
     * example, i = 6 calls setOptions(optionList, 0, false, clickListener).
     */
    public static MultiOptionDialog setOptionsDefaults(
            MultiOptionDialog dialog,
            String[] optionList,
            Integer selection,
            boolean scrollToSelection,
            DialogInterface.OnClickListener clickListener,
            int i,
            Object o
    ) {
        if ((i & 2) != 0) {
            selection = 0;
        }

        if ((i & 4) != 0) {
            scrollToSelection = false;
        }

        return dialog.setOptions(optionList, selection, scrollToSelection, clickListener);
    }

    /**
     * Scrolls so the checked button sits about two button heights below the top, using its y
     * position in the window. For example, a button at y 900 that is 60 px high gives a scroll to
     * 780. Does nothing when no option was preselected, and expects the layout to contain the zc
     * ScrollView.
     */
    private static final void scrollToChecked(Ref.ObjectRef<RadioButton> radioButton, View layout) {
        View checkedView = (View) radioButton.element;
        if (checkedView != null) {
            ScrollView scrollView = (ScrollView) layout.findViewById(R.id.zc);
            int[] location = new int[2];
            checkedView.getLocationInWindow(location);
            scrollView.smoothScrollTo(0, location[1] - checkedView.getHeight() * 2);
        }
    }

    private static final void onRadioChecked(
            MultiOptionDialog dialog,
            DialogInterface.OnClickListener clickListener,
            RadioGroup group,
            int checkedId
    ) {
        // The guard passes only when checkedId is the group's current checked button. The listener
        // then gets that button's position among the group's children, which in setOptions equals
        // the option index.
        if (checkedId == group.getCheckedRadioButtonId()) {
            clickListener.onClick(dialog, group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())));
        }
    }

    public final MultiOptionDialog setOptions(
            String[] optionList,
            Integer default_selection,
            boolean scrollToSelection,
            DialogInterface.OnClickListener clickListener
    ) {
        // setCustomView replaces whatever the container held, so only the latest option list is
        // shown.
        View layout = LayoutInflater.from(this.getContext()).inflate(R.layout.c9, null, false);
        this.setCustomView(layout);
        // The vertical margin is 13% of the screen height, for example 260 px on a 2000 px screen.
        this.setVerticalMargin(MathKt.roundToInt(DimenUtils.getScreenHeight((Context) this.getContext()) * 0.13F));
        RadioGroup group = layout.findViewById(R.id.zx);
        int pad_0 = DimenUtils.dpToPx(8.0F);
        // Holds the preselected button so the posted scroll can read it later.
        Ref.ObjectRef<RadioButton> radioButton = new Ref.ObjectRef<>();
        String[] options = optionList;
        MultiOptionDialog dialog = this;
        int count = optionList.length;

        for (int index = 0; index < count; ++index) {
            String item = options[index];
            RadioButton button = new RadioButton(dialog.getContext());
            button.setPadding(pad_0, pad_0, pad_0, pad_0);
            button.setText((CharSequence) item);
            button.setTextSize(17.0F);
            button.setTextColor(AppCompatResources.getColorStateList(dialog.getContext(), R.color.ih));
            button.setButtonTintList(AppCompatResources.getColorStateList(dialog.getContext(), R.color.ih));
            button.setTextDirection(3);
            // default_selection is unboxed for the comparison; a null or out-of-range value leaves
            // every button unchecked and gives the scroll nothing to do.
            if (default_selection != null && default_selection == index) {
                button.setChecked(true);
                radioButton.element = button;
            }

            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            group.addView(button, -1, -2);
            options = optionList;
        }

        if (scrollToSelection) {
            // Posted so the scroll runs after the group has been laid out and the button's
            // position and height are known.
            group.post(() -> scrollToChecked(radioButton, layout));
        }

        // The listener is attached after preselection, so checking the default option does not
        // report a click.
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> onRadioChecked(this, clickListener, radioGroup, checkedId));
        return this;
    }

    public final MultiOptionDialog setOptionsWithDescription(
            Pair<String, String>[] optionList,
            Integer default_selection,
            DialogInterface.OnClickListener clickListener
    ) {
        // Indents the title 22 dp from the start. The cast assumes the title's layout params are
        // margin params.
        View title = this.titleView;
        if (title != null) {
            ViewGroup.LayoutParams params = title.getLayoutParams();
            if (params != null) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
                marginParams.setMarginStart(DimenUtils.dpToPx(22.0F));
            }
        }

        View layout = LayoutInflater.from(this.getContext()).inflate(R.layout.c9, null, false);
        this.setCustomView(layout);
        RadioGroup group = layout.findViewById(R.id.zx);
        int pad_0 = DimenUtils.dpToPx(4.0F);
        // Each option adds two children to the group, so a child's position is twice its option
        // index. The index i is therefore stored as a tag on both views and read back by
        // OptionClickListener.
        OptionClickListener clickHandler = new OptionClickListener(this, clickListener);
        Pair<String, String>[] options = optionList;
        MultiOptionDialog dialog = this;
        int count = optionList.length;

        for (int i = 0; i < count; ++i) {
            Pair<String, String> item = options[i];
            // First only the radio button itself
            RadioButton button = new RadioButton(dialog.getContext());
            button.setPaddingRelative(pad_0, pad_0, pad_0 * 2, DimenUtils.dpToPx(6.0F));
            // 16 is Gravity.CENTER_VERTICAL.
            button.setGravity(16);
            button.setText((CharSequence) item.getFirst());
            button.setTextSize(16.0F);
            button.setTextColor(ThemeManager.getThemeColor(R.attr.ht));
            button.setButtonTintList(AppCompatResources.getColorStateList(dialog.getContext(), R.color.ih));
            button.setTextDirection(3);
            // Tapping either the button or its description reports the same index i.
            button.setTag(R.id.yq, i);
            button.setOnClickListener((View.OnClickListener) clickHandler);
            if (default_selection != null && default_selection == i) {
                button.setChecked(true);
            }

            group.addView(button, -1, -2);

            TextView description = new TextView(dialog.getContext());
            // With pad_0 at 4 dp this gives 36 dp at the start, 4 dp at the top and end, and 16 dp
            // at the bottom.
            description.setPaddingRelative(
                    pad_0 * 9,
                    pad_0,
                    pad_0,
                    pad_0 * 4
            );
            description.setText(item.getSecond());
            description.setTextSize(13.0F);
            description.setLineSpacing(0.0F, 1.2F);
            description.setTextColor(ThemeManager.getThemeColor(R.attr.h8));
            description.setTextDirection(3);
            description.setTag(R.id.yq, i);
            description.setOnClickListener((View.OnClickListener) clickHandler);
            group.addView(description, -1, -2);
        }


        return this;
    }

    public final MultiOptionDialog setTitleRes(int resId) {
        // Resolves the string through the application helper and then shows it exactly as
        // setTitleText does.
        String title = MyApplication.helper.getInstance().getStringById(resId);
        return setTitleText(title);
    }

    public final MultiOptionDialog setTitleText(String titleStr) {
        View title = this.titleView;
        if (title != null) {
            title.setVisibility(View.VISIBLE);
        }

        TextView titleText = this.titleView;
        if (titleText != null) {
            titleText.setText((CharSequence) titleStr);
        }

        return this;
    }

    /**
     * Clears the container first, so each call replaces the earlier view. The new view gets full
     * width and wrapped height.
     */
    public final MultiOptionDialog setCustomView(View view) {
        ViewGroup container = this.buttonContainer;
        if (container != null) {
            container.removeAllViews();
        }

        container = this.buttonContainer;
        if (container != null) {
            container.addView(view, new ViewGroup.LayoutParams(-1, -2));
        }

        return this;
    }

    @Override
    public void onClick(View v) {
        // w6, tp and a44 go to the positive, negative and neutral callbacks, each dismissing
        // through DlgUtils when no listener is set. ho, the divider, calls dismiss() directly and
        // ignores the listener.
        Integer id = v != null ? v.getId() : null;
        if (id != null && id == R.id.w6) {
            ActionListener listener = this.listener;
            if (listener != null) {
                listener.onPositiveClick((SizedDialog) this);
            } else {
                DlgUtils.instance.dismiss(this);
            }
        } else if (id != null && id == R.id.tp) {
            ActionListener listener = this.listener;
            if (listener != null) {
                listener.onNegativeClick((SizedDialog) this);
            } else {
                DlgUtils.instance.dismiss(this);
            }
        } else if (id != null && id == R.id.a44) {
            ActionListener listener = this.listener;
            if (listener != null) {
                listener.onNeutralClick((SizedDialog) this);
            } else {
                DlgUtils.instance.dismiss(this);
            }
        } else if (id != null && id == R.id.ho) {
            this.dismiss();
        }

    }

    /**
     * Exposes the hint view so callers can go beyond the setters; it is null when the layout lacks
     * ri.
     */
    public final TextView getHintView() {
        return this.hintView;
    }

    public final TextView getPositiveButton() {
        return this.positiveButton;
    }

    @Override
    public void setTitle(int titleId) {
        setTitleText(MyApplication.helper.getInstance().getStringById(titleId));
    }

    @Override
    public void setTitle(CharSequence title) {
        // A null title becomes an empty string, which still makes the title view visible.
        String titleStr = title != null ? title.toString() : null;
        if (titleStr == null) {
            titleStr = "";
        }

        setTitleText(titleStr);
    }

    /**
     * Shows the button bar and the negative button; the positive button's own visibility is not
     * changed.
     */
    public final MultiOptionDialog setPositiveNegativeButtons(String positiveStr, String negativeStr) {
        View view = this.buttonBar;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        TextView button = this.positiveButton;
        if (button != null) {
            button.setText((CharSequence) positiveStr);
        }

        view = this.negativeButton;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        button = this.negativeButton;
        if (button != null) {
            button.setText((CharSequence) negativeStr);
        }

        return this;
    }

    /**
     * Visibility and the click listener are switched together, so a hidden divider cannot dismiss
     * the dialog.
     */
    public final MultiOptionDialog setDividerVisible(boolean show) {
        if (show) {
            View divider = this.dividerView;
            if (divider != null) {
                divider.setVisibility(View.VISIBLE);
            }

            divider = this.dividerView;
            if (divider != null) {
                divider.setOnClickListener(this);
            }
        } else {
            View divider = this.dividerView;
            if (divider != null) {
                divider.setVisibility(View.GONE);
            }

            divider = this.dividerView;
            if (divider != null) {
                divider.setOnClickListener(null);
            }
        }

        return this;
    }

    public final MultiOptionDialog setCancelableOption(boolean show) {
        this.setCancelable(show);
        return this;
    }

    /**
     * Fills in the hint and shows it; no method here hides it again.
     */
    public final MultiOptionDialog setHint(String hint) {
        TextView hintText = this.hintView;
        if (hintText != null) {
            hintText.setText((CharSequence) hint);
        }

        View hintContainer = this.hintView;
        if (hintContainer != null) {
            hintContainer.setVisibility(View.VISIBLE);
        }

        return this;
    }

    public final MultiOptionDialog setMessage(CharSequence msgStr) {
        View message = this.messageView;
        if (message != null) {
            message.setVisibility(View.VISIBLE);
        }

        TextView messageText = this.messageView;
        if (messageText != null) {
            messageText.setText(msgStr);
        }

        return this;
    }

    public final MultiOptionDialog setListener(MultiOptionDialog.ActionListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the bar without touching the negative button, which keeps whatever visibility it
     * already has.
     */
    public final MultiOptionDialog setPositiveButton(String btnStr) {
        View bar = this.buttonBar;
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
        }

        TextView button = this.positiveButton;
        if (button != null) {
            button.setText((CharSequence) btnStr);
        }

        return this;
    }

    /**
     * Every callback dismisses by default, so a subclass overrides only the buttons it handles and
     * must dismiss the dialog itself in the ones it replaces.
     */
    public abstract static class ActionListener {

        public void onNegativeClick(SizedDialog dialog) {
            DlgUtils.instance.dismiss(dialog);
        }

        public void onPositiveClick(SizedDialog dialog) {
            DlgUtils.instance.dismiss(dialog);
        }

        public void onNeutralClick(SizedDialog dialog) {
            DlgUtils.instance.dismiss(dialog);
        }
    }

    /**
     * Routes option and description clicks to a DialogInterface listener using the index tagged
     * under yq. Views without an Integer tag are ignored.
     */
    public static final class OptionClickListener implements View.OnClickListener {

        private final MultiOptionDialog dialog;
        private final DialogInterface.OnClickListener clickListener;

        public OptionClickListener(
                MultiOptionDialog dialog,
                DialogInterface.OnClickListener clickListener
        ) {
            this.dialog = dialog;
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            Object tag = v.getTag(R.id.yq);
            Integer position = tag instanceof Integer ? (Integer) tag : null;
            if (position != null) {
                int index = position;
                this.clickListener.onClick((DialogInterface) this.dialog, index);
            }

        }
    }
}
