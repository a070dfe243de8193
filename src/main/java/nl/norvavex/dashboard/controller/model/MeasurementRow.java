/*
 * Copies one Measurement into display strings for a table row. It keeps the charging and
 * measurement ids, which match the arguments of FileRepositoryService.getMeasurement, so a row can
 * be resolved back to its measurement. The relative time is kept both as text and as a
 * LocalDateTime.
 */
package nl.norvavex.dashboard.controller.model;

import java.time.LocalDateTime;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import nl.norvavex.dashboard.service.model.Measurement;

/**
 * Adds facade properties on top of a {@link Measurement} entity class.
 *
 */
public class MeasurementRow {

    private final StringProperty time;
    private final LocalDateTime relativeDateTime;
    private final StringProperty mv;
    private final StringProperty ma;
    private final StringProperty ah;
    private final StringProperty temperature;
    private final int chargingId;
    private final long measurementId;

    /**
     * All values are copied once, so later changes to the Measurement do not reach this row's
     * properties.
     */
    public MeasurementRow(Measurement msm) {
        this.measurementId = msm.getId();
        this.chargingId = msm.getChargingId();
        this.time = new SimpleStringProperty(msm.getRelativeTimeString());
        this.relativeDateTime = msm.getRelativeDateTime();
        this.mv = new SimpleStringProperty(msm.getVoltageMv() + "");
        this.ma = new SimpleStringProperty(msm.getCurrentMa() + "");
        // Charged milliamp-hours are divided by 1000 with integer division, so 1999 mAh shows as
        // "1".
        this.ah = new SimpleStringProperty((msm.getTotalChargedMah() / 1000) + "");
        this.temperature = new SimpleStringProperty(msm.getTemperatureC() + "");
    }

    public int getChargingId() {
        return chargingId;
    }

    public long getMeasurementId() {
        return measurementId;
    }

    public StringProperty getTime() {
        return time;
    }

    public LocalDateTime getRelativeDateTime() {
        return relativeDateTime;
    }

    public StringProperty getMv() {
        return mv;
    }

    public StringProperty getMa() {
        return ma;
    }

    public StringProperty getAh() {
        return ah;
    }

    public StringProperty getTemperature() {
        return temperature;
    }

}
