/*
 * Defines each achievement as an enum constant holding a one-character storage symbol, a token
 * string, resource ids for its texts, a progress goal and a cap on its counter. Constants declared
 * from Generous onward count as secret by their ordinal, so declaration order matters and any
 * constant appended at the end becomes secret too.
 */
package app.scoring;

import com.calnozo.kingsolo.R;

/**
 * Achievement definitions: names, progress
 * goals, and caps stored as enum constants.
 */
public enum Achiev {

    /**
     * Arguments go, in order, to symbol, token, nameRes, titleRes, descRes, textRes, goal and cap;
     * note the fifth fills descRes and the sixth textRes, and rows with 0 in the sixth slot give
     * no textRes.
     */
    Genius('G', "CgkIrcPU6KISEAIQJw", 2131034219, R.string.nmGenius, R.string.dsGenius, 0, 3000,             10000000),
    /**
     * Goal and cap are both 1, so applyProgress clamps the counter to at most 1 and the first step
     * unlocks it.
     */
    Medalist('m', "CgkIrcPU6KISEAIQMQ", 2131034230, R.string.nmMedalist, R.string.dsMedalist, 0, 1, 1),
    Expert('E', "CgkIrcPU6KISEAIQIw", 2131034233, R.string.nmExpert, R.string.dsExpert, 0, 100, 1000000),
    Champ('C', "CgkIrcPU6KISEAIQIQ", 2131034234, R.string.nmChamp, R.string.dsChamp, 0, 50, 1000000),
    Enthus('N', "CgkIrcPU6KISEAIQIg", 2131034235, R.string.nmEnthus, R.string.dsEnthus, 0, 300, 3000000),
    Prefect('F', "CgkIrcPU6KISEAIQHQ", 2131034236, R.string.nmPerfect, R.string.dsPerfect, R.string.txtPerfect, 500, 5000000),
    Chall('L', "CgkIrcPU6KISEAIQLg", 2131034237, R.string.nmChall, R.string.dsChall, R.string.txtChall, 1,  1000000),
    Magic('A', "CgkIrcPU6KISEAIQKw", 2131034238, R.string.nmMag, R.string.dsMag, R.string.txtMag, 1, 1000000),
    Contrib('B', "CgkIrcPU6KISEAIQLQ", 2131034239, R.string.nmContrib, R.string.dsContrib, 0, 1, 1),

    Spider('S', "CgkIrcPU6KISEAIQJQ", 2131034220, R.string.nmSpider, R.string.dsSpider, 0, 1, 5000000),
    Network('T', "CgkIrcPU6KISEAIQLA", 2131034221, R.string.nmNetwork, R.string.dsNetwork, 0, 1, 5000000),
    Triumph('U', "CgkIrcPU6KISEAIQKA", 2131034222, R.string.nmTriumph, R.string.dsTriumph, 0, 1, 1000000000),
    Explorer('X', "CgkIrcPU6KISEAIQIA", 2131034223, R.string.nmExplor, R.string.dsExplor, 0, 1, 5000000),
    MusFan('M', "CgkIrcPU6KISEAIQKg", 2131034224, R.string.nmMusFan, R.string.dsMusFan, 0, 1, 1000000),
    Experim('P', "CgkIrcPU6KISEAIQHw", 2131034225, R.string.nmExperim, R.string.dsExperim, 0, 1, 1),
    Reader('r', "CgkIrcPU6KISEAIQMA", 2131034226, R.string.nmReader, R.string.dsReader, 0, 1, 1000000),
    Generous('Z', "CgkIrcPU6KISEAIQBg", 2131034227, R.string.nmGener, R.string.dsGener, R.string.txtGener, 1, 5000000),
    Royal('Y', "CgkIrcPU6KISEAIQBw", 2131034228, R.string.nmRoyal, R.string.dsRoyal, R.string.txtRoyal, 1, 5000000),
    Trickst('R', "CgkIrcPU6KISEAIQCQ", 2131034229, R.string.nmTrkst, R.string.dsTrkst, R.string.txtTrkst, 1, 5000000),
    HeartT('H', "CgkIrcPU6KISEAIQCA", 2131034231, R.string.nmHeartT, R.string.dsHeartT, R.string.txtHeartT, 1, 5000000),
    Seducer('D', "CgkIrcPU6KISEAIQCg", 2131034232, R.string.nmSeduc, R.string.dsSeduc, R.string.txtSeduc, 1, 5000000),

    /**
     * These rows have no token and no text resources; their goals are bit masks for markBit, which
     * sets one bit per distinct item seen and advances another achievement once every mask bit is
     * set: 7 covers bits 0 to 2, 63 covers bits 0 to 5.
     */
    UsedCompTypes('#', null, 0, 0, 0, 0, 7, 7),
    ReadPages('x', null, 0, 0, 0, 0, 63, 63);

    /** Index of first secret achievement (Generous). */
    public static final int firstSecret = Generous.ordinal();

    /**
     * Key of this achievement's record in AchievManager's map and in the saved file, so each
     * constant needs its own symbol.
     */
    public final char symbol;
    public final String token;
    public final int nameRes;
    public final int titleRes;
    public final int textRes;
    public final int descRes;
    public final int goal;        //  progress needed to unlock
    /**
     * applyProgress clamps new progress to this, so Genius, for example, stops at 10000000 however
     * much more is added.
     */
    public final int cap;         //  upper bound of the progress counter

    Achiev(char sym, String tok, int nm, int ttl, int dsc, int txt, int goal, int cap) {
        this.symbol  = sym;
        this.token   = tok;
        this.nameRes = nm;
        this.titleRes = ttl;
        this.textRes = txt;
        this.descRes = dsc;
        this.goal    = goal;
        this.cap     = cap;
    }

    /**
     * With firstSecret at Generous, this holds for Generous, Royal, Trickst, HeartT, Seducer,
     * UsedCompTypes and ReadPages.
     */
    public final boolean isSecret() {
        return ordinal() >= firstSecret;
    }

}
