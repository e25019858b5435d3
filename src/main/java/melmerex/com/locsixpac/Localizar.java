/*
 * Shows the SIGPAC map viewer in a WebView, centred either on a URL passed as the first argument
 * or on the device's GPS fix, and looks up cadastral data for that point. Without a URL,
 * onCreateView starts writeSignalGPS, whose background thread waits for a fix on its own looper; a
 * fix, or cancelling the progress dialog, sends a message to handler. handleMessage stops the
 * updates, loads the viewer URL for the coordinates and queues work on AsyncTask's serial
 * executor: two HTTP GET lookups whose XML is saved to files and parsed into mEntity, then a SOAP
 * lookup into codigocatastro. The floating button shows a loaded interstitial ad and opens a
 * dialog that saves a name, the current URL and these codes into the SQLite file datos.
 */
package melmerex.com.locsixpac;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.motion.utils.Oscillator;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Fragment whose run() is the body of the GPS wait thread started by writeSignalGPS; fields such
 * as currentLocation, contador, mEntity and pd are written from that thread, the AsyncTask threads
 * and the main thread.
 */
public class Localizar extends Fragment implements Runnable {

    /**
     * Argument keys; newInstance stores param1, a URL that onCreateView loads instead of waiting
     * for GPS, and param2, which onCreate copies into mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    /**
     * Request code that onRequestPermissionsResult matches to start the GPS wait.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private TextView texto, txtcatastro, txtpoligono;
    private FrameLayout menuinferior;
    /**
     * contador is 0 until the first fix arrives and is then set to 1, which stops the 30 second
     * timeout dialog; result counts how often isGPSEnable has opened the location settings, so it
     * happens at most once per fragment instance.
     */
    private Integer contador = 0, result = 0;
    private XmlPullParserFactory xmlPullParserFactory, xmlPullParserFactoryCompleto;
    Location mLocation,currentLocation = null;
    Entity mEntity;
    private Dialog pdavisos;
    LocationManager mLocationManager;
    MyLocationListener mLocationListener;
    /**
     * comprobarurbano is "1" or "0" as set in handleMessage and chooses which INSERT the save
     * dialog runs; urldocatastro is pc1 followed by pc2 and is sent as RC in the second lookup;
     * codigocatastro holds the SOAP answer.
     */
    private String codigocatastro, estado = "nuevo", Direccion,comprobarurbano="0",urldocatastro;
    private Catastro catastro = null;
    private EditText txtnome, txturl;
    private WebView webView;
    /**
     * Longitude and latitude of the last fix, set in handleMessage and read by both downloads and
     * by the SOAP request.
     */
    private Double outlat, outlong;
    private String pageURL;
    /**
     * Current progress dialog; writeSignalGPS, the page-load callbacks and the GPS timeout each
     * replace it, and every dismiss acts on whichever dialog was stored last.
     */
    private ProgressDialog pd;
    private AlertDialog dialog;
    /**
     * Null until an ad has loaded and again once it has been shown, so each loaded ad is shown at
     * most once.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * Created here so handleMessage and both XML parsers can write its fields without a null
     * check.
     */
    public Localizar() {
        mEntity = new Entity();

    }


    /**
     * A non-null param1 makes onCreateView load that URL directly and skip the GPS lookup
     * entirely.
     */
    public static Localizar newInstance(String param1, String param2) {
        Localizar fragment = new Localizar();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read here, before onCreateView runs and checks mParam1.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.content_main, container, false);

        // permitAll lifts the main thread's checks, such as NetworkOnMainThreadException. The HTTP
        // downloads that handleMessage starts run on a background thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);


        //Ads

        MobileAds.initialize(getContext().getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(@NonNull InitializationStatus initializationStatus) {

            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();

        // Loads one interstitial with the application context; onAdLoaded keeps it in
        // mInterstitialAd and onAdFailedToLoad clears it, and this happens again on every view
        // creation.
        InterstitialAd.load(getContext().getApplicationContext(),"ca-app-pub-0000000000000000/0000000000", adRequest, new InterstitialAdLoadCallback() {


            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until
                // an ad is loaded.

                mInterstitialAd = interstitialAd;
                Log.i(Oscillator.TAG, "onAdLoaded");

                // Installed as soon as the ad loads so that its shown event can clear
                // mInterstitialAd.
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        Log.d("TAG", "The ad was dismissed.");
                    }


                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        mInterstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });


            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                Log.i(Oscillator.TAG, loadAdError.getMessage());
                // With no ad stored, the floating button only opens the save dialog.
                mInterstitialAd = null;

            }
        });



        txtcatastro = rootView.findViewById(R.id.txtcatastro);
        txtpoligono = rootView.findViewById(R.id.txtpoligono);

        menuinferior = rootView.findViewById(R.id.menuinferior);
        menuinferior.setVisibility(View.VISIBLE);


        webView = rootView.findViewById(R.id.webView);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        // JavaScript, DOM storage and databases are enabled for the viewer page; LOAD_NO_CACHE
        // makes every load fetch the page again, the page sees a desktop Firefox user agent, and
        // it is first drawn at 300 percent.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0");
        webView.setInitialScale(300);
        webView.setWebViewClient(new WebViewClient() {

            // Each page start swaps the previous progress dialog for a loading one; if pd is still
            // null, as when the first page comes from mParam1, the exception from dismiss is
            // swallowed and no dialog appears.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    pd.dismiss();
                    pd = ProgressDialog.show(getContext(), getResources().getString(R.string.titulocargandosixpac),
                            getResources().getString(R.string.cargandosixpac), true, true);
                } catch (Exception ex) {

                }


            }

            // Closes the loading dialog when the page finishes; a null pd is ignored by the catch.
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    pd.dismiss();
                } catch (Exception ex) {
                }
            }
        });


        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ready ad is shown over the activity, and the save dialog below opens whether
                // or not an ad was shown.
                if (mInterstitialAd != null) {

                    mInterstitialAd.show(getActivity());
                } else {
                    Log.d("TAG", "The interstitial ad wasn't ready yet.");
                }

                dialogoGardar().show();


            }
        });

       // With a URL argument the page loads at once; otherwise GPS is checked, location permission
       // is requested if needed, and the wait for a fix begins.
       if (mParam1!=null){
           webView.loadUrl(mParam1);
       }else {
           // Reset so the 30 second timer treats this as a fresh wait with no fix yet.
           contador = 0;
           isGPSEnable();
           // Without either location permission the user is asked first; the wait starts in
           // onRequestPermissionsResult once it is granted.
           if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
               requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
           } else {
               writeSignalGPS();
           }
           // pageURL holds only what an earlier fix set; the fix now being awaited loads its own
           // URL later in handleMessage.
           webView.loadUrl(pageURL);
       }


        return rootView;
    }



    /**
     * Builds the save dialog with the name field and a URL field prefilled from the WebView's
     * current page; builder.show() displays it, stores it in dialog and the same instance is
     * returned.
     */
    public AlertDialog dialogoGardar(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View mView = getActivity().getLayoutInflater().inflate(R.layout.dialogo_gardar, null);


        builder.setView(mView);
        txtnome = mView.findViewById(R.id.txtnome);
        txturl = mView.findViewById(R.id.txturl);
        txturl.setText(webView.getUrl());
        Button crear_boton = mView.findViewById(R.id.crear_boton);
        crear_boton.setOnClickListener(new View.OnClickListener() {
            @Override


            public void onClick(View v) {

                // The database file datos lives in the app's external files directory;
                // openOrCreateDatabase creates only the file, so the datos table with columns
                // nome, direccion, cod_catastro, cod_poligono and cod_parcela must already exist
                // or execSQL throws.
                SQLiteDatabase bd = SQLiteDatabase.openOrCreateDatabase(new File(getActivity().getExternalFilesDir(null), "datos"),null);

                // "1" is set only by handleMessage after a lookup whose cpo was longer than 5
                // characters. In that case the SOAP code plus cpo and cpa are stored; the code is
                // NULL while the SOAP lookup has not answered or has failed.
                if(comprobarurbano.equals("1")){
                    bd.execSQL("INSERT INTO datos (nome, direccion,cod_catastro,cod_poligono,cod_parcela) VALUES (?, ?, ?, ?, ?)",
                            new Object[]{txtnome.getText().toString(), txturl.getText().toString(), codigocatastro,
                                    mEntity.cpo, mEntity.cpa});


                }else {
                    // Otherwise the reference text shown in txtcatastro is stored in cod_catastro
                    // and the polygon and parcel columns get empty strings.
                    bd.execSQL("INSERT INTO datos (nome, direccion,cod_catastro,cod_poligono,cod_parcela) VALUES (?, ?, ?, '', '')",
                            new Object[]{txtnome.getText().toString(), txturl.getText().toString(), txtcatastro.getText().toString()});

                }


                // dialog points at the dialog built by the latest dialogoGardar call, which is the
                // one whose button was pressed.
                dialog.cancel();

                dialog.dismiss();

                    if (bd != null) {
                    bd.close();
                }



            }
        });

        dialog = builder.show();
        return dialog;
    }



    /**
     * Called on the GPS wait thread; handleMessage reads the value afterwards on handler's thread.
     */
    private void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }


    /**
     * Shows a cancellable progress dialog and starts run() on a new thread; cancelling the dialog
     * sends the same message a fix would, so handleMessage stops the updates and loads nothing
     * while no fix has been stored.
     */
    private void writeSignalGPS() {
        DialogInterface.OnCancelListener timeoutdialog = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                handler.sendEmptyMessage(0);
            }
        };


        pd = ProgressDialog.show(getContext(), getResources().getString(R.string.gpslocalizando),
                getResources().getString(R.string.buscandosinalgps), true, true, timeoutdialog);

        Thread thread = new Thread(this);
        thread.start();

    }

    /**
     * Runs on the thread from writeSignalGPS; Looper.prepare gives it a message queue, so
     * requestLocationUpdates and the CountDownTimer deliver their callbacks on this thread rather
     * than the main one.
     */
    @Override
    public void run() {
        mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Looper.prepare();
            mLocationListener = new MyLocationListener();
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Without either location permission the thread ends here without listening for
                // updates.
                return;
            }
            // minTime is 10000 ms and minDistance 2 metres; the first fix reaches handleMessage,
            // which removes these updates again.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000l, 2, mLocationListener);

            // Replaces the progress dialog if no fix arrives within 30 seconds
            new CountDownTimer(30000, 1000) {
                @Override
                public void onFinish() {

                    // contador is still 0 only when no fix has arrived in the 30 seconds.
                    if (contador == 0) {
                        try {
                            pd.dismiss();
                            pd = ProgressDialog.show(getActivity(), getResources().getString(R.string.gpstardamoito),
                                    getResources().getString(R.string.gpstardamoito), true, true);
                        } catch (Exception ex) {

                        }
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            }.start();



            // loop() blocks this thread, serving location callbacks and the timer, until its
            // looper is quit; the three lines below run only after that.
            Looper.loop();
            contador = 1;
            pd.dismiss();
            Looper.myLooper().quit();

        } else {
            // The dialog's view belongs to the main thread, so it is changed there.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pd.setMessage("Activar GPS");
                    pd.dismiss();
                }
            });
        }


    }

    /**
     * Callbacks arrive on the wait thread's looper; a non-null fix is stored and announced to
     * handler, while provider and status changes are ignored.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            if (location != null) {

                // Set before signalling so the timeout no longer replaces the dialog once a fix
                // exists.
                contador = 1;
                setCurrentLocation(location);
                handler.sendEmptyMessage(0);

            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    /**
     * Both buttons have empty handlers, so pressing either one only closes the dialog.
     */
    public AlertDialog createSimpleDialog(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Titulo")
                .setMessage("El Mensaje para el usuario")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    /**
     * Only the fine location permission is requested; a grant starts the GPS wait, while a denial,
     * or a cancelled request with empty results, leaves the fragment without a fix.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    writeSignalGPS();
                }
                return;
            }
        }
    }

    /**
     * Opens the system location settings when the GPS provider is off, at most once per instance
     * through result; it does not wait for the user to come back before the permission check and
     * GPS wait continue.
     */
    public void isGPSEnable() {
        LocationManager service = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled&&result==0) {

            startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            result++;

        }

    }


//inicio do catastro


        private Handler handler = new Handler() {
        // handler is built with the no-argument constructor while the fragment is created, so
        // messages run on that thread's looper; handleMessage treats every message alike, whether
        // it came from a fix or from cancelling the GPS dialog.
        @SuppressLint("WrongConstant")
        @Override
        public void handleMessage(Message msg) {
            try {

                pd.dismiss();


            } catch (Exception ex) {
            }

           Context context = getActivity();
            // Without location permission the message is dropped: no updates are removed and no
            // lookup starts.
            if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {


                return;
            }

            // Stopping the updates first means no later fix sends another message, so one fix
            // starts one round of lookups.
            mLocationManager.removeUpdates(mLocationListener);
            if (currentLocation != null) {
                outlat = currentLocation.getLatitude();
                outlong = currentLocation.getLongitude();


                // Longitude goes into x and latitude into y, in degrees as srid=4326: a fix at
                // latitude 42.5 and longitude -8.1 gives x=-8.1&y=42.5.
                String posicionxy = outlong+"&y="+outlat;

                pageURL = "https://sigpac.mapa.gob.es/fega/visor/#&visible=Ortofotos;Topogr\u00e1fio-IGN&x="+posicionxy+"&level=19&srid=4326";


                Log.d("tag", pageURL);
                webView.loadUrl(pageURL);

                // Cleared before each lookup so a failed download leaves empty strings rather than
                // the previous point's values; to and body are not cleared.
                mEntity.pc1 = "";
                mEntity.pc2 = "";
                mEntity.car = "";
                mEntity.cc1 = "";
                mEntity.cc2 = "";
                mEntity.cpo = "";
                mEntity.cpa = "";

                // Both downloads run on AsyncTask's serial executor, off the main thread, and hand
                // their results to the views back on it.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                // A failure in the first download is swallowed so the rest of the chain still runs
                // with whatever pc1 and pc2 hold.
                try {

                    DescargarCatastro();

                } catch (Exception ex) {
                }
                // Built after the first download, pc1 then pc2: pc1 "1234567" and pc2 "AB1234"
                // give "1234567AB1234", and if neither was parsed the result is an empty string.
                urldocatastro=mEntity.pc1+mEntity.pc2;


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        txtcatastro.setText(urldocatastro);
                    }
                });

                // Must come after the line that sets urldocatastro, because this request sends it
                // as RC.
                try{
                    DescargarDatosCompletosCatastro();

                } catch (Exception ex) {
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                try{
                    // A cpo longer than 5 characters shows polygon and parcel and sets
                    // comprobarurbano to "1"; a shorter one, such as the empty string left by a
                    // failed lookup, clears the text and sets "0".
                    if(mEntity.cpo.length()>5){
                        txtpoligono.setText("Pol: "+mEntity.cpo+"  Par: "+mEntity.cpa);
                        comprobarurbano="1";
                    }else{
                        txtpoligono.setText("");
                        comprobarurbano="0";
                    }

                } catch (Exception ex) {
                }
                    }
                });
                    }
                });

                // The SOAP lookup runs after them on the same executor and keeps its code for the
                // save dialog.
                catastro = new Catastro();
                catastro.execute();


            }

        }
    };

    /**
     * Holds values parsed from the two XML answers; a field whose tag is absent keeps its previous
     * value or the empty string set in handleMessage.
     */
    public class Entity{
        public String to;
        public String pc1;
        public String pc2;
        public String body;

        public String car;
        public String cc1;
        public String cc2;
        public String cp;
        public String cpo;
        public String cpa;

    }

    /**
     * SOAP lookup by coordinates: doInBackground sends SRS, CoorX as longitude and CoorY as
     * latitude, keeps the response text in codigocatastro, and onPostExecute reports it or "Error"
     * in a toast on the main thread.
     */
    private class Catastro extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            final String METHOD_NAME = "Consulta_RCCOOR";
            final String SOAP_ACTION = "POST /ovcservweb/OVCSWLocalizacionRC/OVCCoordenadas.asmx HTTP/1.1";
            final String URL = "https://ovc.catastro.meh.es/ovcservweb/OVCSWLocalizacionRC/OVCCoordenadas.asmX/Consulta_RCCOOR";
            SoapObject request = new SoapObject(SOAP_ACTION, METHOD_NAME);
            request.addProperty("SRS", "EPSG:4326");
            request.addProperty("CoorX", String.valueOf(outlong));
            request.addProperty("CoorY", String.valueOf(outlat));
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            HttpTransportSE transportSE = new HttpTransportSE(URL);

            try {
                transportSE.call(URL, envelope);
                // A response that is not a SoapPrimitive throws ClassCastException, caught below
                // like a transport failure, so doInBackground returns false and codigocatastro
                // keeps its old value.
                SoapPrimitive resultado = (SoapPrimitive) envelope.getResponse();
                codigocatastro = resultado.toString();
            } catch (Exception e) {
                Log.i("Error: ", e.getMessage());
                e.printStackTrace();

                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (!success) {
                Toast toast = Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG);
                toast.show();
            } else {
                Toast toast = Toast.makeText(getActivity(), "El resultado es: " + codigocatastro, Toast.LENGTH_LONG);
                toast.show();

            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute when the task is cancelled.
            Toast toast = Toast.makeText(getActivity(), "Error", Toast.LENGTH_LONG);
            toast.show();
        }
    }


    private void DescargarCatastro() {
        // GET with longitude in Coordenada_X and latitude in Coordenada_Y; the body is written to
        // the file catastro in external files and then parsed into to, pc1, pc2 and body.
        try {

            URL url = new URL("https://ovc.catastro.meh.es/ovcservweb/OVCSWLocalizacionRC/OVCCoordenadas.asmX/Consulta_RCCOOR?SRS=EPSG:4326&Coordenada_X="+outlong+"&Coordenada_Y="+outlat);

            HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
            conexion.setRequestMethod("GET");
            conexion.connect();

            //recuperamos los datos XML
            InputStream stream = null;
            if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream = conexion.getInputStream();
            }
            //creamos un fichero para almacenar el XML
            File file = new File(getActivity().getExternalFilesDir(null), "catastro");
            try {
                // The previous response file is removed before the new body is written.
                file.delete();
            } catch (Exception ex) {
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                int read;
                byte[] buffer = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1 at the end of the body.
                while ((read = stream.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
            }

            // The file is already complete and closed by the try-with-resources block before
            // parsing reads it.
            conexion.disconnect();
            leerxmlcatastro();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void leerxmlcatastro() {

        // A fresh parser that is not namespace aware reads the saved file, so tags are matched by
        // their plain names; the null encoding lets the parser detect it from the document.
        try {
            File file = new File(getActivity().getExternalFilesDir(null), "catastro");
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
            xmlPullParserFactory.setNamespaceAware(false);
            XmlPullParser parser = xmlPullParserFactory.newPullParser();
            try (FileInputStream entrada = new FileInputStream(file)) {
                parser.setInput(entrada, null);

                getLoadedXmlValues(parser);
            }


        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every event up to END_DOCUMENT; on a start tag named to, pc1, pc2 or body, nextText
     * reads its text into mEntity, so a repeated tag keeps its last value, and an element holding
     * child tags makes nextText throw, ending the parse.
     */
    private String getLoadedXmlValues(XmlPullParser parser) throws XmlPullParserException, IOException {


        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("to")) {
                    mEntity.to = parser.nextText();
                } else if (name.equals("pc1")) {
                    mEntity.pc1 = parser.nextText();


                } else if (name.equals("pc2")) {
                    mEntity.pc2 = parser.nextText();

                } else if (name.equals("body")) {
                    mEntity.body = parser.nextText();
                }

            }

            eventType = parser.next();


        }

        // Joins the four values with commas, for example "null, 1234567, AB1234, null" when to and
        // body were never set.
        return "" + mEntity.to + ", " + mEntity.pc1 + ", " + mEntity.pc2 + ", " + mEntity.body;
    }






//inicio do catastro completo

    private void DescargarDatosCompletosCatastro() {
        try {

            // Second GET, by reference: RC carries urldocatastro and the province and municipality
            // codes are left empty; the XML goes to the file catastrocompleto and is parsed into
            // to, car, cc1, cc2, cpo and cpa, and an empty urldocatastro still sends the request
            // with RC empty.
            URL url = new URL("https://ovc.catastro.meh.es/ovcservweb/OVCSWLocalizacionRC/OVCCallejeroCodigos.asmx/Consulta_DNPRC_Codigos?CodigoProvincia=&CodigoMunicipio=&CodigoMunicipioINE=&RC="+urldocatastro);
            HttpURLConnection conexion = (HttpURLConnection) url.openConnection();
            conexion.setRequestMethod("GET");
            conexion.connect();

            //recuperamos los datos XML
            InputStream stream = null;
            if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK) {
                stream = conexion.getInputStream();
            }
            //creamos un fichero para almacenar el XML
            File file = new File(getActivity().getExternalFilesDir(null), "catastrocompleto");
            try {
                file.delete();
            } catch (Exception ex) {
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                int read;
                byte[] buffer = new byte[1024];
                while ((read = stream.read(buffer)) > 0) {
                    fos.write(buffer, 0, read);
                }
            }

            conexion.disconnect();
            leerxmlcatastrocompleto();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void leerxmlcatastrocompleto() {

        // Same parser setup as leerxmlcatastro, with its own factory and the file
        // catastrocompleto.
        try {
            File file = new File(getActivity().getExternalFilesDir(null), "catastrocompleto");
            xmlPullParserFactoryCompleto = XmlPullParserFactory.newInstance();
            xmlPullParserFactoryCompleto.setNamespaceAware(false);
            XmlPullParser parser = xmlPullParserFactoryCompleto.newPullParser();
            try (FileInputStream entrada = new FileInputStream(file)) {
                parser.setInput(entrada, null);

                getLoadedXmlValuesCompletos(parser);
            }


        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches to, car, cc1, cc2, cpo and cpa the same way; a tag missing from the answer leaves
     * the value set before, which is the empty string from handleMessage for all but to.
     */
    private String getLoadedXmlValuesCompletos(XmlPullParser parser) throws XmlPullParserException, IOException {


        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("to")) {
                    mEntity.to = parser.nextText();
                } else if (name.equals("car")) {
                    mEntity.car = parser.nextText();


                } else if (name.equals("cc1")) {
                    mEntity.cc1 = parser.nextText();

                } else if (name.equals("cc2")) {
                    mEntity.cc2 = parser.nextText();
                } else if (name.equals("cpo")) {
                    mEntity.cpo = parser.nextText();
                } else if (name.equals("cpa")) {
                    mEntity.cpa = parser.nextText();
                }

            }

            eventType = parser.next();


        }

        return "" + mEntity.car + ", " + mEntity.cc1 + ", " + mEntity.cc2 + ", "+ mEntity.cpo + ", " + mEntity.cpa ;
    }




    // Spherical Mercator projection onto a 2^20 unit wide world
    private String pasargps(double lat, double lon){
        // escala is 2^20, so longitude -180 to 180 maps to x from 0 to 1048576; at latitude 0 and
        // longitude 0 both x and y come out as 524288, giving "524288.0&y=524288.0", and y grows
        // with latitude.
        double escala = 1048576;
        double y = escala / (2 * Math.PI) * (Math.log(Math.tan(lat * Math.PI / 180 / 2 + Math.PI / 4)) + Math.PI);
        double x = (lon * Math.PI / 180 + Math.PI) * escala / (2 * Math.PI);

        String convertidorgps= String.valueOf(x) + "&y=" + String.valueOf(y);
        return convertidorgps;

    }

//fin do catastro completo

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
