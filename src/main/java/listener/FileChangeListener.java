package listener;

import android.text.TextWatcher;

/**
 * A page that filters its list as the host's search text changes; the host forwards its
 * TextWatcher calls here.
 */
public interface FileChangeListener extends TextWatcher {
}
