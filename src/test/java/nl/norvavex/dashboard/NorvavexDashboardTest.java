/*
 * Tests the program's start in two ways. The first starts the main window in this JVM and checks
 * its title against the settings, its maximized state, its icons, the single Overview tab, the KPI
 * placeholder, and that the File menu items are disabled before any import. The second starts
 * ClosingWindow in a child JVM with a temporary home directory and closes it through the window or
 * through File > Exit. It expects the process to end by itself with status 0 and the changed
 * setting to appear in the settings file in that home.
 */
package nl.norvavex.dashboard;

import static nl.norvavex.dashboard.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import nl.norvavex.dashboard.service.UserProperties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class NorvavexDashboardTest {

    @Test
    void startOpensTheMainWindow() throws Exception {
        // The stage is created and started on the JavaFX thread, as Stage requires.
        Stage stage = onFx(() -> {
            Stage window = new Stage();
            new NorvavexDashboard().start(window);
            return window;
        });
        try {
            assertEquals(UserProperties.getInstance().getProperty("mainWindowTitle"), stage.getTitle());
            assertTrue(stage.isMaximized());
            assertEquals(5, stage.getIcons().size());
            TabPane tabs = (TabPane) stage.getScene().lookup("#mainTabPane");
            assertEquals(List.of("Overview"), tabs.getTabs().stream().map(tab -> tab.getText()).collect(Collectors.toList()));
            TableView<?> kpis = (TableView<?>) stage.getScene().lookup("#rangeKpiTable");
            assertEquals("Import a DAL file to see these KPIs.", ((Label) kpis.getPlaceholder()).getText());
            MenuBar menuBar = (MenuBar) stage.getScene().lookup(".menu-bar");
            List<String> disabled = menuBar.getMenus().get(0).getItems().stream().filter(MenuItem::isDisable)
                    .map(MenuItem::getId).collect(Collectors.toList());
            // Only disabled items are kept, in menu order, so adding or enabling an item changes
            // this list.
            assertEquals(List.of("closeMi", "exportAllToCsvMi", "exportDaeToCsvMi", "exportPdfMi"), disabled);
        } finally {
            // Hiding in finally keeps a failed assertion from leaving the window open for later
            // tests.
            onFx(stage::hide);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"window", "File > Exit"})
    void closingTheWindowOrExitSavesTheSettingsAndEnds(String closedBy, @TempDir File home) throws Exception {
        // The child runs with this JVM's java binary and class path, so it loads the same classes.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                ClosingWindow.class.getName(), "Kept Ltd", closedBy).inheritIO().start();

        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // Status 2 marks an exception in ClosingWindow's start; 0 is expected after a normal
        // close.
        assertEquals(0, process.exitValue());
        Properties saved = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "voltaro-dashboard.properties"))) {
            saved.load(in);
        }
        // The setting was changed only in memory after start, so finding it here shows that
        // closing wrote the settings out.
        assertEquals("Kept Ltd", saved.getProperty("companyNameTextField"));
    }

    /**
     * Starts the program, changes a setting and asks the window to close, as a user closing it
     * does, or chooses File > Exit.
     */
    public static class ClosingWindow {
        public static void main(String[] args) {
            Platform.startup(() -> {
                try {
                    Stage stage = new Stage();
                    new NorvavexDashboard().start(stage);
                    UserProperties.getInstance().setProperty("companyNameTextField", args[0]);
                    if (args[1].equals("window")) {
                        // A close request event goes to the window's handlers, as a click on its
                        // close button would.
                        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                    } else {
                        MenuBar menuBar = (MenuBar) stage.getScene().lookup(".menu-bar");
                        // The Exit item is found by its text in the first menu; if it is missing,
                        // get throws and the process exits with 2.
                        menuBar.getMenus().get(0).getItems().stream().filter(item -> "Exit".equals(item.getText()))
                                .findFirst().get().fire();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.exit(2);
                }
            });
        }
    }
}
