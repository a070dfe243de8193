package nl.norvavex.dashboard.service;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The responses provided by this class are for typical answers from JavaFX classes
 */
public class ResponseService {

    private final static Logger LOGGER = LogManager.getLogger(ResponseService.class);

    /**
     * Blocks until the alert is closed. A null header leaves only the content text in the dialog.
     */
    public static void openSimpleAlert(Alert.AlertType type, String title, String text, Stage primaryStage) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.initOwner(primaryStage);
        alert.setHeaderText(null);
        alert.setContentText(text);
        alert.showAndWait();
    }

    /**
     * The chooser offers only the single filter given.
     */
    public static FileChooser fileChooserFactory(FileChooser.ExtensionFilter extensionFilter, String title) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().add(extensionFilter);
        fileChooser.setTitle(title);
        return fileChooser;
    }

    /**
     * Visits the given URL in a web browser or shows an error alert.
     */
    public static void openWebsite(String url, Stage stage) {
        // On Linux the desktop call waits for the GTK lock that the JavaFX thread holds, so it runs
        // on a thread of its own and the alert goes back to the JavaFX thread.
        new Thread(() -> browse(url, stage)).start();
    }

    private static void browse(String url, Stage stage) {
        // A malformed URL raises URISyntaxException, and a browser that cannot be launched raises
        // IOException. Both show an alert first and are then logged.
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (URISyntaxException | IOException ex) {
            Platform.runLater(() -> openSimpleAlert(
                    Alert.AlertType.ERROR,
                    "Error opening a browser",
                    "Your default browser could not be found or opened to visit the website \"" + url + "\"",
                    stage));
            LOGGER.error("Browser could not be opened: " + ex.getMessage());
        }
    }

}
