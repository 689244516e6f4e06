/*
 * Shows one AppInfo as a row with a level-based check icon, title, formatted size and badge image,
 * and forwards both taps and long presses to a LongClickListener. The constructor installs the tap
 * action and the long-press handler and prepares a themed LevelListDrawable sized to 18 dp. bind
 * stores the item and its group, which onLongClick later passes on. A tap reports position, type
 * and id, while a long press reports the stored group and item.
 */
package junk.scan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.view.View;

import app.model.apps.AppInfo;
import app.model.apps.JunkGroup;

import base.BaseViewHolder;

import listener.LongClickListener;

import res.AppAttrs;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.util.DimenUtils;
import core.AppContextHolder;
import view.click.SizeFormatter;
import view.click.ViewUtilsKt;

import viewbinding.TwoImageItemBinding;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class LongPressSizeHolder extends BaseViewHolder implements View.OnLongClickListener {
    private final TwoImageItemBinding binding;
    private final Drawable icon;
    /**
     * Set by bind and read only by onLongClick; both this field and sizeSelector stay null until
     * the first bind.
     */
    private JunkGroup junkGroup;
    private LongClickListener listener;
    private AppInfo sizeSelector;

    public LongPressSizeHolder(TwoImageItemBinding viewBinding) {
        super(viewBinding.getRoot());
        Intrinsics.checkNotNullParameter(viewBinding, "viewBinding");
        this.binding = viewBinding;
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
                LongClickListener longClickListener = LongPressSizeHolder.this.listener;
                if (longClickListener != null) {
                    longClickListener.onClick(it, LongPressSizeHolder.this.getLayoutPosition(), LongPressSizeHolder.this.getItemType(), LongPressSizeHolder.this.getItemId());
                }
            }
        }
        ViewUtilsKt.clickWithTrigger(this.itemView, 600L, new ClickAction());
        this.itemView.setOnLongClickListener(this);
        Drawable themeDrawable = DimenUtils.getThemeDrawable(AppContextHolder.getContext(), AppAttrs.checkStateDrawable);
        // Anything other than a LevelListDrawable leaves icon null, so the check icon then shows
        // no image.
        this.icon = themeDrawable instanceof LevelListDrawable ? (LevelListDrawable) themeDrawable : null;
        Context context = this.itemView.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "itemView.context");
        int dpToPx = DimenUtils.dpToPx(context, 18.0f);
        Drawable drawable = this.icon;
        if (drawable != null) {
            drawable.setBounds(0, 0, dpToPx, dpToPx);
        }
    }

    public final void bind(AppInfo sizeSelector, JunkGroup junkGroup) {
        Intrinsics.checkNotNullParameter(sizeSelector, "sizeSelector");
        Context context = this.itemView.getContext();
        // junkGroup is not null-checked, so a null group is stored and later handed to onLongClick
        // as is.
        this.junkGroup = junkGroup;
        this.sizeSelector = sizeSelector;
        this.binding.icon.setImageDrawable(this.icon);
        // The checked state is used directly as the drawable level, so each state value selects
        // the matching level of the themed list.
        this.binding.icon.setImageLevel(sizeSelector.getCheckedState());
        this.binding.title.setText(sizeSelector.name());
        SizeFormatter.Result result = SizeFormatter.Companion.format(context, sizeSelector.getSize());
        this.binding.subtitle.setText(result.getValue() + result.getUnit());
        this.binding.badge.setImageDrawable(sizeSelector.getIcon());
    }

    @Override // android.view.View.OnLongClickListener
    public boolean onLongClick(View view) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Returning false without a listener leaves the long press unconsumed, so the view's
        // default long-press handling still runs.
        if (this.listener == null) {
            return false;
        }
        Intrinsics.checkNotNull(this.listener);
        // Returning true after the call marks the long press as handled.
        this.listener.onLongClick(this.junkGroup, this.sizeSelector);
        return true;
    }

    public final void setListener(LongClickListener longClickListener) {
        this.listener = longClickListener;
    }
}
