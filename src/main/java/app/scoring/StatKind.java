package app.scoring;

import com.calnozo.kingsolo.R;

public enum StatKind {
    Games   ('G', false, R.id.stsGameCnt, R.string.stsGameCnt),
    Award   ('A', false, R.id.stsAward,   R.string.stsAward),
    Penalty ('P', false, R.id.stsPenlty,  R.string.stsPenlty),
    /**
     * Derived kinds have a symbol of '\0' and are computed by Statistics.get instead of being
     * stored.
     */
    Balance ('\0',true,  R.id.stsBalance, R.string.stsBalance),
            
    /**
     * LastRes is flagged as derived but still has a stored symbol 'L', so Statistics reads it from
     * the map.
     */
    LastRes ('L', true,  R.id.stsLastRes, R.string.stsLastRes),
    /**
     * SkillValue is stored and divided by Games to produce SkillRatio.
     */
    SkillValue('S',false,R.id.stsSklValue,R.string.stsSklValue),
    SkillRatio('\0',false,R.id.stsSklRatio,R.string.stsSklRatio),
    ;
    
    public static final int count = values().length;
    
    /** Flag set for Balance and LastRes. */
    public final boolean derived;
    
    /** Id of the view showing the value. */
    public final int viewId;

    /** Resource Id of the corresponding explanation label. */
    public final int labelRes;
    
    /** Serialization symbol in the storage dictionary. */
    public final char symbol;

    StatKind(char symbol, boolean derived, int viewId, int labelRes) {
        this.symbol   = symbol;
        this.derived  = derived;
        this.viewId   = viewId;
        this.labelRes = labelRes;
    }
}
