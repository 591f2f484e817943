/*
 * Tests the AyurPartage plugin's methods through the bridge helper inherited from BridgeTest. The
 * methods covered find and open the sister app, read its programme through its content provider,
 * and publish or erase this app's menu in shared preferences. Each test first sets up
 * package-manager and provider state with Robolectric shadows, then calls the plugin. It checks
 * the resolved data, the intent that was started or the stored preferences. A rejected call comes
 * back as null from appeler, which is how refused input is checked.
 */
package app.torririo.ayurhermes;

import static app.torririo.ayurhermes.AyurPartagePlugin.KABTRAINING;
import static app.torririo.ayurhermes.AyurPartagePlugin.PROGRAMME_KT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

public class AyurPartagePluginTest extends BridgeTest {
    /**
     * STORE and PAGE are the two links the plugin opens when the sister app is absent, tried in
     * that order, as the test for the missing app shows.
     */
    private static final String STORE = "market://details?id=" + KABTRAINING;
    private static final String PAGE = "https://play.google.com/store/apps/details?id=" + KABTRAINING;

    /**
     * Registers only a package under KABTRAINING, enough for the installed check; it adds no
     * activity, so launching the app needs the extra setup in the launch test.
     */
    private void installerSoeur() {
        PackageInfo soeur = new PackageInfo();
        soeur.packageName = KABTRAINING;
        shadowOf(activity.getPackageManager()).installPackage(soeur);
    }

    private JSONObject lire() throws Exception {
        return appeler("lireProgrammeKT", new JSONObject());
    }

    private JSONObject publier(Object json) throws Exception {
        return appeler("publierMenu", new JSONObject().put("json", json));
    }

    /**
     * Same preferences file that the plugin writes and that MenuProviderTest reads, so the tests
     * inspect the stored menu directly.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("ayur_partage_menu", Context.MODE_PRIVATE);
    }

    @Test
    public void appliSoeurDitSiElleEstInstallee() throws Exception {
        // The package manager knows no such package before installerSoeur, so installee is false;
        // the same call after it must flip to true.
        assertFalse(appeler("appliSoeur", new JSONObject()).getBoolean("installee"));
        installerSoeur();
        assertTrue(appeler("appliSoeur", new JSONObject()).getBoolean("installee"));
    }

    @Test
    public void ouvrirAppliSoeurLanceLAppliInstallee() throws Exception {
        installerSoeur();
        ComponentName accueil = new ComponentName(KABTRAINING, KABTRAINING + ".Accueil");
        IntentFilter lanceur = new IntentFilter(Intent.ACTION_MAIN);
        lanceur.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launch intent only resolves once the package has an activity with a MAIN/LAUNCHER
        // filter; without these two calls the plugin would find no entry point.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(accueil);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(accueil, lanceur);

        JSONObject r = appeler("ouvrirAppliSoeur", new JSONObject());
        assertEquals("ouverte", r.getString("action"));
        assertTrue(r.getBoolean("ok"));
        Intent lancee = shadowOf(activity).getNextStartedActivity();
        assertEquals(accueil, lancee.getComponent());
        // The started intent must carry FLAG_ACTIVITY_NEW_TASK, so the sister app opens in its own
        // task.
        assertTrue((lancee.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void ouvrirAppliSoeurAbsenteOuvreLeStore() throws Exception {
        JSONObject r = appeler("ouvrirAppliSoeur", new JSONObject());
        assertEquals("store", r.getString("action"));
        assertTrue(r.getBoolean("ok"));
        // With the package absent, the first activity started is the market link.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse(STORE), store.getData());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Nothing handles market links: the https page opens instead; with no handler at all, ok false.
        shadowOf(activity.getApplication()).checkActivities(true);
        // checkActivities(true) makes starting an unresolvable intent throw, so both the market
        // link and the https page now fail and the plugin reports ok false.
        assertFalse(appeler("ouvrirAppliSoeur", new JSONObject()).getBoolean("ok"));
        ResolveInfo navigateur = new ResolveInfo();
        navigateur.activityInfo = new ActivityInfo();
        navigateur.activityInfo.packageName = "org.navigateur";
        navigateur.activityInfo.name = "org.navigateur.Page";
        // Only the https page gets a handler, so the market link still fails, the plugin falls
        // back to the page, and action stays "store".
        shadowOf(activity.getPackageManager())
            .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)), navigateur);
        r = appeler("ouvrirAppliSoeur", new JSONObject());
        assertEquals("store", r.getString("action"));
        assertTrue(r.getBoolean("ok"));
        assertEquals(Uri.parse(PAGE), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void lireProgrammeKTLitLaPremiereLigne() throws Exception {
        installerSoeur();
        ContentValues programme = new ContentValues();
        programme.put("json", "{\"jours\":[]}");
        programme.put("maj", 1_700_000_000_000L);
        programme.put("version", "3.1");
        // setupContentProvider registers the provider under PROGRAMME_KT's authority, and insert
        // stores the single row it then serves.
        Robolectric.setupContentProvider(ProgrammeSoeurProvider.class, PROGRAMME_KT.getAuthority())
            .insert(PROGRAMME_KT, programme);

        JSONObject r = lire();
        assertTrue(r.getBoolean("installee"));
        assertEquals("ok", r.getString("etat"));
        assertEquals("{\"jours\":[]}", r.getString("json"));
        assertEquals(1_700_000_000_000L, r.getLong("maj"));
        assertEquals("3.1", r.getString("version"));
    }

    @Test
    public void lireProgrammeKTRapporteChaqueEtat() throws Exception {
        JSONObject r = lire();
        assertFalse(r.getBoolean("installee"));
        // Without the app the result holds installee alone; a length of 1 shows no etat or other
        // key is added.
        assertEquals(1, r.length());

        installerSoeur();
        // Installed but no provider registered under the authority gives "sans-partage".
        assertEquals("sans-partage", lire().getString("etat"));

        ProgrammeSoeurProvider soeur =
            Robolectric.setupContentProvider(ProgrammeSoeurProvider.class, PROGRAMME_KT.getAuthority());
        // A provider that answers with an empty cursor gives "vide", not "erreur".
        assertEquals("vide", lire().getString("etat"));

        ContentValues sansVersion = new ContentValues();
        sansVersion.put("json", "{}");
        sansVersion.put("maj", 1L);
        soeur.insert(PROGRAMME_KT, sansVersion);
        // A row lacking the version column is reported as "erreur" rather than "ok".
        assertEquals("erreur", lire().getString("etat"));

        // A provider that refuses this app: MenuProvider, for a caller that isn't allowed.
        Robolectric.setupContentProvider(MenuProvider.class, PROGRAMME_KT.getAuthority());
        // With a calling uid that maps to no package, MenuProvider throws SecurityException, as
        // MenuProviderTest shows, and the plugin reports that as "refuse".
        ShadowBinder.setCallingUid(10_099);
        assertEquals("refuse", lire().getString("etat"));
    }

    @Test
    public void publierMenuEcritLeMenuEtSonHeure() throws Exception {
        // Reading the clock before and after the call brackets maj, since the plugin stamps it
        // with the time at which it publishes.
        long avant = System.currentTimeMillis();
        assertTrue(publier("{\"plats\":[\"kitchari\"]}").getBoolean("ok"));
        assertEquals("{\"plats\":[\"kitchari\"]}", prefs().getString("json", null));
        long maj = prefs().getLong("maj", 0);
        assertTrue(maj >= avant && maj <= System.currentTimeMillis());
    }

    @Test
    public void publierMenuRejetteUnMenuAbsentOuTropLong() throws Exception {
        assertNull(appeler("publierMenu", new JSONObject()));
        // A missing json option and one of 200,001 characters are both rejected and leave nothing
        // stored, while exactly 200,000 is accepted, so 200,000 is the largest allowed length.
        assertNull(publier("x".repeat(200_001)));
        assertFalse(prefs().contains("json"));
        assertTrue(publier("x".repeat(200_000)).getBoolean("ok"));
    }

    @Test
    public void effacerMenuRetireLesDeuxCles() throws Exception {
        // Publishing first makes both json and maj present, so the asserts below show that
        // effacerMenu removed them.
        publier("{}");
        assertTrue(appeler("effacerMenu", new JSONObject()).getBoolean("ok"));
        assertFalse(prefs().contains("json"));
        assertFalse(prefs().contains("maj"));
    }
}
