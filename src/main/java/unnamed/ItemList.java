package unnamed;

public class ItemList extends ListView {

    public int[] itemIds;
    public int[] itemSlots;
    public boolean[] locked;

    public ItemList(int titleId, int itemCount, boolean opaque) {
        super(titleId, itemCount, opaque);
        itemIds = new int[itemCount];
        itemSlots = new int[itemCount];
        locked = new boolean[itemCount];
    }

    public void setItem(int row, int textId, int screen) {
        itemIds[row] = textId;
        itemSlots[row] = screen;
    }

    /**
     * slot is a row index into the arrays, which are sized to the list length itemCount.
     */
    public String getLabel(int slot) {
        return ItemNames.getString(itemIds[slot]);
    }

    public boolean isEnabled(int slot) {
        return !locked[slot];
    }

    public void activate(int slot) {
        // Selects the stored slot value rather than the row index itself.
        selectItem(itemSlots[slot]);
    }

}
