package unnamed;

import java.util.Vector;

/**
 * Menu over the settings' visible items; labels are built from each item's type and value, and
 * settings are saved when the menu is deactivated.
 */
public class OptionMenu extends ListView
{
	private int onValue;
	private int offValue;
	private SettingsStore settings;
	private Vector items;
	private StringBuffer buffer;

	/**
	 * Creates a new option menu.
	 * @param titleId Id of the menu title.
	 * @param settings The settings.
	 * @param onValue Id of the label for enabled options. E.g. 'On' for booleans.
	 * @param offValue Id of the label for disabled options. E.g. 'Off' for booleans.
	 * @param opaque Whether the menu is opaque.
	 */
	public OptionMenu(int titleId, SettingsStore settings, int onValue, int offValue, boolean opaque)
	{
		// The row count is fixed at construction, so items made visible later are not shown.
		super(titleId, settings.getVisibleItems().size(), opaque);

		this.items = settings.getVisibleItems();
		this.settings = settings;
		this.buffer = new StringBuffer(50);
		this.onValue = onValue;
		this.offValue = offValue;
	}

	/** Gets the item at the specified index. */
	private SettingItem getItem(int index)
	{
		return (SettingItem)this.items.elementAt(index);
	}

	public String getLabel(int index)
	{
		SettingItem item = this.getItem(index);
		int type = item.type;

		// The shared buffer is reset on each call, so the returned string must be copied before
		// the next getLabel call.
		this.buffer.delete(0, this.buffer.length());
		this.buffer.append(ItemNames.getString(item.textId));

		switch (type)
		{
			// Toggle
			case 0:
				this.buffer.append(':');
				this.buffer.append(' ');

				if (item.value != 0)
				{
					this.buffer.append(ItemNames.getString(this.onValue));
				}
				else
				{
					this.buffer.append(ItemNames.getString(this.offValue));
				}

				break;

			// Slider
			case 3:
				this.buffer.append(':');
				this.buffer.append(' ');

				// A slider at zero shows the off label instead of "0%".
				if (item.value == 0)
				{
					this.buffer.append(ItemNames.getString(this.offValue));
				}
				else
				{
					this.buffer.append(item.value);
					this.buffer.append('%');
				}

				break;

			// Selection
			case 1:
				this.buffer.append(':');
				this.buffer.append(' ');
				this.buffer.append(item.value);

				break;
		}

		return this.buffer.toString();
	}

	public boolean isEnabled(int index)
	{
		return this.getItem(index).enabled;
	}

	public void activate(int index)
	{
		SettingItem item = this.getItem(index);
		int type = item.type;

		// Toggle
		if (type == 0)
		{
			if (item.value == 0)
			{
				// Toggles flip by adjusting up or down, which clamps to the item's range.
				this.adjust(index, 1);
			}
			else
			{
				this.adjust(index, -1);
			}
		}

		// Go to sub menu
		if (type == 2)
		{
			// For type 2 items the value holds the target screen index.
			super.selectItem(item.value);
		}
	}

	public void adjust(int index, int direction)
	{
		// Indices past the visible items are ignored.
		if (index < this.items.size())
		{
			boolean changed = false;
			SettingItem item = this.getItem(index);

			switch (item.type)
			{
				// Toggle
				case 0:
					changed = this.settings.setClamped(item, direction > 0 ? 1 : 0);
					break;

				// Selection, Slider
				case 1:
				case 3:
					changed = this.settings.stepValue(item, direction);
					break;
			}

			if (changed)
			{
				super.owner.onMenuChanged(item.id);
			}
		}
	}

	public void setActive(boolean active)
	{
		super.setActive(active);

		if (!active)
		{
			// Settings are persisted only when the menu is deactivated.
			this.settings.save();
		}
	}
}
