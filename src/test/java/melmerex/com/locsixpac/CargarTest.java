/*
 * Robolectric tests of the Cargar activity, which lists the saved places, and of Abrirgps, which
 * Cargar starts. The first test seeds rows through MainActivityTest.arrancarCon and then drives
 * Cargar's list with a tap, long presses and Back, checking the started intents and the names
 * shown. The second test builds Abrirgps with a URL extra and reads that URL back from the map's
 * WebView.
 */
package melmerex.com.locsixpac;

import static melmerex.com.locsixpac.MainActivityTest.URL_HORTA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CargarTest {

    @Test
    public void cargarOpensAbrirgpsDeletesByNameAndBackReturnsToTheStart() {
        // The third row has a null name, and Cargar's list is expected to show it as the text
        // "null".
        MainActivityTest.arrancarCon(new String[]{"Horta", URL_HORTA, "", "", ""},
                new String[]{"Viña", "https://sigpac.mapa.gob.es/fega/visor/#&x=-7&y=42", "", "", ""},
                new String[]{null, "https://sigpac.mapa.gob.es/fega/visor/#&x=-5&y=40", "", "", ""});
        Cargar cargar = Robolectric.buildActivity(Cargar.class).setup().get();
        ListView lista = cargar.findViewById(R.id.lista);
        assertEquals(List.of("Horta", "Viña", "null"), MainActivityTest.nomes(lista));

        // Tapping position 0 must start Abrirgps and pass that row's direccion, not its name, as
        // the extra.
        lista.performItemClick(null, 0, 0);
        Intent abrir = shadowOf(cargar).getNextStartedActivity();
        assertEquals(Abrirgps.class.getName(), abrir.getComponent().getClassName());
        assertEquals(URL_HORTA, abrir.getStringExtra("direccion"));

        // A long press on position 0 removes Horta, so afterwards position 1 is the row with the
        // null name.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 0, 0);
        assertEquals(List.of("Viña", "null"), MainActivityTest.nomes((ListView) cargar.findViewById(R.id.lista)));
        // A long press on the row with the null name is expected to leave both names listed.
        lista.getOnItemLongClickListener().onItemLongClick(lista, null, 1, 1);
        assertEquals(List.of("Viña", "null"), MainActivityTest.nomes((ListView) cargar.findViewById(R.id.lista)));

        // Back is expected to be consumed, to start MainActivity and to finish Cargar.
        assertTrue(cargar.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(MainActivity.class.getName(), shadowOf(cargar).getNextStartedActivity().getComponent().getClassName());
        assertTrue(cargar.isFinishing());
    }

    @Test
    public void abrirgpsShowsTheMapAtTheGivenUrl() {
        // The activity is built directly with the extra, without going through Cargar.
        Abrirgps abrirgps = Robolectric.buildActivity(Abrirgps.class, new Intent().putExtra("direccion", URL_HORTA)).setup().get();
        WebView mapa = MainActivityTest.pantalla(abrirgps).getView().findViewById(R.id.webView);
        assertEquals(URL_HORTA, mapa.getUrl());
    }
}
