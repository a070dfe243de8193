/*
 * Runs the CSV and PDF export tasks end to end against the repository singleton after a DAL/DAE
 * pair has been imported. The CSV tests read the written file back and check its section headings,
 * cell separator and line count. The PDF tests open the result with PDFBox, count its pages and
 * pull text from the first page. runTask gives back the message a finished task reports; onFx
 * gives back whatever its lambda returns, and it is used here to build the node snapshots.
 */
package nl.norvavex.dashboard.service.tasks;

import static nl.norvavex.dashboard.FxTestSupport.importLogs;
import static nl.norvavex.dashboard.FxTestSupport.onFx;
import static nl.norvavex.dashboard.FxTestSupport.runTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.shape.Rectangle;

import javax.imageio.ImageIO;

import nl.norvavex.dashboard.service.FileRepositoryService;
import nl.norvavex.dashboard.service.UserProperties;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExportTaskTest {

    private final FileRepositoryService repo = FileRepositoryService.getInstance();
    private final UserProperties properties = UserProperties.getInstance();

    @TempDir
    File dir;

    @BeforeEach
    void importPair() throws Exception {
        repo.truncateAll();
        importLogs(dir, true);
    }

    @Test
    void allDataGoesToCsvWithTheSeparatorFromTheSettings() throws Exception {
        File csv = new File(dir, "all.csv");
        // The separator is changed for this test only. The finally block restores ";" because
        // UserProperties is a shared singleton, and daeFileAloneGoesToCsv expects ";" between
        // cells.
        properties.setProperty("csvCellSeparator", ",");
        String message;
        try {
            // All three section flags are on. The third flag selects the DAE section, as
            // daeFileAloneGoesToCsv shows. The reported message names each section with its count:
            // 2 chargings and 4 measurements.
            message = runTask(() -> new CsvExportTask(repo.getChargings().values(), true, true, true, csv));
        } finally {
            properties.setProperty("csvCellSeparator", ";");
        }

        assertEquals("Successfully exported: DAE file properties, 2 chargings, 4 measurements", message);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals("DAE file properties", lines.get(0));
        assertTrue(lines.get(1).startsWith("BCCP Profile,Compensate allowed in this profile,"), lines.get(1));
        assertTrue(lines.get(2).contains(",Started,Skip,0,3725,12,"), lines.get(2));
        // A row of empty cells closes the DAE block. With "," as the separator, it is four commas.
        assertEquals(",,,,", lines.get(3));
        assertEquals("Chargings summary", lines.get(4));
        // contains is used instead of an index because the order of the charging rows inside their
        // block is not pinned here.
        assertTrue(lines.contains("7,3,IU,Completed,0,0,0,0,0,0"), lines.toString());
        assertEquals("Raw measurements", lines.get(9));
        assertTrue(lines.contains("7,2,3,0,21,No,400,No,4900,24100"), lines.toString());
        assertEquals(15, lines.size());
    }

    @Test
    void daeFileAloneGoesToCsv() throws Exception {
        File csv = new File(dir, "dae.csv");

        // With an empty charging collection and only the DAE flag set, just the 4-line DAE block
        // is written, using the default ";" separator.
        String message = runTask(() -> new CsvExportTask(Collections.emptyList(), false, false, true, csv));

        assertEquals("Successfully exported: DAE file properties", message);
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(4, lines.size());
        assertTrue(lines.get(2).contains(";Started;Skip;"), lines.get(2));
    }

    @Test
    void daeExportWithoutADaeFileSaysNothingWasExported() throws Exception {
        // Clearing the DAE leaves the only chosen section without data. The task then reports that
        // nothing was exported instead of giving a success message.
        repo.setDaeFile(null);
        File csv = new File(dir, "none.csv");

        String message = runTask(() -> new CsvExportTask(Collections.emptyList(), false, false, true, csv));

        assertEquals("Nothing was exported: there was no data for the chosen sections.", message);
    }

    @Test
    void pdfReportHasTheReportFieldsThenOnePagePerSnapshot() throws Exception {
        // These settings feed the report fields that the first page is checked for below.
        properties.setProperty("productNameTextField", "Charger X");
        properties.setProperty("serialNumberTextField", "SN-42");
        File pdf = new File(dir, "report.pdf");
        // One snapshot file is written into dir for each node, here a Label and a 300×100
        // Rectangle.
        List<File> snapshots = onFx(() -> PdfExportTask.collectNodeScreenshots(
                List.<Node>of(new Label("Overview"), new Rectangle(300, 100)), dir));

        String message = runTask(() -> new PdfExportTask(pdf, snapshots));

        assertEquals("A PDF file with 2 figures was created successfully.", message);
        // The export deletes each snapshot file once it has been used.
        snapshots.forEach(snapshot -> assertFalse(snapshot.exists(), snapshot.getName()));
        try (PDDocument document = PDDocument.load(pdf)) {
            // 3 pages: one page of report fields, then one page for each of the 2 snapshots.
            assertEquals(3, document.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            // Text extraction stops after page 1, where the report fields are, so the figure pages
            // do not affect the checks.
            stripper.setEndPage(1);
            String text = stripper.getText(document);
            assertTrue(text.contains("Product: Charger X"), text);
            assertTrue(text.contains("Serial number: SN-42"), text);
            assertTrue(text.contains("File: report.pdf"), text);
        }
    }

    @Test
    void pdfReportTakesAGreyImageWithAlpha() throws Exception {
        // A 30×20 image with one grey channel plus alpha, stored as bytes. This layout differs
        // from the RGB images that node snapshots produce, and the report must still embed it.
        ComponentColorModel greyAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        File png = new File(dir, "grey.png");
        // A fresh compatible raster has every sample at zero, so the PNG is blank. Only the colour
        // model matters for this test.
        ImageIO.write(new BufferedImage(greyAlpha, greyAlpha.createCompatibleWritableRaster(30, 20), false, null), "png", png);
        File pdf = new File(dir, "grey.pdf");

        String message = runTask(() -> new PdfExportTask(pdf, List.of(png)));

        assertEquals("A PDF file with 1 figures was created successfully.", message);
        try (PDDocument document = PDDocument.load(pdf)) {
            // 2 pages: the report-field page plus one page for the single figure.
            assertEquals(2, document.getNumberOfPages());
        }
    }
}
