/*
 * Checks the KPI rows, charging counts and charging table rows that the shared
 * FileRepositoryService singleton derives from an imported DAL file and its DAE sibling. Each test
 * empties the repository and then repeats the same import, so every expected number comes from
 * that one fixture pair.
 */
package nl.norvavex.dashboard.service;

import static nl.norvavex.dashboard.FxTestSupport.importLogs;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import nl.norvavex.dashboard.controller.model.ChargingRow;
import nl.norvavex.dashboard.controller.model.KpiRow;
import nl.norvavex.dashboard.service.model.DalFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileRepositoryServiceTest {

    /**
     * The repository is a singleton whose state outlives each test, which is why every test begins
     * by truncating it.
     */
    private final FileRepositoryService repo = FileRepositoryService.getInstance();

    @TempDir
    File dir;

    @BeforeEach
    void importPair() throws Exception {
        // Without this truncate, chargings from an earlier test would add to the counts and shift
        // the row positions asserted below.
        repo.truncateAll();
        importLogs(dir, true);
    }

    @Test
    void kpisComeFromTheMeasurementsAndTheDaeCounters() {
        List<KpiRow> range = repo.rangeKpiFactory();
        assertEquals(List.of("Device temperature", "Voltage", "Current", "Charged capacity/hour"),
                range.stream().map(row -> row.getName().get()).collect(Collectors.toList()));
        // Index 1 is Voltage, by the order asserted just above; min, average and max are
        // preformatted strings with the mV unit appended.
        KpiRow voltage = range.get(1);
        assertEquals("24000 mV", voltage.getMin().get());
        assertEquals("24325 mV", voltage.getAvg().get());
        assertEquals("25000 mV", voltage.getMax().get());

        List<KpiRow> values = repo.valueKpiFactory();
        // The value KPIs are read from the DAE counters: 3725 seconds of lifetime is 3600 + 2·60 +
        // 5, shown as 1 hour, 02 minutes and 05 seconds, and 12 is the cycle counter that follows
        // it in the CSV export.
        assertEquals("1 hours, 02 minutes and 05 seconds", values.get(0).getAvg().get());
        assertEquals("12 cycles", values.get(1).getAvg().get());
    }

    @Test
    void completedChargingsAreCountedFromTheDalBeforeTheDae() {
        // While a DAL file is present, the counts come from its chargings: one completed and one
        // not.
        assertEquals(1, repo.countCompletedChargings());
        assertEquals(1, repo.countUncompletedChargings());

        // Replacing the DAL with a fresh DalFile makes the counts come from the DAE counters
        // instead, which give 9 completed and 3 uncompleted.
        repo.setDalFile(new DalFile());

        assertEquals(9, repo.countCompletedChargings());
        assertEquals(3, repo.countUncompletedChargings());
    }

    @Test
    void lastTwoChargingRowsGetTheDaeEventCountsNewestFirst() {
        // Rows are newest first, so positions 0 and 1 are the two most recent chargings, the ones
        // that carry DAE event counts.
        List<ChargingRow> rows = repo.chargingRowFactory();

        assertEquals("3", rows.get(0).getOtp().get());
        assertEquals("0", rows.get(0).getHtcd().get());
        assertEquals("1", rows.get(1).getOtp().get());
        assertEquals("4", rows.get(1).getHtcd().get());
        assertEquals("5", rows.get(1).getTotalErrors().get());
        // Charging 7 is looked up by id rather than by position, so the check does not depend on
        // where the ordering puts it.
        ChargingRow row7 = rows.stream().filter(row -> row.getChargingId() == 7).findFirst().get();
        assertEquals("Completed", row7.getStatus().get());
        assertEquals("0", row7.getAh().get());
    }
}
