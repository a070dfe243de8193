package nl.norvavex.dashboard.service.tasks;

import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.norvavex.dashboard.controller.model.ChargingRow;
import nl.norvavex.dashboard.service.FileRepositoryService;
import nl.norvavex.dashboard.service.UserProperties;
import nl.norvavex.dashboard.service.model.Charging;
import nl.norvavex.dashboard.service.model.DaeFile;
import nl.norvavex.dashboard.service.model.Measurement;
import nl.norvavex.dashboard.util.Import.BinaryProperty;

/**
 * Task-representation of exporting multiple charging data to a CSV file.
 */
public class CsvExportTask extends AbstractFeedbackTask<String> {

    /**
     * Shared repository; the DAE properties come from it, not from the chargings.
     */
    private final FileRepositoryService repo = FileRepositoryService.getInstance();

    private final File file;
    private final boolean exportDae;
    private final boolean exportChargings;
    private final boolean exportMeasurements;
    private final Collection<Charging> chargings;

    /**
     * Constructs this task by passing multiple export information.
     *
     * @param chargings          the chargings to be exported
     * @param exportMeasurements whether to export measurements to the CSV file
     * @param exportChargings    whether to export chargings to the CSV file
     * @param exportDae          whether to export DAE properties to the CSV file
     * @param file               the CSV file
     */
    public CsvExportTask(Collection<Charging> chargings, boolean exportMeasurements,
            boolean exportChargings, boolean exportDae, File file) {
        super();
        this.chargings = chargings;
        this.exportDae = exportDae;
        this.exportChargings = exportChargings;
        this.exportMeasurements = exportMeasurements;
        this.file = file;
    }

    @Override
    protected String call() throws Exception {
        // Runs on the background thread that the base class starts once this constructor has
        // returned.
        return exportAsCsvFile(chargings, file);
    }

    /**
     * Exports a CSV file which is valid and can be opened with Excel. Puts a grid of selected
     * data to the file.
     *
     * @param chargings collection selected to be written to the file
     * @param csvFile         file to be written to
     * @throws IOException writing to the file fails
     */
    private String exportAsCsvFile(Collection<Charging> chargings, File csvFile) throws IOException {
        // Each written section adds a fragment ending in ", ". For example, "DAE file properties,
        // 3 chargings, " becomes "Successfully exported: DAE file properties, 3 chargings".
        String messages = "";

        // the cell separator is taken from the user properties, no quote character is used
        CSVWriter writer = new CSVWriter(new FileWriter(csvFile),
                UserProperties.getInstance().getProperty("csvCellSeparator")
                        .charAt(0), CSVWriter.NO_QUOTE_CHARACTER);

        // Try-with-resources on the existing writer closes and flushes the file even when a
        // section throws.
        try (writer) {
            // With no DAE file loaded, this section is skipped and left out of the message.
            if (exportDae && repo.hasDaeFile()) {
                writeDae(writer);
                writeBlankLine(writer);
                messages += "DAE file properties, ";
            }
            if (exportChargings) {
                writeChargingsSummary(chargings, writer);
                writeBlankLine(writer);
                messages += String.format("%d chargings, ", chargings.size());
            }
            if (exportMeasurements) {
                writeMeasurements(chargings, writer);
                // The count is the number of measurements belonging to the chargings, which is the
                // same list written in writeMeasurements.
                messages += String.format("%d measurements, ",
                        FileRepositoryService.getMeasurementsOfChargings(chargings).size());
            }
        }

        // With no section written, for example the DAE section without a DAE file, the file stays
        // empty and the message says so.
        if (messages.isEmpty()) {
            return "Nothing was exported: there was no data for the chosen sections.";
        }
        return String.format("Successfully exported: %s", messages.substring(0, messages.length() - 2));
    }

    private void writeBlankLine(CSVWriter writer) {
        // Rows with no content separate the sections in the sheet.
        writer.writeNext(new String[5]); // generate 5 empty cells
    }

    /**
     * Writes DAE file properties to the CSV.
     *
     * @param writer a CSV writer
     */
    private void writeDae(CSVWriter writer) {
        updateMessage("Writing DAE file properties...");
        writer.writeNext(new String[]{"DAE file properties"});
        DaeFile daeFile = repo.getDaeFile();
        // Only fields declared on DaeFile itself are listed, and reflection returns them in no
        // guaranteed order. Names and values are added in the same loop, so the columns still line
        // up.
        Field[] fields = DaeFile.class.getDeclaredFields();
        List<String> propertyNames = new ArrayList<>();
        List<String> propertyValues = new ArrayList<>();

        for (Field field : fields) {
            field.setAccessible(true);
            BinaryProperty propInfo = field.getAnnotation(BinaryProperty.class);
            if (propInfo != null) {
                propertyNames.add(propInfo.name());
                // The exported value is the mapped text for the field name, not the raw field
                // value.
                propertyValues.add(daeFile.mappedValue(field.getName()));
            }
        }
        // Header row first, then one value row directly beneath it.
        writer.writeNext(propertyNames.toArray(new String[propertyNames.size()]));
        writer.writeNext(propertyValues.toArray(new String[propertyValues.size()]));
    }

    private void writeMeasurements(Collection<Charging> chargings, CSVWriter writer) {
        updateMessage("Writing measurements...");
        writer.writeNext(new String[]{"Raw measurements"});
        writer.writeNext(new String[]{"Charging ID", "Measurement ID", "BCCP Profile", "BCCP Stage",
                "Temperature", "Compensate allowed?", "Charged mAh", "Charging completed", "mA", "mV"});
        List<Measurement> measurements = FileRepositoryService.getMeasurementsOfChargings(chargings);
        int written = 0;
        for (Measurement measurement : measurements) {
            // Column order must match the header above. Booleans are written as Yes/No, and
            // numbers use their default string form.
            String[] row = new String[]{
                measurement.getChargingId() + "",
                measurement.getId() + "",
                measurement.getProfile() + "",
                measurement.getCurrentStage() + "",
                measurement.getTemperatureC() + "",
                measurement.isCompensateAllowed() ? "Yes" : "No",
                measurement.getTotalChargedMah() + "",
                measurement.isCompletedCharging() ? "Yes" : "No",
                measurement.getCurrentMa() + "",
                measurement.getVoltageMv() + ""
            };

            writer.writeNext(row);
            // Each written row counts as work done, so the bar reaches 100% after the last row.
            updateProgress(++written, measurements.size());
        }
    }

    /**
     * Writes charging summaries to the CSV.
     *
     * @param writer a CSV writer
     */
    private void writeChargingsSummary(Collection<Charging> chargings, CSVWriter writer) {
        updateMessage("Writing charging summaries...");
        writer.writeNext(new String[]{"Chargings summary"});
        writer.writeNext(new String[]{"Charging ID", "BCCP Profile", "Order sequence", "Status",
                "Ah charged", "Errors", "OTP", "T1MAX", "HTCD", "LBAT"});
        int written = 0;
        for (Charging charging : chargings) {
            // ChargingRow supplies the same formatted text properties that are shown elsewhere for
            // a charging.
            ChargingRow chRow = new ChargingRow(charging);
            String[] row = new String[]{
                chRow.getId().get(),
                chRow.getBccpProfile().get(),
                chRow.getSequence().get(),
                chRow.getStatus().get(),
                chRow.getAh().get(),
                chRow.getTotalErrors().get(),
                chRow.getOtp().get(),
                chRow.getT1max().get(),
                chRow.getHtcd().get(),
                chRow.getLbat().get()
            };

            writer.writeNext(row);
            // Each written row counts as work done, just as in writeMeasurements.
            updateProgress(++written, chargings.size());
        }
    }
}
