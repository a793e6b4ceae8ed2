package com.belvenix.util;

import com.belvenix.datasource.DSField;
import com.belvenix.datasource.DataSource;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.invoke.MethodType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Value conversion and bean property access.
 */
public class DataTools {

    /**
     * Converts a value to the given type: null stays null and an instance of the type is returned
     * as is. Strings, numbers, Boolean, Character, dates and enums convert between each other;
     * anything else throws.
     */
    public static Object castValue(Object value, Class type) throws Exception {
        if (value == null) {
            return null;
        }
        // int.class becomes Integer.class, so the checks below need only wrapper classes.
        type = MethodType.methodType(type).wrap().returnType();
        // An instance of the type is returned itself, not copied.
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            // Enums give their name, not toString.
            return value instanceof Enum ? ((Enum) value).name() : value.toString();
        }
        if (Number.class.isAssignableFrom(type)) {
            BigDecimal number;
            if (value instanceof Number) {
                // Through toString, so a Double keeps its decimal text: 0.1 stays 0.1. NaN and
                // Infinity throw.
                number = new BigDecimal(value.toString());
            } else if (value instanceof Date) {
                // A Date becomes its epoch milliseconds.
                number = BigDecimal.valueOf(((Date) value).getTime());
            } else {
                // Text is trimmed: " 12 " gives 12, and "abc" throws NumberFormatException.
                number = new BigDecimal(value.toString().trim());
            }
            if (type == Integer.class) {
                // Exact conversions throw ArithmeticException on a fraction or overflow: 1.0 gives
                // 1, while 1.5 or 3000000000 throws.
                return number.intValueExact();
            } else if (type == Long.class) {
                return number.longValueExact();
            } else if (type == Short.class) {
                return number.shortValueExact();
            } else if (type == Byte.class) {
                return number.byteValueExact();
            } else if (type == Double.class) {
                // Double and Float round instead of throwing.
                return number.doubleValue();
            } else if (type == Float.class) {
                return number.floatValue();
            } else if (type == BigDecimal.class) {
                return number;
            } else if (type == BigInteger.class) {
                // Any other Number type falls through to the throw below.
                return number.toBigIntegerExact();
            }
        } else if (type == Boolean.class) {
            if (value instanceof Number) {
                // Any nonzero number is true, 0.5 included.
                return ((Number) value).doubleValue() != 0;
            }
            // Only "true" or "false" in any case; "yes" or " true" falls through and throws.
            if ("true".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
                return Boolean.valueOf(value.toString());
            }
        } else if (type == Character.class) {
            // Exactly one character: 7 gives '7', and "" or "ab" throws.
            if (value.toString().length() == 1) {
                return value.toString().charAt(0);
            }
        } else if (Date.class.isAssignableFrom(type)) {
            // A number is epoch milliseconds; a fraction is dropped by longValue.
            long millis = value instanceof Date ? ((Date) value).getTime()
                    : value instanceof Number ? ((Number) value).longValue() : parseDate(value.toString().trim());
            // Any other Date subclass falls through to the throw below.
            if (type == java.sql.Date.class) {
                return new java.sql.Date(millis);
            } else if (type == Time.class) {
                return new Time(millis);
            } else if (type == Timestamp.class) {
                return new Timestamp(millis);
            } else if (type == Date.class) {
                return new Date(millis);
            }
        } else if (type.isEnum()) {
            if (value instanceof Number) {
                // A number is an ordinal: 1.9 reads as 1, and one out of range throws.
                return type.getEnumConstants()[((Number) value).intValue()];
            }
            // Otherwise the exact, case-sensitive constant name; an unknown name throws
            // IllegalArgumentException.
            return Enum.valueOf(type, value.toString());
        }
        throw new Exception("Can not cast " + value.getClass().getName() + " value '" + value + "' to " + type.getName() + ".");
    }

    /**
     * Milliseconds of an ISO date ("2024-05-01") or date-time, read in the local time zone unless
     * it names an offset.
     */
    private static long parseDate(String text) {
        // Text of at most 10 characters is a plain date, taken at local midnight; anything longer
        // must be an ISO date-time.
        if (text.length() <= 10) {
            return LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        TemporalAccessor dateTime = DateTimeFormatter.ISO_DATE_TIME.parse(text);
        // An offset such as a trailing Z or +02:00 fixes the instant; otherwise the system zone
        // does.
        if (dateTime.isSupported(ChronoField.OFFSET_SECONDS)) {
            return Instant.from(dateTime).toEpochMilli();
        }
        return LocalDateTime.from(dateTime).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static PropertyDescriptor getPropertyDescriptor(Class beanClass, String propertyName) throws Exception {
        // This lookup also finds "class", unlike getProperties(Object), which stops at Object.
        for (PropertyDescriptor descriptor : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
            if (descriptor.getName().equals(propertyName)) {
                return descriptor;
            }
        }
        return null;
    }

    /**
     * The type of a bean property; a dotted path ("customer.name") is followed through the
     * property types.
     */
    public static Class getPropertyType(Class beanClass, String propertyName) throws Exception {
        Class type = beanClass;
        // Each step uses the declared type, so only properties of that declared class or interface
        // are found.
        for (String part : propertyName.split("\\.")) {
            PropertyDescriptor descriptor = getPropertyDescriptor(type, part);
            if (descriptor == null) {
                throw new Exception("Class " + type.getName() + " has no property '" + part + "'.");
            }
            type = descriptor.getPropertyType();
        }
        return type;
    }

    public static boolean isTextType(Class type) {
        return type == String.class || type == Character.class || type == char.class;
    }

    public static boolean isNumberType(Class type) {
        // Primitive int, long, double and the like count as numbers; boolean, char and void do
        // not.
        return Number.class.isAssignableFrom(type) || (type.isPrimitive() && type != boolean.class && type != char.class && type != void.class);
    }

    /**
     * Every readable bean property but "class".
     */
    public static Map<String, Object> getProperties(Object bean) throws Exception {
        Map<String, Object> properties = new HashMap<String, Object>();
        for (PropertyDescriptor descriptor : Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors()) {
            // Write-only properties are skipped.
            if (descriptor.getReadMethod() != null) {
                properties.put(descriptor.getName(), descriptor.getReadMethod().invoke(bean));
            }
        }
        return properties;
    }

    /**
     * The named bean properties; a dotted path is followed, and reads null past a null or a
     * property that is not there.
     */
    public static Map<String, Object> getProperties(Object bean, List propertyNames) throws Exception {
        Map<String, Object> properties = new HashMap<String, Object>();
        for (Object propertyName : propertyNames) {
            Object value = bean;
            for (String part : propertyName.toString().split("\\.")) {
                // Each step uses the value's runtime class, unlike getPropertyType; a missing
                // property or getter gives null for the rest of the path.
                PropertyDescriptor descriptor = value == null ? null : getPropertyDescriptor(value.getClass(), part);
                value = descriptor == null || descriptor.getReadMethod() == null ? null : descriptor.getReadMethod().invoke(value);
            }
            // Keyed by the whole path as given.
            properties.put(propertyName.toString(), value);
        }
        return properties;
    }

    /**
     * Sets each key that names a writable bean property, the value cast to the property's type;
     * other keys are passed over.
     */
    public static void setProperties(Map values, Object bean) throws Exception {
        for (Object key : values.keySet()) {
            setProperty(bean, key.toString(), values.get(key));
        }
    }

    /**
     * Writes the value of a key that is a field of the data source to that field's bean property,
     * and of any other key to the bean property of its name.
     */
    public static void setProperties(Map values, Object bean, DataSource dataSource) throws Exception {
        for (Object key : values.keySet()) {
            DSField field = dataSource.getField(key.toString());
            // A field's bean property may be a dotted path, followed by setProperty.
            setProperty(bean, field != null ? field.getBeanPropertyName() : key.toString(), values.get(key));
        }
    }

    /**
     * A dotted path is followed, an embedded object being created where the path reads null.
     */
    private static void setProperty(Object bean, String propertyName, Object value) throws Exception {
        // "customer.address.city" gives "customer" and "address.city".
        String[] path = propertyName.split("\\.", 2);
        PropertyDescriptor descriptor = getPropertyDescriptor(bean.getClass(), path[0]);
        // A missing or read-only first step drops the value without error, even for a nested path.
        if (descriptor == null || descriptor.getWriteMethod() == null) {
            return;
        }
        if (path.length == 1) {
            // A null for a primitive property makes invoke throw.
            descriptor.getWriteMethod().invoke(bean, castValue(value, descriptor.getPropertyType()));
            return;
        }
        // A nested step needs a getter as well as a setter.
        Object nested = descriptor.getReadMethod().invoke(bean);
        if (nested == null) {
            // The declared type needs an accessible no-argument constructor; an interface or
            // abstract type throws.
            nested = descriptor.getPropertyType().getDeclaredConstructor().newInstance();
            // Attached before the rest of the path is set, so it stays on the bean even when the
            // inner property is not found.
            descriptor.getWriteMethod().invoke(bean, nested);
        }
        setProperty(nested, path[1], value);
    }

    public static List buildList(Object... items) {
        // A modifiable copy, so callers may add to it, as getProperties does with recursedList.
        return new ArrayList(Arrays.asList(items));
    }

    public static Map buildMap(Object key, Object value) {
        Map map = new HashMap();
        map.put(key, value);
        return map;
    }

    /**
     * True when the list holds this very object; a null list holds nothing.
     */
    public static boolean containsByReference(List list, Object object) {
        if (list != null) {
            for (Object item : list) {
                // Identity, not equals: two equal beans are different entries.
                if (item == object) {
                    return true;
                }
            }
        }
        return false;
    }
}
