/*
 * Shows the rows of the datos table, kept in a SQLite file in the app's external files directory,
 * as a list of their nome values. The cursor csem backs the list, so list position i is cursor row
 * i. A tap opens Abrirgps with that row's direccion. A long press deletes by nome at once and
 * reloads the list. Back starts MainActivity and finishes this screen.
 */
package melmerex.com.locsixpac;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

public class Cargar extends AppCompatActivity {

    private ListView Lista;

    /**
     * Query result behind the list, replaced on each reload and closed in onDestroy; handlers must
     * run only after cargardatos has set it.
     */
    private Cursor csem;
    /**
     * Position of the last tapped or long-pressed item, read by the delete methods to pick the
     * cursor row.
     */
    private Integer posicion;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.cargar);
        Lista = findViewById(R.id.lista);
        // Loading before the listeners are attached ensures csem exists when the first tap
        // arrives.
        cargardatos();

        Lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                          @Override
                                          public void onItemClick(AdapterView<?> av, View v, int pos,
                                                                  long id) {
                                              posicion = pos;
                                              // Cursor rows and list items share one order, so
                                              // tapping the third item (pos 2) moves to the third
                                              // row.
                                              csem.moveToPosition(posicion);
                                              int cid = csem.getColumnIndexOrThrow("direccion");
                                              String s3 = csem.getString(cid);
                                              Intent intent = new Intent(getBaseContext(), Abrirgps.class);
                                              intent.putExtra("direccion", s3);
                                              startActivity(intent);
                                          }
                                          }
        );

        Lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                          @Override
                                          public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                                         int pos, long id) {
                                              posicion = pos;

                                              // No confirmation step here: the long press deletes
                                              // straight away.
                                              eliminarrexistro();
                                              return false;

                                          }
                                      }
        );


    }
    /**
     * Back is handled by hand: MainActivity is started fresh and this activity finished, and
     * returning true stops the default Back handling; every other key falls through to the
     * superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK: {
                startActivity(new Intent(getBaseContext(), MainActivity.class));
                finish();

                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    /**
     * Reads nome at the stored position, deletes by that value, then rebuilds csem and the list
     * from the updated table.
     */
    private void eliminarrexistro() {

        csem.moveToPosition(posicion);
        int cids = csem.getColumnIndexOrThrow("nome");
        String s = csem.getString(cids);


        File dbFile=new File (getExternalFilesDir(null), "datos");
        SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        // Matching is by nome, not by row, so two rows with the same nome are both deleted even
        // though only one was pressed; binding the value as a parameter keeps quotes in the name
        // from altering the SQL.
        db.execSQL("DELETE FROM datos WHERE nome = ?", new Object[]{s});
        cargardatos();
        db.close();

    }
    /**
     * Same delete as eliminarrexistro, but behind a Si/No dialog; setCancelable(false) means only
     * the two buttons close it.
     */
    private void eliminarrexistro2() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog
                .setMessage("Desea Eliminar")
                .setTitle("¿Eliminar?")
                .setCancelable(false)
                .setNegativeButton("No",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();

                            }
                        })
                .setPositiveButton("Si",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                csem.moveToPosition(posicion);
                                int cids = csem.getColumnIndexOrThrow("nome");
                                String s = csem.getString(cids);


                               File dbFile=new File (getExternalFilesDir(null), "datos");
                                SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                                db.execSQL("DELETE FROM datos WHERE nome = ?", new Object[]{s});
                                cargardatos();
                                db.close();

                            }
                        });


        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Opens the database file, creating it if absent, swaps in a new cursor over codigo, nome and
     * direccion, and fills a fresh adapter with one string per row.
     */
    private void cargardatos() {
        final ArrayList<String> c = new ArrayList<String>();
        File dbFile=new File (getExternalFilesDir(null), "datos");
        SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        // The previous cursor is closed before its reference is overwritten, so reloads do not
        // keep earlier cursors open.
        if (csem != null) {
            csem.close();
        }
        csem = db.query("datos", new String[]{"codigo","nome",
                "direccion"}, null, null, null, null, null);


        if (csem != null) {
            int cids = csem.getColumnIndexOrThrow("nome");

            while (csem.moveToNext()) {
                // String.valueOf turns a null nome into the text "null" instead of failing.
                c.add(String.valueOf(csem.getString(cids)));

            }
        }


        Lista = findViewById(R.id.lista);
        ArrayAdapter<String> entradas = new ArrayAdapter<String>(
                this, R.layout.listado,R.id.textolistado, c);
        Lista.setAdapter(entradas);
        // Scrolls back to the top after each reload, including after a delete.
        Lista.setSelection(0);

        // Only the connection is closed here; csem stays in the field for the click handlers.
        if (db != null) {
            db.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (csem != null) {
            csem.close();
        }
    }
}
