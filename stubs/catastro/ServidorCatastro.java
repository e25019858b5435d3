/*
 * Stand-in for the Spanish cadastre's web services at https://ovc.catastro.meh.es, which can't be
 * reached here: an HTTP server from the JDK on 127.0.0.1 that answers the app's three calls from
 * the parcels in parcelas.csv, and a URL handler that routes the app's https requests to it.
 */
package catastro;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServidorCatastro {
    /** The system property that holds the server's port: one server and one handler per JVM. */
    private static final String PORTO = "catastro.porto";
    private static final String NS = "http://www.catastro.meh.es/";
    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    /** Starts the server, once per JVM, and routes every https URL to it. */
    public static synchronized void arrancar() throws IOException {
        if (System.getProperty(PORTO) != null) {
            return;
        }
        List<String[]> parcelas = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ServidorCatastro.class.getResourceAsStream("parcelas.csv"), StandardCharsets.UTF_8))) {
            for (String linea; (linea = in.readLine()) != null; ) {
                if (!linea.startsWith("#") && !linea.isBlank()) {
                    parcelas.add(linea.split(",", -1));
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> responder(exchange, parcelas));
        server.start();
        System.setProperty(PORTO, String.valueOf(server.getAddress().getPort()));
        // The port is read at each connection, so the handler keeps working whichever class loader
        // installed it.
        URL.setURLStreamHandlerFactory(protocolo -> !protocolo.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty(PORTO)), u.getFile()).openConnection();
            }
        });
    }

    private static void responder(HttpExchange exchange, List<String[]> parcelas) throws IOException {
        Map<String, String> q = new HashMap<>();
        String consulta = exchange.getRequestURI().getRawQuery();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            String[] kv = par.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String ruta = exchange.getRequestURI().getPath();
        int estado = 200;
        String xml;
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                Map<String, String> soap = lerSoap(exchange);
                String[] p = porCoordenadas(parcelas, soap.get("SRS"), soap.get("CoorX"), soap.get("CoorY"));
                if (p == null) {
                    estado = 500;
                    xml = "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><soap:Fault><faultcode>soap:Server</faultcode>"
                            + "<faultstring>No hay ninguna parcela en esas coordenadas</faultstring></soap:Fault></soap:Body></soap:Envelope>";
                } else {
                    xml = "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body><Consulta_RCCOORResponse xmlns=\"" + NS + "\">"
                            + "<Consulta_RCCOORResult>" + p[0] + p[1] + "</Consulta_RCCOORResult></Consulta_RCCOORResponse></soap:Body></soap:Envelope>";
                }
            } else if (ruta.endsWith("/Consulta_RCCOOR")) {
                String[] p = porCoordenadas(parcelas, q.get("SRS"), q.get("Coordenada_X"), q.get("Coordenada_Y"));
                xml = p == null ? erro("consulta_coordenadas", "No hay ninguna parcela en esas coordenadas")
                        : "<consulta_coordenadas xmlns=\"" + NS + "\"><control><cucoor>1</cucoor><cuerr>0</cuerr></control><coordenadas><coord><pc>"
                        + "<pc1>" + p[0] + "</pc1><pc2>" + p[1] + "</pc2></pc><geo><xcen>" + q.get("Coordenada_X") + "</xcen><ycen>"
                        + q.get("Coordenada_Y") + "</ycen><srs>EPSG:4326</srs></geo></coord></coordenadas></consulta_coordenadas>";
            } else if (ruta.endsWith("/Consulta_DNPRC_Codigos")) {
                String[] p = porReferencia(parcelas, q.getOrDefault("RC", ""));
                xml = p == null ? erro("consulta_dnp", "La referencia catastral no existe")
                        : "<consulta_dnp xmlns=\"" + NS + "\"><control><cudnp>1</cudnp></control><bico><bi><idbi><rc><pc1>" + p[0]
                        + "</pc1><pc2>" + p[1] + "</pc2><car>" + p[6] + "</car><cc1>" + p[7] + "</cc1><cc2>" + p[8] + "</cc2></rc></idbi>"
                        + (p[9].isEmpty() ? "" : "<dt><locs><lors><lorus><cpp><cpo>" + p[9] + "</cpo><cpa>" + p[10] + "</cpa></cpp></lorus></lors></locs></dt>")
                        + "</bi></bico></consulta_dnp>";
            } else {
                estado = 404;
                xml = erro("error", "Servicio desconocido: " + ruta);
            }
        } catch (Exception e) {
            estado = 400;
            xml = erro("error", "Consulta no valida: " + e);
        }
        byte[] corpo = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(estado, corpo.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(corpo);
        }
    }

    /** The text of every element of the posted envelope, by its name without prefix. */
    private static Map<String, String> lerSoap(HttpExchange exchange) throws Exception {
        Map<String, String> valores = new HashMap<>();
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(exchange.getRequestBody(), "UTF-8");
        String nome = null;
        for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
            if (e == XmlPullParser.START_TAG) {
                nome = parser.getName().substring(parser.getName().indexOf(':') + 1);
            } else if (e == XmlPullParser.TEXT && nome != null) {
                valores.put(nome, parser.getText());
            } else {
                nome = null;
            }
        }
        return valores;
    }

    private static String[] porCoordenadas(List<String[]> parcelas, String srs, String x, String y) {
        // Any SRS other than EPSG:4326 throws here and becomes a 400 answer, unlike the real
        // cadastre service, which also accepts other reference systems.
        if (!"EPSG:4326".equals(srs)) {
            throw new IllegalArgumentException("SRS " + srs);
        }
        double lon = Double.parseDouble(x), lat = Double.parseDouble(y);
        for (String[] p : parcelas) {
            // A point matches the first CSV parcel whose longitude and latitude box contains it,
            // edges included, unlike the real service, which uses the parcels' actual outlines.
            if (lon >= Double.parseDouble(p[2]) && lon <= Double.parseDouble(p[3])
                    && lat >= Double.parseDouble(p[4]) && lat <= Double.parseDouble(p[5])) {
                return p;
            }
        }
        return null;
    }

    private static String[] porReferencia(List<String[]> parcelas, String rc) {
        for (String[] p : parcelas) {
            if (rc.equals(p[0] + p[1])) {
                return p;
            }
        }
        return null;
    }

    private static String erro(String raiz, String descricion) {
        return "<" + raiz + " xmlns=\"" + NS + "\"><control><cuerr>1</cuerr></control><lerr><err><cod>1</cod><des>"
                + descricion + "</des></err></lerr></" + raiz + ">";
    }
}
