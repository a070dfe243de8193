package nl.norvavex.dashboard.service.tasks;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.norvavex.dashboard.service.FileRepositoryService;
import nl.norvavex.dashboard.service.UserProperties;
import nl.norvavex.dashboard.service.model.DaeFile;
import nl.norvavex.dashboard.service.model.DalFile;
import nl.norvavex.dashboard.service.model.Measurement;
import nl.norvavex.dashboard.util.Import.BinaryProperty;
import nl.norvavex.dashboard.util.Import.ImportUtils;
import nl.norvavex.dashboard.util.exception.WrongFileFormatException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task representation of loading a DAL or DAE file. An existing sibbling file is loaded at the same time.
 *
 */
public class LogImportTask extends AbstractFeedbackTask<String> {

    private static final Logger LOGGER = LogManager.getLogger(LogImportTask.class);

    private final File file;

    /**
     * Constructs and starts the import task for the given file.
     *
     * @param file A DAL or DAE file
     */
    public LogImportTask(File file) {
        super();
        this.file = file;
    }

    /**
     * Imports both files, starting from either a DAL or a DAE file. It detects the siblings beforehand.
     * If the chosen file is a DAE, first the DAE is imported and then the eventually found DAL sibling file.
     *
     * @param chosenFile the chosen DAL or DAE file
     * @return a notation whether a sibling file was found as well
     */
    private String importFile(File chosenFile) {
        updateMessage("Detecting files...");

        // The match ignores case. Only "DAL" takes the DAL branch, so any other extension, or
        // none at all, is imported as DAE.
        String extension = FilenameUtils.getExtension(chosenFile.getAbsolutePath());
        File sibbling = findSibblingFile(chosenFile);
        try {
            switch (extension.toUpperCase()) {
                case "DAL":
                    importDal(chosenFile);
                    // A null sibling is a no-op in both import methods.
                    importDaeFile(sibbling);
                    return "The selected DAL file was successfully imported. "
                            + (sibbling != null ? "Also a sibbling DAE file was found and imported." : "");
                case "DAE":
                default:
                    importDaeFile(chosenFile);
                    importDal(sibbling);
                    return "The selected DAE file was successfully imported. "
                            + (sibbling != null ? "Also a sibbling DAL file was found and imported." : "");
            }
        } catch (IOException ex) {
            LOGGER.error("An error occured during importing DAL/DAE file: " + ex.getMessage());
            return "An error occurred: " + ex.getMessage();
        }
    }

    private File findSibblingFile(File chosenFile) {
        String extension = FilenameUtils.getExtension(chosenFile.getAbsolutePath());
        String absolutePath = chosenFile.getAbsolutePath();
        File sibbling = null;

        switch (extension.toUpperCase()) {
            case "DAE":
                // The pattern is case-insensitive and matches only the extension at the end of the
                // path, so directories are left alone. The new extension keeps the case of the
                // chosen one, so "A.dae" becomes "A.dal" and "A.DAE" becomes "A.DAL".
                sibbling = new File(absolutePath.replaceAll("(?i)\\.DAE$", "." + extension.replace('E', 'L').replace('e', 'l')));
                break;
            case "DAL":
                sibbling = new File(absolutePath.replaceAll("(?i)\\.DAL$", "." + extension.replace('L', 'E').replace('l', 'e')));
                break;
            default:
                break;
        }

        // A sibling is only reported if it exists on disk, so callers get either an existing file
        // or null.
        if (sibbling != null && sibbling.exists()) {
            return sibbling;
        } else {
            return null;
        }
    }

    /**
     * Imports the DAL file.
     *
     * @param dalFile a DAL file
     * @throws IOException reading fails
     */
    private void importDal(File dalFile) throws IOException {
        if (dalFile != null) {
            updateMessage("Importing DAL file...");
            DalFile importedFile = new DalFile(ImportUtils.plainFilename(dalFile.getName()));

            List<byte[]> chunks = getDalChunks(FileUtils.readFileToByteArray(dalFile));
            for (byte[] loggingChunk : chunks) {
                Measurement msm = new Measurement();
                Field[] fields = Measurement.class.getDeclaredFields();

                for (Field field : fields) {
                    field.setAccessible(true);
                    BinaryProperty propInfo = field.getAnnotation(BinaryProperty.class);

                    if (propInfo != null) {
                        try {
                            // Index counts 16-bit words. For example, index 5 with 32 bits reads
                            // bytes 10 to 13 of the chunk. Ranges past the chunk end are
                            // zero-padded by copyOfRange.
                            int startByte = propInfo.index() * 2;
                            byte[] propertyBytes = Arrays.copyOfRange(loggingChunk, startByte, startByte + propInfo.bits() / 8);
                            long value = ImportUtils.bytesToLong(propertyBytes, propInfo.bits());
                            ImportUtils.setField(field, msm, value);
                        } catch (IllegalAccessException ex) {
                            LOGGER.error("An error occured during importing a DAL file: " + ex.getMessage());
                        }
                    }
                }
                importedFile.addMeasurement(msm);
                // indexOf compares arrays by identity, so it finds this exact chunk.
                updateProgress(chunks.indexOf(loggingChunk) + 1, chunks.size()); // make it continue after imported first measurement to keep percentage right
            }
            // The repository's DAL file is replaced only after every chunk has been parsed.
            FileRepositoryService.getInstance().setDalFile(importedFile);
            updateMessage("Finished importing DAL file!");
        }
    }

    /**
     * Cuts the byte array into chunks of 384 bytes. A DAL file contains zero or more chunks
     * and every chunk gives information about one measurement.
     * Takes only every nth measurement depending on user property.
     *
     * @param dalFileContent the parsed DAL file as a byte array
     * @return List(byte [ ])
     */
    private List<byte[]> getDalChunks(byte[] dalFileContent) {
        // An empty file gives zero chunks. A 1000-byte file holds 2 full chunks plus 232 bytes, so
        // it is rejected.
        if (dalFileContent.length % 384 == 0) {
            List<byte[]> chunks = new ArrayList<>();
            // A value of 1 keeps every chunk, and 3 keeps chunks 0, 3, 6 and so on. The value must
            // not be 0, or the modulo below throws.
            int takeEveryNthChunk = UserProperties.getInstance().getProperty("importEveryNthMeasurement", Integer.class);

            for (int chunkCounter = 0; chunkCounter < (dalFileContent.length / 384); chunkCounter++) {
                if (chunkCounter % takeEveryNthChunk == 0) {
                    int startByte = chunkCounter * 384;
                    chunks.add(Arrays.copyOfRange(dalFileContent, startByte, startByte + 384));
                }
            }
            return chunks;
        } else {
            throw new WrongFileFormatException("The opened DAL file is damaged: " + (dalFileContent.length / 384)
                    + " chunks were present and another one is not complete.");
        }
    }

    /**
     * Reads a DAE file, crawls all BinaryProperty annotations and populates the DaeFile model.
     *
     * @param file a DAE file
     */
    private void importDaeFile(File file) throws IOException {
        if (file != null) {
            updateMessage("Importing DAE file...");

            // DAE properties are read at word offsets from the start of the whole file, not per
            // chunk.
            byte[] bytes = FileUtils.readFileToByteArray(file);

            DaeFile importedFile = new DaeFile(ImportUtils.plainFilename(file.getName()));
            Field[] fields = importedFile.getClass().getDeclaredFields();
            for (Field field : fields) {
                field.setAccessible(true);
                BinaryProperty propInfo = field.getAnnotation(BinaryProperty.class);
                if (propInfo != null) {
                    try {
                        int startByte = propInfo.index() * 2;
                        byte[] propertyBytes = Arrays.copyOfRange(bytes, startByte, startByte + propInfo.bits() / 8);
                        long value = ImportUtils.bytesToLong(propertyBytes, propInfo.bits());
                        ImportUtils.setField(field, importedFile, value);
                    } catch (IllegalAccessException ex) {
                        LOGGER.error("An error occured during importing a DAE file: " + ex.getMessage());
                    }
                }
            }
            // Replaces any DAE file already held by the repository.
            FileRepositoryService.getInstance().setDaeFile(importedFile);
            updateMessage("Finished importing DAE file!");
        }
    }

    @Override
    protected String call() throws Exception {
        return importFile(file);
    }

}
