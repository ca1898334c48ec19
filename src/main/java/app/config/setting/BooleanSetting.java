/*
 * Setting that holds a Boolean. setValue boxes the value and goes through trySetValue, which
 * accepts any value here because isValid is not overridden.
 */
package app.config.setting;

public class BooleanSetting extends Setting {
    public BooleanSetting(String name, int columnId, int fkey, boolean value) {
        super(name, columnId, fkey, Boolean.valueOf(value));
    }

    public final boolean getBooleanValue() {
        return ((Boolean) this.value).booleanValue();
    }

    public final void setValue(boolean newValue) {
        trySetValue(Boolean.valueOf(newValue));
    }
}
