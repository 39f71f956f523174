// Stand-in for Vitamio's io.vov.vitamio.LibsChecker: the stand-in player needs no native libraries.
package io.vov.vitamio;

import android.app.Activity;

public final class LibsChecker {
    public static boolean checkVitamioLibs(Activity activity) {
        // Always true here, with no check at all; Vitamio's checkVitamioLibs returns false and
        // hands over to its own set-up activity while its libraries are not yet in place.
        return true;
    }
}
