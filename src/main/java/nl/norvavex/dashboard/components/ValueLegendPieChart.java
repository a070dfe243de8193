/*
 * A pie chart whose legend labels also show each slice's value, cast to an int: a slice "Open"
 * worth 12.7 is shown as "Open (12)". setDataAndInit sets the data and then rewrites the labels,
 * pairing each legend label with the data item at the same index.
 */
package nl.norvavex.dashboard.components;

import com.sun.javafx.charts.Legend;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.chart.PieChart;
import javafx.scene.control.Label;

import nl.norvavex.dashboard.service.UserProperties;

public class ValueLegendPieChart extends PieChart {

    private void init() {
        // Add values to legend labels

        int i = 0;
        final Legend legend = (Legend) lookup(".chart-legend");
        // If no legend node is found, the labels are left as they are.
        if (legend != null) {
            for (final Node node : legend.getChildrenUnmodifiable()) {
                final Label label = (Label) node;
                label.setText(label.getText() + " (" + (int) getData().get(i++).getPieValue() + ")");
            }
        }
    }

    public final void setTitleFromProperty(final String propertyName) {
        setTitle(UserProperties.getInstance().getProperty(propertyName));
    }

    public final void setDataAndInit(final ObservableList<Data> data) {
        setData(data);
        init();
    }

}
