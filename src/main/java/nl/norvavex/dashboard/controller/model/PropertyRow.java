/*
 * Holds an id, name and value as JavaFX properties for a table row. The getters return the
 * property objects themselves rather than plain values, so table cells can observe them; the
 * constructor fills them once.
 */
package nl.norvavex.dashboard.controller.model;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * One raw property of a DAE file or a measurement, as a table row.
 */
public class PropertyRow {

    private final IntegerProperty id;
    private final StringProperty name;
    private final StringProperty value;

    public PropertyRow(int id, String name, String value) {
        this.id = new SimpleIntegerProperty(id);
        this.name = new SimpleStringProperty(name);
        this.value = new SimpleStringProperty(value);
    }

    public IntegerProperty getId() {
        return id;
    }

    public StringProperty getName() {
        return name;
    }

    public StringProperty getValue() {
        return value;
    }
}
