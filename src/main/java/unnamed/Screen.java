/*
 * Callbacks a displayed view receives from its canvas for painting, key and soft key presses and
 * releases, and visibility changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen
{
	void paint(Graphics graphics);

	void onKeyPressed(int key);

	void onKeyReleased(int key);

	void onSoftKeyPressed(int key);

	void onSoftKeyReleased(int key);

	/** 1: the view was hidden, 2: shown. */
	void onVisibilityChanged(int change);
}
