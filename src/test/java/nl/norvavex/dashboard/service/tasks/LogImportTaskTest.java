/*
 * Runs LogImportTask on small DAL and DAE files written into a temporary folder, then checks the
 * completion message and what ends up in the repository singleton. Fixture bytes come from the
 * test support. dalChunk takes a charging id and a voltage as its first two arguments, dae takes
 * the base voltage of the stored chargings, and write saves one or more byte arrays under a file
 * name. The tests cover finding the sibling file, importing either file type alone, refusing a
 * damaged DAL and keeping only every Nth measurement.
 */
package nl.norvavex.dashboard.service.tasks;

import static nl.norvavex.dashboard.FxTestSupport.answerDialog;
import static nl.norvavex.dashboard.FxTestSupport.dae;
import static nl.norvavex.dashboard.FxTestSupport.dalChunk;
import static nl.norvavex.dashboard.FxTestSupport.importLogs;
import static nl.norvavex.dashboard.FxTestSupport.onFx;
import static nl.norvavex.dashboard.FxTestSupport.runTask;
import static nl.norvavex.dashboard.FxTestSupport.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import nl.norvavex.dashboard.service.FileRepositoryService;
import nl.norvavex.dashboard.service.UserProperties;
import nl.norvavex.dashboard.service.model.Charging;
import nl.norvavex.dashboard.service.model.DaeFile;
import nl.norvavex.dashboard.service.model.Measurement;
import nl.norvavex.dashboard.util.exception.WrongFileFormatException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogImportTaskTest {

    private final FileRepositoryService repo = FileRepositoryService.getInstance();

    @TempDir
    File dir;

    @BeforeEach
    void emptyRepository() {
        repo.truncateAll();
    }

    @Test
    void dalIsImportedWithItsDaeSibling() throws Exception {
        // The fixture pair is named LOG, and both imported files report that name without its
        // extension.
        String message = importLogs(dir, true);

        assertTrue(message.contains("Also a sibbling DAE file was found and imported."), message);
        assertEquals("LOG", repo.getDalFile().getFileName());
        // The last measurement of charging 7 is checked field by field. Raw codes such as the
        // current limiter come back as mapped text through mappedValue.
        Measurement last = repo.getCharging(7).getLastMeasurement();
        assertEquals(3, last.getId());
        assertEquals(24200, last.getVoltageMv());
        assertEquals(4800, last.getCurrentMa());
        assertEquals(22, last.getTemperatureC());
        assertEquals(800, last.getTotalChargedMah());
        assertTrue(last.isCompletedCharging());
        assertEquals("5A", last.mappedValue("currentMaxLimiter"));
        assertEquals("IU", last.getChargingSequence());
        DaeFile daeFile = repo.getDaeFile();
        assertEquals("LOG", daeFile.getFileName());
        assertEquals(3725, daeFile.getLifetimeSeconds());
        assertEquals("Started", daeFile.mappedValue("prodTestStatus"));
        assertEquals("Skip", daeFile.mappedValue("lastStoredChargings"));
        assertEquals("0", daeFile.mappedValue("powerOnceStatus"));
    }

    @Test
    void lowerCaseDalIsImportedWithItsDaeSibling() throws Exception {
        // Lower-case names still pair up: log.dal finds log.dae.
        File dal = write(dir, "log.dal", dalChunk(1, 24000, 5000, 20, false, 0));
        write(dir, "log.dae", dae(26000));

        String message = runTask(() -> new LogImportTask(dal));

        assertEquals("The selected DAL file was successfully imported. Also a sibbling DAE file was found and imported.", message);
        assertEquals(24000, repo.getCharging(1).getLastMeasurement().getVoltageMv());
        assertEquals(3725, repo.getDaeFile().getLifetimeSeconds());
    }

    @Test
    void siblingIsFoundInAFolderWhoseNameHasTheExtension() throws Exception {
        // The sibling is still found when a parent folder's name also contains the extension text,
        // here "dal".
        File folder = new File(dir, "dal-logs");
        folder.mkdir();
        File dal = write(folder, "LOG.DAL", dalChunk(1, 24000, 5000, 20, false, 0));
        write(folder, "LOG.DAE", dae(26000));

        String message = runTask(() -> new LogImportTask(dal));

        assertTrue(message.contains("Also a sibbling DAE file was found and imported."), message);
    }

    @Test
    void daeAloneGivesTheLastStoredChargingsOfTheFileImportedLast() throws Exception {
        File first = write(dir, "FIRST.DAE", dae(24000));
        File second = write(dir, "SECOND.DAE", dae(30000));
        // The first DAE is imported and then truncated. This shows that the chargings built next
        // come only from the file imported last, with no values left over from the first.
        runTask(() -> new LogImportTask(first));
        assertEquals(24000, repo.getCharging(0).getMeasurements().get(0).getVoltageMv());
        repo.truncateAll();

        String message = runTask(() -> new LogImportTask(second));

        // With no sibling to report, the message stops after its first sentence and keeps a
        // trailing space.
        assertEquals("The selected DAE file was successfully imported. ", message);
        assertFalse(repo.hasDalFile());
        assertEquals(2, repo.countChargings());
        Charging charging0 = repo.getCharging(0);
        // A DAE alone yields 2 chargings, numbered 0 and 1, with 4 measurements each. Voltages
        // rise by 100 from the base: dae(30000) gives 30000–30300 for charging 0 and the same
        // steps offset by 50, 30050–30350, for charging 1.
        assertEquals(List.of(30000, 30100, 30200, 30300), voltages(charging0));
        assertEquals(List.of(30050, 30150, 30250, 30350), voltages(repo.getCharging(1)));
        assertEquals(5, charging0.getLastMeasurement().getProfile());
        assertEquals(23, charging0.getLastMeasurement().getTemperatureC());
        assertEquals("00:00:18", charging0.getLastMeasurement().getRelativeTimeString());
        assertEquals("70000", repo.getDaeFile().mappedValue("charging1ProfilesInLifecycle"));
    }

    @Test
    void dalAloneIsImportedWithoutDae() throws Exception {
        File dal = write(dir, "ALONE.DAL", dalChunk(1, 24000, 5000, 20, false, 0));

        String message = runTask(() -> new LogImportTask(dal));

        assertEquals("The selected DAL file was successfully imported. ", message);
        assertTrue(repo.hasDalFile());
        assertNull(repo.getDaeFile());
        assertEquals(1, repo.countChargings());
    }

    @Test
    void damagedDalIsRefusedWithAnErrorAlert() throws Exception {
        // 1000 zero bytes do not form a valid DAL.
        File dal = write(dir, "BROKEN.DAL", new byte[1000]);

        // The task is built through onFx and then awaited for up to 30 seconds. The failure comes
        // back as an ExecutionException that wraps WrongFileFormatException.
        AbstractFeedbackTask<String> task = onFx(() -> new LogImportTask(dal));

        ExecutionException failure = assertThrows(ExecutionException.class, () -> task.get(30, TimeUnit.SECONDS));
        assertInstanceOf(WrongFileFormatException.class, failure.getCause());
        // answerDialog returns the text of the alert shown with this title, which states how many
        // chunks were present.
        String alert = answerDialog("Error occured");
        assertTrue(alert.contains("The opened DAL file is damaged: 2 chunks were present"), alert);
        // A refused file leaves no DAL in the repository.
        assertFalse(repo.hasDalFile());
    }

    @Test
    void onlyEveryNthMeasurementIsImported() throws Exception {
        UserProperties properties = UserProperties.getInstance();
        // Five chunks for charging 1, with voltages 1 to 5, make it easy to see which measurements
        // were kept.
        File dal = write(dir, "NTH.DAL", dalChunk(1, 1, 0, 0, false, 0), dalChunk(1, 2, 0, 0, false, 0),
                dalChunk(1, 3, 0, 0, false, 0), dalChunk(1, 4, 0, 0, false, 0), dalChunk(1, 5, 0, 0, false, 0));
        // With N = 2, the first measurement is kept and then every second one after it, so
        // voltages 1, 3 and 5 remain.
        properties.setProperty("importEveryNthMeasurement", "2");
        try {
            runTask(() -> new LogImportTask(dal));
        } finally {
            // Restored to 1 so that tests running later import every measurement.
            properties.setProperty("importEveryNthMeasurement", "1");
        }

        assertEquals(List.of(1, 3, 5), voltages(repo.getCharging(1)));
    }

    /**
     * Collects a charging's voltages in measurement order, so a whole sequence can be compared in
     * one assertion.
     */
    private static List<Integer> voltages(Charging charging) {
        return charging.getMeasurements().stream().map(Measurement::getVoltageMv).collect(Collectors.toList());
    }
}
