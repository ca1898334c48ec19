package app.restore;

import java.io.Serializable;

/**
 * What the saved-games list shows of one save file, as SaveManager.listSaves reads it.
 */
public final class SaveSummary implements Serializable {
    /**
     * No serialVersionUID is declared, so adding, removing or retyping a field changes serialized
     * compatibility.
     */
    public String name;
    public String settings;
    public String fileName;
    public long started;
    public long saved;
    public int roundIndex;
    public int dealIndex;
    public int phase;
    public int leadSuit;
    public boolean inProgress;
    /** Set when a seat of the saved game is played remotely. */
    public boolean netGame;
}
