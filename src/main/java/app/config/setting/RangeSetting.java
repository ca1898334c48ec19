/*
 * Integer Setting bounded by an inclusive minValue and maxValue. setIntValue boxes the value and
 * goes through trySetValue. The isValid override there rejects out-of-range values, which leaves
 * the old value in place. The constructor stores initialValue without this check.
 */
package app.config.setting;

import android.content.res.Resources;

import java.io.Serializable;

public class RangeSetting extends Setting {
    public final int minValue;
    public final int maxValue;
    public final int step;

    public RangeSetting(String name, int columnId, int fkey, int initialValue, int min, int max, int step) {
        super(name, columnId, fkey, initialValue);
        this.minValue = min;
        this.maxValue = max;
        this.step = step;
    }

    @Override // app.config.setting.Setting
    public final boolean isValid(Serializable candidate) {
        return ((Integer) candidate).intValue() >= this.minValue && ((Integer) candidate).intValue() <= this.maxValue;
    }

    public final int getIntValue() {
        return ((Integer) this.value).intValue();
    }

    public String formatValue(Resources resources, int iValue) {
        return String.valueOf(iValue);
    }

    public final void setIntValue(int i) {
        trySetValue(Integer.valueOf(i));
    }
}
