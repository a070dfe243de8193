package nl.norvavex.dashboard.util.Import;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Text shown in place of a raw value that equals the key.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface BinaryPropertyMapping {

    int key();

    String value();
}
