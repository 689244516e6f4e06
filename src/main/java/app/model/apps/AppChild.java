/*
 * Wraps a cached file entry as a checkable leaf under an app group, taking name, description and
 * size from the entry and the package from its parent group.
 */
package app.model.apps;

import android.graphics.drawable.Drawable;

import app.cache.CacheFileEntry;
import app.model.tree.Parent;
import res.AppAttrs;
import core.AppContextHolder;
import app.util.DimenUtils;

public final class AppChild implements AppInfo {
    private boolean checked;
    private AppGroup parent;
    private final CacheFileEntry bean;

    public AppChild(CacheFileEntry mBean) {
        this.bean = mBean;
    }

    public AppGroup getParent() {
        return this.parent;
    }

    @Override
    public String name() {
        return this.bean.getName();
    }

    @Override
    public String getDescription() {
        return this.bean.getDescription();
    }

    @Override
    public int getCheckedState() {
        // Checked state is two-valued here: setCheckedState stores any state other than 1 as
        // unchecked, including the mixed state 2.
        return this.checked ? 1 : 0;
    }

    @Override
    public long getSize() {
        return this.bean.getSize();
    }

    @Override
    public void setCheckedState(int state) {
        this.checked = state == 1;
    }

    @Override
    public String getPackageName() {
        // Needs setParent with an AppGroup first; with no parent this throws NullPointerException.
        return this.getParent().getPackageName();
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public void setParent(Parent<?> parent) {
        // Parents of any other type are ignored, and the previous parent stays in place.
        if (parent instanceof AppGroup)
            this.parent = (AppGroup) parent;
    }

    @Override
    public Drawable getIcon() {
        return DimenUtils.getDrawable(AppContextHolder.getContext(), AppAttrs.fileIcon);
    }
}
