/*
 * Renders a group header for the junk list: its name, a size total or an empty-state message, a
 * level-based check icon, and the arrow, spinner and badge that reflect expansion or loading. The
 * constructor prepares one themed LevelListDrawable and a click action on the action icon. bind
 * sets the icon level and also stores that level as the view's tag. A tap reads the tag back and
 * passes it to the JunkClickListener with the row's layout position and id. rotateArrowDown and
 * rotateArrowUp are the BaseGroupHolder hooks that turn the arrow.
 */
package junk.scan;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.apps.AppInfo;
import app.model.apps.JunkGroup;

import base.BaseGroupHolder;

import listener.JunkClickListener;

import res.AppAttrs;
import res.AppStrings;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.util.DimenUtils;
import core.AppContextHolder;
import view.click.SizeFormatter;
import view.click.ViewUtilsKt;

import viewbinding.ProgressItemBinding;

import kotlin.jvm.functions.Function1;

import kotlin.Unit;

public final class JunkGroupHolder extends BaseGroupHolder {
    private final ProgressItemBinding binding;
    private final Drawable icon;
    private JunkClickListener listener;

    public JunkGroupHolder(ProgressItemBinding viewBinding) {
        super(viewBinding.getRoot());
        Intrinsics.checkNotNullParameter(viewBinding, "viewBinding");
        this.binding = viewBinding;
        final class ActionClick extends Lambda implements Function1 {
            ActionClick() {
                super(1);
            }

            @Override // kotlin.jvm.functions.Function1
            public Object invoke(Object obj) {
                invoke((ImageView) obj);
                return Unit.INSTANCE;
            }

            public final void invoke(ImageView it) {
                Object tag;
                Intrinsics.checkNotNullParameter(it, "it");
                tag = it.getTag();
                // The tag is an Integer only after bind has run for a non-empty group; before
                // that, or for a tag of another type, the tap is ignored.
                Integer num = tag instanceof Integer ? (Integer) tag : null;
                if (num != null) {
                    int intValue = num.intValue();
                    JunkClickListener junkClickListener = JunkGroupHolder.this.listener;
                    if (junkClickListener != null) {
                        // The third argument is the level set on the icon at the last bind.
                        junkClickListener.onSizeSelected(JunkGroupHolder.this.getLayoutPosition(), JunkGroupHolder.this.getItemId(), intValue);
                    }
                }
            }
        }
        ViewUtilsKt.clickWithTrigger(viewBinding.action, 600L, new ActionClick());
        Drawable themeDrawable = DimenUtils.getThemeDrawable(AppContextHolder.getContext(), AppAttrs.checkStateDrawable);
        // If the themed drawable is not a LevelListDrawable, icon stays null and the action view
        // is given no image.
        this.icon = themeDrawable instanceof LevelListDrawable ? (LevelListDrawable) themeDrawable : null;
        Context context = this.itemView.getContext();
        Intrinsics.checkNotNullExpressionValue(context, "itemView.context");
        int dpToPx = DimenUtils.dpToPx(context, 18.0f);
        Drawable drawable = this.icon;
        if (drawable != null) {
            // Bounds are fixed at 18 dp square once, here; the same drawable instance is reused by
            // every bind of this holder.
            drawable.setBounds(0, 0, dpToPx, dpToPx);
        }
    }

    public final void bind(JunkGroup junkGroup) {
        Intrinsics.checkNotNullParameter(junkGroup, "junkGroup");
        Context context = this.itemView.getContext();
        this.binding.title.setText(junkGroup.getName());
        if (junkGroup.getCount() > 0) {
            // Item sizes are summed first because two of the three branches below display this
            // sum.
            long j = 0;
            for (AppInfo appInfo : junkGroup.getItems()) {
                j += appInfo.getSize();
            }
            TextView status = this.binding.status;
            String name = junkGroup.getName();
            // A group without a name shows getTotalSize instead of the summed items. A name equal
            // to the halvedSizeGroupName string shows half the sum using integer division: items
            // of 300 and 501 give 801 and display 400. Any other name shows the full sum.
            if (name == null) {
                SizeFormatter.Result format = SizeFormatter.Companion.format(context, junkGroup.getTotalSize());
                status.setText(format.getValue() + format.getUnit());
            } else if (Intrinsics.areEqual(name, context.getString(AppStrings.halvedSizeGroupName))) {
                SizeFormatter.Result format2 = SizeFormatter.Companion.format(context, j / 2);
                status.setText(format2.getValue() + format2.getUnit());
            } else {
                SizeFormatter.Result format3 = SizeFormatter.Companion.format(context, j);
                status.setText(format3.getValue() + format3.getUnit());
            }
            this.binding.action.setImageDrawable(this.icon);
            this.binding.action.setImageLevel(junkGroup.getLevel());
            // Storing the level as the tag lets the click action read it back without keeping a
            // reference to the group.
            this.binding.action.setTag(Integer.valueOf(junkGroup.getLevel()));
            TextView textView = this.binding.status;
            Intrinsics.checkNotNullExpressionValue(context, "context");
            textView.setTextColor(DimenUtils.getThemeColor(context, AppAttrs.activeTextColor, -16777216));
            this.binding.status.setTypeface(Typeface.create(context.getString(AppStrings.fontFamilyActive), 0));
        } else {
            // An empty group hides the action icon; only the expanded branch below makes it
            // visible again.
            this.binding.action.setVisibility(View.GONE);
            this.binding.status.setText(context.getString(AppStrings.emptyGroupStatus));
            TextView textView2 = this.binding.status;
            Intrinsics.checkNotNullExpressionValue(context, "context");
            textView2.setTextColor(DimenUtils.getThemeColor(context, AppAttrs.emptyTextColor, -7829368));
            this.binding.status.setTypeface(Typeface.create(context.getString(AppStrings.fontFamilyEmpty), 0));
        }
        this.itemView.setEnabled(junkGroup.getCount() != 0);
        // Expanded groups show action and status and hide spinner and badge, and pending groups
        // show the badge. A group that is neither leaves these views as an earlier bind set them.
        if (junkGroup.isExpanded()) {
            this.binding.progressBar.setVisibility(View.GONE);
            this.binding.badge.setVisibility(View.GONE);
            this.binding.action.setVisibility(View.VISIBLE);
            this.binding.status.setVisibility(View.VISIBLE);
        } else if (junkGroup.isPending()) {
            this.binding.progressBar.setVisibility(View.GONE);
            this.binding.badge.setVisibility(View.VISIBLE);
        }
        // 8 and 0 are View.GONE and View.VISIBLE, so only the row at adapter position 0 hides its
        // divider.
        this.binding.divider.setVisibility(getAdapterPosition() == 0 ? 8 : 0);
    }

    public final void setListener(JunkClickListener junkClickListener) {
        this.listener = junkClickListener;
    }

    @Override // base.BaseGroupHolder
    public void rotateArrowDown() {
        this.binding.icon.setRotation(0.0f);
    }

    @Override // base.BaseGroupHolder
    public void rotateArrowUp() {
        this.binding.icon.setRotation(180.0f);
    }
}
