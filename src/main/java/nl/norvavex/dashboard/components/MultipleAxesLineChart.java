/*
 * Overlays several line charts in one StackPane so each series gets its own y axis on a shared
 * time axis. The first series goes into a base MarkerLineChart, which takes mouse clicks. Each
 * later series gets a background LineChart with a transparent plot, an invisible x axis bound to
 * the base chart's bounds, and a right-side y axis. Any change to the background list triggers
 * rebuildChart, which narrows the charts by 80 px per background chart and offsets each background
 * y axis so the axes sit side by side. Colors and stroke widths are stored per chart and applied
 * as CSS styles.
 */
package nl.norvavex.dashboard.components;

import gnu.trove.map.hash.THashMap;

import java.time.LocalDateTime;
import java.util.Map;

import javafx.beans.InvalidationListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import nl.norvavex.dashboard.service.UserProperties;
import nl.norvavex.dashboard.util.CustomLocalDateTimeStringConverter;
import nl.norvavex.dashboard.util.Import.ImportUtils;

public final class MultipleAxesLineChart extends StackPane {
    private MarkerLineChart<LocalDateTime, Number> baseChart;

    /**
     * False while the base chart holds only the empty placeholder series; the next addSeries then
     * replaces that chart rather than adding a background chart.
     */
    private boolean baseChartSet;

    private static final double DEFAULT_STROKE_WIDTH =
            UserProperties.getInstance().getProperty("defaultLineChartStrokeWidth", Double.class);

    /**
     * A chart at index i has its y axis shifted by 80 * i px, and setSeriesLook maps series id n
     * to index n - 1.
     */
    private ObservableList<LineChart> backgroundCharts = FXCollections.observableArrayList();
    private Map<LineChart, Color> chartColorMap = new THashMap<>();
    private Map<LineChart, Double> strokeWidthMap = new THashMap<>();

    /**
     * With the separation, each background chart reserves 80 px: for three background charts the
     * base chart is narrowed by 240 px.
     */
    private final double yAxisWidth = 60;
    private final double yAxisSeparation = 20;

    /**
     * A placeholder base chart gives the pane axes before any data arrives; resetting the flag
     * lets the first real series replace it.
     */
    public MultipleAxesLineChart() {
        setBaseChart(new XYChart.Series<>(), Color.AQUA, DEFAULT_STROKE_WIDTH);
        baseChartSet = false;
    }

    private void styleBaseChart(final LineChart baseChart) {
        baseChart.setCreateSymbols(false);
        baseChart.setLegendVisible(false);
        baseChart.getXAxis().setAnimated(false);
        baseChart.getYAxis().setAnimated(false);
    }

    /**
     * A fixed y-axis width keeps the 80 px offsets used in the resize methods in step with the
     * real axes.
     */
    private void setFixedAxisWidth(final LineChart chart) {
        chart.getYAxis().setPrefWidth(yAxisWidth);
        chart.getYAxis().setMaxWidth(yAxisWidth);
    }

    /**
     * Re-adds the base chart first so it sits at the bottom of the stack, with the background
     * charts drawn over it in list order.
     */
    private void rebuildChart() {
        getChildren().clear();
        getChildren().add(resizeBaseChart(baseChart));
        backgroundCharts.stream().forEach(lineChart -> {
            getChildren()
                    .add(resizeBackgroundChart(lineChart));
        });
    }

    /**
     * Returns the chart itself, not the HBox, so the base chart goes straight into the stack pane.
     * The list size is read on each rebuild, so the width tracks the current background count.
     */
    private Node resizeBaseChart(final LineChart lineChart) {
        final HBox hBox = new HBox(lineChart);
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.prefHeightProperty().bind(heightProperty());
        hBox.prefWidthProperty().bind(widthProperty());
        lineChart.minWidthProperty().bind(widthProperty().subtract((yAxisWidth + yAxisSeparation) * backgroundCharts.size()));
        lineChart.prefWidthProperty().bind(widthProperty().subtract((yAxisWidth + yAxisSeparation) * backgroundCharts.size()));
        lineChart.maxWidthProperty().bind(widthProperty().subtract((yAxisWidth + yAxisSeparation) * backgroundCharts.size()));

        return lineChart;
    }

    /**
     * Background charts are mouse-transparent so clicks reach the base chart. Each is shifted
     * right by the base y-axis width, and its own y axis is moved 80 px per index: index 2 sits
     * 160 px further right.
     */
    private Node resizeBackgroundChart(final LineChart lineChart) {
        final HBox hBox = new HBox(lineChart);
        hBox.setAlignment(Pos.CENTER_LEFT);
        hBox.prefHeightProperty().bind(heightProperty());
        hBox.prefWidthProperty().bind(widthProperty());
        hBox.setMouseTransparent(true);
        lineChart.minWidthProperty().bind(widthProperty().subtract((yAxisWidth + yAxisSeparation) * backgroundCharts.size()));
        lineChart.prefWidthProperty().bind(widthProperty().subtract((yAxisWidth + yAxisSeparation) * backgroundCharts.size()));
        lineChart.maxWidthProperty().bind(widthProperty().subtract((yAxisWidth + yAxisSeparation) * backgroundCharts.size()));

        lineChart.translateXProperty().bind(baseChart.getYAxis().widthProperty());
        lineChart.getYAxis().setTranslateX((yAxisWidth + yAxisSeparation) * backgroundCharts.indexOf(lineChart));
        return hBox;
    }

    /**
     * Adding to backgroundCharts comes last, so the rebuild it triggers sees a fully styled chart
     * with its look already stored.
     */
    public void addSeries(XYChart.Series<LocalDateTime, Number> series, final Color lineColor,
                          final double strokeWidth) {
        if (baseChartSet) {
            final NumberAxis yAxis = new NumberAxis();
            final DateAxis xAxis = new DateAxis();
            xAxis.setTickLabelFormatter(new CustomLocalDateTimeStringConverter());
            xAxis.setAutoRanging(false);
            xAxis.setVisible(true);
            xAxis.setOpacity(0);
            xAxis.lowerBoundProperty().bind(((DateAxis) baseChart.getXAxis()).lowerBoundProperty());
            xAxis.upperBoundProperty().bind(((DateAxis) baseChart.getXAxis()).upperBoundProperty());

            yAxis.setSide(Side.RIGHT);
            yAxis.setLabel(series.getName());

            LineChart<LocalDateTime, Number> lineChart = new LineChart(xAxis, yAxis);
            lineChart.setAnimated(false);
            lineChart.setLegendVisible(false);
            lineChart.setStyle("-fx-padding: 5px 5px 5px 5px");
            lineChart.getData().add(series);
            styleBackgroundChart(lineChart, lineColor, strokeWidth);
            setFixedAxisWidth(lineChart);
            chartColorMap.put(lineChart, lineColor);
            strokeWidthMap.put(lineChart, strokeWidth);
            backgroundCharts.add(lineChart);
        } else {
            setBaseChart(series, lineColor, strokeWidth);
        }


    }

    /**
     * Restyles every chart in chartColorMap, including the base chart, using its width from
     * strokeWidthMap.
     */
    private void redrawChartColors() {
        chartColorMap.entrySet().stream().forEach(entry -> {
            styleBackgroundChart(entry.getKey(), entry.getValue(), strokeWidthMap.get(entry.getKey()));
        });
    }

    public void setAllSeriesStrokeWidth(final double strokeWidth) {
        final Map<LineChart, Double> newStrokes = new THashMap<>();
        strokeWidthMap.entrySet().stream()
                .forEach(entry -> {
                    newStrokes.put(entry.getKey(), strokeWidth);
                });
        this.strokeWidthMap = newStrokes;
        redrawChartColors();
    }

    /**
     * Id 0 selects the base chart and id n the background chart at index n - 1, so id 2 is the
     * second background chart. An id above the background count changes nothing.
     */
    public void setSeriesLook(final int seriesId, final Color newColor, final double strokeWidth) {
        LineChart parent = null;
        if (seriesId == 0) {
            parent = baseChart;
        } else if (backgroundCharts.size() >= seriesId) {
            parent = backgroundCharts.get(seriesId - 1);
        }

        if (parent != null) {
            chartColorMap.put(parent, newColor);
            strokeWidthMap.put(parent, strokeWidth);
            redrawChartColors();
        }

    }

    /**
     * Fresh lists and maps drop all background charts and their looks; setBaseChart then registers
     * the rebuild listener on the new list.
     */
    public void clearSeries() {
        backgroundCharts = FXCollections.observableArrayList();
        chartColorMap = new THashMap<>();
        strokeWidthMap = new THashMap<>();
        setBaseChart(new XYChart.Series<>(), Color.AQUA, DEFAULT_STROKE_WIDTH);
        baseChartSet = false;
        rebuildChart();
    }

    /**
     * The transparent plot lets the lower layers show through. Grid lines, zero lines and symbols
     * are hidden on every chart except the base chart.
     */
    private void styleBackgroundChart(final LineChart lineChart, final Color lineColor, final double strokeWidth) {
        styleChartLine(lineChart, lineColor, strokeWidth);
        final Node contentBackground =
                lineChart.lookup(".chart-content").lookup(".chart-plot-background");
        contentBackground.setStyle("-fx-background-color: transparent;");
        if (!lineChart.equals(baseChart)) {
            lineChart.setVerticalZeroLineVisible(false);
            lineChart.setHorizontalZeroLineVisible(false);
            lineChart.setVerticalGridLinesVisible(false);
            lineChart.setHorizontalGridLinesVisible(false);
            lineChart.setCreateSymbols(false);
        }
    }

    /**
     * The y-axis label takes the line color so each axis can be matched to its series. Only the
     * first series-line node found is styled; if none exists yet, the line keeps its default
     * style.
     */
    private void styleChartLine(final LineChart chart, final Color lineColor, final double strokeWidth) {
        chart.getYAxis().lookup(".axis-label").setStyle("-fx-text-fill: " + ImportUtils.toRGBCode(lineColor)
                + "; -fx-font-weight: bold;");
        final Node seriesLine = chart.lookup(".chart-series-line");
        if (seriesLine != null) {
            seriesLine.setStyle("-fx-stroke: " + ImportUtils.toRGBCode(lineColor)
                    + "; -fx-stroke-width: " + strokeWidth
                    + ";");
        }
    }

    /**
     * Builds a fresh base chart, stores its look in the maps and registers a rebuild on
     * background-list changes; the rebuild replaces any earlier base chart in the pane.
     */
    public void setBaseChart(XYChart.Series<LocalDateTime, Number> series, Color color, double strokeWidth) {
        DateAxis xAxis = new DateAxis();

        xAxis.setTickLabelFormatter(new CustomLocalDateTimeStringConverter());

        baseChart = new MarkerLineChart<>(xAxis, new NumberAxis());
        baseChart.getData().add(series);
        baseChart.getYAxis().setLabel(series.getName());
        chartColorMap.put(baseChart, color);
        strokeWidthMap.put(baseChart, strokeWidth);
        styleBaseChart(baseChart);
        styleChartLine(baseChart, color, strokeWidth);
        setFixedAxisWidth(baseChart);
        setAlignment(Pos.CENTER_LEFT);

        backgroundCharts.addListener((InvalidationListener) observable -> rebuildChart());
        rebuildChart();

        baseChartSet = true;
    }

    public void setVerticalValueMarker(LocalDateTime xValue) {
        baseChart.setVerticalValueMarker(xValue);
    }

    public MarkerLineChart<LocalDateTime, Number> getBaseChart() {
        return baseChart;
    }
}
