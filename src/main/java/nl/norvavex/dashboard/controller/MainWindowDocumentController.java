/*
 * Acts as the JavaFX controller of the main window: it fills the window's tables, pie charts and
 * line chart from the imported log data in the FileRepositoryService singleton and reacts to menu
 * actions, selections and chart clicks. After FXML injection, initialize sets up colours,
 * placeholders, listeners and the simple tab layout. Opening a file clears the repository and the
 * UI, runs a LogImportTask, and on success fillGuiComponentsWithData fills every component and
 * selects the first charging. Selecting a charging rebuilds the measurement table and chart
 * series, and selecting a measurement fills the value labels and the DAL table. setStage must be
 * called before any dialog, export or exit action, because the stage owns every file chooser and
 * alert.
 */
package nl.norvavex.dashboard.controller;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.chart.PieChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import nl.norvavex.dashboard.components.MultipleAxesLineChart;
import nl.norvavex.dashboard.components.NumberSpinner;
import nl.norvavex.dashboard.components.PropertyTextField;
import nl.norvavex.dashboard.components.ValueLegendPieChart;
import nl.norvavex.dashboard.controller.model.ChargingRow;
import nl.norvavex.dashboard.controller.model.KpiRow;
import nl.norvavex.dashboard.controller.model.MeasurementRow;
import nl.norvavex.dashboard.controller.model.PropertyRow;
import nl.norvavex.dashboard.service.FileRepositoryService;
import nl.norvavex.dashboard.service.ResponseService;
import nl.norvavex.dashboard.service.UserProperties;
import nl.norvavex.dashboard.service.model.Charging;
import nl.norvavex.dashboard.service.model.DaeFile;
import nl.norvavex.dashboard.service.model.Measurement;
import nl.norvavex.dashboard.service.tasks.AbstractFeedbackTask;
import nl.norvavex.dashboard.service.tasks.CsvExportTask;
import nl.norvavex.dashboard.service.tasks.LogImportTask;
import nl.norvavex.dashboard.service.tasks.PdfExportTask;
import nl.norvavex.dashboard.util.DefaultProperties;
import nl.norvavex.dashboard.util.Import.BinaryProperty;
import nl.norvavex.dashboard.util.Import.ImportUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.exceptions.COSVisitorException;

/**
 * Main controller of the application. Has the graphical components and packs
 * them with data.
 */
public class MainWindowDocumentController implements Initializable {

    /**
     * Owner window for file choosers and alerts and target of the close request; it stays null
     * until setStage is called.
     */
    private Stage stage;
    /**
     * Shared store of the imported chargings, measurements and DAE/DAL data; every fill method
     * reads from it and closeImportedFiles empties it.
     */
    private final FileRepositoryService repoService = FileRepositoryService.getInstance();
    /**
     * Source of UI texts, format strings and user settings; some settings, such as the line width,
     * are written back here when the user changes them.
     */
    private final UserProperties properties = UserProperties.getInstance();
    private static final Logger LOGGER = LogManager.getLogger(MainWindowDocumentController.class);

    /**
     * Holds the overview tab and, in advanced mode only, the three advanced tabs;
     * setAdvancedTabsVisibility adds and removes them.
     */
    @FXML
    private TabPane mainTabPane;
    @FXML
    private Tab overviewTab;
    @FXML
    private Tab chargingHistoryTab;
    @FXML
    private Tab daeLabelsTab;
    @FXML
    private Tab dalLabelsTab;
    /**
     * Shows one row per range KPI with min, average and max columns, filled from
     * repoService.rangeKpiFactory.
     */
    @FXML
    private TableView<KpiRow> rangeKpiTable;
    @FXML
    private TableColumn<KpiRow, String> rangeKpiNameColumn;
    @FXML
    private TableColumn<KpiRow, String> rangeKpiMinColumn;
    @FXML
    private TableColumn<KpiRow, String> rangeKpiAvgColumn;
    @FXML
    private TableColumn<KpiRow, String> rangeKpiMaxColumn;
    /**
     * Shows single-value KPIs; its value column reads the row's average property.
     */
    @FXML
    private TableView<KpiRow> otherKpiTable;
    @FXML
    private TableColumn<KpiRow, String> otherKpiNameColumn;
    @FXML
    private TableColumn<KpiRow, String> otherKpiValueColumn;
    /**
     * Completed versus interrupted chargings; the four event charts below it are filled only when
     * a DAE file is loaded.
     */
    @FXML
    private ValueLegendPieChart chargingStatusesChart;
    @FXML
    private ValueLegendPieChart otpChart;
    @FXML
    private ValueLegendPieChart lbatChart;
    @FXML
    private ValueLegendPieChart htcdChart;
    @FXML
    private ValueLegendPieChart overtimedChart;
    /**
     * Selecting a row here drives the whole measurement view through changeSelectedCharging; each
     * row also has a CSV/PDF export context menu.
     */
    @FXML
    private TableView<ChargingRow> smallChargingHistoryTable;
    @FXML
    private TableColumn<ChargingRow, String> scIdColumn;
    @FXML
    private TableColumn<ChargingRow, String> scProfileColumn;
    @FXML
    private TableColumn<ChargingRow, String> scSequenceColumn;
    @FXML
    private TableColumn<ChargingRow, String> scStatusColumn;
    @FXML
    private TableColumn<ChargingRow, String> scAhColumn;
    @FXML
    private TableColumn<ChargingRow, String> scErrorsColumn;
    @FXML
    private TableColumn<ChargingRow, String> scOtpColumn;
    @FXML
    private TableColumn<ChargingRow, String> scT1maxColumn;
    @FXML
    private TableColumn<ChargingRow, String> scHtcdColumn;
    @FXML
    private TableColumn<ChargingRow, String> scLbatColumn;
    /**
     * Lists every measurement of the selected charging, while the chart may plot only a thinned
     * subset of them.
     */
    @FXML
    private TableView<MeasurementRow> measurementTable;
    @FXML
    private TableColumn<MeasurementRow, String> measurementTimeColumn;
    @FXML
    private TableColumn<MeasurementRow, String> measurementMvColumn;
    @FXML
    private TableColumn<MeasurementRow, String> measurementMaColumn;
    @FXML
    private TableColumn<MeasurementRow, String> measurementAhColumn;
    @FXML
    private TableColumn<MeasurementRow, String> measurementTemperatureColumn;
    /**
     * Multi-axis chart whose series are rebuilt on every charging selection; series indexes follow
     * the order of the colour pickers.
     */
    @FXML
    private MultipleAxesLineChart measurementCharts;
    /**
     * This wrapper is the node captured for the per-charging PDF and for the advanced-mode report.
     */
    @FXML
    private VBox measurementsChartsWrapper;
    /**
     * The four pickers are kept in the order voltage, current, temperature, charge, which matches
     * the order of the measurement columns in initializeLineChartsControls.
     */
    @FXML
    private ColorPicker voltageCp;
    @FXML
    private ColorPicker currentCp;
    @FXML
    private ColorPicker temperatureCp;
    @FXML
    private ColorPicker chargeCp;
    /**
     * Stroke width for all chart series, restored from and saved to the
     * defaultLineChartStrokeWidth property.
     */
    @FXML
    private NumberSpinner lineWidthSpinner;
    @FXML
    private Label measurementsCountLabel;
    @FXML
    private Label chargingsCountLabel;
    /**
     * These four items stay disabled while no file is imported; setFileDependentMenuItems toggles
     * them together.
     */
    @FXML
    private MenuItem closeMi;
    @FXML
    private MenuItem exportAllToCsvMi;
    @FXML
    private MenuItem exportDaeToCsvMi;
    @FXML
    private MenuItem exportPdfMi;
    /**
     * Kept in sync with the tab layout by setAdvancedTabsVisibility, which is also called from
     * code and not only from the menu.
     */
    @FXML
    private CheckMenuItem advancedViewCmi;
    /**
     * Each of these fields is bound to a property key in initializePropertyTextFields.
     */
    @FXML
    private PropertyTextField productNameTf;
    @FXML
    private PropertyTextField serialNumberTf;
    @FXML
    private PropertyTextField customTextTf;
    @FXML
    private PropertyTextField companyNameTf;
    /**
     * Show the values of the measurement that was last selected in the table or clicked in the
     * chart.
     */
    @FXML
    private Label voltageLabel;
    @FXML
    private Label currentLabel;
    @FXML
    private Label temperatureLabel;
    @FXML
    private Label chargeLabel;
    /**
     * Checked state is read when a charging's series are built; a change triggers a rebuild for
     * the selected charging.
     */
    @FXML
    private CheckBox displayVoltageCb;
    @FXML
    private CheckBox displayCurrentCb;
    @FXML
    private CheckBox displayTemperatureCb;
    @FXML
    private CheckBox displayChargeCb;
    /**
     * Rows come from the annotated fields of the loaded DAE file, sorted by id.
     */
    @FXML
    private TableView<PropertyRow> daeTable;
    @FXML
    private TableColumn<PropertyRow, Number> daeTableIdCol;
    @FXML
    private TableColumn<PropertyRow, String> daeTableNameCol;
    @FXML
    private TableColumn<PropertyRow, String> daeTableValueCol;
    /**
     * Rows come from the annotated fields of one measurement, which is either the selected one or,
     * right after import, a random one.
     */
    @FXML
    private TableView<PropertyRow> dalTable;
    @FXML
    private TableColumn<PropertyRow, Number> dalTableIdCol;
    @FXML
    private TableColumn<PropertyRow, String> dalTableNameCol;
    @FXML
    private TableColumn<PropertyRow, String> dalTableValueCol;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Nothing is imported at startup, so close and export actions start disabled.
        setFileDependentMenuItems(true);
        // Starts in simple mode: the three advanced tabs are removed and the check menu item is
        // cleared.
        setAdvancedTabsVisibility(false);

        overviewTab.setText(properties.getProperty("overviewTabText"));
        chargingHistoryTab.setText(properties.getProperty("chargingHistoryTabText"));
        daeLabelsTab.setText(properties.getProperty("daeTabText"));
        dalLabelsTab.setText(properties.getProperty("dalTabText"));

        // Each picker and its measurement column header get the same default colour, so the table
        // headers act as a legend for the chart lines.
        voltageCp.setValue(DefaultProperties.VOLTAGE_COLOR);
        colorColumnGraphics(measurementMvColumn, DefaultProperties.VOLTAGE_COLOR);
        currentCp.setValue(DefaultProperties.CURRENT_COLOR);
        colorColumnGraphics(measurementMaColumn, DefaultProperties.CURRENT_COLOR);
        temperatureCp.setValue(DefaultProperties.TEMPERATURE_COLOR);
        colorColumnGraphics(measurementTemperatureColumn, DefaultProperties.TEMPERATURE_COLOR);
        chargeCp.setValue(DefaultProperties.ELECTRIC_CHARGE_COLOR);
        colorColumnGraphics(measurementAhColumn, DefaultProperties.ELECTRIC_CHARGE_COLOR);

        // Series are added only when their box is checked at build time, so toggling any box
        // rebuilds the chart for the currently selected charging.
        List<CheckBox> seriesCheckboxes = Arrays.asList(displayVoltageCb, displayCurrentCb, displayTemperatureCb, displayChargeCb);
        for (CheckBox cb : seriesCheckboxes) {
            cb.selectedProperty().addListener((observable, oldValue, newValue) -> {
                ChargingRow selCharging = smallChargingHistoryTable.getSelectionModel().getSelectedItem();
                // Without a selected charging there is nothing to redraw; the new box state takes
                // effect on the next selection.
                if (selCharging != null) {
                    changeSelectedCharging(selCharging.getId().get());
                }
            });
        }

        // Titles are looked up from the given property keys, not passed as literal text.
        chargingStatusesChart.setTitleFromProperty("chargingStatusesPieChartTitle");
        otpChart.setTitleFromProperty("otpPieChartTitle");
        overtimedChart.setTitleFromProperty("overtimedPieChartTitle");
        htcdChart.setTitleFromProperty("htcdPieChartTitle");
        lbatChart.setTitleFromProperty("lbatPieChartTitle");

        // Must run after the pickers got their default colours, because the picker handlers read
        // the current picker value.
        initializeLineChartsControls();
        initializePropertyTextFields();

        // Each key gives the text that the table shows while it has no rows.
        initializeTableView(measurementTable, properties.getProperty("emptyMeasurementsTable"));
        initializeTableView(rangeKpiTable, properties.getProperty("emptyDalKpiTable"));
        initializeTableView(otherKpiTable, properties.getProperty("emptyDaeKpiTable"));

        initializeTableView(daeTable, properties.getProperty("emptyDaeTable"));
        initializeTableView(dalTable, properties.getProperty("emptyDalTable"));

        // Sets the charging table's placeholder, row context menus and selection listener.
        initializeChargingTable(smallChargingHistoryTable);
        // A new measurement selection moves the chart's vertical marker to that time and refreshes
        // the labels and DAL table; the equals check skips a reselection of the same row.
        measurementTable.getSelectionModel().selectedItemProperty().addListener((observable, oldSelection, newSelection) -> {
            if (newSelection != null && !newSelection.equals(oldSelection)) {
                measurementCharts.setVerticalValueMarker(newSelection.getRelativeDateTime());
                fillMeasurementLabelsAndTable(newSelection);
            }
        });
    }

    /**
     * Relies on the column having a graphic node set in FXML, since the style is applied to
     * getGraphic(); setStyle replaces any inline style the graphic had before.
     */
    private void colorColumnGraphics(TableColumn col, Color color) {
        col.getGraphic().setStyle("-fx-text-fill: " + ImportUtils.toRGBCode(color) + ";");
    }

    /**
     * Configures the given TableView with a placeholder text and a resizing
     * policy.
     *
     * @param tv the TableView
     * @param placeholderText placeholder text
     */
    private void initializeTableView(TableView tv, String placeholderText) {
        // The placeholder label appears whenever the table's items list is empty.
        tv.setPlaceholder(new Label(placeholderText));
        // The constrained policy makes the columns share the table width, so no extra filler
        // column appears.
        tv.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    }

    /**
     * Initializes all PropertyTextFields with their specific properties.
     */
    private void initializePropertyTextFields() {
        // Binds each field to its property key and initialises it through setPropertyAndInit.
        productNameTf.setPropertyAndInit("productNameTextField");
        serialNumberTf.setPropertyAndInit("serialNumberTextField");
        customTextTf.setPropertyAndInit("customTextTextField");
        companyNameTf.setPropertyAndInit("companyNameTextField");
    }

    /**
     * Defines the logic for line chart graphical controlling.
     *
     * @see javafx.scene.chart.XYChart
     */
    private void initializeLineChartsControls() {
        // Both lists use the same order, so one index identifies a picker, its chart series and
        // its table column.
        List<ColorPicker> lineChartColorPickers = Arrays.asList(voltageCp, currentCp, temperatureCp, chargeCp);
        List<TableColumn<?, ?>> measurementCols = Arrays.asList(measurementMvColumn, measurementMaColumn, measurementTemperatureColumn, measurementAhColumn);
        // One action handler per picker, each fired when the user picks a new colour.
        lineChartColorPickers.stream().forEach((lineChartColorPicker) -> {
            lineChartColorPicker.setOnAction((event) -> {
                // The picker's position gives the series index; for example, the temperature
                // picker is index 2, so series 2 and the temperature column are recoloured.
                int seriesIndex = lineChartColorPickers.indexOf(lineChartColorPicker);
                // Applies the new colour together with the spinner's current width, so a recolour
                // keeps the chosen stroke width.
                measurementCharts.setSeriesLook(seriesIndex,
                        lineChartColorPicker.getValue(),
                        lineWidthSpinner.getNumber().doubleValue());
                // Keeps the column header colour matching the recoloured line.
                colorColumnGraphics(measurementCols.get(seriesIndex), lineChartColorPicker.getValue());
            });
        });

        // restore settings from previous user session
        lineWidthSpinner.setNumber(new BigDecimal(properties.getProperty("defaultLineChartStrokeWidth", Double.class)));
        // Each spinner change resizes every series at once and stores the new width as a string
        // under the same key it was restored from.
        lineWidthSpinner.numberProperty().addListener((observable, oldValue, newValue) -> {
            measurementCharts.setAllSeriesStrokeWidth(newValue.doubleValue());
            properties.setProperty("defaultLineChartStrokeWidth", newValue.doubleValue() + "");
        });
    }

    /**
     * Configures the TableView for chargings and binds events for user
     * interactions.
     *
     * @param tableView TableView for the chargings
     */
    private void initializeChargingTable(TableView<ChargingRow> tableView) {
        // Placeholder text is shown while no chargings are loaded.
        initializeTableView(tableView, properties.getProperty("emptyChargingsTable"));

        // row menus shall only be displayed for rows with content
        tableView.setRowFactory(tv -> {
            // Each row gets its own context menu and items, so the action handlers can read that
            // row's item.
            TableRow<ChargingRow> row = new TableRow<>();
            ContextMenu rowMenu = new ContextMenu();
            MenuItem csvExportItem = new MenuItem("Export as CSV");
            csvExportItem.setOnAction(event -> {
                // The binding below attaches the menu only to rows with an item, so getItem is
                // non-null whenever this action can run.
                int chargingId = row.getItem().getChargingId();
                // Exports one charging with measurements and charging data but without the DAE
                // data; charging 12, for example, is offered as "charging-12".
                exportChargings(Arrays.asList(repoService.getCharging(chargingId)),
                        true, true, false, "charging-" + chargingId);
            });
            MenuItem pdfExportItem = new MenuItem("Export as PDF");
            pdfExportItem.setOnAction(event -> {
                int chargingId = row.getItem().getChargingId();
                // Rebuilds the chart for this charging before the screenshot, so the captured
                // wrapper shows this charging even if another row was selected; the table
                // selection itself stays unchanged.
                changeSelectedCharging("" + chargingId); // make sure data is in view
                // Captures only the measurement chart area, not the whole window.
                exportNodesToPdf(Arrays.asList(measurementsChartsWrapper), "charging-" + chargingId);
            });

            // CSV comes first, then PDF, in the menu order.
            rowMenu.getItems().addAll(csvExportItem, pdfExportItem);

            // Rows without an item get a null menu, so right-clicking empty filler rows shows
            // nothing.
            row.contextMenuProperty().bind(Bindings.when(Bindings.isNotNull(row.itemProperty())).then(rowMenu).otherwise((ContextMenu) null));
            return row;
        });

        tableView.getSelectionModel()
                .selectedItemProperty()
                .addListener((observable, oldSelection, newSelection) -> {
                    // Ignores cleared selections and reselection of the same row, so the chart is
                    // not rebuilt needlessly.
                    if (newSelection != null && !newSelection.equals(oldSelection)) {
                        // The id is passed as a String; changeSelectedCharging parses it back to
                        // an int.
                        changeSelectedCharging(newSelection.getId().get());
                    }
                });
    }

    /**
     * Handles the close menu item action.
     */
    @FXML
    private void handleExitButton() {
        // The stage must have been set through setStage before this menu action is used. The
        // close request goes to the same handler as closing the window, which saves and exits.
        stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }

    /**
     * Shows file chooser for opening DAL and/or DAE files.
     */
    @FXML
    private void openImportDialog() {
        // The filter lists both lower- and upper-case extensions so that files are matched on
        // either spelling.
        FileChooser chooser = ResponseService.fileChooserFactory(
                new FileChooser.ExtensionFilter("DAL and DAE files", "*.dal", "*.dae", "*.DAL", "*.DAE"),
                "Open DAL/DAE logging file");

        // Returns null when the user cancels, in which case the current data is left untouched.
        File loggingsFile = chooser.showOpenDialog(stage);
        if (loggingsFile != null) {
            // The repository and UI are cleared before the import, so the new file's data never
            // mixes with the previous one; after a failed import the window stays empty.
            closeImportedFiles();
            // The task's result is a message string that is shown to the user when it succeeds.
            AbstractFeedbackTask<String> importTask = new LogImportTask(loggingsFile);
            importTask.setSucceededEvent(event -> {
                // The GUI is filled before the alert, so the data is visible behind the message.
                fillGuiComponentsWithData();
                try {
                    // The task has already succeeded when this handler runs, so get() returns its
                    // message at once.
                    ResponseService.openSimpleAlert(
                            Alert.AlertType.INFORMATION,
                            "File import",
                            importTask.get(),
                            stage);
                    // Export and close items are enabled only once get() returned; if it throws,
                    // they stay disabled as resetUi left them.
                    setFileDependentMenuItems(false);
                } catch (InterruptedException | ExecutionException ex) {
                    // The failure is logged and also shown to the user.
                    LOGGER.error("File import didn't work: " + ex.getMessage());
                    ResponseService.openSimpleAlert(
                            Alert.AlertType.ERROR,
                            "File import error",
                            "An error happened during the file import: " + ex.getMessage(),
                            stage);
                }
            });
        }
    }

    @FXML
    private void openAllToCsvExportDialog() {
        // Exports every charging with all three data kinds; a base name of "log" gives the
        // suggested file name "log-export".
        exportChargings(repoService.getChargings().values(), true, true, true, repoService.getFileBaseName() + "-export");
    }

    @FXML
    private void openDaeToCsvExportDialog() {
        // Only the DAE flag is set, so no chargings are passed and only DAE data is requested.
        exportChargings(Collections.EMPTY_LIST, false, false, true, repoService.getFileBaseName() + "-DAE-export");
    }

    /**
     * The three flags and the chargings are passed unchanged to CsvExportTask; this method only
     * asks for a target file and reports the task's outcome.
     */
    private void exportChargings(Collection<Charging> chargings, boolean exportMeasurements, boolean exportChargings, boolean exportDaeFile, String initialFileName) {
        FileChooser chooser = ResponseService.fileChooserFactory(
                new FileChooser.ExtensionFilter("CSV file (spreadsheet, e.g. Excel)", "*.csv"),
                "Export to CSV-file");
        // The name is only a suggestion; the user can change it in the dialog.
        chooser.setInitialFileName(initialFileName);
        // A cancelled dialog gives null, and then no task is created.
        File exportFile = chooser.showSaveDialog(stage);
        if (exportFile != null) {
            // The task receives the chosen file and its result message is shown when it succeeds.
            AbstractFeedbackTask<String> exportTask = new CsvExportTask(chargings, exportMeasurements, exportChargings, exportDaeFile, exportFile);
            exportTask.setSucceededEvent(event -> {
                try {
                    // get() returns the task's message without waiting, because the handler runs
                    // after success.
                    ResponseService.openSimpleAlert(Alert.AlertType.INFORMATION, "CSV export", exportTask.get(), stage);
                } catch (InterruptedException | ExecutionException ex) {
                    LOGGER.error("CSV export didn't work: " + ex.getMessage());
                    ResponseService.openSimpleAlert(
                            Alert.AlertType.ERROR,
                            "CSV export error",
                            "An error happened during the CSV export: " + ex.getMessage(),
                            stage);
                }
            });
        }
    }

    /**
     * Closes all files and resets GUI.
     */
    @FXML
    private void closeImportedFiles() {
        // Data is cleared first, then the UI, so no view is redrawn from stale repository data.
        repoService.truncateAll();
        resetUi();
    }

    @FXML
    private void openPdfExportDialog() throws IOException, COSVisitorException {
        // The overview tab's content is always the first page of the report.
        List<javafx.scene.Node> exportNodes = new ArrayList<>(Arrays.asList(overviewTab.getContent()));

        // select every tab once before switching back to the previous one
        if (advancedViewCmi.isSelected()) {
            // The current tab is remembered so the user's view is restored after each tab has been
            // selected once.
            Tab previously = mainTabPane.getSelectionModel().getSelectedItem();
            for (Tab tab : mainTabPane.getTabs()) {
                mainTabPane.getSelectionModel().select(tab);
            }
            mainTabPane.getSelectionModel().select(previously);
            // The measurement chart area is added only in advanced mode.
            exportNodes.add(measurementsChartsWrapper);
        }
        // A base name of "log" gives the suggested file name "log-report".
        exportNodesToPdf(exportNodes, repoService.getFileBaseName() + "-report");
    }

    /**
     * Shows a FileChooser for saving the PDF report. The PDF contains
     * screenshots of the given nodes.
     */
    private void exportNodesToPdf(List<javafx.scene.Node> nodes, String initialFileName) {
        // Same chooser factory as the other exports, here limited to PDF files.
        FileChooser chooser = ResponseService.fileChooserFactory(
                new FileChooser.ExtensionFilter("PDF file", "*.pdf"),
                "Create PDF report"
        );
        chooser.setInitialFileName(initialFileName);

        // A null result means the user cancelled, so no screenshots are taken.
        File exportFile = chooser.showSaveDialog(stage);
        if (exportFile != null) {
            // Screenshots are taken right here, before the task is built, and the image files are
            // written into the folder of the chosen PDF.
            List<File> screenshots = PdfExportTask.collectNodeScreenshots(nodes, exportFile.getParentFile());
            // The task builds the PDF from the screenshot files and reports a message.
            AbstractFeedbackTask<String> pdfExportTask = new PdfExportTask(exportFile, screenshots);
            pdfExportTask.setSucceededEvent(event -> {
                try {
                    ResponseService.openSimpleAlert(
                            Alert.AlertType.INFORMATION,
                            "PDF export",
                            pdfExportTask.get(),
                            stage);
                } catch (InterruptedException | ExecutionException ex) {
                    LOGGER.error("PDF export didn't work: " + ex.getMessage());
                    ResponseService.openSimpleAlert(
                            Alert.AlertType.ERROR,
                            "PDF export error",
                            "An error happened during the PDF export: " + ex.getMessage(),
                            stage);
                }
            });
        }
    }

    @FXML
    private void changedAdvancedViewCheckbox() {
        // Follows the check item's state after the user toggles it.
        setAdvancedTabsVisibility(advancedViewCmi.isSelected());
    }

    private void setAdvancedTabsVisibility(boolean advancedMode) {
        // This is the live tab list, so removing or adding tabs here changes the window directly.
        List<Tab> tabs = mainTabPane.getTabs();
        // These three tabs are hidden in simple mode; the overview tab is never removed.
        List<Tab> advancedTabs = Arrays.asList(chargingHistoryTab, daeLabelsTab, dalLabelsTab);
        if (!advancedMode) {
            // The check item is set here too, so calls from code keep the menu item matching the
            // tab layout.
            advancedViewCmi.setSelected(false);
            tabs.removeAll(advancedTabs);
        } else {
            advancedViewCmi.setSelected(true);
            // The check prevents adding the tabs twice when advanced mode is switched on again;
            // they are appended after the tabs already present.
            if (!tabs.containsAll(advancedTabs)) {
                tabs.addAll(advancedTabs);
            }
        }
    }

    @FXML
    private void clickedAboutButton() {
        // Title and text come from properties, so they can be changed without touching the code.
        ResponseService.openSimpleAlert(
                Alert.AlertType.INFORMATION,
                properties.getProperty("aboutWindowTitle"),
                properties.getProperty("aboutWindowText"),
                stage);
    }

    @FXML
    private void clickedRestoreDefaultSettings() {
        // The defaults are written to the settings file, but the running session keeps its loaded
        // values until a restart, as the alert says.
        properties.restoreDefault();
        ResponseService.openSimpleAlert(
                Alert.AlertType.INFORMATION,
                "Default settings restored",
                "Default settings were restored successfully in " + properties.getPropertyFile().getAbsolutePath() + ". Please restart the application to load them.",
                stage);
    }

    @FXML
    private void clickedOpenSettingsFile() {
        // Off the JavaFX thread, as in ResponseService.openWebsite.
        new Thread(() -> {
            // This runs on a separate thread, so the error alert must go back to the JavaFX thread
            // through Platform.runLater.
            try {
                // Opens the settings file with the system's default application for its type.
                Desktop.getDesktop().open(properties.getPropertyFile());
            } catch (IOException ex) {
                Platform.runLater(() -> ResponseService.openSimpleAlert(
                        Alert.AlertType.ERROR,
                        "Error opening the settings file",
                        "The settings file \"" + properties.getPropertyFile().getAbsolutePath() + "\" could not be opened",
                        stage));
                // The failure is logged and also shown to the user.
                LOGGER.error("Settings file could not be opened: " + ex.getMessage());
            }
        }).start();
    }

    @FXML
    private void clickedOpenSettingsDialog() {
        // The dialog result is the confirmation text when Done is pressed.
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("Settings");
        dialog.setHeaderText("Important settings for the application can be made here.\nMore settings available in the settings file.");
        // OK_DONE data places the button as the dialog's confirm action.
        ButtonType finish = new ButtonType("Done", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().add(finish);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 150, 10, 10));

        // Each row holds a property key, the label text and the prompt text shown in an empty
        // field.
        String[][] settings = {
            {"importEveryNthMeasurement", "Import every x-th element", "x"},
            {"csvCellSeparator", "CSV cell separator", ""}
        };

        // Each setting takes one grid row, with the label in column 0 and the field in column 1.
        int row = 0;
        for (String[] editableProperty : settings) {
            grid.add(new Label(editableProperty[1] + ":"), 0, row);
            TextField tf = new TextField();
            tf.setPromptText(editableProperty[2]);
            // The field starts with the currently stored value of its property.
            tf.setText(properties.getProperty(editableProperty[0]));
            grid.add(tf, 1, row);
            // Every edit is written into properties immediately, before Done is pressed;
            // persistCurrentProperties below is what saves them.
            tf.textProperty().addListener((observable, oldValue, newValue) -> {
                properties.setProperty(editableProperty[0], newValue);
            });
            row++;
        }

        dialog.getDialogPane().setContent(grid);

        dialog.setResultConverter((buttonType) -> {
            // Compared by identity with the one ButtonType created above.
            if (buttonType == finish) {
                return "Your settings were successfully saved";
            }
            return null;
        });

        // Blocks until the dialog is closed; the result is empty when the converter returned null.
        Optional<String> result = dialog.showAndWait();
        result.ifPresent((t) -> {
            ResponseService.openSimpleAlert(Alert.AlertType.INFORMATION, "Settings", t, stage);
            // Saves the current properties, including the edits made in this dialog, only when a
            // result is present.
            properties.persistCurrentProperties();
        });
    }

    @FXML
    private void clickedVisitOnline() {
        // The URL comes from properties and is opened through ResponseService.
        String url = properties.getProperty("norvavexWebsiteUrl");
        ResponseService.openWebsite(url, stage);
    }

    @FXML
    private void clickedUserManual() {
        // Same path as the website link, with the manual URL key.
        String url = properties.getProperty("userManualUrl");
        ResponseService.openWebsite(url, stage);
    }

    /**
     * Resets the gui and removes all elements within the elements.
     */
    private void resetUi() {
        // An empty data list clears each pie chart.
        chargingStatusesChart.setDataAndInit(FXCollections.observableArrayList());
        otpChart.setDataAndInit(FXCollections.observableArrayList());
        lbatChart.setDataAndInit(FXCollections.observableArrayList());
        htcdChart.setDataAndInit(FXCollections.observableArrayList());
        overtimedChart.setDataAndInit(FXCollections.observableArrayList());

        // Empty items make each table show its placeholder text again; null items break the
        // table skin's layout.
        measurementTable.setItems(FXCollections.observableArrayList());
        // Fresh empty lists replace the old items, so the old lists are dropped rather than
        // cleared in place.
        smallChargingHistoryTable.setItems(FXCollections.observableArrayList());
        rangeKpiTable.setItems(FXCollections.observableArrayList());
        otherKpiTable.setItems(FXCollections.observableArrayList());
        dalTable.setItems(FXCollections.observableArrayList());
        daeTable.setItems(FXCollections.observableArrayList());
        // Removes all line series from the measurement chart.
        measurementCharts.clearSeries();

        // The property is used as a format string with the count as its one argument; zero is
        // shown after a reset.
        chargingsCountLabel.setText(String.format(properties.getProperty("chargingsCountLabel"), 0));
        measurementsCountLabel.setText(String.format(properties.getProperty("measurementsCountLabel"), 0));
        // No data remains, so close and export actions are disabled again.
        setFileDependentMenuItems(true);
    }

    /**
     * Enables or disables the menu items that need imported files.
     */
    private void setFileDependentMenuItems(boolean disable) {
        // true disables all four items and false enables them.
        closeMi.setDisable(disable);
        exportAllToCsvMi.setDisable(disable);
        exportDaeToCsvMi.setDisable(disable);
        exportPdfMi.setDisable(disable);
    }

    /**
     * Fills the charts, and tables with all data by instantiating the various
     * factories/functions.
     */
    private void fillGuiComponentsWithData() {
        // The same count feeds the label here and the "no error" slices of the pie charts.
        int totalChargings = repoService.countChargings();
        chargingsCountLabel.setText(String.format(properties.getProperty("chargingsCountLabel"), totalChargings));
        // Order matters: fillChargingTables selects the first row, which builds the measurement
        // view, so the measurement columns must be configured first.
        fillKpiTables();
        fillPieCharts();
        configureMeasurementTable();
        fillChargingTables();
        fillDaeTable();
        // Until a measurement is selected, the DAL table shows a measurement picked at random from
        // all imported measurements.
        fillDalTable(ImportUtils.getRandomItem(repoService.getAllMeasurements()));
    }

    private void fillDaeTable() {
        // The cell value factories are set on every fill; they map each column to a property of
        // the PropertyRow.
        daeTableIdCol.setCellValueFactory(cellData -> cellData.getValue().getId());
        daeTableIdCol.setSortType(TableColumn.SortType.ASCENDING);
        daeTableNameCol.setCellValueFactory(cellData -> cellData.getValue().getName());
        daeTableValueCol.setCellValueFactory(cellData -> cellData.getValue().getValue());

        // The rows are collected in a fresh list that replaces the table's items in one step.
        ObservableList<PropertyRow> items = FXCollections.observableArrayList();
        // Without a DAE file the items are not set, so the table keeps whatever it held before.
        // After resetUi that is an empty list.
        if (repoService.hasDaeFile()) {
            DaeFile file = repoService.getDaeFile();
            // getDeclaredFields gives no guaranteed order, so the rows are sorted by the id column
            // below.
            Field[] fields = file.getClass().getDeclaredFields();
            for (Field field : fields) {
                // Access is opened on every declared field, including ones that turn out to have
                // no annotation.
                field.setAccessible(true);
                BinaryProperty propInfo = field.getAnnotation(BinaryProperty.class);
                // Only fields annotated with BinaryProperty become rows; the annotation supplies
                // id and name, and mappedValue supplies the shown value by field name.
                if (propInfo != null) {
                    PropertyRow row = new PropertyRow(propInfo.id(), propInfo.name(), file.mappedValue(field.getName()));
                    items.add(row);
                }
            }
            daeTable.setItems(items);
            // Adds the ascending id column to the sort order so the rows appear in id order.
            daeTable.getSortOrder().add(daeTableIdCol);
        }
    }

    private void fillDalTable(Measurement msm) {
        dalTableIdCol.setCellValueFactory(cellData -> cellData.getValue().getId());
        dalTableIdCol.setSortType(TableColumn.SortType.ASCENDING);
        dalTableNameCol.setCellValueFactory(cellData -> cellData.getValue().getName());
        dalTableValueCol.setCellValueFactory(cellData -> cellData.getValue().getValue());

        // Built the same way as the DAE table, but from one measurement's declared fields.
        ObservableList<PropertyRow> items = FXCollections.observableArrayList();
        // Without a DAL file the table keeps its current items.
        if (repoService.hasDalFile()) {
            Field[] fields = msm.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                BinaryProperty propInfo = field.getAnnotation(BinaryProperty.class);
                if (propInfo != null) {
                    // The value shown is msm.mappedValue for the field's name, next to the
                    // annotation's id and name.
                    PropertyRow row = new PropertyRow(propInfo.id(), propInfo.name(), msm.mappedValue(field.getName()));
                    items.add(row);
                }
            }
            dalTable.setItems(items);
            // Sorts by id because the reflected field order is not fixed.
            dalTable.getSortOrder().add(dalTableIdCol);
        }
    }

    private void fillKpiTables() {
        rangeKpiNameColumn.setCellValueFactory(cellData -> cellData.getValue().getName());
        rangeKpiMinColumn.setCellValueFactory(cellData -> cellData.getValue().getMin());
        rangeKpiAvgColumn.setCellValueFactory(cellData -> cellData.getValue().getAvg());
        rangeKpiMaxColumn.setCellValueFactory(cellData -> cellData.getValue().getMax());
        // Range KPIs are recomputed by the repository on each fill.
        rangeKpiTable.setItems(FXCollections.observableArrayList(repoService.rangeKpiFactory()));

        otherKpiNameColumn.setCellValueFactory(cellData -> cellData.getValue().getName());
        // Single-value KPIs reuse KpiRow, and their value lives in the average property.
        otherKpiValueColumn.setCellValueFactory(cellData -> cellData.getValue().getAvg());
        otherKpiTable.setItems(FXCollections.observableArrayList(repoService.valueKpiFactory()));
    }

    private void configureMeasurementTable() {
        // After an import the placeholder changes from "no data" to the "no row selected" text.
        measurementTable.setPlaceholder(new Label(properties.getProperty("measurementTableNoRowSelected")));
        measurementTimeColumn.setCellValueFactory(cellData -> cellData.getValue().getTime());
        measurementMvColumn.setCellValueFactory(cellData -> cellData.getValue().getMv());
        measurementMaColumn.setCellValueFactory(cellData -> cellData.getValue().getMa());
        measurementAhColumn.setCellValueFactory(cellData -> cellData.getValue().getAh());
        measurementTemperatureColumn.setCellValueFactory(cellData -> cellData.getValue().getTemperature());
    }

    private void fillChargingTables() {
        scIdColumn.setCellValueFactory(cellData -> cellData.getValue().getId());
        scProfileColumn.setCellValueFactory(cellData -> cellData.getValue().getBccpProfile());
        scSequenceColumn.setCellValueFactory(cellData -> cellData.getValue().getSequence());
        scStatusColumn.setCellValueFactory(cellData -> cellData.getValue().getStatus());
        scAhColumn.setCellValueFactory(cellData -> cellData.getValue().getAh());
        scErrorsColumn.setCellValueFactory(cellData -> cellData.getValue().getTotalErrors());
        scOtpColumn.setCellValueFactory(cellData -> cellData.getValue().getOtp());
        scT1maxColumn.setCellValueFactory(cellData -> cellData.getValue().getT1max());
        scHtcdColumn.setCellValueFactory(cellData -> cellData.getValue().getHtcd());
        scLbatColumn.setCellValueFactory(cellData -> cellData.getValue().getLbat());

        // The repository builds the row list.
        smallChargingHistoryTable.setItems(repoService.chargingRowFactory());
        // Selecting row 0 fires the selection listener, which builds the chart and measurement
        // table for the first charging.
        selectTableRow(smallChargingHistoryTable, 0);
    }

    private void selectTableRow(TableView table, int rowIndex) {
        // Focus is requested first so the selected row is also highlighted as focused.
        table.requestFocus();
        table.getSelectionModel().select(rowIndex);
        table.getFocusModel().focus(rowIndex);
    }

    private void fillPieCharts() {
        // The DAE file is fetched before the check below, but used only after that check has
        // passed.
        DaeFile daeFile = repoService.getDaeFile();
        long totalChargings = repoService.countChargings();
        String noErrorEventText = properties.getProperty("pieChartsNoErrorEventText");

        // chargingsCount status pie chart
        chargingStatusesChart.setDataAndInit(FXCollections.observableArrayList(
                new PieChart.Data("Completed", repoService.countCompletedChargings()),
                new PieChart.Data("Interrupted", repoService.countUncompletedChargings())));
        // The four event charts come from the DAE file; without one they stay empty.
        if (!repoService.hasDaeFile()) {
            // Without a DAE file the four event charts keep their current data, which is empty
            // after resetUi.
            return;
        }

        // OTP pie chart
        long otpOccured = DaeFile.sum(daeFile.getOtpCounts());
        // The event slice is the sum of the DAE counts and the other slice is the rest of all
        // chargings; with 40 chargings and OTP counts summing to 3, the slices are 37 and 3.
        otpChart.setDataAndInit(FXCollections.observableArrayList(
                new PieChart.Data(noErrorEventText, totalChargings - otpOccured),
                new PieChart.Data("OTP occured", otpOccured)));

        // LBAT pie chart
        long lbatOccured = DaeFile.sum(daeFile.getLbatCounts());
        // LBAT uses the same split as OTP.
        lbatChart.setDataAndInit(FXCollections.observableArrayList(
                new PieChart.Data(noErrorEventText, totalChargings - lbatOccured),
                new PieChart.Data("LBAT occured", lbatOccured)));

        // HTCD pie chart
        long htcdOccured = DaeFile.sum(daeFile.getHtcdCounts());
        // HTCD uses the same split as OTP.
        htcdChart.setDataAndInit(FXCollections.observableArrayList(
                new PieChart.Data(noErrorEventText, totalChargings - htcdOccured),
                new PieChart.Data("HTCD occured", htcdOccured)));

        // T1MAX pie chart
        long overtimedEvents = DaeFile.sum(daeFile.getT1maxCounts());
        // T1MAX counts fill the overtimed chart with the same split.
        overtimedChart.setDataAndInit(FXCollections.observableArrayList(
                new PieChart.Data(noErrorEventText, totalChargings - overtimedEvents),
                new PieChart.Data("T1MAX occured", overtimedEvents)));
    }

    /**
     * This method massively depends on the time span of the charging since it
     * selects values in an interval of six seconds.
     *
     * @param newChargingId the ID of the charging
     */
    private void changeSelectedCharging(String newChargingId) {
        // The id arrives as the String from the row property and is parsed here; a non-numeric id
        // throws NumberFormatException.
        Charging selected = FileRepositoryService.getInstance().getCharging(Integer.parseInt(newChargingId));
        int measurementCount = selected.getMeasurements().size();
        // The label shows the full measurement count, not the number of plotted points.
        measurementsCountLabel.setText(String.format(properties.getProperty("measurementsCountLabel"), measurementCount));

        // All four series are built every time, but only the checked ones are added to the chart
        // later.
        XYChart.Series<LocalDateTime, Number> voltage = new XYChart.Series<>();
        voltage.setName(properties.getProperty("voltageSeriesLabel"));
        XYChart.Series<LocalDateTime, Number> current = new XYChart.Series<>();
        current.setName(properties.getProperty("currentSeriesLabel"));
        XYChart.Series<LocalDateTime, Number> temperature = new XYChart.Series<>();
        temperature.setName(properties.getProperty("temperatureSeriesLabel"));
        XYChart.Series<LocalDateTime, Number> electricCharge = new XYChart.Series<>();
        electricCharge.setName(properties.getProperty("chargeSeriesLabel"));

        ObservableList<MeasurementRow> measurements = FXCollections.observableArrayList();
        // Only every n-th measurement is plotted so the chart stays near lineChartMaxPlots points:
        // 12000 measurements with a maximum of 1000 give n = 12.
        int n = measurementCount / properties.getProperty("lineChartMaxPlots", Integer.class);
        n = n == 0 ? 1 : n; // plot every measurement if there are fewer than the maximum
        for (Measurement msm : selected.getMeasurements()) {
            measurements.add(new MeasurementRow(msm));
            // Every measurement goes into the table, but only those whose id is divisible by n are
            // plotted, so the thinning follows the ids rather than the list positions.
            if (msm.getId() % n == 0) {
                LocalDateTime dateTime = msm.getRelativeDateTime();

                // All four values of a plotted measurement share the same x value, its relative
                // date-time.
                voltage.getData().add(new XYChart.Data(dateTime, msm.getVoltageMv()));
                current.getData().add(new XYChart.Data(dateTime, msm.getCurrentMa()));
                temperature.getData().add(new XYChart.Data(dateTime, msm.getTemperatureC()));
                electricCharge.getData().add(new XYChart.Data(dateTime, msm.getTotalChargedMah()));
            }
        }

        // The table always gets the full, unthinned list.
        measurementTable.setItems(measurements);
        // The old series are removed before the new ones are added, so a rebuild never stacks
        // lines.
        measurementCharts.clearSeries();
        if (displayVoltageCb.isSelected()) {
            // Each series uses its picker's current colour and the spinner's current width.
            measurementCharts.addSeries(voltage, voltageCp.getValue(), lineWidthSpinner.getNumber().doubleValue());
        }
        if (displayCurrentCb.isSelected()) {
            measurementCharts.addSeries(current, currentCp.getValue(), lineWidthSpinner.getNumber().doubleValue());
        }
        if (displayTemperatureCb.isSelected()) {
            measurementCharts.addSeries(temperature, temperatureCp.getValue(), lineWidthSpinner.getNumber().doubleValue());
        }
        if (displayChargeCb.isSelected()) {
            measurementCharts.addSeries(electricCharge, chargeCp.getValue(), lineWidthSpinner.getNumber().doubleValue());
        }

        // select measurement row in table on click in chart.
        measurementCharts.getBaseChart().setOnMouseReleased(mouseEvent -> {
            // 74 is x-offset of y-axis (hardcoded)
            LocalDateTime selTime = measurementCharts.getBaseChart().getXAxis().getValueForDisplay(mouseEvent.getX() - 74);
            // Finds the first row, in table order, whose time matches the clicked time.
            for (MeasurementRow msmRow : measurementTable.getItems()) {
                // Rows are checked in table order and the first match wins, so with more than one
                // row in the window the earliest listed one is picked.
                LocalDateTime rowTime = msmRow.getRelativeDateTime();
                // A row matches when the click is 0 to 5 whole seconds after the row's time. A
                // click at 10:15:07 matches a row at 10:15:03 (difference 4) but not one at
                // 10:15:01 (difference 6), and a click at 10:16:02 matches a row at 10:15:59.
                long secondsDifference = Duration.between(rowTime, selTime).getSeconds();
                // The six-second window matches the thinning note in this method's doc comment; a
                // click with no match leaves the selection unchanged.
                if (secondsDifference >= 0 && secondsDifference < 6) {
                    // The selection also fires the measurement table listener when the row
                    // changes.
                    selectMeasurementInTable(msmRow);
                    // The labels and DAL table are filled explicitly, so they refresh even when
                    // the clicked row was already selected.
                    fillMeasurementLabelsAndTable(msmRow);
                    // Stops at the first match.
                    return;
                }
            }
        });
    }

    /**
     * Selects the given row in the measurement table and scrolls to the
     * selected item.
     *
     * @param row the row to select and scroll to
     */
    private void selectMeasurementInTable(MeasurementRow row) {
        // This selection fires the measurement table listener, which also moves the chart marker.
        measurementTable.getSelectionModel().select(row);
        // Scrolls so the selected row is visible.
        measurementTable.scrollTo(row);
    }

    /**
     * Changes the measurement view.
     *
     * @param row row item containing the measurement
     */
    private void fillMeasurementLabelsAndTable(MeasurementRow row) {
        // Texts come from the row's string properties, with the unit appended.
        voltageLabel.setText(row.getMv().get() + " mV");
        currentLabel.setText(row.getMa().get() + " mA");
        temperatureLabel.setText(row.getTemperature().get() + " °C");
        chargeLabel.setText(row.getAh().get() + " Ah");
        // The DAL table is filled from the repository's measurement, found by the row's charging
        // id and measurement id.
        fillDalTable(repoService.getMeasurement(row.getChargingId(), row.getMeasurementId()));
    }

    /**
     * Sets the JavaFX stage for this controller
     *
     * @param stage the stage
     */
    public void setStage(Stage stage) {
        // Must be called before any dialog, export or exit action, since those use this stage as
        // their owner or target.
        this.stage = stage;
    }
}
