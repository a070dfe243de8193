/*
 * Starts the JavaFX dashboard. It loads the main window from FXML, hands the stage to its
 * controller, adds the dashboard stylesheet and icons, and shows a maximized window titled from
 * the user properties.
 */
package nl.norvavex.dashboard;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import nl.norvavex.dashboard.controller.MainWindowDocumentController;
import nl.norvavex.dashboard.service.UserProperties;

public class NorvavexDashboard extends Application {

    /**
     * Each size loads a matching resource, e.g. "64x64" loads "/icon/norvavex-logo_64x64.png", and
     * the platform picks the best fit per context.
     */
    private static final String[] APPLICATION_ICON_SIZES = {"128x128", "64x64", "48x48", "16x16", "32x32"};

    private final UserProperties properties = UserProperties.getInstance();

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader =
                new FXMLLoader(NorvavexDashboard.class.getResource("/fxml/MainWindowDocument.fxml"));

        Parent root = loader.load();

        // The controller exists only after load() has run, so this call must come after it.
        final MainWindowDocumentController mwDocController = loader.getController();

        mwDocController.setStage(stage);

        Scene rootScene = new Scene(root);
        rootScene.getStylesheets().add(NorvavexDashboard.class.getResource("/styles/dashboard.css")
                .toExternalForm());

        stage.setScene(rootScene);
        stage.setMaximized(true);
        for (String iconSize : APPLICATION_ICON_SIZES) {
            stage.getIcons().add(
                    new Image(NorvavexDashboard.class.getResourceAsStream("/icon/norvavex-logo_" + iconSize + ".png")));
        }
        // The properties are saved before exiting so the user's current settings are written out;
        // System.exit(0) then ends the JVM even if other non-daemon threads are still alive.
        stage.setOnCloseRequest(event -> {
            properties.persistCurrentProperties();
            Platform.exit();
            System.exit(0);
        });

        stage.setTitle(properties.getProperty("mainWindowTitle"));
        stage.show();

        // The stylesheet named in the "stylesheet" property replaces the platform default
        // user-agent stylesheet for the whole application.
        setUserAgentStylesheet(properties.getProperty("stylesheet"));
    }

    public static void main(String[] args) {
        launch(args);
    }

}
