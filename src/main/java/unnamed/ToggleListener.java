/*
 * Callback receiving an id and its new boolean value.
 */
package unnamed;

public interface ToggleListener
{
	void onValueChanged(int id, boolean value);
}
