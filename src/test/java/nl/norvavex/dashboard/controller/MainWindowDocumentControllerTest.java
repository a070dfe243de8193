/*
 * Drives the main window's controller against a real window. Each test loads the FXML on the
 * JavaFX thread into a fresh 1400 by 900 stage and reaches private fields and handlers by name
 * through reflection. Data comes from small DAL and DAE files written into a temporary directory
 * and imported through the import task, after which the test fills the window itself. The
 * repository and settings are shared singletons, so each test empties the repository first, and
 * tests that change a setting put it back. Handlers that open a dialog are posted with
 * Platform.runLater, leaving the test thread free to find and answer the dialog.
 */
package nl.norvavex.dashboard.controller;

import static nl.norvavex.dashboard.FxTestSupport.answerDialog;
import static nl.norvavex.dashboard.FxTestSupport.call;
import static nl.norvavex.dashboard.FxTestSupport.field;
import static nl.norvavex.dashboard.FxTestSupport.importLogs;
import static nl.norvavex.dashboard.FxTestSupport.onFx;
import static nl.norvavex.dashboard.FxTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.PieChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.stage.Stage;

import nl.norvavex.dashboard.NorvavexDashboard;
import nl.norvavex.dashboard.components.DateAxis;
import nl.norvavex.dashboard.components.MarkerLineChart;
import nl.norvavex.dashboard.components.MultipleAxesLineChart;
import nl.norvavex.dashboard.components.NumberSpinner;
import nl.norvavex.dashboard.components.PropertyTextField;
import nl.norvavex.dashboard.controller.model.ChargingRow;
import nl.norvavex.dashboard.controller.model.MeasurementRow;
import nl.norvavex.dashboard.controller.model.PropertyRow;
import nl.norvavex.dashboard.service.FileRepositoryService;
import nl.norvavex.dashboard.service.UserProperties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowDocumentControllerTest {

    private final FileRepositoryService repo = FileRepositoryService.getInstance();
    private final UserProperties properties = UserProperties.getInstance();
    /**
     * Every stage opened by a test, including a second window, so closeWindow hides them all;
     * controller and stage below refer to the latest one.
     */
    private final List<Stage> stages = new ArrayList<>();
    private MainWindowDocumentController controller;
    private Stage stage;

    @TempDir
    File dir;

    @BeforeEach
    void openWindow() throws Exception {
        // Files imported by an earlier test stay in the shared repository until cleared here.
        repo.truncateAll();
        controller = openWindowController();
    }

    private MainWindowDocumentController openWindowController() throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(NorvavexDashboard.class.getResource("/fxml/MainWindowDocument.fxml"));
            Parent root = loader.load();
            MainWindowDocumentController windowController = loader.getController();
            stage = new Stage();
            stages.add(stage);
            windowController.setStage(stage);
            // A fixed scene size gives the charts and axes a real width for position checks.
            stage.setScene(new Scene(root, 1400, 900));
            stage.show();
            return windowController;
        });
    }

    @AfterEach
    void closeWindow() throws Exception {
        onFx(() -> stages.forEach(Stage::hide));
    }

    /**
     * Imports the logs and fills the window as the import's success handler does.
     */
    private void importFiles(boolean withDae) throws Exception {
        importLogs(dir, withDae);
        // runTask attaches only its own succeeded handler, which completes a future, so nothing
        // else fills the window.
        onFx(() -> call(controller, "fillGuiComponentsWithData"));
    }

    private <T> T node(String name) throws Exception {
        // Reads a private field of the controller; the caller's type argument decides the
        // unchecked cast.
        return field(controller, name);
    }

    private List<Number> pieValues(String chartName) throws Exception {
        PieChart chart = node(chartName);
        return chart.getData().stream().map(PieChart.Data::getPieValue).collect(Collectors.toList());
    }

    private void selectCharging(int chargingId) throws Exception {
        TableView<ChargingRow> table = node("smallChargingHistoryTable");
        // get throws when no row has the charging id.
        onFx(() -> table.getSelectionModel().select(table.getItems().stream()
                .filter(row -> row.getChargingId() == chargingId).findFirst().get()));
    }

    private void showChargingHistory() throws Exception {
        onFx(() -> {
            // The charging history tab appears only with advanced view on, as
            // advancedViewShowsAndHidesTheTabs checks.
            CheckMenuItem advanced = field(controller, "advancedViewCmi");
            advanced.setSelected(true);
            call(controller, "changedAdvancedViewCheckbox");
            TabPane tabs = field(controller, "mainTabPane");
            tabs.getSelectionModel().select(field(controller, "chargingHistoryTab"));
            // Applying CSS and laying out give the charts sizes and styled nodes, which later
            // lookups and pixel positions need.
            stage.getScene().getRoot().applyCss();
            stage.getScene().getRoot().layout();
            return null;
        });
    }

    /**
     * Charging 7 ends completed and charging 8 does not, giving one of each status; the legend
     * reads the name and the count.
     */
    @Test
    void importOfAPairFillsTheWindow() throws Exception {
        importFiles(true);

        assertEquals("Chargings (2)", this.<Label>node("chargingsCountLabel").getText());
        assertEquals(4, this.<TableView<?>>node("rangeKpiTable").getItems().size());
        assertEquals(9, this.<TableView<?>>node("otherKpiTable").getItems().size());
        assertEquals(List.of(1.0, 1.0), pieValues("chargingStatusesChart"));
        assertEquals(List.of(-2.0, 4.0), pieValues("otpChart"));
        assertEquals(List.of(-2.0, 4.0), pieValues("htcdChart"));
        PieChart statuses = node("chargingStatusesChart");
        assertEquals("Completed (1)", ((Label) ((Parent) statuses.lookup(".chart-legend")).getChildrenUnmodifiable().get(0)).getText());
        assertEquals(2, this.<TableView<?>>node("smallChargingHistoryTable").getItems().size());
        TableView<PropertyRow> daeTable = node("daeTable");
        // The DAE value is shown by its mapped text rather than as a raw number.
        assertTrue(daeTable.getItems().stream().anyMatch(row -> row.getName().get().equals("Factory production test")
                && row.getValue().get().equals("Started")));
        assertFalse(this.<TableView<?>>node("dalTable").getItems().isEmpty());
        assertFalse(this.<TableView<?>>node("measurementTable").getItems().isEmpty());
    }

    /**
     * Without a DAE file the range KPIs and charging tables still fill from the DAL data, while
     * the DAE pie charts, the other KPIs and the DAE table stay empty.
     */
    @Test
    void dalAloneFillsAllButTheDaeCharts() throws Exception {
        importFiles(false);

        assertEquals(List.of(1.0, 1.0), pieValues("chargingStatusesChart"));
        assertEquals(List.of(), pieValues("otpChart"));
        assertEquals(List.of(), pieValues("overtimedChart"));
        assertEquals(4, this.<TableView<?>>node("rangeKpiTable").getItems().size());
        assertTrue(this.<TableView<?>>node("otherKpiTable").getItems().isEmpty());
        assertEquals(2, this.<TableView<?>>node("smallChargingHistoryTable").getItems().size());
        assertFalse(this.<TableView<?>>node("dalTable").getItems().isEmpty());
        assertTrue(this.<TableView<?>>node("daeTable").getItems().isEmpty());
    }

    @Test
    void selectedChargingFillsTheMeasurementsAndTheChart() throws Exception {
        importFiles(true);
        showChargingHistory();

        selectCharging(7);
        // Laying out again after the selection lets the charts take their new data.
        showChargingHistory();

        TableView<MeasurementRow> measurements = node("measurementTable");
        assertEquals(3, measurements.getItems().size());
        assertEquals("Measurements (3)", this.<Label>node("measurementsCountLabel").getText());
        MultipleAxesLineChart charts = node("measurementCharts");
        List<LineChart> background = field(charts, "backgroundCharts");
        // Voltage stays on the base chart; current, temperature and charge each get a background
        // chart.
        assertEquals(3, background.size());
        assertEquals("Voltage in mV", charts.getBaseChart().getData().get(0).getName());
        DateAxis baseAxis = (DateAxis) charts.getBaseChart().getXAxis();
        // Auto-ranging sets the base axis to the first and third row's relative time.
        assertEquals(measurements.getItems().get(0).getRelativeDateTime(), baseAxis.lowerBoundProperty().get());
        assertEquals(measurements.getItems().get(2).getRelativeDateTime(), baseAxis.upperBoundProperty().get());
        for (LineChart chart : background) {
            DateAxis axis = (DateAxis) chart.getXAxis();
            assertEquals(baseAxis.lowerBoundProperty().get(), axis.lowerBoundProperty().get());
            assertEquals(baseAxis.upperBoundProperty().get(), axis.upperBoundProperty().get());
            // Each background axis must give the same bounds as the base axis and, within one
            // pixel, the same position, so the overlaid lines line up.
            assertEquals(baseAxis.getDisplayPosition(baseAxis.upperBoundProperty().get()),
                    axis.getDisplayPosition(baseAxis.upperBoundProperty().get()), 1.0);
        }

        CheckBox displayCurrent = node("displayCurrentCb");
        // Unchecking current removes its chart and keeps temperature and charge in that order.
        onFx(() -> displayCurrent.setSelected(false));

        List<LineChart> remaining = field(node("measurementCharts"), "backgroundCharts");
        assertEquals(List.of("Temperature in °C", "Charge in mAh"), remaining.stream()
                .map(chart -> ((LineChart<?, ?>) chart).getData().get(0).getName()).collect(Collectors.toList()));
    }

    @Test
    void colourPickersAndLineWidthRestyleTheSeries() throws Exception {
        importFiles(true);
        showChargingHistory();
        MultipleAxesLineChart charts = node("measurementCharts");

        ColorPicker currentPicker = node("currentCp");
        onFx(() -> {
            currentPicker.setValue(Color.PURPLE);
            currentPicker.fireEvent(new ActionEvent());
        });

        // The first background chart is the current chart.
        List<LineChart> background = field(charts, "backgroundCharts");
        // Purple's channels of 0.502 round to 128, written as #800080 in the chart line and in the
        // column header.
        assertTrue(background.get(0).lookup(".chart-series-line").getStyle().contains("-fx-stroke: #800080;"));
        TableColumn<?, ?> maColumn = node("measurementMaColumn");
        assertEquals("-fx-text-fill: #800080;", maColumn.getGraphic().getStyle());

        NumberSpinner lineWidth = node("lineWidthSpinner");
        onFx(() -> lineWidth.setNumber(new BigDecimal("4.5")));

        // A new width is kept in the settings and applied to every series line, base and
        // background.
        assertEquals("4.5", properties.getProperty("defaultLineChartStrokeWidth"));
        assertTrue(charts.getBaseChart().lookup(".chart-series-line").getStyle().contains("-fx-stroke-width: 4.5;"));
        for (LineChart chart : background) {
            assertTrue(chart.lookup(".chart-series-line").getStyle().contains("-fx-stroke-width: 4.5;"));
        }
        // The width goes back to 2.0 so the stored setting does not carry into later tests.
        onFx(() -> lineWidth.setNumber(new BigDecimal("2.0")));
    }

    @Test
    void selectedOrClickedMeasurementShowsItsValues() throws Exception {
        importFiles(true);
        selectCharging(7);
        showChargingHistory();
        TableView<MeasurementRow> measurements = node("measurementTable");

        // Row 1 is the second measurement of charging 7, with 24100 mV and 4900 mA; selecting it
        // also draws a marker line on the base chart.
        onFx(() -> measurements.getSelectionModel().select(1));

        assertEquals("24100 mV", this.<Label>node("voltageLabel").getText());
        assertEquals("4900 mA", this.<Label>node("currentLabel").getText());
        TableView<PropertyRow> dalTable = node("dalTable");
        assertTrue(dalTable.getItems().stream().anyMatch(row -> row.getName().get().equals("Current voltage in mV")
                && row.getValue().get().equals("24100")));
        MarkerLineChart<LocalDateTime, Number> baseChart = this.<MultipleAxesLineChart>node("measurementCharts").getBaseChart();
        assertTrue(onFx(() -> baseChart.lookupAll("Line").stream().anyMatch(Line.class::isInstance)));

        MeasurementRow third = measurements.getItems().get(2);
        onFx(() -> {
            // the handler takes the click's x less the 74-pixel y axis offset
            Point2D click = baseChart.localToScene(baseChart.getXAxis().getDisplayPosition(third.getRelativeDateTime()) + 74, 100);
            // A primary-button release at the third measurement's time should select that row and
            // show its 22 °C.
            baseChart.fireEvent(new MouseEvent(MouseEvent.MOUSE_RELEASED, click.getX(), click.getY(), 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
        });

        assertSame(third, measurements.getSelectionModel().getSelectedItem());
        assertEquals("22 °C", this.<Label>node("temperatureLabel").getText());
    }

    @Test
    void chargingRowsCarryTheExportMenu() throws Exception {
        importFiles(true);
        TableView<ChargingRow> table = node("smallChargingHistoryTable");

        List<String> filled = onFx(() -> {
            // A row is made from the table's row factory and given index 0, which holds the first
            // charging, so its context menu is built.
            TableRow<ChargingRow> row = table.getRowFactory().call(table);
            row.updateTableView(table);
            row.updateIndex(0);
            return row.getContextMenu().getItems().stream().map(MenuItem::getText).collect(Collectors.toList());
        });
        Object empty = onFx(() -> {
            TableRow<ChargingRow> row = table.getRowFactory().call(table);
            row.updateTableView(table);
            // Index 5 is past the two chargings, so the row is empty and has no context menu.
            row.updateIndex(5);
            return row.getContextMenu();
        });

        assertEquals(List.of("Export as CSV", "Export as PDF"), filled);
        assertNull(empty);
    }

    @Test
    void reportFieldsAreKeptInTheSettings() throws Exception {
        PropertyTextField companyName = node("companyNameTf");
        // The text field writes its text to the settings as it changes, and a newly opened window
        // reads it back.
        onFx(() -> companyName.setText("Norvavex Test"));

        assertEquals("Norvavex Test", properties.getProperty("companyNameTextField"));
        MainWindowDocumentController next = openWindowController();
        assertEquals("Norvavex Test", ((PropertyTextField) field(next, "companyNameTf")).getText());
    }

    @Test
    void closingTheFilesEmptiesTheWindow() throws Exception {
        importFiles(true);
        showChargingHistory();

        onFx(() -> {
            // Closing the files empties the repository and every table, chart and count, and
            // disables the File items that need data.
            call(controller, "closeImportedFiles");
            stage.getScene().getRoot().layout();
            return null;
        });

        assertFalse(repo.hasDalFile());
        assertFalse(repo.hasDaeFile());
        for (String table : List.of("measurementTable", "smallChargingHistoryTable", "rangeKpiTable", "otherKpiTable",
                "dalTable", "daeTable")) {
            assertTrue(this.<TableView<?>>node(table).getItems().isEmpty(), table);
        }
        assertEquals(List.of(), pieValues("chargingStatusesChart"));
        assertEquals("Chargings (0)", this.<Label>node("chargingsCountLabel").getText());
        assertTrue(this.<MenuItem>node("exportPdfMi").isDisable());
        assertTrue(this.<MenuItem>node("closeMi").isDisable());
    }

    @Test
    void advancedViewShowsAndHidesTheTabs() throws Exception {
        TabPane tabs = node("mainTabPane");
        CheckMenuItem advanced = node("advancedViewCmi");

        onFx(() -> {
            // Setting the check item does not run its handler, so the handler is called directly.
            advanced.setSelected(true);
            return call(controller, "changedAdvancedViewCheckbox");
        });
        assertEquals(List.of("Overview", "Charging history", "DAE data", "DAL data"),
                tabs.getTabs().stream().map(tab -> tab.getText()).collect(Collectors.toList()));

        onFx(() -> {
            advanced.setSelected(false);
            return call(controller, "changedAdvancedViewCheckbox");
        });
        assertEquals(1, tabs.getTabs().size());
    }

    @Test
    void settingsDialogSavesToTheSettingsFile() throws Exception {
        // The handler opens the dialog, so it is posted to the JavaFX thread instead of waited on;
        // answerDialog then finds the dialog and presses its buttons.
        Platform.runLater(() -> invokeQuietly("clickedOpenSettingsDialog"));

        // Child 3 of the settings grid is the CSV separator field, as the check of
        // csvCellSeparator below shows.
        answerDialog("Settings", pane -> ((TextField) ((GridPane) pane.getContent()).getChildren().get(3)).setText("|"));
        assertEquals("Your settings were successfully saved", answerDialog("Settings"));

        // Saving may finish after the dialog closes; waitFor polls the file for up to five
        // seconds, and the assertion below fails if it never matches.
        waitFor(() -> "|".equals(savedSettings().getProperty("csvCellSeparator")));
        assertEquals("|", savedSettings().getProperty("csvCellSeparator"));
        // The separator goes back to the default semicolon in memory and in the file for later
        // tests.
        properties.setProperty("csvCellSeparator", ";");
        properties.persistCurrentProperties();
    }

    @Test
    void defaultSettingsAreRestoredAndTheFileIsHandedToTheDesktop() throws Exception {
        // A non-default value is written first, so the restore shows both in memory and in the
        // file.
        properties.setProperty("csvCellSeparator", "|");
        properties.persistCurrentProperties();

        Platform.runLater(() -> invokeQuietly("clickedRestoreDefaultSettings"));

        // The confirmation names the settings file by its absolute path.
        assertTrue(answerDialog("Default settings restored").contains(properties.getPropertyFile().getAbsolutePath()));
        assertEquals(";", properties.getProperty("csvCellSeparator"));
        assertEquals(";", savedSettings().getProperty("csvCellSeparator"));

        // the desktop call must not hold up the window
        onFx(() -> call(controller, "clickedOpenSettingsFile"));
        // A new call completing on the JavaFX thread shows that the handler returned and the
        // thread is free.
        assertTrue(onFx(() -> true));
    }

    @Test
    void helpOpensTheManualAndTheAboutBox() throws Exception {
        String manualUrl = properties.getProperty("userManualUrl");
        // A string that is not a URL makes the browser call fail and show an error dialog that
        // quotes it; the original URL is put back in finally.
        properties.setProperty("userManualUrl", "not a url");
        try {
            onFx(() -> call(controller, "clickedUserManual"));
            assertTrue(answerDialog("Error opening a browser").contains("\"not a url\""));
        } finally {
            properties.setProperty("userManualUrl", manualUrl);
        }

        Platform.runLater(() -> invokeQuietly("clickedAboutButton"));

        // The about dialog's title and text both come from the settings.
        assertEquals(properties.getProperty("aboutWindowText"), answerDialog(properties.getProperty("aboutWindowTitle")));
    }

    @Test
    void exitClosesTheWindow() throws Exception {
        onFx(() -> call(controller, "handleExitButton"));

        // The exit handler leaves the stage no longer showing.
        assertFalse(stage.isShowing());
    }

    private void invokeQuietly(String methodName) {
        try {
            call(controller, methodName);
        } catch (Exception ex) {
            // Checked exceptions are wrapped because the Runnable given to runLater cannot throw
            // them; the wrapped exception is raised on the JavaFX thread.
            throw new IllegalStateException(ex);
        }
    }

    private Properties savedSettings() throws Exception {
        Properties saved = new Properties();
        // Settings are read from the file on disk, not from memory, so tests see what was saved.
        try (InputStream in = new FileInputStream(properties.getPropertyFile())) {
            saved.load(in);
        }
        return saved;
    }
}
