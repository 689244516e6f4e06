package resources;

import files.fileexplorer.filemanager.R;

/**
 * The star images of the rating dialog.
 */
public final class StarDrawables {
    public static final int star = R.drawable.star;
    public static final int starChecked = R.drawable.star_checked;
    public static final int shine = R.drawable.shine;

    private StarDrawables() {
    }
}
