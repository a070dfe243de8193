package nl.norvavex.dashboard.service.tasks;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

import nl.norvavex.dashboard.service.PdfReportCreator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.exceptions.COSVisitorException;

/**
 * Task representation of converting multiple images to a PDF report file.
 */
public class PdfExportTask extends AbstractFeedbackTask<String> {

    private static final Logger LOGGER = LogManager.getLogger();

    private final File file;
    private final List<File> imageFiles;

    /**
     * Constructs all parts for writing prepared images to a PDF file.
     *
     * @param file       the PDF file the prepared images are to be written to
     * @param imageFiles the ready made snapshots of chart nodes
     */
    public PdfExportTask(File file, List<File> imageFiles) {
        super();
        this.file = file;
        this.imageFiles = imageFiles;
    }

    @Override
    protected String call() throws Exception {
        return exportImagesToPdf(imageFiles, file);
    }

    /**
     * Writes multiple images to a PDF file and deletes the image files afterwards.
     *
     * @param imageFiles list of images
     * @param pdfFile    the PDF file
     * @throws IOException writing into the PDF document fails
     */
    private String exportImagesToPdf(List<File> imageFiles, File pdfFile) throws IOException, COSVisitorException {
        // The percentages are fixed steps out of 100 set by progress(), not measured work.
        progress(15, "Collect resources...");
        // createNewFile returns false when the file already exists, so an existing target is
        // accepted as well as a new one.
        if (pdfFile.createNewFile() || pdfFile.exists()) {
            progress(60, "Create and save report...");
            PdfReportCreator.createAndSaveReport(pdfFile, imageFiles);

            progress(80, "Delete temporary files...");
            // Deletion results are ignored. The images are removed only after the report has been
            // saved.
            imageFiles.stream().forEach(dFile -> dFile.delete());
            progress(100, "Finished!");
            return "A PDF file with " + imageFiles.size() + " figures was created successfully.";
        } else {
            throw new RuntimeException("Some error occured, the file could not be created");
        }
    }

    /**
     * Takes snapshots of different node representation and saves them to temporary image files.
     *
     * @param nodes         nodes of charts wanted to appear on the report
     * @param saveDirectory the desired path of the temporary files
     * @return the list of tempoarily created image files
     */
    public static List<File> collectNodeScreenshots(List<Node> nodes, File saveDirectory) {
        // Node.snapshot must run on the JavaFX application thread, so call this before starting
        // the task, not from call().
        List<File> result = new ArrayList<>();
        nodes.stream().forEach((n) -> {
            result.add(screenshotNode(saveDirectory, n));
        });
        return result;
    }

    /**
     * Transforms a single node by taking a snapshot and saving it as a file.
     *
     * @param tempDir the path where the image file is to be created
     * @param n       the node wanted to be snapshot
     * @return the temporarily created image file
     */
    private static File screenshotNode(File tempDir, Node n) {
        WritableImage screenshot = n.snapshot(new SnapshotParameters(), null);
        // Random names keep snapshots of different nodes from overwriting each other in the same
        // directory.
        File imgFile = new File(tempDir, UUID.randomUUID().toString() + ".png");
        try {
            imgFile.createNewFile();
            ImageIO.write(SwingFXUtils.fromFXImage(screenshot, null), "png", imgFile);
        } catch (IOException ex) {
            // The file is still returned after a write error, so the list always has one entry per
            // node.
            LOGGER.error("An error occured during snapshoting a Node and writing to file: " + ex.getMessage());
        }
        return imgFile;
    }

    private void progress(int endVal, String message) {
        updateProgress(endVal, 100L);
        updateMessage(message);
    }

}
