/*
 * Test helpers that drive the GPS through Robolectric's shadow LocationManager and keep the main
 * looper running while Localizar's background work completes. ata is the polling loop that every
 * wait is built on. dar first waits until a GPS listener is registered, so the location it
 * simulates reaches one, and fix adds a wait for the toast that ends the lookups.
 */
package melmerex.com.locsixpac;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Plays the phone's part for the map screen: the GPS and the waits for Localizar's threads. */
final class Gps {

    /**
     * It is looked up on each call from the current application, so it always shadows the
     * LocationManager of the test that is running.
     */
    static ShadowLocationManager gps() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Idles the main looper until the condition holds, as the app's worker threads run. */
    static void ata(BooleanSupplier condicion) {
        // The 20 s deadline uses wall-clock time, not the looper's clock, because the work being
        // waited for runs on real threads.
        long fin = System.currentTimeMillis() + 20000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("timed out");
            }
            // This runs the main thread's queued tasks, such as results posted back by worker
            // threads, and the 20 ms sleep then lets those threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void escoitando() {
        ata(() -> !gps().getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /**
     * Waits for Localizar to listen, hands it a fix and waits for the SOAP lookup's toast. That task
     * runs after the other two lookups on the same serial executor, so their codes are shown by then.
     */
    static void fix(double latitude, double longitude) {
        dar(latitude, longitude);
        // Robolectric clears toasts between tests, so any toast seen here comes from this test; if
        // none is shown, the wait fails after 20 s.
        ata(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    /** Waits for Localizar to listen and hands it a fix. */
    static void dar(double latitude, double longitude) {
        escoitando();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The location is stamped with the current wall time and elapsed time, since a new
        // Location has zero for both.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps().simulateLocation(location);
    }

    static String texto(View mapa, int id) {
        return ((TextView) mapa.findViewById(id)).getText().toString();
    }
}
