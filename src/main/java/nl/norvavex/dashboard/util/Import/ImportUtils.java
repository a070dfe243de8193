/*
 * Helpers for the import: decoding big-endian bytes, storing the decoded number into a reflected
 * field, stripping file extensions, picking a random list entry and formatting a colour as a hex
 * code.
 */
package nl.norvavex.dashboard.util.Import;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Random;

import javafx.scene.paint.Color;

import org.apache.commons.io.FilenameUtils;

public class ImportUtils {

    private static final Random RANDOM = new Random();

    /**
     * Reads bits / 8 bytes big-endian, the most significant byte first.
     */
    public static long bytesToLong(byte[] bytes, int bits) {
        long value = 0;
        for (int i = 0; i < bits / 8; i++) {
            // Masking with 0xff keeps a byte such as 0xFF from sign-extending to -1; bytes 0x12
            // 0x34 read with 16 bits give 0x1234.
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * Sets a short, int, long or boolean field; a boolean is true for any non-zero value.
     */
    public static void setField(Field field, Object target, long value) throws IllegalAccessException {
        Class<?> type = field.getType();
        if (type == short.class) {
            // Narrowing casts keep only the low bits of the value.
            field.setShort(target, (short) value);
        } else if (type == int.class) {
            field.setInt(target, (int) value);
        } else if (type == boolean.class) {
            field.setBoolean(target, value != 0);
        } else {
            field.setLong(target, value);
        }
    }

    public static String plainFilename(String fileName) {
        return FilenameUtils.removeExtension(fileName);
    }

    public static <T> T getRandomItem(List<T> items) {
        // An empty list makes nextInt(0) throw IllegalArgumentException.
        return items.get(RANDOM.nextInt(items.size()));
    }

    public static String toRGBCode(Color color) {
        // Each channel is scaled to 0..255 and rounded: a channel of 0.502 gives 128, printed as
        // 80.
        return String.format("#%02X%02X%02X",
                (int) Math.round(color.getRed() * 255),
                (int) Math.round(color.getGreen() * 255),
                (int) Math.round(color.getBlue() * 255));
    }
}
