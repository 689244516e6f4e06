/*
 * Observer with the same shape as ItemsCallback, receiving a list of T through onItems.
 */
package app.storage;

import java.util.ArrayList;

public interface ItemsObserver<T> {
    void onItems(ArrayList<T> items);
}
