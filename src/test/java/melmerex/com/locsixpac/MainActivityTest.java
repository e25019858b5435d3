/*
 * Robolectric tests of MainActivity's menu and of the saved-places screens, together with helpers
 * that the other test classes share. datos opens the same file the app creates, filas reads it
 * back in insertion order, and arrancarCon starts the app and then inserts rows. pantalla idles
 * the main looper before reading the fragment in the container, because commit() only schedules
 * the transaction.
 */
package melmerex.com.locsixpac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This URL is used both as a saved direccion and as the Abrirgps extra, and it must come back
     * unchanged from the WebView.
     */
    static final String URL_HORTA = "https://sigpac.mapa.gob.es/fega/visor/#&x=-8.5&y=42.9&level=19&srid=4326";

    static SQLiteDatabase datos() {
        // Each call opens a new connection, which callers close with try-with-resources.
        return SQLiteDatabase.openOrCreateDatabase(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "datos"), null);
    }

    /** The rows of datos as "nome|direccion|cod_catastro|cod_poligono|cod_parcela". */
    static List<String> filas() {
        List<String> filas = new ArrayList<>();
        // Since codigo is AUTOINCREMENT, ORDER BY codigo gives insertion order. A NULL column is
        // printed as "null" by the concatenation, so {"Horta", url, null, null, null} reads
        // "Horta|url|null|null|null".
        try (SQLiteDatabase db = datos(); Cursor c = db.rawQuery("SELECT nome, direccion, cod_catastro, cod_poligono, cod_parcela FROM datos ORDER BY codigo", null)) {
            while (c.moveToNext()) {
                filas.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4));
            }
        }
        return filas;
    }

    /** Starts the app and saves rows as the table's own INSERT does. */
    static MainActivity arrancarCon(String[]... filas) {
        // The activity is set up before the inserts, so onCreate has already created the table;
        // inserting first would find no table on a fresh start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        try (SQLiteDatabase db = datos()) {
            for (String[] fila : filas) {
                // Each array needs five values in column order, and a null element binds SQL NULL,
                // as the rows with a null name rely on.
                db.execSQL("INSERT INTO datos (nome, direccion, cod_catastro, cod_poligono, cod_parcela) VALUES (?, ?, ?, ?, ?)", fila);
            }
        }
        return activity;
    }

    static Fragment pantalla(MainActivity activity) {
        // This runs the commit that mostrar scheduled; without it findFragmentById could still
        // return the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.webView);
    }

    static List<String> nomes(ListView lista) {
        List<String> nomes = new ArrayList<>();
        ListAdapter adapter = lista.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are cast to String, so the adapter is expected to hold the names themselves.
            nomes.add((String) adapter.getItem(i));
        }
        return nomes;
    }

    static ListView lista(Fragment fragment) {
        return fragment.getView().findViewById(R.id.lista);
    }

    @Test
    public void startCreatesTheTableShowsTheMapAndTheMenuOpensEachScreen() {
        MainActivity activity = arrancarCon();
        assertEquals(List.of(), filas());
        // A fresh start leaves the table empty and shows the map first.
        assertTrue(pantalla(activity) instanceof Localizar);

        shadowOf(activity).clickMenuItem(R.id.gardados);
        assertTrue(pantalla(activity) instanceof CargarDatos);
        shadowOf(activity).clickMenuItem(R.id.compartir);
        assertTrue(pantalla(activity) instanceof Compartir);
        shadowOf(activity).clickMenuItem(R.id.mapa);
        assertTrue(pantalla(activity) instanceof Localizar);
        shadowOf(activity).clickMenuItem(R.id.cargar);
        // Cargar is an activity, so it is checked as a started intent rather than as the fragment
        // in the container.
        assertEquals(Cargar.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFabSavesTheShownUrlUnderTheGivenName() {
        // Abrirgps opens the map at URL_HORTA without a GPS lookup, so the FAB's dialog has the
        // URL and no codes.
        MainActivity activity = Robolectric.buildActivity(Abrirgps.class, new Intent().putExtra("direccion", URL_HORTA)).setup().get();
        pantalla(activity).getView().findViewById(R.id.fab).performClick();

        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(URL_HORTA, ((EditText) dialogo.findViewById(R.id.txturl)).getText().toString());
        ((EditText) dialogo.findViewById(R.id.txtnome)).setText("Horta");
        dialogo.findViewById(R.id.crear_boton).performClick();

        // The three empty fields are empty strings, not NULL, which filas would print as "null".
        assertEquals(List.of("Horta|" + URL_HORTA + "|||"), filas());
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void savedPlacesOpenTheMapAtTheRowAndLongPressDeletesEveryRowOfThatName() {
        // Two rows share the name Horta and one has a null name, so the tests can show that
        // deletion goes by name.
        MainActivity activity = arrancarCon(new String[]{"Horta", URL_HORTA, "", "", ""},
                new String[]{"Viña", "https://sigpac.mapa.gob.es/fega/visor/#&x=-7&y=42", "", "", ""},
                new String[]{"Horta", "https://sigpac.mapa.gob.es/fega/visor/#&x=-6&y=41", "", "", ""},
                new String[]{null, "https://sigpac.mapa.gob.es/fega/visor/#&x=-5&y=40", "", "", ""});
        shadowOf(activity).clickMenuItem(R.id.gardados);
        ListView lista = lista(pantalla(activity));
        assertEquals(List.of("Horta", "Viña", "Horta", "null"), nomes(lista));

        // Tapping position 1 (Viña) is expected to swap in the map at that row's URL.
        lista.performItemClick(null, 1, 1);
        Fragment mapa = pantalla(activity);
        assertTrue(mapa instanceof Localizar);
        assertEquals("https://sigpac.mapa.gob.es/fega/visor/#&x=-7&y=42", ((WebView) mapa.getView().findViewById(R.id.webView)).getUrl());

        // Back is expected to show the list again with all four rows.
        activity.getOnBackPressedDispatcher().onBackPressed();
        lista = lista(pantalla(activity));
        assertEquals(List.of("Horta", "Viña", "Horta", "null"), nomes(lista));

        // Long-pressing the second Horta, at position 2, removes both Horta rows, so the name
        // decides what is deleted, not the position.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 2, 2);
        assertEquals(List.of("Viña", "null"), nomes(lista));
        // Position 1 is now the row with the null name, and this long press deletes nothing, as
        // the row count of 2 confirms.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 1);
        assertEquals(List.of("Viña", "null"), nomes(lista));
        assertEquals(2, filas().size());
    }

    @Test
    public void shareSendsTheRowAsPlainText() {
        // The second row, with a null name, only checks how the list shows such a name.
        MainActivity activity = arrancarCon(new String[]{"Horta", URL_HORTA, "15078A00100042", "001", "00042"},
                new String[]{null, URL_HORTA, "", "", ""});
        shadowOf(activity).clickMenuItem(R.id.compartir);
        ListView lista = lista(pantalla(activity));
        assertEquals(List.of("Horta", "null"), nomes(lista));

        lista.performItemClick(null, 0, 0);
        Intent envio = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("text/plain", envio.getType());
        // The text puts the name first, then URL, reference, polygon and parcel, each on its own
        // line starting with a space.
        assertEquals("Horta\n URL: " + URL_HORTA + "\n REFERENCIA CATASTRAL: 15078A00100042\n POLIGONO: 001\n PARCELA: 00042",
                envio.getStringExtra(Intent.EXTRA_TEXT));
    }
}
