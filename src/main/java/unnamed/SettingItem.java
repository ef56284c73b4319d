package unnamed;

/**
 * One setting of a SettingsStore. Type 0 is a toggle, 1 a selection, 2 a link whose value is the
 * screen it opens, 3 a slider; the value stays within minValue and maxValue.
 */
public class SettingItem
{
	public int id;
	public int type;
	public int value;
	public int textId;
	public int minValue;
	public int maxValue;
	public int step;
	public boolean enabled;

	/**
	 * The value is stored as given; the caller keeps it within minValue and maxValue. The last
	 * argument sets enabled.
	 */
	public SettingItem(int id, int type, int value, int textId, int minValue, int maxValue, int step, boolean visible)
	{
		this.id = id;
		this.type = type;
		this.value = value;
		this.textId = textId;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.step = step;
		this.enabled = visible;
	}
}
