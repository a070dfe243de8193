/*
 * Pairs a charging id with a mutable list of its measurements; getLastMeasurement returns the
 * list's final entry and throws IndexOutOfBoundsException when the list is empty.
 */
package nl.norvavex.dashboard.service.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One charging: its measurements in the order they were logged.
 */
public class Charging {

    private final int id;
    private final List<Measurement> measurements = new ArrayList<>();

    public Charging(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public List<Measurement> getMeasurements() {
        return measurements;
    }

    public Measurement getLastMeasurement() {
        return measurements.get(measurements.size() - 1);
    }
}
