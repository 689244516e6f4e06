/*
 * Shows one toggleable entry as a list row with a checkbox, title, formatted size, icon and an
 * enabled or disabled label, and reports taps to an optional SizeClickListener. bind fills the
 * views from a ToggleAppItem and installs the click action. setListener may be called before or
 * after bind, because the action reads the listener field only when a tap arrives. A tap flips the
 * checkbox itself, so the listener receives the state after the flip.
 */
package junk.scan;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.model.apps.ToggleAppItem;

import base.BaseViewHolder;

import listener.SizeClickListener;

import res.AppStrings;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import view.click.SizeFormatter;
import view.click.ViewUtilsKt;

import viewbinding.CheckableItemBinding;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class CheckableSizeHolder extends BaseViewHolder {
    private final CheckableItemBinding binding;
    private SizeClickListener listener;

    public CheckableSizeHolder(CheckableItemBinding viewBinding) {
        super(viewBinding.getRoot());
        Intrinsics.checkNotNullParameter(viewBinding, "viewBinding");
        this.binding = viewBinding;
    }

    public final void bind(final ToggleAppItem sizeSelector) {
        Intrinsics.checkNotNullParameter(sizeSelector, "sizeSelector");
        Context context = this.itemView.getContext();
        // Only a checked state of exactly 1 ticks the box; any other value leaves it unticked,
        // which also clears a recycled row.
        this.binding.checkBox.setChecked(sizeSelector.getCheckedState() == 1);
        this.binding.title.setText(sizeSelector.name());
        SizeFormatter.Result result = SizeFormatter.Companion.format(context, sizeSelector.getSize());
        // Value and unit are joined with no separator, so the shown text is the two formatter
        // parts placed side by side.
        this.binding.subtitle.setText(result.getValue() + result.getUnit());
        this.binding.icon.setImageDrawable(sizeSelector.getIcon());
        TextView textView = this.binding.value;
        boolean isEnabled = sizeSelector.isEnabled();
        int i = AppStrings.stateEnabled;
        if (!isEnabled) {
            i = AppStrings.stateDisabled;
        }
        // The label depends only on isEnabled and is independent of the checkbox state set above.
        textView.setText(context.getString(i));
        final class ClickAction extends Lambda implements Function1 {
            ClickAction() {
                super(1);
            }

            @Override // kotlin.jvm.functions.Function1
            public Object invoke(Object obj) {
                invoke((View) obj);
                return Unit.INSTANCE;
            }

            public final void invoke(View it) {
                Intrinsics.checkNotNullParameter(it, "it");
                // Toggling before the callback means a box that was checked is reported as false.
                // The position is read at tap time, so it follows any moves since bind.
                CheckableSizeHolder.this.binding.checkBox.toggle();
                SizeClickListener sizeClickListener = CheckableSizeHolder.this.listener;
                if (sizeClickListener != null) {
                    sizeClickListener.onSizeClick(it, CheckableSizeHolder.this.binding.checkBox.isChecked(), CheckableSizeHolder.this.getAdapterPosition(), CheckableSizeHolder.this.getItemType(), CheckableSizeHolder.this.getItemId());
                }
            }
        }
        ViewUtilsKt.clickWithTrigger(this.itemView, 600L, new ClickAction());
    }

    public final void setListener(SizeClickListener sizeClickListener) {
        this.listener = sizeClickListener;
    }
}
