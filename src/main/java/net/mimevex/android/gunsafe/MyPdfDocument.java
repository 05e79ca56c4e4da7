package net.mimevex.android.gunsafe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

// Class to support PDF files
public abstract class MyPdfDocument extends PdfDocument {
    public static final int LIST_FORMAT = 0;
    public static final int DETAIL_FORMAT = 1;
    /**
     * SHOW_IMAGE has the same value as DETAIL_FORMAT.
     */
    public static final int SHOW_IMAGE = 1;

    // Global objects
    protected static final Typeface sanSerifNormal = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
    protected static final Typeface sanSerifBold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

    // Base class variables
    protected PdfDocument.Page mPage = null;
    protected int mSideMargin;
    protected int mTopMargin;
    protected int mBottomMargin;
    protected boolean mPageSpan;
    protected boolean mPrintFooter;
    protected boolean mPrintHeader;
    protected Context mContext;

    // Derived class variables
    protected String mTitle;

    MyPdfDocument(Context context) {
        mContext = context;
        mPageSpan = false;      // Don't start new pages while drawing text
        mPrintFooter = false;   // Print a footer on each page
    }

    // Test for end of page
    protected boolean isPageFull(int vertical, int increment) {
        // True when the next line would cross the bottom margin. For example, with page height
        // 792, bottom margin 36, vertical 750 and increment 12, 762 > 756 is true.
        return (vertical + increment > mPage.getInfo().getPageHeight() - mBottomMargin);
    }

    // Start a new page
    protected void beginNewPage() {
        // Size and number are read before finishPage(), because a finished page must not be used
        // again. The new page keeps the same size and gets the next number.
        int pageWidth = mPage.getInfo().getPageWidth();
        int pageHeight = mPage.getInfo().getPageHeight();
        int pageNumber = mPage.getInfo().getPageNumber() + 1;

        finishPage(mPage);
        mPage = startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create());
    }

    // Draw a text string on the page with word wrap
    protected int drawText(String text, int textSize, Typeface typeface, float horizontal, int vertical, float maxLineWidth, Paint docPaint, boolean reallyTest) {
        Canvas pdfCanvas = mPage.getCanvas();

        docPaint.setTypeface(typeface);
        docPaint.setTextSize(textSize);

        // vertical will increase as we add lines
        if (text.length() > 0)
        {
            int start = 0;
            while (start < text.length()) {
                // Get the next string that can fit
                int count = docPaint.breakText(text, start, text.length(), true, maxLineWidth, null);

                // Check for embedded newline
                int crIdx = text.indexOf('\n', start);
                // A line end directly after text only ends that line and is skipped. Consecutive
                // newlines still produce blank lines.
                if (((text.charAt(start) == '\n') || (text.charAt(start) == '\r')) && (start > 0)
                        && (text.charAt(start - 1) != '\n')) {
                    // Skip a line end that follows text
                    start++;
                    continue;
                }
                // A newline inside the span that fits ends the line there.
                if ((crIdx >= 0) && (crIdx - start < count)) {
                    // Break the text at the newline
                    count = crIdx - start;
                }

                // Do we need to go to a new page?
                if (mPageSpan && isPageFull(vertical, textSize)) {
                    if (!reallyTest) {
                        // Write the current page
                        beginNewPage();
                        pdfCanvas = mPage.getCanvas();
                        // The header and footer are redrawn on each new page, using the caller's
                        // paint.
                        if (mPrintHeader) drawPageHeader(docPaint);
                        if (mPrintFooter) drawPageFooter(docPaint);
                    }
                    // Reset vertical to top margin
                    vertical = mTopMargin;
                }

                // Break the text at a space (if not end of text)
                if (start + count < text.length()) {
                    // If we didn't reach the end of the text, don't break in middle of a word
                    int spaceIdx = count;
                    // Backs up to the last space or line end inside the fitted span so a word is
                    // not split.
                    while (spaceIdx > 0) {
                        if (((text.charAt(start + spaceIdx) == ' ') ||
                                (text.charAt(start + spaceIdx) == '\n') ||
                                (text.charAt(start + spaceIdx) == '\r')))
                            break;
                        spaceIdx--;
                    }
                    // When no break is found, the line extends forward to the next space or line
                    // end and may run wider than maxLineWidth.
                    if (spaceIdx <= 0) {
                        // Didn't find a space before the break (we take what we can get)
                        spaceIdx = count;
                        while (spaceIdx < text.length() - start) {
                            if ((text.charAt(start + spaceIdx) == ' ') ||
                                    (text.charAt(start + spaceIdx) == '\n'))
                                break;
                            spaceIdx++;
                        }
                    }
                    count = spaceIdx;

                    // Skip over trailing spaces and one line end, so a second line end gives a
                    // blank line
                    while (start + count < text.length())
                    {
                        if (text.charAt(start + count) == ' ')
                            count++;
                        else {
                            if (text.charAt(start + count) == '\n')
                                count++;
                            break;
                        }
                    }
                }

                // Draw the line unless only measuring
                vertical += textSize;
                if (!reallyTest) {
                    pdfCanvas.drawText(text, start, start + count, horizontal, vertical, docPaint);
                }

                start += count;
            }
            // Add blank space between records
            vertical += 2;
        }

        return vertical;
    }

    protected void drawPageHeader(Paint paint) {
        // Do nothing since children override this and draw a header
    }

    protected void drawPageFooter(Paint paint) {
        // Do nothing since children override this and draw a footer
    }
}
