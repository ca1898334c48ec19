package app.game.settings;

import com.calnozo.kingsolo.R;

/**
 * The card sets offered for the faces: the number cards come from the sheet "cs_" + suffix, the
 * court cards and aces from the sheet named by getSheetName().
 */
public enum CardStyle {

    /**
     * The ordinal is what the card-set setting saves, so new sets must be appended at the end; the
     * names are what the localised default (dfltCS) names.
     */
    English(R.string.csEnglish, "en", "en"),
    French(R.string.csFrench, "fr", "fr"),
    /**
     * Shares the French number sheet (cs_fr) but has its own court cards (fc_de).
     */
    German(R.string.csGerman, "fr", "de"),
    /**
     * Uses the English number sheet with its own court cards (fc_nl).
     */
    Dutch(R.string.csDutch, "en", "nl"),
    Russian(R.string.csRussian, "ru", "ru");

    public final int labelRes;

    /** Suffix of the number-card sheet, which several sets may share. */
    public final String suffix;

    /**
     * Suffix of the court-card sheet; getSheetName adds the "fc_" prefix.
     */
    private final String faces;

    private CardStyle(final int labelRes, final String suffix, final String faces) {
        this.labelRes = labelRes;
        this.suffix = suffix;
        this.faces = faces;
    }

    /** The asset key of the court-card sheet, for example "fc_de". */
    public String getSheetName() {
        return "fc_" + faces;
    }
}
