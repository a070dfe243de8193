/*
 * Wraps one Charging in JavaFX string properties for a table row. The constructor copies profile,
 * sequence, completion status and charged amp-hours from the charging's last measurement. The four
 * error counters start at "0" and are filled afterwards through their setters, as
 * FileRepositoryService.chargingRowFactory does with DAE counts. getTotalErrors derives a total
 * from those counters on each call.
 */
package nl.norvavex.dashboard.controller.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import nl.norvavex.dashboard.service.model.Charging;

/**
 * Adds facade properties on top of a {@link Charging} entity class.
 *
 */
public class ChargingRow {

    private final StringProperty id;
    private final StringProperty bccpProfile;
    private final StringProperty sequence;
    private final StringProperty status;
    private final StringProperty ah;
    private StringProperty otp;
    private StringProperty t1max;
    private StringProperty htcd;
    private StringProperty lbat;

    /**
     * The id as an int, beside its string form in the id property.
     */
    private final int chargingId;

    private ChargingRow(int id, String profile, String sequence, String status, long mAh) {
        this.chargingId = id;
        this.id = new SimpleStringProperty(id + "");
        this.bccpProfile = new SimpleStringProperty(profile);
        this.sequence = new SimpleStringProperty(sequence);
        this.status = new SimpleStringProperty(status);
        // Integer division truncates to whole amp-hours: 2500 mAh shows as "2".
        this.ah = new SimpleStringProperty(mAh / 1000 + "");
        this.otp = new SimpleStringProperty("0");
        this.t1max = new SimpleStringProperty("0");
        this.htcd = new SimpleStringProperty("0");
        this.lbat = new SimpleStringProperty("0");
    }

    public ChargingRow(Charging origin) {
        // Needs a charging with a last measurement; every value shown comes from that one
        // measurement, not from earlier ones.
        this(origin.getId(),
                origin.getLastMeasurement().getProfile() + "",
                origin.getLastMeasurement().getChargingSequence(),
                origin.getLastMeasurement().isCompletedCharging() ? "Completed" : "Not completed",
                origin.getLastMeasurement().getTotalChargedMah());
    }

    public StringProperty getId() {
        return id;
    }

    public StringProperty getBccpProfile() {
        return bccpProfile;
    }

    public StringProperty getStatus() {
        return status;
    }

    public StringProperty getAh() {
        return ah;
    }

    public StringProperty getOtp() {
        return otp;
    }

    public StringProperty getT1max() {
        return t1max;
    }

    /**
     * Each setter puts in a new property object rather than changing the value, so a property
     * fetched earlier through its getter keeps the old text.
     */
    public void setOtp(String otp) {
        this.otp = new SimpleStringProperty(otp);
    }

    public void setT1max(String t1max) {
        this.t1max = new SimpleStringProperty(t1max);
    }

    public void setHtcd(String htcd) {
        this.htcd = new SimpleStringProperty(htcd);
    }

    public void setLbat(String lbat) {
        this.lbat = new SimpleStringProperty(lbat);
    }

    public StringProperty getTotalErrors() {
        // Catch number could be negative
        long sum = Long.parseLong(otp.get()) + Long.parseLong(t1max.get()) + Long.parseLong(htcd.get()) + Long.parseLong(lbat.get());
        // Every counter must hold a whole number, else Long.parseLong throws
        // NumberFormatException; "3" + "-5" + "0" + "0" gives -2, shown as "0", and each call
        // returns a fresh property.
        sum = sum < 0 ? 0 : sum;
        return new SimpleStringProperty(sum + "");
    }

    public StringProperty getHtcd() {
        return htcd;
    }

    public StringProperty getLbat() {
        return lbat;
    }

    public int getChargingId() {
        return chargingId;
    }

    public StringProperty getSequence() {
        return sequence;
    }

}
