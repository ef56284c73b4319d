/*
 * Shows five score slots plus extra rows and opens another screen for whichever row is picked. In
 * the primary mode row 5 deletes and row 6 goes back. In the secondary mode row 5 is an edit row
 * only while TitleScreen.sfxEnabled is set, and back comes right after it. setActive(true) reloads
 * the slot labels from the current Description. Picking a filled slot stores its entry as both
 * entry and ghost before opening item 28 in the secondary mode or item 22 in the primary mode.
 */
package unnamed;

public class SlotMenu extends ListView {
	private String[] labels;
	private boolean secondary;
	private int editIndex;
	private int deleteIndex;
	private int backIndex;
	private int filledCount;
	public SlotMenu(final boolean secondary) {
		// Row count is five slots plus two rows, except in the secondary mode without sfx, which
		// has only a back row.
		super((secondary ? 33 : 45), 5 + (TitleScreen.sfxEnabled && secondary || !secondary ? 2 : 1), true);
		margin = 4;
		if (secondary) {
			backIndex = 5 + (TitleScreen.sfxEnabled ? 1 : 0);
			deleteIndex = -1;
			editIndex = (TitleScreen.sfxEnabled ? 5 : -1);
		} else {
			backIndex = 6;
			editIndex = -1;
			deleteIndex = 5;
		}
		this.secondary = secondary;
		subtitle = "";
	}
	public void activate(final int n) {
		if (n == backIndex) {
			selectItem(-2);
			return;
		}
		if (n == editIndex) {
			selectItem(8);
			return;
		}
		if (n == deleteIndex) {
			selectItem(21);
			return;
		}
		final Description description = GameData.instance.getDescription();
		final ScoreEntry entry = description.getEntry(n);
		description.entry = entry;
		description.ghost = entry;
		if (secondary) {
			selectItem(28);
		} else {
			((ItemList)super.owner.getItem(22)).subtitle = subtitle;
			selectItem(22);
		}
	}
	public boolean isEnabled(final int n) {
		// An empty slot is recognised by holding the very string object returned for id 23, so
		// refreshLabels must keep storing that returned value. Delete is enabled only when at
		// least one slot is filled.
		return n == backIndex || n == editIndex || (n == deleteIndex && filledCount > 0) || (n < labels.length && labels[n] != ItemNames.getString(23));
	}
	public String getLabel(final int n) {
		if (n == backIndex) {
			return ItemNames.getString(12);
		}
		if (n == deleteIndex) {
			return ItemNames.getString(24);
		}
		return labels[n];
	}
	private void refreshLabels() {
		final Description description = GameData.instance.getDescription();
		description.refresh();
		subtitle = "(" + description.name + ")";
		filledCount = 0;
		final int slotCount = 5;
		if (labels == null) {
			labels = new String[slotCount];
		}
		for (int i = 0; i < slotCount; i++) {
			final ScoreEntry entry = description.getEntry(i);
			if (entry != null) {
				labels[i] = entry.toKey();
				++filledCount;
			} else {
				labels[i] = ItemNames.getString(23);
			}
		}
	}
	/**
	 * Leaving the menu drops the selected entry and ghost and clears the description.
	 */
	public void stop() {
		final Description description = GameData.instance.getDescription();
		description.entry = null;
		description.ghost = null;
		description.clear();
	}
	public void setActive(final boolean b) {
		if (b) {
			refreshLabels();
		}
		super.setActive(b);
	}
	public int getStatus() {
		return 1;
	}
}
