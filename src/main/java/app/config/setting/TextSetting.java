/*
 * Setting built from a name alone: category 0, sort order -1, and a boxed Long 0 as default and
 * value.
 */
package app.config.setting;

public final class TextSetting extends Setting {
    public TextSetting(String name) {
        super(name, 0, -1, 0L);
    }
}
