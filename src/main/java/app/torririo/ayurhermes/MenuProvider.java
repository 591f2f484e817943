/*
 * Answers read queries with at most one row, built on each call from the plugin's
 * SharedPreferences, after checking the caller's uid and package against AUTORISES; every write
 * operation throws. Data flows from publierMenu writing the file to an outside query here, which
 * returns json, maj and this app's versionName.
 */
package app.torririo.ayurhermes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

/**
 * Partage du menu Ayur-Hermès → KabTraining.
 *
 * Le menu est publié par le plugin AyurPartage (SharedPreferences) et lu par KabTraining
 * via ContentResolver.
 *
 * Lecture RÉSERVÉE à KabTraining : on filtre sur le PACKAGE d'appel (vérifié via
 * PackageManager). Le provider doit être exporté pour être atteint par une AUTRE
 * application ; c'est la vérification de l'appelant qui le verrouille.
 */
public class MenuProvider extends ContentProvider {

    /**
     * Matching is exact on the package name, and each entry added grants read access to that
     * package.
     */
    static final String[] AUTORISES = { "com.kabsamand.tv" };
    /**
     * Row values in query follow this order, and readers using getColumnIndexOrThrow depend on
     * these exact names.
     */
    static final String[] COLONNES = { "json", "maj", "version" };

    private boolean autorise() {
        int uid = Binder.getCallingUid();
        // Outside a binder transaction getCallingUid returns this process's own uid, so local
        // calls also pass without a package check.
        if (uid == android.os.Process.myUid()) return true; // appel depuis la même application

        Context ctx = getContext();
        if (ctx == null) return false;

        String callingPackage = null;
        try {
            // This can throw SecurityException when the reported package does not belong to the
            // calling uid; the uid's package list below then remains the only evidence.
            callingPackage = getCallingPackage();
        } catch (SecurityException ignored) {
            // repli sur les packages de l'uid appelant
        }

        PackageManager pm = ctx.getPackageManager();
        // A uid shared by several packages yields all of them; null means no package is known for
        // that uid.
        String[] packagesDuUid = pm.getPackagesForUid(uid);

        // A match from either source on any allowed name grants access; no match falls through to
        // false.
        for (String autorise : AUTORISES) {
            if (autorise.equals(callingPackage)) return true;
            if (packagesDuUid != null) {
                for (String p : packagesDuUid) {
                    if (autorise.equals(p)) return true;
                }
            }
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Throwing instead of returning null lets the reader tell a refusal apart; lireProgrammeKT
        // maps the same exception type to refuse.
        if (!autorise()) {
            throw new SecurityException("Ayur-Hermès : lecture réservée à KabTraining");
        }
        // Projection, selection and sort arguments are ignored: the cursor always has the three
        // COLONNES, with room for one row.
        MatrixCursor c = new MatrixCursor(COLONNES, 1);
        // Must name the same file and keys as PREFS, K_JSON and K_MAJ in the plugin.
        SharedPreferences p = getContext().getSharedPreferences("ayur_partage_menu", Context.MODE_PRIVATE);
        String json = p.getString("json", null);
        // With no published menu, or after effacerMenu, the cursor stays empty, so a reader's
        // moveToFirst returns false.
        if (json != null) {
            String version = "";
            // version stays empty if the package lookup throws.
            try {
                version = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0).versionName;
            } catch (Exception ignored) {}
            // maj defaults to 0 if json is present without a stored time.
            c.addRow(new Object[] { json, p.getLong("maj", 0), version });
        }
        return c;
    }

    @Override public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.app.torririo.ayurhermes.menu";
    }
    @Override public Uri insert(Uri uri, ContentValues v) { throw new UnsupportedOperationException("lecture seule"); }
    @Override public int delete(Uri uri, String s, String[] a) { throw new UnsupportedOperationException("lecture seule"); }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException("lecture seule"); }
    /**
     * Nothing to set up, because every query reads SharedPreferences afresh.
     */
    @Override public boolean onCreate() { return true; }
}
