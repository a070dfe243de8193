package nl.norvavex.dashboard;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import nl.norvavex.dashboard.service.UserProperties;
import nl.norvavex.dashboard.service.tasks.AbstractFeedbackTask;
import nl.norvavex.dashboard.service.tasks.LogImportTask;

/**
 * Runs code on the JavaFX thread, waits for tasks and dialogs, and writes small DAL and DAE files.
 */
public final class FxTestSupport {

    static {
        // every test run starts from the default settings, in memory and in the file, whether or
        // not a test class has read them already
        UserProperties.getInstance().restoreDefault();
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    private FxTestSupport() {
    }

    public static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    public static void onFx(Runnable action) throws Exception {
        onFx(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Creates a task the way the window does, with a succeeded handler, and returns its result.
     */
    public static String runTask(Callable<AbstractFeedbackTask<String>> create) throws Exception {
        CompletableFuture<String> handled = new CompletableFuture<>();
        onFx(() -> {
            AbstractFeedbackTask<String> task = create.call();
            task.setSucceededEvent(event -> handled.complete(task.getValue()));
            return task;
        });
        return handled.get(30, TimeUnit.SECONDS);
    }

    public static String answerDialog(String title) throws Exception {
        return answerDialog(title, pane -> { });
    }

    /**
     * Waits for the dialog with the given title, lets the user's part act on it, presses its first
     * button and returns its text.
     */
    public static String answerDialog(String title, Consumer<DialogPane> user) throws Exception {
        for (int i = 0; i < 300; i++) {
            String text = onFx(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof Stage && title.equals(((Stage) window).getTitle())
                            && window.getScene().getRoot().lookup(".dialog-pane") != null) {
                        DialogPane pane = (DialogPane) window.getScene().getRoot().lookup(".dialog-pane");
                        String content = String.valueOf(pane.getContentText());
                        user.accept(pane);
                        ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
                        return content;
                    }
                }
                return null;
            });
            if (text != null) {
                return text;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No dialog titled " + title);
    }

    /**
     * Waits up to five seconds for work that goes on after a dialog is answered.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    public static Object call(Object owner, String methodName) throws Exception {
        Method method = owner.getClass().getDeclaredMethod(methodName);
        method.setAccessible(true);
        return method.invoke(owner);
    }

    /**
     * Writes a big-endian value at a word index, as the files store their fields.
     */
    public static void put(byte[] data, int index, int bits, long value) {
        for (int i = 0; i < bits / 8; i++) {
            data[index * 2 + i] = (byte) (value >>> (bits - 8 * (i + 1)));
        }
    }

    /**
     * One 384-byte DAL chunk: a measurement of the given charging.
     */
    public static byte[] dalChunk(int chargingId, int voltageMv, int currentMa, int temperatureC,
            boolean completed, long chargedMah) {
        byte[] chunk = new byte[384];
        put(chunk, 65, 32, chargingId);
        put(chunk, 122, 32, voltageMv);
        put(chunk, 140, 32, currentMa);
        put(chunk, 190, 16, temperatureC);
        put(chunk, 105, 16, completed ? 1 : 0);
        put(chunk, 159, 64, chargedMah);
        put(chunk, 67, 16, 3);
        put(chunk, 5, 16, 12);
        put(chunk, 168, 16, 500);
        return chunk;
    }

    /**
     * A DAE file with counters, event counts and the two last stored chargings; base shifts the
     * stored chargings' voltages so two files can be told apart.
     */
    public static byte[] dae(int base) {
        byte[] dae = new byte[512];
        put(dae, 3, 16, 0x20);
        put(dae, 4, 16, 0xffff);
        put(dae, 63, 32, 3725);
        put(dae, 65, 32, 12);
        put(dae, 67, 32, 9);
        put(dae, 69, 32, 3);
        put(dae, 133, 32, 70000);
        put(dae, 136, 16, 1);
        put(dae, 138, 16, 4);
        put(dae, 197, 16, 3);
        put(dae, 135, 16, 5);
        put(dae, 196, 16, 6);
        for (int k = 0; k < 4; k++) {
            put(dae, 143 + 10 * k, 16, 20 + k);
            put(dae, 144 + 10 * k, 32, base + 100 * k);
            put(dae, 150 + 10 * k, 32, 8000 - 1000 * k);
            put(dae, 204 + 10 * k, 16, 30 + k);
            put(dae, 205 + 10 * k, 32, base + 50 + 100 * k);
            put(dae, 211 + 10 * k, 32, 4000 - 1000 * k);
        }
        return dae;
    }

    /**
     * Imports LOG.DAL, and its sibling LOG.DAE if asked: charging 7 with three measurements, the
     * last one completed, and charging 8 with one. Returns the import's message.
     */
    public static String importLogs(File dir, boolean withDae) throws Exception {
        File dal = write(dir, "LOG.DAL", dalChunk(7, 24000, 5000, 20, false, 0),
                dalChunk(7, 24100, 4900, 21, false, 400), dalChunk(7, 24200, 4800, 22, true, 800),
                dalChunk(8, 25000, 3000, 30, false, 100));
        if (withDae) {
            write(dir, "LOG.DAE", dae(26000));
        }
        return runTask(() -> new LogImportTask(dal));
    }

    public static File write(File dir, String name, byte[]... parts) throws IOException {
        File file = new File(dir, name);
        for (byte[] part : parts) {
            Files.write(file.toPath(), part, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        return file;
    }
}
