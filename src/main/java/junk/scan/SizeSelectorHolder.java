/*
 * Fills a checkable row from an AppInfo with title, formatted size and icon. On each tap it flips
 * the checkbox and reports the new state to an optional SizeClickListener, along with the row's
 * adapter position, item type and id. Because the click action reads the listener when tapped,
 * setListener works whether it runs before or after bind.
 */
package junk.scan;

import android.content.Context;
import android.view.View;

import app.model.apps.AppInfo;

import base.BaseViewHolder;

import listener.SizeClickListener;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import view.click.SizeFormatter;
import view.click.ViewUtilsKt;

import viewbinding.CheckItemBinding;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class SizeSelectorHolder extends BaseViewHolder {
    private final CheckItemBinding binding;
    private SizeClickListener listener;

    public SizeSelectorHolder(CheckItemBinding viewBinding) {
        super(viewBinding.getRoot());
        Intrinsics.checkNotNullParameter(viewBinding, "viewBinding");
        this.binding = viewBinding;
    }

    public final void bind(final AppInfo sizeSelector) {
        Intrinsics.checkNotNullParameter(sizeSelector, "sizeSelector");
        Context context = this.itemView.getContext();
        // A checked state of 1 ticks the box; every other value clears it, which also resets a
        // recycled row.
        this.binding.checkBox.setChecked(sizeSelector.getCheckedState() == 1);
        this.binding.title.setText(sizeSelector.name());
        SizeFormatter.Result result = SizeFormatter.Companion.format(context, sizeSelector.getSize());
        this.binding.subtitle.setText(result.getValue() + result.getUnit());
        this.binding.icon.setImageDrawable(sizeSelector.getIcon());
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
                // Flipping happens first, so a row that was checked is reported as unchecked.
                SizeSelectorHolder.this.binding.checkBox.toggle();
                SizeClickListener sizeClickListener = SizeSelectorHolder.this.listener;
                if (sizeClickListener != null) {
                    sizeClickListener.onSizeClick(it, SizeSelectorHolder.this.binding.checkBox.isChecked(), SizeSelectorHolder.this.getAdapterPosition(), SizeSelectorHolder.this.getItemType(), SizeSelectorHolder.this.getItemId());
                }
            }
        }
        // A new ClickAction is attached on every bind. It holds no item data, only the holder, so
        // it stays valid when the row is rebound.
        ViewUtilsKt.clickWithTrigger(this.itemView, 600L, new ClickAction());
    }

    public final void setListener(SizeClickListener sizeClickListener) {
        this.listener = sizeClickListener;
    }
}
