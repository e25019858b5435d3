/*
 * A single JUnit run that prints the map screen's state instead of asserting it, built from the
 * helpers in LocalizarTest and Gps.
 */
package melmerex.com.locsixpac;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import catastro.ServidorCatastro;

/**
 * Not a test: starts the app in Robolectric, its host here, and prints what the map screen shows.
 * It does only the host's part: grants the location permission as a user would, launches
 * MainActivity and, given -Dlat= and -Dlon=, hands the app that GPS fix. The cadastre's stand-in
 * (stubs/catastro) answers the app's queries. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Lanzador {

    @Test
    public void lanzar() throws IOException {
        ServidorCatastro.arrancar();
        View mapa = LocalizarTest.mapa(LocalizarTest.conPermiso());
        // Only lat is checked: giving lat without lon makes parseDouble(null) throw a
        // NullPointerException, which fails the run.
        if (System.getProperty("lat") != null) {
            Gps.fix(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        // These values are printed after Gps.fix has returned, that is, once the toast has shown.
        System.out.println("WebView URL: " + ((WebView) mapa.findViewById(R.id.webView)).getUrl());
        System.out.println("txtcatastro: " + Gps.texto(mapa, R.id.txtcatastro));
        System.out.println("txtpoligono: " + Gps.texto(mapa, R.id.txtpoligono));
    }
}
