/*
 * Base for typed settings, holding a key, category, sort order, default and current value; the
 * current value starts equal to the default. trySetValue is the single write path the subclasses
 * use. It asks isValid, which accepts anything unless overridden, stores the value only on
 * success, and returns whether it did.
 */
package app.config.setting;

import java.io.Serializable;

public abstract class Setting {
    public final String key;
    public final int category;
    public final int sortOrder;
    public Serializable defaultValue;
    public Serializable value;

    public Setting(String key, int category, int sortOrder, Serializable defaultValue) {
        this.key = key;
        this.category = category;
        this.sortOrder = sortOrder;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public boolean trySetValue(Serializable newValue) {
        boolean valid = isValid(newValue);
        if (valid) {
            this.value = newValue;
        }
        return valid;
    }

    public boolean isValid(Serializable candidateValue) {
        return true;
    }
}
