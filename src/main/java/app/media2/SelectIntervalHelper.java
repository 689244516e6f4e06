/*
 * Drives a support action mode in which the user picks an interval, and reports each stage to an
 * IntervalListener. startSelectMode builds the mode: creation inflates the menu, sends clicks on
 * the custom action views back into onActionItemClicked and labels the R.id.zy item. Preparation
 * sets that item's enabled state from the listener and may show a hint popup anchored under it.
 * The flag stored by setItemsEnabled decides whether a tap on R.id.zy reports onIntervalSelected.
 * Destroying the mode clears the stored menu item and dismisses the popup before it tells the
 * listener.
 */
package app.media2;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.TextUtilsCompat;

import analytics2.Analytics;

import app.util.DimenUtils;
import app.util.PrefStore;

import filemanger.manager.iostudio.manager.MyApplication;
import filemanger.manager.iostudio.manager.SortedActivity;

import files.fileexplorer.filemanager.R;

import androidx.appcompat.view.ActionMode;


public final class SelectIntervalHelper {
    private final AppCompatActivity activity;
    private final IntervalListener listener;

    /**
     * The R.id.zy menu item, set while the action mode exists; it is null before creation and
     * after destruction.
     */
    private MenuItem menuItem;
    private PopupWindow popup;
    /**
     * Last value passed to setItemsEnabled; onActionItemClicked ignores R.id.zy taps while it is
     * false.
     */
    private boolean enabled;

    public SelectIntervalHelper(AppCompatActivity activity, IntervalListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * When disabled, sets both views of the action view to half opacity; when enabled, restores
     * full opacity. In both cases it toggles the enabled state of the image view's parent. The
     * flag is stored even when no menu item exists yet, so it still gates clicks.
     */
    public final void setItemsEnabled(boolean enabled) {
        ImageView imageView = null;
        TextView textView = null;
        if (menuItem != null && menuItem.getActionView() != null) {
            imageView = menuItem.getActionView().findViewById(R.id.rf);
        }
        if (menuItem != null && menuItem.getActionView() != null) {
            textView = menuItem.getActionView().findViewById(R.id.rg);
        }

        if (imageView != null) {
            ViewParent parent = imageView.getParent();
            if (parent != null && parent instanceof View) {
                ((View) parent).setEnabled(enabled);
            }
        }

        this.enabled = enabled;

        if (enabled) {
            if (imageView != null) {
                imageView.setAlpha(1f);
            }
            if (textView != null) {
                textView.setAlpha(1f);
            }
        } else {
            if (imageView != null) {
                imageView.setAlpha(0.5f);
            }
            if (textView != null) {
                textView.setAlpha(0.5f);
            }
        }
    }

    /** The no-argument form: enabled when the listener reports a selectable interval. */
    public final void setItemsEnabled() {
        setItemsEnabled(listener.isIntervalSelectable());
    }

    /**
     * Bit 1 of mask replaces the passed flag with listener.isIntervalSelectable(). For example,
     * onPrepareActionMode passes false with mask 1, so the result depends only on the listener.
     */
    public static /* synthetic */ void setItemsEnabled$default(SelectIntervalHelper selectIntervalHelper, boolean enabled, int mask, Object marker) {
        if ((mask & 1) != 0) {
            enabled = selectIntervalHelper.listener.isIntervalSelectable();
        }
        selectIntervalHelper.setItemsEnabled(enabled);
    }

    public final ActionMode startSelectMode() {
        ActionMode actionMode = this.activity.startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.zv) {
                    SelectIntervalHelper.this.getListener().onCancelClicked();
                } else if (item.getItemId() == R.id.zy) {
                    Analytics.trackEvent("Choice", "SelectInterval");
                    // A selection is reported only while enabled, and the hint is dismissed first,
                    // which also records it as seen. The attempt event is tracked even when
                    // disabled; the success event is tracked only after the listener runs.
                    if (SelectIntervalHelper.access$isEnabled$p(SelectIntervalHelper.this)) {
                        SelectIntervalHelper.this.dismissHint();
                        SelectIntervalHelper.this.getListener().onIntervalSelected();
                        Analytics.trackEvent("Choice", "SelectIntervalSuccess");
                    }
                }
                return true;
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, Menu menu) {
                final TextView textView;
                ImageView imageView;
                mode.getMenuInflater().inflate(R.menu.i, menu);
                MenuItem cancelItem = menu.findItem(R.id.zv);
                if (cancelItem != null) {
                    View actionView = cancelItem.getActionView();
                    if (actionView != null) {
                        final MenuItem item = cancelItem;
                        // A menu item with an action view delivers clicks to that view, so each
                        // click is routed back to onActionItemClicked by hand.
                        actionView.setOnClickListener(new View.OnClickListener() {
                            @Override // android.view.View.OnClickListener
                            public final void onClick(View v) {
                                onActionItemClicked(mode, item);
                            }
                        });
                    }
                }
                // Stored in the field so that setItemsEnabled, showHint and the later callbacks
                // can reach this item's action view.
                SelectIntervalHelper.access$setMenuItem$p(SelectIntervalHelper.this, menu.findItem(R.id.zy));
                final MenuItem menuItem = SelectIntervalHelper.access$getMenuItem$p(SelectIntervalHelper.this);
                View actionView2 = menuItem != null ? menuItem.getActionView() : null;
                if (actionView2 != null) {
                    actionView2.setOnClickListener(new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public final void onClick(View v) {
                            onActionItemClicked(mode, menuItem);
                        }
                    });
                }
                MenuItem menuItem2 = SelectIntervalHelper.access$getMenuItem$p(SelectIntervalHelper.this);
                View actionView3 = menuItem2 != null ? menuItem2.getActionView() : null;
                if (actionView3 != null && (imageView = (ImageView) actionView3.findViewById(R.id.rf)) != null) {
                    imageView.setImageResource(R.drawable.o8);
                }
                MenuItem menuItem3 = SelectIntervalHelper.access$getMenuItem$p(SelectIntervalHelper.this);
                View actionView4 = menuItem3 != null ? menuItem3.getActionView() : null;
                if (actionView4 != null && (textView = (TextView) actionView4.findViewById(R.id.rg)) != null) {
                    textView.setText(R.string.sa);
                }
                SelectIntervalHelper.this.getListener().onActionModeCreated();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // This also runs each time the mode is invalidated, so the enabled state is
                // recomputed and showHint is tried again. Returning false tells the framework the
                // menu was not changed.
                SelectIntervalHelper.setItemsEnabled$default(SelectIntervalHelper.this, false, 1, null);
                SelectIntervalHelper.this.showHint();
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // With the item cleared, later setItemsEnabled calls touch no views. The popup is
                // dismissed without the preference write, so the hint can appear again in a later
                // mode.
                SelectIntervalHelper.this.menuItem = null;
                PopupWindow popupWindow = SelectIntervalHelper.this.popup;
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                SelectIntervalHelper.this.getListener().onActionModeDestroyed();
            }
        });
        AppCompatActivity activity = this.activity;
        // The mode is stored in actionBarHandle only when the activity is a SortedActivity; other
        // activities get it only as the return value.
        SortedActivity sortedActivity = activity instanceof SortedActivity ? (SortedActivity) activity : null;
        if (sortedActivity != null) {
            sortedActivity.actionBarHandle = actionMode;
        }
        return actionMode;
    }


    private final void showHint() {
        // dismissHint writes this preference, so once the hint has been dismissed through that
        // method it is not shown again.
        if (PrefStore.getBoolean2("is_show_select_interval_hint", false)) {
            return;
        }
        this.popup = new PopupWindow(this.activity);
        final View hintView = LayoutInflater.from(this.activity).inflate(R.layout.em, null, false);
        PopupWindow popupWindow = this.popup;
        if (popupWindow != null) {
            popupWindow.setContentView(hintView);
        }
        PopupWindow popupWindow2 = this.popup;
        if (popupWindow2 != null) {
            // With no background and clipping turned off, the hint layout draws its own look and
            // may extend past the window edges.
            popupWindow2.setBackgroundDrawable(null);
        }
        PopupWindow popupWindow3 = this.popup;
        if (popupWindow3 != null) {
            popupWindow3.setClippingEnabled(false);
        }
        hintView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                SelectIntervalHelper.this.dismissHint();
            }
        });
        MenuItem menuItem = this.menuItem;
        final View actionView = menuItem != null ? menuItem.getActionView() : null;
        if (actionView != null) {
            // Posted so the action view has been laid out and has a real window location and size
            // when the popup is placed.
            actionView.post(new Runnable() {
                @Override
                public final void run() {
                    Resources resources = MyApplication.helper.getApp().getResources();
                    Configuration configuration = resources.getConfiguration();
                    boolean isLandscape = configuration.orientation == 2;
                    int[] location = new int[2];
                    actionView.getLocationInWindow(location);
                    float x = location[0];
                    float y = location[1];
                    MyApplication.AppHelper appHelper = MyApplication.helper;
                    boolean isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(appHelper.getApp().getLocale()) == 1;
                    MyApplication.AppHelper appHelper2 = MyApplication.helper;
                    int dimen = DimenUtils.getDimen(appHelper2.getApp());
                    // In landscape, offset the hint by the side inset when there is room for it
                    boolean besideInset = (isLandscape && dimen > 50) && DimenUtils.getScreenWidth() - x - actionView.getWidth() > dimen;
                    PopupWindow popupWindow4 = SelectIntervalHelper.this.popup;
                    if (popupWindow4 != null) {
                        View view = actionView;
                        // Example: in landscape with dimen 60, screen width 1080 and a view at x
                        // 900 that is 100 wide, 1080 − 900 − 100 = 80 > 60, so offsetX is 60.
                        // Without that room, RTL uses 20 dp and LTR uses 0.
                        int offsetX = besideInset ? dimen : isRtl ? DimenUtils.dpToPx(20.0f) : 0;
                        int top = (int) y;
                        // The vertical position is the view's window y plus its height, minus 14
                        // dp.
                        popupWindow4.showAtLocation(view, 8388661, offsetX, top + actionView.getHeight() - DimenUtils.dpToPx(14.0f));
                    }
                    // In RTL the whole content is mirrored, and mirroring R.id.w1 a second time
                    // puts that child back in its normal orientation.
                    if (isRtl) {
                        PopupWindow popupWindow5 = SelectIntervalHelper.this.popup;
                        if (popupWindow5 != null) {
                            View contentView = popupWindow5.getContentView();
                            if (contentView != null) {
                                View innerView = contentView.findViewById(R.id.w1);
                                if (innerView != null) {
                                    innerView.setScaleX(-1.0f);
                                }
                                contentView.setScaleX(-1.0f);
                            }
                        }
                    }
                    final View view2 = actionView;
                    // Auto-dismisses after 5000 ms. This is harmless if the hint is already gone,
                    // because dismissHint null-checks the popup.
                    view2.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            SelectIntervalHelper.this.dismissHint();
                        }
                    }, 5000L);
                }
            });
        }
    }

    /**
     * Marks the hint as seen even when no popup is showing, then drops the popup reference.
     */
    public final void dismissHint() {
        PrefStore.putBoolean2("is_show_select_interval_hint", true);
        PopupWindow popupWindow = this.popup;
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        this.popup = null;
    }

    public static final /* synthetic */ PopupWindow access$getPopup$p(SelectIntervalHelper $this) {
        return $this.popup;
    }

    public static final /* synthetic */ boolean access$isEnabled$p(SelectIntervalHelper $this) {
        return $this.enabled;
    }

    public final IntervalListener getListener() {
        return this.listener;
    }

    public static final /* synthetic */ MenuItem access$getMenuItem$p(SelectIntervalHelper $this) {
        return $this.menuItem;
    }

    public static final /* synthetic */ void access$setMenuItem$p(SelectIntervalHelper $this, MenuItem menuItem) {
        $this.menuItem = menuItem;
    }

    public static final /* synthetic */ void access$showHint(SelectIntervalHelper $this) {
        $this.showHint();
    }
}
