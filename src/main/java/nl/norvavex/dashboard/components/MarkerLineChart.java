package nl.norvavex.dashboard.components;

import javafx.scene.chart.Axis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.XYChart;
import javafx.scene.shape.Line;

/**
 * A line chart with at most one vertical marker line, set either by a mouse click or by a caller
 * passing an x value.
 */
public final class MarkerLineChart<X, Y> extends LineChart<X, Y> {
    private Line displayedLine; //instance of the new Line

    private XYChart.Data<X, Y> oldMarker;
    private XYChart.Data<X, Y> newMarker;

    public MarkerLineChart(Axis<X> xAxis, Axis<Y> yAxis) {
        super(xAxis, yAxis);
        this.setOnMouseClicked(event -> {
            // getValueForDisplay expects a position along the x axis, so a fixed 74-pixel offset
            // is removed first; e.g. a click at x=274 maps to axis position 200.
            final X newMark = this.getXAxis().getValueForDisplay(event.getX()
                    - 74); // subtract the yAxis width
            this.setVerticalValueMarker(newMark);
        });
    }

    public void setVerticalValueMarker(X xValue) {
        final XYChart.Data<X, Y> data = new XYChart.Data<>(xValue, null);
        this.setVerticalValueMarker(data);
    }

    private void setVerticalValueMarker(XYChart.Data<X, Y> marker) {
        // Create a new Line
        this.displayedLine = new Line();
        displayedLine.setStrokeWidth(2);
        // Attach the Line to the marker data
        marker.setNode(this.displayedLine);
        // Add the line to the plot's children
        this.getPlotChildren().add(this.displayedLine);

        // The previous marker's line is removed only after the new one is added, so exactly one
        // line remains on the plot.
        this.oldMarker = this.newMarker;

        if (this.oldMarker != null) {
            getPlotChildren().remove(this.oldMarker.getNode());
        }

        this.newMarker = marker;
        // Position the marker line
        layoutPlotChildren();
    }

    @Override
    protected final void layoutPlotChildren() {
        super.layoutPlotChildren();
        // This runs on every layout, so the marker follows axis rescaling and resizing; it spans
        // the full chart height and is kept above the series lines.
        if (this.newMarker != null) {
            // Get the Line
            final Line line = (Line) this.newMarker.getNode();
            // Set the position of the Line
            line.setStartX(getXAxis().getDisplayPosition(this.newMarker.getXValue()) + 0.5);  // 0.5 for crispness
            line.setEndX(line.getStartX());
            line.setStartY(0);
            line.setEndY(this.getHeight());
            line.toFront();
        }
    }

}
