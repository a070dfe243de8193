package nl.norvavex.dashboard.util.Import;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes one value of a binary log: where it is read from and how it is shown.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BinaryProperty {

    int id();

    /**
     * Width of the value in bits; bits / 8 bytes are read.
     */
    int bits();

    /**
     * Position of the value in 16-bit words from the start of the chunk or file.
     */
    int index();

    String name();

    BinaryPropertyMapping[] mappings() default {};
}
