/*
 * Reads a field by name through reflection and returns its display text, using the mapping texts
 * of its BinaryProperty annotation when one matches.
 */
package nl.norvavex.dashboard.util.Import;

import java.lang.reflect.Field;

public class BinaryPropertyUtils {

    /**
     * The value of the named field as text, or the text of the mapping whose key equals the value.
     */
    public static String mappedValue(Object source, String fieldName) {
        try {
            // Only fields declared on the object's own class are found, not inherited ones.
            Field field = source.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(source);
            BinaryProperty propInfo = field.getAnnotation(BinaryProperty.class);
            if (propInfo != null && value instanceof Number) {
                for (BinaryPropertyMapping mapping : propInfo.mappings()) {
                    // Keys are compared as long, so a short field holding 3 matches a mapping with
                    // key 3.
                    if (mapping.key() == ((Number) value).longValue()) {
                        return mapping.value();
                    }
                }
            }
            // A null field value gives the text "null".
            return String.valueOf(value);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            throw new IllegalArgumentException("No readable field " + fieldName + " in " + source.getClass(), ex);
        }
    }
}
