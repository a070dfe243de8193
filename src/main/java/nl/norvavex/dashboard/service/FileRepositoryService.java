/*
 * Keeps the application's single DAL and DAE data, reached through the lazily created getInstance,
 * and derives chargings, table rows and KPI rows from it. Chargings come from the DAL file when it
 * holds any. Otherwise they are built from the DAE file by DaeChargingsFactory, and otherwise
 * there are none. The KPI and count methods pick their source each in their own way. truncateAll
 * sets the start state: an empty DalFile and no DAE file.
 */
package nl.norvavex.dashboard.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import nl.norvavex.dashboard.controller.model.ChargingRow;
import nl.norvavex.dashboard.controller.model.KpiRow;
import nl.norvavex.dashboard.service.model.Charging;
import nl.norvavex.dashboard.service.model.DaeFile;
import nl.norvavex.dashboard.service.model.DalFile;
import nl.norvavex.dashboard.service.model.Measurement;

/**
 * This class is the central point of control for all data objects, providing
 * getters and setters for both the DAL and DAE entities.
 */
public final class FileRepositoryService {

    private static FileRepositoryService instance = null;

    private DaeFile daeFile;
    private DalFile dalFile;

    private FileRepositoryService() {
        truncateAll();
    }

    public void truncateAll() {
        dalFile = new DalFile();
        daeFile = null;
    }

    /**
     * DAL wins over DAE, and the DAE branch builds a fresh map on each call, so two calls give
     * different Charging objects. The result is null when neither file is loaded, and
     * getAllMeasurements, getCharging and chargingRowFactory use it unchecked, so they need a
     * loaded file.
     */
    public Map<Integer, Charging> getChargings() {
        if (hasDalFile()) {
            return dalFile.getChargings();
        } else if (hasDaeFile()) {
            return DaeChargingsFactory.produceLastChargings();
        }
        return null;
    }

    public int countChargings() {
        Map<Integer, Charging> chargings = getChargings();
        if (chargings == null) {
            return 0;
        } else {
            return chargings.size();
        }
    }

    public List<Measurement> getAllMeasurements() {
        return getMeasurementsOfChargings(getChargings().values());
    }

    /**
     * Concatenates the chargings' measurement lists, in the collection's iteration order, into a
     * new list.
     */
    public static List<Measurement> getMeasurementsOfChargings(Collection<Charging> chargings) {
        List<Measurement> measurements = new ArrayList<>();
        chargings
                .stream()
                .forEach((charging) -> {
                    measurements.addAll(charging.getMeasurements());
                });
        return measurements;
    }

    /**
     * Reads DAL data only, so with a DAE file alone the list comes back empty. Each measurement
     * adds one value to every list, and readFromCollection then needs at least one measurement
     * overall.
     */
    public List<KpiRow> rangeKpiFactory() {
        List<KpiRow> kpis = new ArrayList<>();
        if (hasDalFile()) {

            List<Long> temperatures = new ArrayList<>();
            List<Long> voltages = new ArrayList<>();
            List<Long> currents = new ArrayList<>();
            List<Long> capacityPerHour = new ArrayList<>();

            for (Charging charging : getChargings().values()) {
                for (Measurement msm : charging.getMeasurements()) {
                    temperatures.add(new Long(msm.getTemperatureC()));
                    currents.add(new Long(msm.getCurrentMa()));
                    voltages.add(new Long(msm.getVoltageMv()));
                    capacityPerHour.add(msm.getTotalChargedMah());
                }
            }
            kpis.add(KpiRow.readFromCollection("Device temperature", temperatures, "\u00B0C"));
            kpis.add(KpiRow.readFromCollection("Voltage", voltages, "mV"));
            kpis.add(KpiRow.readFromCollection("Current", currents, "mA"));
            kpis.add(KpiRow.readFromCollection("Charged capacity/hour", capacityPerHour, "mA per hour"));
        }
        return kpis;
    }

    /**
     * DAE takes priority here, the reverse of the order in getChargings.
     */
    public String getFileBaseName() {
        if (hasDaeFile()) {
            return daeFile.getFileName();
        } else {
            return dalFile.getFileName();
        }
    }

    public List<KpiRow> valueKpiFactory() {
        List<KpiRow> kpis = new ArrayList<>();
        if (hasDaeFile()) {

            int lifetimeSeconds = daeFile.getLifetimeSeconds();
            // Splits seconds into parts: 3725 gives "1 hours, 02 minutes and 05 seconds"; hours
            // are neither padded nor capped at 24.
            String lifetimeHhMmSs = String.format("%d hours, %02d minutes and %02d seconds", lifetimeSeconds / 3600, (lifetimeSeconds % 3600) / 60, lifetimeSeconds % 60);

            // The two-argument KpiRow constructor fills only the average column of these rows.
            kpis.add(new KpiRow("Total uptime", lifetimeHhMmSs));
            kpis.add(new KpiRow("Total device chargings", daeFile.getStartedCycles() + " cycles"));
            kpis.add(new KpiRow("Total battery connections", daeFile.getBatteryConnections() + ""));
            kpis.add(new KpiRow("Current charge", daeFile.getCurrentMa() + " mA"));
            kpis.add(new KpiRow("AC-Over power protection", daeFile.getAcOverPowerProtection() + ""));
            kpis.add(new KpiRow("AC-Under voltage protection", daeFile.getAcUnderVoltageProtection() + ""));
            kpis.add(new KpiRow("DC-Over voltage protection", daeFile.getDcOverVoltageProtection() + ""));
            kpis.add(new KpiRow("DC-Over current protection", daeFile.getDcOverCurrentProtection() + ""));
            kpis.add(new KpiRow("High battery voltage", daeFile.getHighBatteryVoltage() + ""));
        }
        return kpis;
    }

    public long countCompletedChargings() {
        return countByChargingCompleted("True");
    }

    public long countUncompletedChargings() {
        return countByChargingCompleted("False");
    }

    /**
     * True only when the DAL file holds at least one charging, so a DAL file without chargings
     * counts as absent.
     */
    public boolean hasDalFile() {
        return dalFile.getChargings().size() > 0;
    }

    public boolean hasDaeFile() {
        return daeFile != null;
    }

    public Charging getCharging(int id) {
        return getChargings().get(id);
    }

    /**
     * Linear search by id within one charging, which must exist; the result is null when no
     * measurement matches.
     */
    public Measurement getMeasurement(int chargingId, long measurementId) {
        for (Measurement m : getCharging(chargingId).getMeasurements()) {
            if (m.getId() == measurementId) {
                return m;
            }
        }
        return null;
    }

    /**
     * Looks only at the DAL map, so ids built from a DAE file are not found here, although
     * getCharging finds them.
     */
    public boolean hasCharging(int id) {
        return dalFile.getChargings().containsKey(id);
    }

    /**
     * The DAL branch counts chargings whose last measurement's completed flag equals
     * Boolean.parseBoolean(boolString). The DAE branch needs an exact "True" or "False" to return
     * the stored cycle totals; any other string leaves 0.
     */
    private int countByChargingCompleted(String boolString) {
        int result = 0;
        if (hasDalFile()) {
            boolean findCompleted = Boolean.parseBoolean(boolString);
            List<Charging> measurementChargings = new ArrayList<>(getChargings().values());

            for (int i = 0; i < measurementChargings.size(); i++) {

                Charging charging = measurementChargings.get(i);
                boolean completed = charging.getLastMeasurement().isCompletedCharging();

                if (findCompleted && completed) {
                    result++;
                }

                if (!findCompleted && !completed) {
                    result++;
                }

            }
        } else if (hasDaeFile()) {
            switch (boolString) {
                case "True":
                    result = daeFile.getCompletedCycles();
                    break;
                case "False":
                    result = daeFile.getUncompletedCycles();
                    break;
            }
        }
        return result;
    }

    public ObservableList<ChargingRow> chargingRowFactory() {
        ObservableList<ChargingRow> chargingRows = FXCollections.observableArrayList();
        Collection<Charging> chargings = getChargings().values();
        int index = 1;
        for (Charging charging : chargings) {

            ChargingRow chargingRow = new ChargingRow(charging);
            // index counts chargings from 1 in iteration order. With a DAE file the last two get
            // DAE counters, and daeLastChargingId counts back from the end: with 5 chargings,
            // index 4 reads slot 1 and index 5 reads slot 0. With only the two DAE chargings, both
            // qualify.
            boolean hasDaeBackupProperty = hasDaeFile() && index > chargings.size() - 2;

            if (hasDaeBackupProperty) {
                int daeLastChargingId = chargings.size() - index;
                // The DAE counter arrays need at least two entries, as slots 0 and 1 are read.
                chargingRow.setHtcd(getDaeFile().getHtcdCounts()[daeLastChargingId] + "");
                chargingRow.setLbat(getDaeFile().getLbatCounts()[daeLastChargingId] + "");
                chargingRow.setOtp(getDaeFile().getOtpCounts()[daeLastChargingId] + "");
                chargingRow.setT1max(getDaeFile().getT1maxCounts()[daeLastChargingId] + "");
            }

            chargingRows.add(chargingRow);
            index++;
        }

        return chargingRows;
    }

    public static FileRepositoryService getInstance() {
        if (instance == null) {
            instance = new FileRepositoryService();
        }
        return instance;
    }

    public DaeFile getDaeFile() {
        return daeFile;
    }

    public void setDaeFile(DaeFile daeFile) {
        this.daeFile = daeFile;
    }

    public DalFile getDalFile() {
        return dalFile;
    }

    public void setDalFile(DalFile dalFile) {
        this.dalFile = dalFile;
    }

}
