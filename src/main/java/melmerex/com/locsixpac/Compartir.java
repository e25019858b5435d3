/*
 * Fragment that lists the nome values of the datos table from the SQLite file in the app's
 * external files directory, keeping the cursor csem so list position i matches cursor row i. A tap
 * reads five columns of that row, joins them into one text message, and sends it with an
 * ACTION_SEND intent. There is no delete or long-press handling. Loading runs in onCreateView
 * without a try block, so a failure there is thrown to the caller.
 */
package melmerex.com.locsixpac;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

public class Compartir extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    private ListView Lista;

    /**
     * Query result shared by cargardatos, which fills it, and the click handler, which reads the
     * tapped row from it.
     */
    private Cursor csem;
    private Integer posicion;
    private String ddireccion;


    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;

    public Compartir() {
    }

    public static Compartir newInstance(String param1, String param2) {
        Compartir fragment = new Compartir();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

        // Must come before the click listener runs, since the handler reads from csem.
        cargardatos();


        Lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                         @Override
                                         public void onItemClick(AdapterView<?> av, View v, int pos,
                                                                 long id) {
                                             posicion = pos;
                                             // Items were added in cursor order, so the tapped
                                             // position selects the matching row.
                                             csem.moveToPosition(posicion);

                                             int cids = csem.getColumnIndexOrThrow("nome");
                                             int ciddireccion = csem.getColumnIndexOrThrow("direccion");
                                             int cidcatastro = csem.getColumnIndexOrThrow("cod_catastro");
                                             int cidpoligono = csem.getColumnIndexOrThrow("cod_poligono");
                                             int cidparcela = csem.getColumnIndexOrThrow("cod_parcela");


                                             // For nome "Finca A", cod_poligono "12" and
                                             // cod_parcela "34", the text is "Finca A", then lines
                                             // " URL: " plus direccion, " REFERENCIA CATASTRAL: "
                                             // plus cod_catastro, " POLIGONO: 12" and " PARCELA:
                                             // 34"; a null column is written as "null" by string
                                             // concatenation.
                                             ddireccion = (csem.getString(cids)) + "\n URL: " + (csem.getString(ciddireccion)) +
                                                     "\n REFERENCIA CATASTRAL: " + (csem.getString(cidcatastro)) + "\n POLIGONO: " + (csem.getString(cidpoligono)) + "\n PARCELA: " + (csem.getString(cidparcela));
                                             Intent share = new Intent();
                                             share.setAction(Intent.ACTION_SEND);
                                             share.putExtra(Intent.EXTRA_TEXT, ddireccion);
                                             share.setType("text/plain");
                                             // The intent is started directly rather than wrapped
                                             // in a chooser.
                                             startActivity(share);


                                         }
                                     }
        );

        return v;
    }


    /**
     * Reopens the database, creating the file if absent, replaces csem with a six-column query,
     * and rebuilds the adapter from nome alone.
     */
    private void cargardatos() {
        final ArrayList<String> c = new ArrayList<String>();
        File dbFile = new File(getActivity().getExternalFilesDir(null), "datos");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);


        if (csem != null) {
            // The old cursor is closed before being replaced so reloads do not leave it open.
            csem.close();
        }
        csem = db.query("datos", new String[]{"codigo", "nome",
                "direccion", "cod_catastro", "cod_poligono", "cod_parcela"}, null, null, null, null, null);


        if (csem != null) {
            int cids = csem.getColumnIndexOrThrow("nome");
            // These three lookups discard their results; the click handler looks the same columns
            // up again when it builds the message.
            csem.getColumnIndexOrThrow("cod_catastro");
            csem.getColumnIndexOrThrow("cod_poligono");
            csem.getColumnIndexOrThrow("cod_parcela");


            while (csem.moveToNext()) {
                // String.valueOf shows a null nome as the text "null".
                c.add(String.valueOf(csem.getString(cids)));

            }
        }


        ArrayAdapter<String> entradas = new ArrayAdapter<String>(
                getActivity(), R.layout.listado, R.id.textolistado, c);
        Lista.setAdapter(entradas);
        Lista.setSelection(0);

        // Only the connection is closed; csem stays open for the click handler.
        if (db != null) {
            db.close();
        }
    }

    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(Uri uri);
    }
}
