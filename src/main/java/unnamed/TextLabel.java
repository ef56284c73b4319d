/*
 * Text widget drawing a string in a given color, font and anchor. Text with a '|' after its first
 * character is split: the left part is drawn at the left padding, truncated with "..." when it
 * would crowd the right part, and the right part is right-aligned at boxWidth minus the padding.
 * The split is recomputed only when the text changes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Widget
{
    public String text;
    public int textColor;
    public Font textFont;
    public int anchor;
    public int boxWidth;
    private boolean split;
    public static int PADDING = 5;
    private String leftText;
    private String rightText;

    public TextLabel(String text, int color, Font font, int w, int anchor)
    {
        this.boxWidth = w;
        setText(text, color, font, anchor);
    }

    public void setText(String text, int color, Font font, int anchor)
    {
        this.textColor = color;
        this.textFont = font;
        this.anchor = anchor;

        if (text != null) {
            // Split text is rebuilt only for a changed string; new font or width with the same
            // text keeps the old split.
            if (this.text == null || !text.equals(this.text)) {
                int split = text.indexOf('|');
                if (split > 0) { // split a text string at the bar character
                    leftText = text.substring(0, split);
                    rightText = text.substring(split + 1, text.length());

                    // three-dotted ellipsis
                    int leftWidth = font.stringWidth(leftText);
                    // Space for the left part; e.g. boxWidth 200, right part 50 and padding 5
                    // leave 140.
                    int availWidth = boxWidth - font.stringWidth(rightText) - 2*PADDING;
                    if (leftWidth > availWidth) {
                        int dotsWidth = font.stringWidth("...");

                        // decrease string length until there's space for the ellipsis, or until
                        // nothing is left of it
                        while (split > 0 && font.stringWidth(leftText) + dotsWidth >= availWidth) {
                            split--;
                            leftText = text.substring(0, split);
                        }
                        leftText = leftText + "...";
                    }

                    this.split = true;
                } else {
                    this.split = false;
                }
            }
        }
        this.text = text;

        height = 0;
        width = font.getHeight();
        if (this.text != null) {
            this.height = font.stringWidth(this.text);
        }
    }

    public final void paint2(Graphics g)
    {
        // The previous color is restored after drawing and the font reset to the default.
        int c = g.getColor();
        g.setColor(textColor);
        g.setFont(textFont);
        if (text == null) return;
        if (split) {
            // Split text ignores posX and the anchor, using the padding and boxWidth instead.
            g.drawString(leftText, PADDING, posY, Graphics.TOP | Graphics.LEFT);
            g.drawString(rightText, boxWidth - PADDING, posY, Graphics.TOP | Graphics.RIGHT);
        } else {
            g.drawString(text, posX, posY, anchor);
        }
        g.setFont(Font.getDefaultFont());
        g.setColor(c);
    }
}
