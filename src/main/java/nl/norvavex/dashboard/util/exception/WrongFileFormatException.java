package nl.norvavex.dashboard.util.exception;

/**
 * Thrown when a log file does not have the layout its type needs.
 */
public class WrongFileFormatException extends RuntimeException {

    public WrongFileFormatException(String message) {
        super(message);
    }
}
