/*
 * Binds an AppInfo to a checkable row with title, formatted size and icon, and forwards taps to an
 * optional SizeClickListener with the row's position, type and id. bind sets the views and
 * attaches a new click action each time it runs. The action looks up the listener only when
 * tapped, so setListener can follow bind. The checkbox is flipped before the listener is told, so
 * the reported boolean is the new state.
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

import viewbinding.ItemSizeOptionBinding;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class CheckableSizeOptionHolder extends BaseViewHolder {
    private final ItemSizeOptionBinding binding;
    private SizeClickListener listener;

    public CheckableSizeOptionHolder(ItemSizeOptionBinding viewBinding) {
        super(viewBinding.getRoot());
        Intrinsics.checkNotNullParameter(viewBinding, "viewBinding");
        this.binding = viewBinding;
    }

    public final void bind(final AppInfo sizeSelector) {
        Intrinsics.checkNotNullParameter(sizeSelector, "sizeSelector");
        Context context = this.itemView.getContext();
        // Checked only when getCheckedState returns 1; every other value shows an empty box.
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
                CheckableSizeOptionHolder.this.binding.checkBox.toggle();
                SizeClickListener sizeClickListener = CheckableSizeOptionHolder.this.listener;
                if (sizeClickListener != null) {
                    // getAdapterPosition is read at tap time, so a row moved after binding reports
                    // where it now sits rather than where it was bound.
                    sizeClickListener.onSizeClick(it, CheckableSizeOptionHolder.this.binding.checkBox.isChecked(), CheckableSizeOptionHolder.this.getAdapterPosition(), CheckableSizeOptionHolder.this.getItemType(), CheckableSizeOptionHolder.this.getItemId());
                }
            }
        }
        ViewUtilsKt.clickWithTrigger(this.itemView, 600L, new ClickAction());
    }

    public final void setListener(SizeClickListener sizeClickListener) {
        this.listener = sizeClickListener;
    }
}
