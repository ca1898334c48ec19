/*
 * Setting that turns every write into a String before validation. null becomes the empty string
 * and other values their String.valueOf form, so Integer 42 is stored as "42". The constructor
 * value is stored as given.
 */
package app.config.setting;

import java.io.Serializable;

public class StringifiedSetting extends Setting {
    public StringifiedSetting(String name, int columnId, int fkey, Serializable value) {
        super(name, columnId, fkey, value);
    }

    @Override // app.config.setting.Setting
    public final boolean trySetValue(Serializable newValue) {
        if (newValue == null) {
            newValue = "";
        } else {
            newValue = String.valueOf(newValue);
        }
        return super.trySetValue(newValue);
    }
}
