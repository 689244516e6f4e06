/*
 * Abstract Parcelable base with no members; concrete subclasses must implement the Parcelable
 * methods themselves.
 */
package filemanger.manager.iostudio.manager.storage;

import android.os.Parcelable;

public abstract class Storage implements Parcelable {

}
