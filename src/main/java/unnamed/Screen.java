package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Receives paint and input callbacks for one screen.
 */
public interface Screen
{
	void paint(Graphics graphics);

	void onSelect(int index);

	void onScroll(int delta);

	void onActivate(int index);

	void onSoftKey(int key);

	void onKey(int key);
}
