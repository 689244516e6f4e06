package filemanger.manager.iostudio.manager;

import files.fileexplorer.filemanager.R;

/**
 * Attribute sets of the app's own views, in the index order each view reads them.
 */
public final class Styleable {
    public static final int[] CircleProgressView = R.styleable.CircleProgressView;

    private Styleable() {
    }
}
