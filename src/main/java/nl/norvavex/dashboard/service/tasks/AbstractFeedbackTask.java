package nl.norvavex.dashboard.service.tasks;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.stage.WindowEvent;

import nl.norvavex.dashboard.components.ProgressForm;
import nl.norvavex.dashboard.service.ResponseService;

/**
 * Abstract implementation of Task to genericize loading tasks which has one or few progress bars.
 *
 * @param <E> corresponds to the return type of the task's successful operation
 */
public abstract class AbstractFeedbackTask<E> extends Task<E> {

    /**
     * The dialog exists before the constructor body runs, so it can be bound to this task and
     * shown at once.
     */
    private final ProgressForm progressForm = new ProgressForm();

    /**
     * Constructs all important GUI parts for a task loading and starts the task.
     */
    public AbstractFeedbackTask() {
        // no manual closing of the progress dialog
        progressForm.activateProgressBar(this);
        progressForm.getDialogStage().show();
        // Consuming the close request keeps the dialog open until closeProgressForm runs on
        // success, failure or cancellation.
        progressForm.getDialogStage().setOnCloseRequest((WindowEvent event) -> {
            event.consume();
        });

        // Task handlers run on the JavaFX application thread, so they can close the dialog and
        // open alerts directly.
        this.setOnFailed(t -> {
            closeProgressForm();
            t.getSource().getException().printStackTrace();
            ResponseService.openSimpleAlert(Alert.AlertType.ERROR, "Error occured",
                    "An error occured during the operation: " + t.getSource().getException().getMessage(), null);
        });
        this.setOnCancelled(t -> {
            closeProgressForm();
            ResponseService.openSimpleAlert(Alert.AlertType.INFORMATION, "Task cancelled",
                    "The running task was cancelled by someone.", null);
        });

        // The task starts right after the code that constructs it on the JavaFX thread, so the
        // subclass has set its fields first; callers never start it themselves.
        Platform.runLater(this::go);
    }

    /**
     * Starts the task.
     */
    private final void go() {
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Closes the progress form.
     */
    private final void closeProgressForm() {
        progressForm.getDialogStage().close();
    }

    /**
     * Prepares to execute the handle method of event after closing the progress form and before cancelling
     * the task.
     *
     * @param event a handler for the succeeded event
     */
    public final void setSucceededEvent(EventHandler<WorkerStateEvent> event) {
        // Order: hide the dialog, run the caller's handler, then cancel. The task has already
        // succeeded here, so cancel() leaves it SUCCEEDED and the cancelled alert is not shown.
        this.setOnSucceeded(t -> {
            closeProgressForm();
            event.handle(t);
            this.cancel();
        });
    }

    /**
     * States what the thread will do in background mode.
     *
     * @return the important task's result
     */
    @Override
    abstract protected E call() throws Exception;

}
