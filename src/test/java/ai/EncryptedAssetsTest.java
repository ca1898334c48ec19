/*
 * Loads the encrypted bitmaps that the code names by key through CardOdds.loadEncryptedBitmap, and
 * requires each to decode as ARGB_8888. It then checks resources named by literal id: some must
 * decode as images, some must be GradientDrawables, and some must be dimensions.
 */
package ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;

import app.game.settings.BackgroundStyle;
import app.game.settings.CardStyle;
import app.game.settings.Settings;
import app.scoring.Achiev;
import com.calnozo.kingsolo.game.type.GameType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The art the code asks for by asset key or by literal resource id is there, of the kind it is read as. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application.class)
public class EncryptedAssetsTest {

    @Test public void everyKeyTheCodeNamesDecrypts() {
        final Context ctx = RuntimeEnvironment.getApplication();
        for (String key : new String[] { "mm_img1", "mm_img3", "mm_theme", "mm_theme_lft", "mm_theme_rgt", "jkr", "jkr_nl", "jkr_ru" })
            assertNotNull(key, CardOdds.loadEncryptedBitmap(ctx, key, Bitmap.Config.ARGB_8888));
        // The loop starts at 1, so no key is checked for the first BackgroundStyle.
        for (int i = 1; i < BackgroundStyle.values().length; i++)
            assertNotNull(Settings.backgroundKey(i), CardOdds.loadEncryptedBitmap(ctx, Settings.backgroundKey(i), Bitmap.Config.ARGB_8888));
        // Twelve keys are checked, suffixes 0 through 11.
        for (int i = 0; i <= 11; i++)
            assertNotNull(CardOdds.loadEncryptedBitmap(ctx, "crdbck" + i, Bitmap.Config.ARGB_8888));
        for (CardStyle style : CardStyle.values())
            for (String key : new String[] { "cs_" + style.suffix, style.getSheetName() }) {
                final Bitmap sheet = CardOdds.loadEncryptedBitmap(ctx, key, Bitmap.Config.ARGB_8888);
                // four suit rows of four ranks, each card its own colour
                assertEquals(key, sheet.getWidth() * 7, sheet.getHeight() * 5);
                // These two points are the centres of the first and second cards in the top row,
                // at 1/8 and 3/8 of the width.
                assertTrue(key, sheet.getPixel(sheet.getWidth() / 8, sheet.getHeight() / 8) != sheet.getPixel(sheet.getWidth() * 3 / 8, sheet.getHeight() / 8));
            }
    }

    @Test public void literalIdsNameTheirResources() {
        final Resources res = RuntimeEnvironment.getApplication().getResources();
        for (GameType type : GameType.values())
            assertNotNull(type.name(), BitmapFactory.decodeStream(res.openRawResource(type.getIconResId())));
        for (Achiev a : Achiev.values())
            if (a.nameRes != 0) assertNotNull(a.name(), BitmapFactory.decodeStream(res.openRawResource(a.nameRes)));
        // These ids must each open as a raw stream that BitmapFactory can decode.
        for (int id : new int[] { 2131034169, 2131034170, 2131034153, 2131034164, 2131034165, 2131034240, 2131034241, 2131034242, 2131034248 })
            assertNotNull(BitmapFactory.decodeStream(res.openRawResource(id)));
        for (int id : new int[] { 2131034177, 2131034254, 2131034284, 2131034286, 2131034124, 2131034125, 2131034126 })
            assertTrue(res.getResourceName(id), res.getDrawable(id, null) instanceof GradientDrawable);
        // These ids only need to be of resource type dimen.
        for (int id : new int[] { 2130968720, 2130968730, 2130968733 })
            assertEquals("dimen", res.getResourceTypeName(id));
    }
}
