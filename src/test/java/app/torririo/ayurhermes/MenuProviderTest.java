/*
 * Tests the content provider at the menu authority. It serves what publierMenu stored as one row
 * with json, maj and version, and no row when nothing is stored or after effacerMenu. Another
 * calling uid is let in only when one of its packages is the sister app, and every write is
 * refused.
 */
package app.torririo.ayurhermes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBinder;

public class MenuProviderTest extends BridgeTest {
    private static final Uri MENU = Uri.parse("content://app.torririo.ayurhermes.menu");

    /**
     * Counts the rows of a full query; the tests use it both for the empty state and, through
     * assertThrows, to show a query is refused.
     */
    private int lignes() {
        try (Cursor c = activity.getContentResolver().query(MENU, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void sertLeMenuPublieParLePont() throws Exception {
        assertEquals(0, lignes());
        appeler("publierMenu", new JSONObject().put("json", "{\"plats\":[]}"));
        try (Cursor c = activity.getContentResolver().query(MENU, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("{\"plats\":[]}", c.getString(c.getColumnIndexOrThrow("json")));
            // maj in the row must equal the value kept in the preferences, so the provider serves
            // the stored timestamp.
            assertEquals(activity.getSharedPreferences("ayur_partage_menu", Context.MODE_PRIVATE).getLong("maj", -1),
                c.getLong(c.getColumnIndexOrThrow("maj")));
            // version comes back as "1.0" even though publierMenu was given only json.
            assertEquals("1.0", c.getString(c.getColumnIndexOrThrow("version")));
            assertEquals(1, c.getCount());
        }
        appeler("effacerMenu", new JSONObject());
        assertEquals(0, lignes());
    }

    @Test
    public void nAccepteQueLAppliSoeurCommeAutreAppelant() {
        // A uid with no packages is refused, and so is one whose only package is another app.
        // Adding the sister app's package to that uid's list is enough to be let in, and the query
        // then has no rows since nothing was published.
        ShadowBinder.setCallingUid(10_099);
        assertThrows(SecurityException.class, this::lignes);
        shadowOf(activity.getPackageManager()).setPackagesForUid(10_099, "org.autre");
        assertThrows(SecurityException.class, this::lignes);
        shadowOf(activity.getPackageManager()).setPackagesForUid(10_099, "org.autre", "com.kabsamand.tv");
        assertEquals(0, lignes());
    }

    @Test
    public void refuseLesEcritures() {
        ContentResolver resolver = activity.getContentResolver();
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(MENU, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(MENU, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(MENU, null, null));
        // getType still answers with a single-item type although every write throws.
        assertEquals("vnd.android.cursor.item/vnd.app.torririo.ayurhermes.menu", resolver.getType(MENU));
    }
}
