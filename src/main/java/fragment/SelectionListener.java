/*
 * Generic callbacks for data changes, item removal and selection by position.
 */
package fragment;

public interface SelectionListener<T> {
    void onDataChanged(T data);
    void onItemRemoved(int position);
    void onItemSelected(int position);

}
