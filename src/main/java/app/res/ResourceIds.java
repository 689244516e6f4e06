package app.res;

import files.fileexplorer.filemanager.R;

/**
 * Attribute sets of the app's own views, in the index order each view reads them.
 */
public final class ResourceIds {
    public static final int[] floatLayout = R.styleable.FloatLayout;
    public static final int[] vectorDrawableTextViewAttrs = R.styleable.VectorDrawableTextView;

    private ResourceIds() {
    }
}
