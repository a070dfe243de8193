/*
 * Holds one named KPI as min, average and max strings for a table. readFromCollection fills all
 * three from a list of numbers plus a unit suffix, while the two-argument constructor sets only
 * the average and leaves min and max null.
 */
package nl.norvavex.dashboard.controller.model;

import java.util.Collections;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class KpiRow {

    private final StringProperty name;
    private StringProperty min;
    private StringProperty avg;
    private StringProperty max;

    public KpiRow(String name) {
        this.name = new SimpleStringProperty(name);
        // The "no data" texts stay until the setters replace them.
        this.min = new SimpleStringProperty("no data");
        this.avg = new SimpleStringProperty("no data");
        this.max = new SimpleStringProperty("no data");
    }

    public KpiRow(String name, String value) {
        this.name = new SimpleStringProperty(name);
        this.avg = new SimpleStringProperty(value);
    }

    public StringProperty getName() {
        return name;
    }

    public void setMin(String min) {
        this.min = new SimpleStringProperty(min);
    }

    public StringProperty getMin() {
        return min;
    }

    public void setAvg(String avg) {
        this.avg = new SimpleStringProperty(avg);
    }

    public StringProperty getAvg() {
        return avg;
    }

    public void setMax(String max) {
        this.max = new SimpleStringProperty(max);
    }

    public StringProperty getMax() {
        return max;
    }

    public static KpiRow readFromCollection(String name, List<Long> values, String unit) {
        // Collections.min and max throw NoSuchElementException on an empty list, so values needs
        // at least one entry.
        KpiRow row = new KpiRow(name);
        row.setMin(Collections.min(values) + " " + unit);
        row.setAvg(average(values) + " " + unit);
        row.setMax(Collections.max(values) + " " + unit);
        return row;
    }

    /**
     * Integer mean, truncated: [1, 2, 4] sums to 7 and gives 2; an empty list gives 0.
     */
    public static long average(List<Long> values) {
        long sum = 0;
        if (!values.isEmpty()) {
            sum = values.stream()
                    .reduce(sum, (accumulator, item) -> accumulator + item);
            return sum / values.size();
        }
        return sum;
    }
}
