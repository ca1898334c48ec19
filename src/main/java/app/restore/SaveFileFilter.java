/*
 * Accepts names like G12.sav: a G, one or more digits, then .sav.
 */
package app.restore;

import java.io.File;
import java.io.FilenameFilter;

public final class SaveFileFilter implements FilenameFilter {

    @Override
    public final boolean accept(File dir, String name) {
        return name.matches("^G[0-9]+\\.sav$");
    }
}
