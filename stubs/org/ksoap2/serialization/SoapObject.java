/* Stand-in for the ksoap2 SOAP client (not served by the registry): a small SOAP 1.1 client with the members the app calls. */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** A request element: its name and namespace, and its properties in the order they were added. */
public class SoapObject {
    private final String namespace;
    private final String name;
    /**
     * Adding a name twice replaces its value in its first place, whereas ksoap2 keeps both
     * properties.
     */
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.put(name, value);
        return this;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
