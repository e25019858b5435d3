package melmerex.com.locsixpac;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (System.getProperty("lat") != null) {
            Gps.fix(Double.parseDouble(System.getProperty("lat")), Double.parseDouble(System.getProperty("lon")));
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }

        View mapa = activity.getSupportFragmentManager().findFragmentById(R.id.webView).getView();
        System.out.println("WebView URL: " + ((WebView) mapa.findViewById(R.id.webView)).getUrl());
        System.out.println("txtcatastro: " + ((TextView) mapa.findViewById(R.id.txtcatastro)).getText());
        System.out.println("txtpoligono: " + ((TextView) mapa.findViewById(R.id.txtpoligono)).getText());
    }
}
