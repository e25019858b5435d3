/*
 * Each start opens the database file, makes sure the datos table exists and closes the file again.
 * It then builds a FrameLayout container in code and fills it with the fragment that pantalla()
 * returns. The options menu later swaps that fragment or starts the Cargar activity. Subclasses
 * change only the first screen, by overriding pantalla().
 */
package melmerex.com.locsixpac;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * The app's start. Creates the "datos" table that every screen reads and writes, and shows the
 * screens in a container with the id R.id.webView, which CargarDatos also replaces.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(getExternalFilesDir(null), "datos"), null);
        // IF NOT EXISTS keeps the saved rows across starts, and AUTOINCREMENT on codigo gives the
        // insertion order that the tests sort by.
        db.execSQL("CREATE TABLE IF NOT EXISTS datos (codigo INTEGER PRIMARY KEY AUTOINCREMENT, nome TEXT, direccion TEXT, " +
                "cod_catastro TEXT, cod_poligono TEXT, cod_parcela TEXT)");
        // The handle is closed at once, because this method only makes sure the table exists.
        db.close();

        FrameLayout contedor = new FrameLayout(this);
        // Fragments are placed by this id in mostrar and found by it through findFragmentById.
        contedor.setId(R.id.webView);
        setContentView(contedor);
        // On a recreation the fragment manager restores the screen that was shown, so replacing it
        // here would reset the app to the first screen.
        if (savedInstanceState == null) {
            mostrar(pantalla());
        }
    }

    /** The first screen: the map, waiting for a GPS fix. */
    protected Fragment pantalla() {
        return new Localizar();
    }

    private void mostrar(Fragment fragment) {
        // No back-stack entry is added, so Back does not step through menu switches.
        getSupportFragmentManager().beginTransaction().replace(R.id.webView, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Three items swap the fragment in the same container, while cargar opens a separate
        // activity.
        switch (item.getItemId()) {
            case R.id.mapa:
                mostrar(new Localizar());
                return true;
            case R.id.gardados:
                mostrar(new CargarDatos());
                return true;
            case R.id.compartir:
                mostrar(new Compartir());
                return true;
            case R.id.cargar:
                startActivity(new Intent(this, Cargar.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
