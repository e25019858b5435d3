/*
 * Fragment that lists the nome values of the datos table, in the SQLite file in the app's external
 * files directory, with the cursor csem kept so list position i matches cursor row i. A tap reads
 * that row's direccion and swaps a Localizar fragment for it into the container with id webView,
 * adding a back-stack entry. A long press deletes every row with that nome at once and reloads.
 * Loading runs inside onCreateView, after Lista is set, and any exception it throws is swallowed.
 */
package melmerex.com.locsixpac;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.util.ArrayList;

public class CargarDatos extends Fragment {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private ListView Lista;

    private Cursor csem;
    private Integer posicion;
    /**
     * direccion of the last tapped row, handed to Localizar.
     */
    private String ddireccion;


    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public CargarDatos() {
    }

    /**
     * Puts both strings in the arguments bundle, the form onCreate expects.
     */
    public static CargarDatos newInstance(String param1, String param2) {
        CargarDatos fragment = new CargarDatos();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the bare constructor instead of
        // newInstance, leaving both params null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.cargar, container, false);
        Lista = v.findViewById(R.id.lista);
// Any failure while loading, such as a missing datos table, is caught and dropped; the view is
// still returned with both listeners attached, but the list gets no adapter.
try{
        cargardatos();
}catch (Exception e){}
        Lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                         @Override
                                         public void onItemClick(AdapterView<?> av, View v, int pos,
                                                                 long id) {
                                             posicion = pos;
                                             // List items were added in cursor order, so the
                                             // tapped position is the matching cursor row.
                                             csem.moveToPosition(posicion);
                                             int cid = csem.getColumnIndexOrThrow("direccion");
                                             ddireccion = csem.getString(cid);
                                             Log.d("URL", ddireccion);

                                             // The second Localizar argument is always an empty
                                             // string here.
                                             Fragment fragment = Localizar.newInstance(ddireccion, "");

                                             FragmentManager fragmentManager = getFragmentManager();
                                             FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                             // Replaces whatever fragment is in the webView
                                             // container; addToBackStack(null) makes Back undo
                                             // this replace instead of leaving the screen.
                                             fragmentTransaction.replace(R.id.webView, fragment);
                                             fragmentTransaction.addToBackStack(null);
                                             fragmentTransaction.commit();
                                         }
                                     }
        );

        Lista.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                             @Override
                                             public boolean onItemLongClick(AdapterView<?> parent, View view,
                                                                            int pos, long id) {
                                                 posicion = pos;

                                                 // Deletes immediately; the dialog variant is
                                                 // eliminarrexistro2.
                                                 eliminarrexistro();
                                                 return false;

                                             }
                                         }
        );

        return v;
    }


    /**
     * Deletes every row whose nome equals the one at the stored position, then reloads csem and
     * the list; it calls getActivity(), so it needs the fragment to be attached.
     */
    private void eliminarrexistro() {

        csem.moveToPosition(posicion);
        int cids = csem.getColumnIndexOrThrow("nome");
        String s = csem.getString(cids);


        File dbFile = new File(getActivity().getExternalFilesDir(null), "datos");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        // The value is passed as a bound parameter, so quotes inside a name cannot change the
        // statement.
        db.execSQL("DELETE FROM datos WHERE nome = ?", new Object[]{s});
        cargardatos();
        db.close();

    }

    /**
     * Same delete as eliminarrexistro behind a Si/No dialog that only its buttons can dismiss.
     */
    private void eliminarrexistro2() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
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


                                File dbFile = new File(getActivity().getExternalFilesDir(null), "datos");
                                SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                                db.execSQL("DELETE FROM datos WHERE nome = ?", new Object[]{s});
                                cargardatos();
                                db.close();

                            }
                        });


        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Reopens the database, replaces csem with a six-column query, and builds the list from nome
     * alone; it needs Lista to be set, so it must run after the layout is inflated.
     */
    private void cargardatos() {
        final ArrayList<String> c = new ArrayList<String>();
        File dbFile = new File(getContext().getExternalFilesDir(null), "datos");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

        if (csem != null) {
            // Closing the old cursor first keeps repeated reloads from leaving earlier cursors
            // open.
            csem.close();
        }
        csem = db.query("datos", new String[]{"codigo", "nome",
                "direccion", "cod_catastro", "cod_poligono", "cod_parcela"}, null, null, null, null, null);


        if (csem != null) {
            int cids = csem.getColumnIndexOrThrow("nome");


            while (csem.moveToNext()) {
                // A null nome shows as the text "null" through String.valueOf.
                c.add(String.valueOf(csem.getString(cids)));

            }
        }


        ArrayAdapter<String> entradas = new ArrayAdapter<String>(
                getActivity(), R.layout.listado, R.id.textolistado, c);
        Lista.setAdapter(entradas);
        Lista.setSelection(0);

        // Only the connection is closed; the cursor stays in csem for the click handlers.
        if (db != null) {
            db.close();
        }
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }
}
