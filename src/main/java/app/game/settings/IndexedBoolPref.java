package app.game.settings;

import app.config.setting.BooleanSetting;

/** A boolean setting that carries an extra index. */
public final class IndexedBoolPref extends BooleanSetting {

    /**
     * The index is stored only; this class does not use it.
     */
    public final int index;

    public IndexedBoolPref(final String key, final int descrId, final int index, final int view, final boolean default_) {
        super(key, descrId, view, default_);
        this.index = index;
    }
}
