package unnamed;

/**
 * Two-choice prompt that reports its outcome to the listener once per start.
 */
public class OptionItem extends ListView {

    private int[] values = new int[2];
    private ToggleListener listener;
    private int slot;
    private boolean selected2;
    private boolean fired;

    public OptionItem(int titleId, int firstLabel, int secondLabel, ToggleListener listener, int slot, boolean tentative) {
        super(titleId, 2, tentative);
        values[0] = firstLabel;
        values[1] = secondLabel;
        this.listener = listener;
        this.slot = slot;
    }

    public String getLabel(int index) {
        return ItemNames.getString(values[index]);
    }

    public void activate(int index) {
        // Only the first choice counts as true.
        selected2 = index == 0;
        selectItem(-2);
    }

    public boolean start(GameCanvas canvas) {
        fired = false;
        selected2 = false;
        return super.start(canvas);
    }

    public void stop() {
        super.stop();
        // Leaving without a choice reports false. fired stops a second report until start runs
        // again.
        if (!fired) {
            fired = true;
            listener.onValueChanged(slot, selected2);
        }
    }
}
