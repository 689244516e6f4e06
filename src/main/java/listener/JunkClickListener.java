package listener;

/**
 * A group row's arrow was tapped; state is the arrow's level (1 while expanded). The group index
 * is the high 32 bits of the row's item id.
 */
public interface JunkClickListener {
    void onGroupSelectChanged(int position, int groupIndex, int state);

    default void onSizeSelected(int position, long itemId, int state) {
        onGroupSelectChanged(position, (int) (itemId >> 32), state);
    }
}
