/*
 * Stand-in, for the tests only, for the programme provider of the sister app com.kabsamand.tv,
 * which can't be had here: authority com.kabsamand.tv.programme, path jours. It serves the
 * programme last inserted into it as one row, with a column for each of its values (json, maj,
 * version), and no row while none was.
 */
package app.torririo.ayurhermes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class ProgrammeSoeurProvider extends ContentProvider {
    private ContentValues programme;

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"/jours".equals(uri.getPath())) return null;
        if (programme == null) return new MatrixCursor(new String[] { "json", "maj", "version" });
        String[] colonnes = programme.keySet().toArray(new String[0]);
        MatrixCursor c = new MatrixCursor(colonnes, 1);
        Object[] ligne = new Object[colonnes.length];
        for (int i = 0; i < colonnes.length; i++) ligne[i] = programme.get(colonnes[i]);
        c.addRow(ligne);
        return c;
    }

    @Override public Uri insert(Uri uri, ContentValues v) { programme = new ContentValues(v); return uri; }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    @Override public boolean onCreate() { return true; }
}
