/*
 * Reuses MainActivity's table setup, container and menu, and changes only which fragment the first
 * launch shows.
 */
package melmerex.com.locsixpac;

import androidx.fragment.app.Fragment;

/**
 * Opens the map at the URL given in the extra "direccion", without waiting for GPS. Cargar starts
 * it.
 */
public class Abrirgps extends MainActivity {

    @Override
    protected Fragment pantalla() {
        return Localizar.newInstance(getIntent().getStringExtra("direccion"), "");
    }
}
