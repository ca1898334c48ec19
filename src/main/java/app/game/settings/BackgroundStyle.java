/*
 * Lists the board-surface textures that can be chosen, each pairing a label string resource with a
 * tile mode that is always REPEAT. The declaration order gives the ordinals that Settings stores
 * for boardBkgr and turns into asset keys, so reordering changes what saved choices mean.
 */
package app.game.settings;

import android.graphics.Shader;

import com.calnozo.kingsolo.R;

/**
 * The texture styles offered as playing-surface backgrounds.
 */
public enum BackgroundStyle {

    /**
     * Plain is ordinal 0, which Settings.backgroundKey treats as having no texture.
     */
    Plain(R.string.bkgr_plain),
    Leather(R.string.bkgr_leather),
    Plastic(R.string.bkgr_plastic),
    Wood(R.string.bkgr_wood),
    Marble(R.string.bkgr_marble),
    Metal(R.string.bkgr_metal),
    Fibre(R.string.bkgr_fibre),
    Carpet(R.string.bkgr_carpet),
    Cotton(R.string.bkgr_cotton),
    Velvet(R.string.bkgr_velvet),
    Stamp(R.string.bkgr_stamp),
    Tartan(R.string.bkgr_tartan),
    Ornm(R.string.bkgr_ornam),
    Bubbles(R.string.bkgr_bubbles),
    Mosaics(R.string.bkgr_mosaic),
    Hexag(R.string.bkgr_hexagons);

    public final Shader.TileMode tileMode;

    public final int labelRes;

    private BackgroundStyle(final int labelRes) {
        this.labelRes = labelRes;
        tileMode = Shader.TileMode.REPEAT;
    }
}
