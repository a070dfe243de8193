package nl.norvavex.dashboard.service;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;

/**
 * This class handles the job of generating a pdf with the following specifications:
 * <ul>
 * <li>Page 1 is text</li>
 * <li>Page 2 is an image</li>
 * <li>Page 3, etc. are more images</li>
 * </ul>
 */
public class PdfReportCreator {

    private static final UserProperties PROPS = UserProperties.getInstance();

    /**
     * Page one holds the text. Each image then gets its own page, in list order.
     */
    public static void createAndSaveReport(File reportFile, List<File> imageFiles) throws IOException, COSVisitorException {

        PDDocument document = new PDDocument();

        // General info text on first page
        PDPage infoPage = new PDPage();
        document.addPage(infoPage);

        PDPageContentStream contentStream = new PDPageContentStream(document, infoPage);

        // PDF y grows upward from the bottom edge, so 700 is near the top. The title wraps to the
        // page width less 30 points.
        drawMultiLineText(
                "Contoso Z-Scope Dashboard Report",
                30,
                700,
                (int) infoPage.findMediaBox().getWidth() - 30,
                infoPage,
                contentStream,
                PDType1Font.TIMES_BOLD,
                24,
                30
        );

        // These lines are not wrapped. A null property prints as "null", and the empty string
        // leaves a blank line.
        drawMultiLineText(
                Arrays.asList(
                        "Product: " + PROPS.getProperty("productNameTextField"),
                        "Serial number: " + PROPS.getProperty("serialNumberTextField"),
                        "Company: " + PROPS.getProperty("companyNameTextField"),
                        "Additional information: " + PROPS.getProperty("customTextTextField"),
                        "",
                        "File: " + reportFile.getName(),
                        "Created on " + ZonedDateTime.now().format(DateTimeFormatter.RFC_1123_DATE_TIME)
                ),
                30,
                640,
                infoPage,
                contentStream,
                PDType1Font.TIMES_ROMAN,
                17,
                22);

        // The page's content stream must be closed before the document is saved.
        contentStream.close();

        for (File file : imageFiles) {

            PDPage page = new PDPage();
            document.addPage(page);
            // Appends to the page content, compressed, with the graphics state reset.
            PDPageContentStream stream = new PDPageContentStream(document, page, true, true, true);

            // Rotate the image 90 degrees. ImageIO.read gives null for a format it cannot read.
            BufferedImage image = ImageIO.read(file);
            if (image == null) {
                throw new IOException("The image " + file.getName() + " could not be read");
            }
            BufferedImage bufferedImg = rotateBufferedImage(image);

            // Get the rotated dimensions that fit the document and apply them
            Dimension scaledDim = getScaledDimension(
                    new Dimension(bufferedImg.getWidth(), bufferedImg.getHeight()),
                    page.getMediaBox().createDimension()
            );
            PDPixelMap ximage = new PDPixelMap(document, bufferedImg);
            // Drawn from the bottom-left corner at the scaled size, keeping the aspect ratio.
            stream.drawXObject(ximage, 0, 0, (float) scaledDim.getWidth(), (float) scaledDim.getHeight());

            stream.close();
        }

        document.save(reportFile);

        document.close();
    }

    private static void drawMultiLineText(List<String> lines,
            int x,
            int y,
            PDPage page,
            PDPageContentStream contentStream,
            PDFont font,
            int fontSize,
            int lineHeight)
            throws IOException {
        // Each line is its own text block at an absolute position, and each next line sits
        // lineHeight points lower.
        for (String line : lines) {
            contentStream.beginText();
            contentStream.setFont(font, fontSize);
            contentStream.moveTextPositionByAmount(x, y);
            contentStream.drawString(line);
            contentStream.endText();
            y -= lineHeight;
        }
    }

    /**
     * Draw a single (long) line of text as a list of dynamically size-adjusted lines of text.
     *
     * @param text the whole text as a "lead"
     * @param x the x-position for the first line
     * @param y the y-position for the first line
     * @param allowedWidth the width where the text needs to fit in
     * @throws IOException
     */
    private static void drawMultiLineText(String text,
            int x,
            int y,
            int allowedWidth,
            PDPage page,
            PDPageContentStream contentStream,
            PDFont font,
            int fontSize,
            int lineHeight)
            throws IOException {
        // Words are split on single spaces, so repeated spaces produce empty words.
        List<String> lines = new ArrayList<>();
        String myLine = "";
        String[] words = text.split(" ");
        for (String word : words) {
            if (!myLine.isEmpty()) {
                // The separating space is added before the width check, so a wrapped line ends
                // with a trailing space.
                myLine += " ";
            }
            // getStringWidth is in 1/1000 of the font size. 5000 units at size 24 is 120 points.
            int size = (int) (fontSize * font.getStringWidth(myLine + word) / 1000);
            if (size > allowedWidth) {
                // If the first word alone is too wide, an empty line is added first and the word
                // is then placed on a line of its own.
                lines.add(myLine);
                myLine = word;
            } else {
                myLine += word;
            }
        }
        lines.add(myLine);
        drawMultiLineText(lines, x, y, page, contentStream, font, fontSize, lineHeight);
    }

    /**
     * Provides dimensions that can fit in a specific boundary so that the aspect
     * ratio of the source does not change. That is, the largest possible aspect ratio is
     * returned with the given boundary taken as 100%.
     *
     * @param imgSize the source image dimensions
     * @param boundary the boundary to resize the image within
     * @return the new image dimensions
     */
    private static Dimension getScaledDimension(Dimension imgSize, Dimension boundary) {
        // Only shrinks, never enlarges. Width is fitted first, then height. A 2000x1000 image in a
        // 612x792 box becomes 612x306. Integer division truncates.
        int new_width = imgSize.width;
        int new_height = imgSize.height;

        if (imgSize.width > boundary.width) {
            new_width = boundary.width;
            new_height = (new_width * imgSize.height) / imgSize.width;
        }

        if (new_height > boundary.height) {
            new_height = boundary.height;
            new_width = (new_height * imgSize.width) / imgSize.height;
        }

        return new Dimension(new_width, new_height);
    }

    /**
     * Rotates 90 degrees clockwise: pixel (i, j) moves to (height - 1 - j, i), and width and
     * height swap. A custom image type, such as a grey PNG with alpha, becomes ARGB, as pixels are
     * copied as ARGB values.
     */
    private static BufferedImage rotateBufferedImage(BufferedImage img) {
        int width = img.getWidth();
        int height = img.getHeight();

        int type = img.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : img.getType();
        BufferedImage newImage = new BufferedImage(height, width, type);

        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                newImage.setRGB(height - 1 - j, i, img.getRGB(i, j));
            }
        }
        return newImage;
    }
}
