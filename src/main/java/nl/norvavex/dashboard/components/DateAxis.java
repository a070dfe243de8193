/*
 * Places LocalDateTime values on a horizontal chart axis by turning each into UTC epoch
 * milliseconds and scaling it linearly between the lower and upper bound over the axis width. The
 * chart passes its data to invalidateRange, which records the earliest and latest value. When
 * auto-ranging, autoRange turns those into a range that setRange writes into the bound properties,
 * and calculateTickValues and getTickMarkLabel then place and label evenly spaced ticks. When
 * auto-ranging is off, a change to either bound invalidates the range and requests a new layout.
 */
package nl.norvavex.dashboard.components;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.chart.Axis;
import javafx.util.StringConverter;

/**
 * A horizontal time axis. Auto-ranging spans the data and writes that range into the lower and
 * upper bound; otherwise the bounds set the range.
 */
public class DateAxis extends Axis<LocalDateTime> {

    /**
     * The defaults, today's midnight to one minute later, give an axis without data a span of
     * non-zero width.
     */
    private final ObjectProperty<LocalDateTime> lowerBound =
            new SimpleObjectProperty<>(this, "lowerBound", LocalDate.now().atStartOfDay());
    private final ObjectProperty<LocalDateTime> upperBound =
            new SimpleObjectProperty<>(this, "upperBound", LocalDate.now().atStartOfDay().plusMinutes(1));
    private StringConverter<LocalDateTime> tickLabelFormatter;
    /**
     * Earliest and latest data value from the last invalidateRange call, both null when that list
     * was empty; autoRange reads them.
     */
    private LocalDateTime dataMin;
    private LocalDateTime dataMax;

    public DateAxis() {
        lowerBound.addListener((observable, oldValue, newValue) -> boundsChanged());
        upperBound.addListener((observable, oldValue, newValue) -> boundsChanged());
    }

    private void boundsChanged() {
        // Bounds written by setRange during auto-ranging do not request a further layout; only
        // bounds set by hand do.
        if (!isAutoRanging()) {
            invalidateRange();
            requestAxisLayout();
        }
    }

    public ObjectProperty<LocalDateTime> lowerBoundProperty() {
        return lowerBound;
    }

    public ObjectProperty<LocalDateTime> upperBoundProperty() {
        return upperBound;
    }

    public void setTickLabelFormatter(StringConverter<LocalDateTime> formatter) {
        this.tickLabelFormatter = formatter;
    }

    @Override
    public void invalidateRange(List<LocalDateTime> data) {
        dataMin = data.stream().min(Comparator.naturalOrder()).orElse(null);
        dataMax = data.stream().max(Comparator.naturalOrder()).orElse(null);
        super.invalidateRange(data);
    }

    @Override
    protected Object autoRange(double length) {
        // With no data the current bounds are kept as they are.
        if (dataMin == null) {
            return getRange();
        }
        // a single point still needs a range of some width
        return new LocalDateTime[]{dataMin, dataMax.isAfter(dataMin) ? dataMax : dataMin.plusSeconds(1)};
    }

    @Override
    protected void setRange(Object range, boolean animate) {
        LocalDateTime[] bounds = (LocalDateTime[]) range;
        lowerBound.set(bounds[0]);
        upperBound.set(bounds[1]);
    }

    @Override
    protected Object getRange() {
        return new LocalDateTime[]{lowerBound.get(), upperBound.get()};
    }

    @Override
    public double getZeroPosition() {
        return Double.NaN;
    }

    @Override
    public double getDisplayPosition(LocalDateTime value) {
        double lower = toNumericValue(lowerBound.get());
        // Example: bounds 10:00 and 10:10, value 10:05 and width 600 give 300000 / 600000 * 600 =
        // 300 pixels.
        return (toNumericValue(value) - lower) / (toNumericValue(upperBound.get()) - lower) * getWidth();
    }

    @Override
    public LocalDateTime getValueForDisplay(double displayPosition) {
        double lower = toNumericValue(lowerBound.get());
        // Inverse of getDisplayPosition: pixel 300 with the same bounds and width gives back
        // 10:05.
        return toRealValue(lower + displayPosition / getWidth() * (toNumericValue(upperBound.get()) - lower));
    }

    @Override
    public boolean isValueOnAxis(LocalDateTime value) {
        // Both bounds count as on the axis.
        return !value.isBefore(lowerBound.get()) && !value.isAfter(upperBound.get());
    }

    @Override
    public double toNumericValue(LocalDateTime value) {
        // UTC is used both ways, so a value turned into a number and back comes out unchanged to
        // the millisecond.
        return value.toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    @Override
    public LocalDateTime toRealValue(double value) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(Math.round(value)), ZoneOffset.UTC);
    }

    @Override
    protected List<LocalDateTime> calculateTickValues(double length, Object range) {
        LocalDateTime[] bounds = (LocalDateTime[]) range;
        double from = toNumericValue(bounds[0]);
        double to = toNumericValue(bounds[1]);
        // One step per 100 pixels, with at least two steps: a length of 750 gives 7 steps and 8
        // ticks, and a length of 150 gives 2 steps and 3 ticks.
        int steps = Math.max(2, (int) (length / 100));
        List<LocalDateTime> ticks = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            // Ticks are evenly spaced in milliseconds and include both bounds.
            ticks.add(toRealValue(from + (to - from) * i / steps));
        }
        return ticks;
    }

    @Override
    protected String getTickMarkLabel(LocalDateTime value) {
        return tickLabelFormatter == null ? value.toString() : tickLabelFormatter.toString(value);
    }
}
