package unnamed;

public class ItemList extends ListView {

    public int[] itemIds;
    public int[] itemSlots;
    public boolean[] locked;

    public ItemList(int i, int j, boolean flag) {
        super(i, j, flag);
        itemIds = new int[j];
        itemSlots = new int[j];
        locked = new boolean[j];
    }

    public void setItem(int i, int j, int k) {
        itemIds[i] = j;
        itemSlots[i] = k;
    }

    /**
     * slot is a row index into the arrays, which are sized to the list length j.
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
