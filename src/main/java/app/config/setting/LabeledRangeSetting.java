/*
 * RangeSetting whose formatLabel joins the label field, set from outside, with the current
 * integer. A label of "Level " and value 5 give "Level 5".
 */
package app.config.setting;

public final class LabeledRangeSetting extends RangeSetting {
    public String label;

    public LabeledRangeSetting(String name, int columnId, int fkey, int initialExpFactor, int minExpFactor, int maxExpFactor, int step) {
        super(name, columnId, fkey, initialExpFactor, minExpFactor, maxExpFactor, step);
    }

    public final String formatLabel() {
        int intValue = getIntValue();
        return this.label + String.valueOf(intValue);
    }
}
