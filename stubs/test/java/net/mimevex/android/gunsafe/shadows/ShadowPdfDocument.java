// A small stand-in for the host's android.graphics.pdf.PdfDocument, which Robolectric leaves
// without an implementation (its native part is missing, so startPage() throws "document is
// closed!"). Each page is drawn on a Canvas over a white page-sized Bitmap (1 pixel per PDF
// point; needs the NATIVE graphics mode), and writeTo() hands the page bitmaps to Apache PDFBox
// as image pages, so the PDF shows what the code drew. The texts drawn are also put on each page
// as invisible text at the same place (as a scanned PDF's text layer), so PDF text tools read them.
package net.mimevex.android.gunsafe.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.awt.image.BufferedImage;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject
    private PdfDocument realDocument;

    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<Bitmap> bitmaps = new ArrayList<>();
    private final List<List<DrawnText>> texts = new ArrayList<>();
    private PdfDocument.Page currentPage;
    private Bitmap currentBitmap;
    private TextRecordingCanvas currentCanvas;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        throwIfClosed();
        if (currentPage != null)
            throw new IllegalStateException("Current page not finished!");
        if (pageInfo == null)
            throw new IllegalArgumentException("page cannot be null");
        currentBitmap = Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(),
                Bitmap.Config.ARGB_8888);
        currentBitmap.eraseColor(Color.WHITE);
        TextRecordingCanvas canvas = new TextRecordingCanvas(currentBitmap);
        currentCanvas = canvas;
        Rect content = pageInfo.getContentRect();
        canvas.clipRect(content);
        canvas.translate(content.left, content.top);
        try {
            Constructor<PdfDocument.Page> constructor = PdfDocument.Page.class
                    .getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            constructor.setAccessible(true);
            currentPage = constructor.newInstance(canvas, pageInfo);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        throwIfClosed();
        if (page == null)
            throw new IllegalArgumentException("page cannot be null");
        if (page != currentPage)
            throw new IllegalStateException("invalid page");
        pages.add(page.getInfo());
        bitmaps.add(currentBitmap);
        texts.add(currentCanvas.drawn);
        currentPage = null;
        currentBitmap = null;
        currentCanvas = null;
        try {
            Method finish = PdfDocument.Page.class.getDeclaredMethod("finish");
            finish.setAccessible(true);
            finish.invoke(page);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        throwIfClosed();
        if (currentPage != null)
            throw new IllegalStateException("Current page not finished!");
        if (out == null)
            throw new IllegalArgumentException("out cannot be null!");
        try (PDDocument document = new PDDocument()) {
            for (int p = 0; p < bitmaps.size(); p++) {
                Bitmap bitmap = bitmaps.get(p);
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                int[] pixels = new int[width * height];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                image.setRGB(0, 0, width, height, pixels, 0, width);
                PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                PDImageXObject pdImage = LosslessFactory.createFromImage(document, image);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.drawImage(pdImage, 0, 0, width, height);
                    content.beginText();
                    content.setRenderingMode(RenderingMode.NEITHER);
                    for (DrawnText text : texts.get(p)) {
                        // Characters outside Helvetica's encoding show as '?' in the text layer,
                        // though the page image still shows them as drawn.
                        String shown = encodable(text.text);
                        float pdfWidth = PDType1Font.HELVETICA.getStringWidth(shown) / 1000 * text.size;
                        content.setFont(PDType1Font.HELVETICA, text.size);
                        // Stretched to the width the text took on the page
                        content.setHorizontalScaling(pdfWidth > 0 ? 100 * text.width / pdfWidth : 100);
                        content.setTextMatrix(new org.apache.pdfbox.util.Matrix(1, 0, 0, 1,
                                text.x, height - text.y));
                        content.showText(shown);
                    }
                    content.endText();
                }
            }
            // PDFBox closes the stream it saves to; the host's writeTo leaves it open.
            document.save(new FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    flush();
                }
            });
        }
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void close() {
        if (currentPage != null)
            throw new IllegalStateException("Current page not finished!");
        closed = true;
        for (Bitmap bitmap : bitmaps)
            bitmap.recycle();
        bitmaps.clear();
        texts.clear();
        try {   // the host's dispose(): with no native document it only closes the CloseGuard
            Method dispose = PdfDocument.class.getDeclaredMethod("dispose");
            dispose.setAccessible(true);
            dispose.invoke(realDocument);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Characters Helvetica cannot show become '?'. */
    private static String encodable(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            try {
                PDType1Font.HELVETICA.encode(c);
                sb.append(c);
            } catch (IllegalArgumentException | IOException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    private static final class DrawnText {
        final String text;
        final float x;
        final float y;
        final float size;
        final float width;

        DrawnText(String text, float x, float y, float size, float width) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.size = size;
            this.width = width;
        }
    }

    /** A page Canvas that draws as usual and notes each text with its left baseline point. */
    private static final class TextRecordingCanvas extends Canvas {
        final List<DrawnText> drawn = new ArrayList<>();

        TextRecordingCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        /**
         * Only the four drawText overloads below are recorded, so text drawn through drawTextRun,
         * drawPosText or drawTextOnPath lands in the bitmap but not in the text layer, and PDF
         * text tools miss it, unlike a document written by the host, whose text stays text.
         */
        private void record(String text, float x, float y, Paint paint) {
            float width = paint.measureText(text);
            if (paint.getTextAlign() == Paint.Align.CENTER)
                x -= width / 2;
            else if (paint.getTextAlign() == Paint.Align.RIGHT)
                x -= width;
            // Only the start point goes through the canvas matrix, while size and width are kept
            // unscaled and the text layer is always upright, so text drawn under a scale or
            // rotation gets the right start point but not the right size or angle in the text
            // layer.
            float[] point = {x, y};
            @SuppressWarnings("deprecation")
            Matrix matrix = getMatrix();
            matrix.mapPoints(point);
            drawn.add(new DrawnText(text, point[0], point[1], paint.getTextSize(), width));
        }

        @Override
        public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
            super.drawText(text, index, count, x, y, paint);
            record(new String(text, index, count), x, y, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            super.drawText(text, x, y, paint);
            record(text, x, y, paint);
        }

        @Override
        public void drawText(String text, int start, int end, float x, float y, Paint paint) {
            super.drawText(text, start, end, x, y, paint);
            record(text.substring(start, end), x, y, paint);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            super.drawText(text, start, end, x, y, paint);
            record(text.subSequence(start, end).toString(), x, y, paint);
        }
    }

    private void throwIfClosed() {
        if (closed)
            throw new IllegalStateException("document is closed!");
    }
}
