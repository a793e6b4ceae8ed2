package com.belvenix.base;

import java.util.LinkedHashMap;
import java.util.Map;

public class Reflection {

    public static Class classForName(String className) throws ClassNotFoundException {
        // Resolves through this class's own loader, not the thread's context loader that Config
        // uses.
        return Class.forName(className);
    }

    /**
     * The constants of an enum in declaration order, keyed by name or by ordinal, each valued by
     * its name.
     */
    public static Map<Object, String> getEnumValues(Class enumClass, boolean byOrdinal) {
        Map<Object, String> values = new LinkedHashMap<Object, String>();
        // enumClass must be an enum; getEnumConstants gives null otherwise and the loop throws.
        for (Object constant : enumClass.getEnumConstants()) {
            Enum e = (Enum) constant;
            // With byOrdinal the keys are Integer ordinals, 0 for the first constant.
            values.put(byOrdinal ? (Object) e.ordinal() : e.name(), e.name());
        }
        return values;
    }
}
