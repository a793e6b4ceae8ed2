package com.belvenix.datasource;

import java.util.HashMap;
import java.util.Map;

/**
 * One field of a data source, held as the map of its attributes.
 */
public class DSField {

    /**
     * Package-private so prepareField can set valueXPath.
     */
    final Map<String, Object> attributes;

    public DSField(Map attributes) {
        // Copied, so the config map and the field no longer share changes such as prepareField's
        // valueXPath. A null map throws.
        this.attributes = new HashMap<String, Object>(attributes);
    }

    public String getName() {
        return (String) get("name");
    }

    public Object get(String attributeName) {
        return attributes.get(attributeName);
    }

    /**
     * True for Boolean.TRUE or the string "true".
     */
    public boolean getBoolean(String attributeName) {
        Object value = get(attributeName);
        // Any other value, "TRUE" and "yes" included, reads false.
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    /**
     * The field's valueXPath with '/' read as '.', else its name.
     */
    public String getBeanPropertyName() {
        Object valueXPath = get("valueXPath");
        // "customer/name" gives "customer.name".
        return valueXPath != null ? valueXPath.toString().replace('/', '.') : getName();
    }
}
