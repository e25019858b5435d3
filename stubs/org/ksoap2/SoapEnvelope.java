/* Stand-in for the ksoap2 SOAP client (not served by the registry): a small SOAP 1.1 client with the members the app calls. */
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/** A SOAP 1.1 envelope: writes the request object as its body and reads the answer's body. */
public class SoapEnvelope {
    public static final int VER11 = 110;
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyOut;
    /** The answer's first result, or null when the answer holds none. */
    public Object bodyIn;

    public void write(OutputStream out) throws IOException, XmlPullParserException {
        SoapObject request = (SoapObject) bodyOut;
        XmlSerializer xml = XmlPullParserFactory.newInstance().newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("soap", ENV);
        xml.startTag(ENV, "Envelope").startTag(ENV, "Body");
        xml.setPrefix("n0", request.getNamespace());
        xml.startTag(request.getNamespace(), request.getName());
        for (Map.Entry<String, Object> property : request.getProperties().entrySet()) {
            // Each value is written as untyped text: String.valueOf gives "null" for null and
            // toString otherwise, where ksoap2 adds type attributes and nests SoapObject values.
            xml.startTag("", property.getKey()).text(String.valueOf(property.getValue())).endTag("", property.getKey());
        }
        xml.endTag(request.getNamespace(), request.getName());
        xml.endTag(ENV, "Body").endTag(ENV, "Envelope");
        xml.endDocument();
    }

    /** Reads the answer's body: a Fault throws, else the first child of the response element is the result. */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(in, null);
        int depth = -1;
        String fault = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName().substring(parser.getName().indexOf(':') + 1);
            if (name.equals("Body")) {
                depth = parser.getDepth();
            } else if (name.equals("Fault") && parser.getDepth() == depth + 1) {
                fault = "SOAP fault";
            } else if (fault != null && name.equals("faultstring")) {
                fault = parser.nextText();
            } else if (fault == null && depth >= 0 && parser.getDepth() == depth + 2) {
                // Only a text-only first result is read: a result with child elements makes
                // nextText throw, where ksoap2 builds a SoapObject.
                bodyIn = new SoapPrimitive(parser.nextText());
                return;
            }
        }
        if (fault != null) {
            // A fault surfaces as a plain IOException holding its faultstring, unlike ksoap2's
            // SoapFault, which also keeps the fault code and detail.
            throw new IOException(fault);
        }
    }
}
