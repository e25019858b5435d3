/* Stand-in for the ksoap2 SOAP client (not served by the registry): a small SOAP 1.1 client with the members the app calls. */
package org.ksoap2.serialization;

/** A result element that holds only text. */
public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
