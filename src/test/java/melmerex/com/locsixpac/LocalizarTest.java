/*
 * Robolectric tests of Localizar, the map screen, run against the local server that
 * ServidorCatastro starts. Each test grants or withholds the location permission, starts
 * MainActivity and feeds locations through Gps. It then checks the WebView URL, the two code
 * fields, toasts, dialogs or the rows saved through the FAB. The @Before method must run first,
 * because the app's https queries reach that server only through the handler it installs.
 */
package melmerex.com.locsixpac;

import static melmerex.com.locsixpac.Gps.texto;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import catastro.ServidorCatastro;

@RunWith(RobolectricTestRunner.class)
public class LocalizarTest {

    static String sigpac(String x, String y) {
        // x takes the longitude and y the latitude, so the location 42.905, -8.605 expects
        // sigpac("-8.605", "42.905"). The values are strings so they match the URL text exactly,
        // for example "-3.0" for the longitude -3.0.
        return "https://sigpac.mapa.gob.es/fega/visor/#&visible=Ortofotos;Topogr\u00e1fio-IGN&x=" + x + "&y=" + y + "&level=19&srid=4326";
    }

    @Before
    public void servidor() throws IOException {
        // After the first call in a JVM this returns at once, so all tests share one server and
        // its list of parcels.
        ServidorCatastro.arrancar();
    }

    static View mapa(MainActivity activity) {
        return MainActivityTest.pantalla(activity).getView();
    }

    static MainActivity conPermiso() {
        // The permission is granted before the activity starts, so the screen listens straight
        // away instead of asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return MainActivityTest.arrancarCon();
    }

    /** Saves the shown place under the name through the FAB's dialog. */
    static void gardar(View mapa, String nome) {
        // Only the name is filled in, and the other fields keep what the screen put there, which
        // is what the saved-row checks compare.
        mapa.findViewById(R.id.fab).performClick();
        AlertDialog dialogo = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialogo.findViewById(R.id.txtnome)).setText(nome);
        dialogo.findViewById(R.id.crear_boton).performClick();
    }

    @Test
    public void aFixInARuralParcelShowsItsCodesAndSavesTheSoapReferenceWithPolygonAndParcel() {
        View mapa = mapa(conPermiso());
        // Gps.fix returns once the toast shows, and by then both code fields are filled.
        Gps.fix(42.905, -8.605);

        assertEquals(sigpac("-8.605", "42.905"), ((WebView) mapa.findViewById(R.id.webView)).getUrl());
        assertEquals("15078A20100042", texto(mapa, R.id.txtcatastro));
        assertEquals("Pol: 201001  Par: 00042", texto(mapa, R.id.txtpoligono));
        assertEquals("El resultado es: 15078A20100042", ShadowToast.getTextOfLatestToast());

        gardar(mapa, "Leira");
        // The saved row keeps polygon and parcel in their own columns, without the "Pol:" and
        // "Par:" labels shown on screen.
        assertEquals(List.of("Leira|" + sigpac("-8.605", "42.905") + "|15078A20100042|201001|00042"), MainActivityTest.filas());
    }

    @Test
    public void savingARuralParcelBeforeTheSoapAnswerStoresItsPolygonAndParcel() {
        // Every AsyncTask sent to the default executor is dropped, so the wait in Gps.fix cannot
        // be used, and the test waits for the polygon text instead.
        ShadowPausedAsyncTask.overrideExecutor(tarea -> { });
        View mapa = mapa(conPermiso());
        Gps.dar(42.905, -8.605);
        Gps.ata(() -> !texto(mapa, R.id.txtpoligono).isEmpty());

        gardar(mapa, "Leira");
        // cod_catastro is stored as SQL NULL, which filas prints as "null", while polygon and
        // parcel are saved anyway.
        assertEquals(List.of("Leira|" + sigpac("-8.605", "42.905") + "|null|201001|00042"), MainActivityTest.filas());
    }

    @Test
    public void aSlowCadastreLeavesTheScreenFreeDuringTheLookup() throws IOException {
        View mapa = mapa(conPermiso());
        String porto = System.getProperty("catastro.porto");
        // The backlog of 50 lets the app's connections complete without accept being called, so
        // they wait for a reply that never comes.
        ServerSocket lento = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The https handler reads catastro.porto at each connection, so this redirects the app's
        // next queries to the silent socket.
        System.setProperty("catastro.porto", String.valueOf(lento.getLocalPort()));
        // It answers nothing and closes after 5 s, so a lookup on the main thread can't hang the test.
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    lento.close();
                } catch (IOException e) {
                }
            }
        }, 5000);
        try {
            Gps.dar(42.905, -8.605);
            // A URL on the WebView while the queries still hang shows that the location was
            // handled on the main thread, which ata keeps idling.
            Gps.ata(() -> ((WebView) mapa.findViewById(R.id.webView)).getUrl() != null);
            // Only the first request line is read, and it must be the coordinate lookup sent as a
            // GET.
            try (Socket consulta = lento.accept()) {
                String pedido = new BufferedReader(new InputStreamReader(consulta.getInputStream())).readLine();
                assertTrue(pedido, pedido.startsWith("GET /ovcservweb/OVCSWLocalizacionRC/OVCCoordenadas.asmX/Consulta_RCCOOR?"));
            }
        } finally {
            // Closing the socket breaks the pending connections, so the app's lookups end in
            // errors.
            lento.close();
            // porto is not null here because @Before started the server, and restoring it points
            // later tests at that server again.
            System.setProperty("catastro.porto", porto);
        }
        // The test ends only after the lookup chain has shown its toast, which it still does when
        // its connections are dropped.
        Gps.ata(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void aFixInAnUrbanParcelSavesTheShownReferenceWithoutPolygon() {
        View mapa = mapa(conPermiso());
        Gps.fix(42.881, -8.545);

        assertEquals("1578503NH3417N", texto(mapa, R.id.txtcatastro));
        // For this reference the polygon field stays empty, and the saved row has empty strings,
        // not NULL, in both polygon and parcel.
        assertEquals("", texto(mapa, R.id.txtpoligono));
        gardar(mapa, "Casa");
        assertEquals(List.of("Casa|" + sigpac("-8.545", "42.881") + "|1578503NH3417N||"), MainActivityTest.filas());
    }

    @Test
    public void aFixOutsideEveryParcelLoadsTheMapAndLeavesTheCodesEmpty() {
        View mapa = mapa(conPermiso());
        // These coordinates lie outside every parcel of the server, so the queries get error
        // answers, yet the map still loads and the toast reads "Error".
        Gps.fix(40.0, -3.0);

        assertEquals(sigpac("-3.0", "40.0"), ((WebView) mapa.findViewById(R.id.webView)).getUrl());
        assertEquals("", texto(mapa, R.id.txtcatastro));
        assertEquals("", texto(mapa, R.id.txtpoligono));
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutPermissionTheMapAsksAndStartsTheWaitWhenGranted() {
        MainActivity activity = MainActivityTest.arrancarCon();
        // Without the grant, the screen must ask for fine location and register no GPS listener.
        ShadowActivity.PermissionsRequest pedido = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, pedido.requestedPermissions);
        assertTrue(Gps.gps().getLocationUpdateListeners().isEmpty());

        // Robolectric only records the request, so the test grants the permission and delivers the
        // result itself, granting first so that a check inside the callback sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Gps.fix(42.905, -8.605);
        assertEquals("15078A20100042", texto(mapa(activity), R.id.txtcatastro));
    }

    @Test
    public void withGpsOffTheLocationSettingsOpenOnce() {
        // The provider is switched off before the activity starts, so the screen finds it off on
        // its first check.
        Gps.gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = conPermiso();

        Intent ajustes = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.getAction());
        // A second started activity must be absent, which shows the settings screen was opened
        // only once.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutAFixIn30SecondsTheSlowGpsDialogReplacesTheFirst() {
        conPermiso();
        Gps.escoitando();
        // The first dialog's message is read only after a listener is registered.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.buscandosinalgps),
                shadowOf((ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage().toString());

        // Moving the main looper's clock forward by 31 s triggers the 30-second wait without any
        // real delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        String tarda = RuntimeEnvironment.getApplication().getString(R.string.gpstardamoito);
        // The new dialog is built on the GPS thread, so its message is read once it shows.
        Gps.ata(() -> ShadowProgressDialog.getLatestDialog().isShowing()
                && tarda.equals(String.valueOf(shadowOf((ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage())));
    }

    @Test
    public void cancellingTheWaitStopsUpdatesAndQueriesNothing() {
        View mapa = mapa(conPermiso());
        Gps.escoitando();

        // Cancelling the progress dialog must remove the GPS listener and leave the map unloaded,
        // the codes empty and no toast shown.
        ShadowProgressDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Gps.gps().getLocationUpdateListeners().isEmpty());
        assertNull(((WebView) mapa.findViewById(R.id.webView)).getUrl());
        assertEquals("", texto(mapa, R.id.txtcatastro));
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
