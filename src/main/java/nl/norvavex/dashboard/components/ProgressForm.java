/*
 * Builds a modal utility window with a message label above a 300-wide progress bar.
 * activateProgressBar binds both to a task's progress and message so they follow its updates, and
 * callers show and hide the window through getDialogStage.
 */
package nl.norvavex.dashboard.components;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * A small window showing a task's progress and message.
 */
public class ProgressForm {

    private final Stage dialogStage = new Stage();
    private final ProgressBar progressBar = new ProgressBar();
    private final Label messageLabel = new Label();

    public ProgressForm() {
        dialogStage.initStyle(StageStyle.UTILITY);
        // While shown, the window blocks input to every other window of the application.
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        progressBar.setPrefWidth(300);
        VBox box = new VBox(10, messageLabel, progressBar);
        box.setPadding(new Insets(15));
        dialogStage.setScene(new Scene(box));
    }

    public void activateProgressBar(Task<?> task) {
        progressBar.progressProperty().bind(task.progressProperty());
        messageLabel.textProperty().bind(task.messageProperty());
    }

    public Stage getDialogStage() {
        return dialogStage;
    }
}
