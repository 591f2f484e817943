/*
 * Lets the web layer, through the Capacitor bridge, share data with the sister app whose package
 * is in KABTRAINING, in two directions. Reading first checks installee, then queries PROGRAMME_KT,
 * and reports each outcome as an etat string instead of rejecting the call. Publishing writes the
 * chosen menu into the PREFS SharedPreferences file. MenuProvider later reads that file under the
 * same file and key names, so those names must stay in step. Every method resolves its call,
 * except publierMenu on invalid input, which rejects.
 */
package app.torririo.ayurhermes;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AyurPartage")
public class AyurPartagePlugin extends Plugin {

    /**
     * Package name of the sister app, used for the installed check and for both the launch intent
     * and the store intent.
     */
    static final String KABTRAINING = "com.kabsamand.tv";
    /**
     * If no provider answers to this authority, query returns null, which lireProgrammeKT reports
     * as sans-partage.
     */
    static final Uri PROGRAMME_KT =
        Uri.parse("content://com.kabsamand.tv.programme/jours");

    /**
     * MenuProvider opens this file and reads these keys through literal strings, not through these
     * constants, so a rename here must be repeated there.
     */
    static final String PREFS = "ayur_partage_menu";
    static final String K_JSON = "json";
    static final String K_MAJ  = "maj";
    // Garde-fou : taille maximale du menu publié
    static final int MAX = 200_000;

    /**
     * Returns true whenever the package manager resolves the package; NameNotFoundException is the
     * only exception caught, and it means absent.
     */
    private boolean installee(String pkg) {
        try { getContext().getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }

    /** Ouvre le Play Store (market://, repli web). */
    static void ouvrirStore(Context ctx, String pkg) {
        // The market scheme is tried first; NEW_TASK is required because ctx may not be an
        // activity context.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx.startActivity(i); }
        catch (ActivityNotFoundException e) {
            // Fallback when nothing handles market links; if this second start also fails, the
            // exception reaches the caller, and ouvrirAppliSoeur turns it into ok false.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + pkg))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    // ───── Lecture du programme publié par KabTraining ─────

    /** L'appli sœur est-elle installée ? (Android 11+ : requiert <queries> dans le manifeste) */
    @PluginMethod
    public void appliSoeur(PluginCall call) {
        JSObject r = new JSObject();
        r.put("installee", installee(KABTRAINING));
        call.resolve(r);
    }

    /** Ouvre l'appli sœur (ou son store si absente). */
    @PluginMethod
    public void ouvrirAppliSoeur(PluginCall call) {
        JSObject r = new JSObject();
        try {
            // A null launch intent means the package is not installed or has no launcher activity;
            // both cases lead to the store.
            Intent i = getContext().getPackageManager().getLaunchIntentForPackage(KABTRAINING);
            if (i != null) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                r.put("action", "ouverte");
            } else {
                ouvrirStore(getContext(), KABTRAINING);
                r.put("action", "store");
            }
            r.put("ok", true);
        } catch (Exception e) {
            r.put("ok", false);
        }
        call.resolve(r);
    }

    /**
     * Always resolves with installee; only when that is true does it add etat, plus json, maj and
     * version when etat is ok.
     */
    @PluginMethod
    public void lireProgrammeKT(PluginCall call) {
        JSObject r = new JSObject();
        boolean installee = installee(KABTRAINING);
        r.put("installee", installee);
        if (installee) {
            Cursor c = null;
            try {
                c = getContext().getContentResolver().query(PROGRAMME_KT, null, null, null, null);
                if (c == null) {
                    r.put("etat", "sans-partage"); // fournisseur absent
                } else if (c.moveToFirst()) {
                    r.put("etat", "ok");
                    // Only the first row is read; a missing column makes getColumnIndexOrThrow
                    // throw, which ends up as erreur.
                    r.put("json", c.getString(c.getColumnIndexOrThrow("json")));
                    r.put("maj", c.getLong(c.getColumnIndexOrThrow("maj")));
                    r.put("version", c.getString(c.getColumnIndexOrThrow("version")));
                } else {
                    r.put("etat", "vide");
                }
            } catch (SecurityException e) {
                r.put("etat", "refuse");
            } catch (Exception e) {
                r.put("etat", "erreur");
            } finally {
                // Runs on every path, exceptions included, so the cursor is never left open.
                if (c != null) c.close();
            }
        }
        call.resolve(r);
    }

    // ───── Publication du menu choisi ─────

    /** Enregistre le menu choisi ; KabTraining le lit via MenuProvider. */
    @PluginMethod
    public void publierMenu(PluginCall call) {
        String json = call.getString("json");
        // Null means the key is absent or not a string; a 200,000-character menu passes and
        // 200,001 is rejected, with length counting UTF-16 units, not bytes.
        if (json == null || json.length() > MAX) {
            call.reject("menu absent ou trop long");
            return;
        }
        // apply updates memory at once and disk asynchronously, so the call resolves before the
        // write finishes, and maj stores the publish time in epoch milliseconds.
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(K_JSON, json)
            .putLong(K_MAJ, System.currentTimeMillis())
            .apply();
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }

    /** Efface le menu publié. */
    @PluginMethod
    public void effacerMenu(PluginCall call) {
        // Clearing removes both json and maj, so MenuProvider then returns a cursor with no row.
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
        JSObject r = new JSObject();
        r.put("ok", true);
        call.resolve(r);
    }
}
