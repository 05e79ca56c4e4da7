/*
 * Renders a list of Gun records into a PDF written to a content Uri, in one of two layouts chosen
 * by bit flags. In list mode, each page is filled by measuring an item with a fake pass before
 * drawing it, and a new page starts when the measured item would cross the bottom margin. In
 * detail mode, each gun gets its own page with a labelled row per non-empty field, and an optional
 * photo beside or above the text. The field mMaxTextLen carries the current text width from the
 * detail page to each labelled row. The inherited page, margin and flag fields must be set before
 * any draw method runs.
 */
package net.mimevex.android.gunsafe;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class GunPdfDocument extends MyPdfDocument {

    /**
     * Width available to detail-row text; narrowed beside a photo and widened again once rows pass
     * the photo's bottom edge.
     */
    private float mMaxTextLen;

    GunPdfDocument( Context context ) {
        super(context);
    }   // Constructor

    /**
     * Picks the wrap width for one line of a list item: the narrow width while the text sits
     * beside the image, the full width once top is strictly below imageBottom.
     */
    private int drawGunListItemText( String text, int textSize, Typeface typeface, int left,
            int top, float width, float altWidth, int imageBottom, Paint paint, boolean isFake ) {
        // Below the image the text may use the full width
        float maxTextLen = (top > imageBottom) ? altWidth : width;

        return drawText(text, textSize, typeface, left, top, maxTextLen, paint, isFake);
    }   // drawGunListItemText

    /**
     * Draws or, when isFake is set, only measures one list entry and returns the height it takes.
     * A fake and a real call with the same arguments take the same path, so the page loop can
     * trust the fake height.
     */
    private int drawGunListItem( final Gun gun, int top, int itemMargin, Paint paint,
            boolean includeImages, boolean isFake ) throws OutOfMemoryError {
        Canvas canvas = mPage.getCanvas();
        // Page width minus both side margins; with the 612-point page and 63-point margins this is
        // 486.
        float fullTextLen = mPage.getInfo().getPageWidth() - (2 * mSideMargin);
        float textLen = fullTextLen;
        int itemTop = top;
        int topOfText = top;
        final int maxImageSize = 96;

        // The image is decoded even on a fake pass, because its size decides the text width and
        // the item height.
        if (includeImages && !gun.getImage().isEmpty()) {
            Bitmap myBitmap = ImageUtil.decodeSampledBitmapFromFile(gun.getImage(), maxImageSize, maxImageSize);

            if (null != myBitmap) {
                int right = mPage.getInfo().getPageWidth() - mSideMargin;
                float imageRatio = (float)myBitmap.getWidth() / myBitmap.getHeight();
                // Images at least three times wider than tall get a 144-point box, others 72
                // points. For example, ratio 4 gives width 144 and height 36, and ratio 1.333
                // gives 72 by 54.
                int imageWidth  = 72 * ((3.0 > imageRatio) ? 1 : 2);
                int imageHeight = 72;

                if (1.0 < imageRatio) {
                    imageHeight = (int)(imageWidth / imageRatio);
                } else {
                    // Portrait or square images keep a height of 72 and scale the width. For
                    // example, ratio 0.75 gives width 54.
                    imageWidth = (int)(72 * imageRatio);
                }
                if (!isFake) {
                    Paint imagePaint = new Paint();
                    Rect drawRect = new Rect(right - imageWidth, top,
                            right, top + imageHeight);

                    imagePaint.setColor(Color.WHITE);
                    canvas.drawBitmap(myBitmap, null, drawRect, imagePaint);
                }

                // Text beside the image loses the image width plus an 18-point gap. topOfText
                // marks where the text may use the full width again.
                textLen -= (imageWidth + 18);
                topOfText = top + imageHeight + itemMargin;
                // Frees the bitmap pixels at once, since one is decoded per item and per pass.
                myBitmap.recycle();
            }
        }

        top = drawGunListItemText(gun.getName(), 16, sanSerifBold, mSideMargin,
                top, textLen, fullTextLen, topOfText, paint, isFake);
        top = drawGunListItemText(gun.getType(), 14, sanSerifNormal, mSideMargin,
                top, textLen, fullTextLen, topOfText, paint, isFake);
        top += 2;
        if (!gun.getSerialNum().isEmpty()) {
            top = drawGunListItemText(String.format(Locale.US, "S/N:  %s", gun.getSerialNum()),
                    12, sanSerifNormal, mSideMargin, top, textLen, fullTextLen, topOfText,
                    paint, isFake);
        }
        if (0.0f < gun.getPurchasePrice()) {
            top = drawGunListItemText(String.format(Locale.US, "Purchase Price:  $%.2f",
                    gun.getPurchasePrice()), 12, sanSerifNormal, mSideMargin, top,
                    textLen, fullTextLen, topOfText, paint, isFake);
        }
        if (!gun.getPurchaseDate().isEmpty()) {
            top = drawGunListItemText(String.format(Locale.US, "Purchase Date:  %s",
                    Database.convertDate(gun.getPurchaseDate())), 12,
                    sanSerifNormal, mSideMargin, top, textLen, fullTextLen, topOfText,
                    paint, isFake);
        }
        if (!gun.getManufactureDate().isEmpty()) {
            top = drawGunListItemText(String.format(Locale.US, "Manufacture Date:  %s",
                    Database.convertDate(gun.getManufactureDate())), 12,
                    sanSerifNormal, mSideMargin, top, textLen, fullTextLen, topOfText,
                    paint, isFake);
        }
        top += itemMargin;
        // Keeps the next item below this item's image even when the text is shorter than the
        // picture.
        if (top < topOfText) {
            top = topOfText;
        }

        // Height used by this item
        return top - itemTop;
    }   // drawGunListItem

    /**
     * Centres "Page N" 8 points below the bottom margin line, at y 737 on a 792-point page. It
     * adds 1 because page numbers here start at 0.
     */
    @Override
    protected void drawPageFooter( Paint paint ) {
        Canvas canvas = mPage.getCanvas();
        Align initialAlignment = paint.getTextAlign();
        float initialFontSize = paint.getTextSize();

        paint.setTextAlign(Align.CENTER);
        paint.setTextSize(8);
        canvas.drawText(
                String.format(Locale.US, "Page  %d",
                        mPage.getInfo().getPageNumber() + 1),
                mPage.getInfo().getPageWidth() / 2.0f,
                mPage.getInfo().getPageHeight() - mBottomMargin + 8, paint);
        // Restores the caller's size and alignment, because the same Paint is reused for the list
        // text.
        paint.setTextSize(initialFontSize);
        paint.setTextAlign(initialAlignment);
    }   // drawPageFooter

    /**
     * Fills the current page with list items starting at index i and returns the index of the
     * first item that did not fit. The caller starts a new page from that index.
     */
    private int drawGunListPage( List<Gun> gunList, int i, boolean showImages )
            throws OutOfMemoryError {
        Canvas canvas = mPage.getCanvas();
        Paint textPaint = new Paint();
        int top = mTopMargin;
        int fontSize = 16;
        int spaceBetweenList = fontSize;
        int listHeight = 0;

        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(sanSerifNormal);
        textPaint.setTextAlign(Align.CENTER);
        // Only the first page gets the 28-point title, followed by 52 points of space. Later pages
        // get the footer instead.
        if (0 == mPage.getInfo().getPageNumber()) {
            fontSize += 12;
            textPaint.setTextSize(fontSize);
            canvas.drawText(String.format(Locale.US, "GunSafe - %s", mTitle),
                        mPage.getInfo().getPageWidth() / 2.0f, top + fontSize, textPaint);
            top += fontSize + 24;
        } else {
            mPrintFooter = true;
            drawPageFooter(textPaint);
        }
        textPaint.setTextAlign(Align.LEFT);
        // listHeight is where the next item is drawn. top runs one fake item ahead so that an
        // overflow is found before anything is drawn.
        listHeight = top;
        // Measure each item first; stop when it no longer fits on this page
        while (i < gunList.size()) {
            top += drawGunListItem(gunList.get(i), listHeight, spaceBetweenList, textPaint,
                    showImages, true);
            // Stops before drawing the item that would end below the bottom margin; that item
            // becomes the first on the next page.
            if (top > mPage.getInfo().getPageHeight() - mBottomMargin) {
                break;
            }
            listHeight += drawGunListItem(gunList.get(i), listHeight, spaceBetweenList,
                    textPaint, showImages, false);
            ++i;
        }

        return i;
    }   // drawGunListPage

    /**
     * Draws one detail row: the label in normal type, then the value in bold, placed right after
     * the label's measured width plus an 8-point indent. Returns the result of the last value
     * draw, which the caller uses as the next top.
     */
    private int drawGunDetailText( String leftJustifiedText, String boldText, int fontSize,
            int left, int top, float textLen, int topOfText, Paint paint, boolean isFake ) {
        int topMargin = 10;
        // Labels are drawn at an odd size close to fontSize. An even size such as 18 gives 17, and
        // an odd size such as 17 stays 17.
        int adjustedFontSize = fontSize - 1;
        int leftIndent = 8;
        int boldLeft = 0;
        int boldTop = top + topMargin;

        if (0 != fontSize % 2) {
            ++adjustedFontSize;
        }
        paint.setTypeface(sanSerifNormal);
        paint.setTextSize(adjustedFontSize);
        boldLeft = (int)(paint.measureText(leftJustifiedText)) + leftIndent;
        // Once the row starts below the photo, the value may widen to the full text length. This
        // width persists in mMaxTextLen for all later rows.
        if (boldTop > topOfText) {
            mMaxTextLen = textLen;
        }
        // A fake draw of the value finds where it would end before anything is drawn, so an
        // overflow can be handled first.
        int rValue = drawText(boldText, fontSize, sanSerifBold, left + boldLeft, boldTop,
                mMaxTextLen - boldLeft, paint, true);
        int oldPageNumber = mPage.getInfo().getPageNumber();
        int pageWidth = mPage.getInfo().getPageWidth();
        int pageHeight = mPage.getInfo().getPageHeight();

        // When page spanning is off and the value would reach the bottom margin, the row moves to
        // the top of a new page numbered one past the current one. This replaces mPage.
        if (!mPageSpan && (rValue >= mPage.getInfo().getPageHeight() - mBottomMargin)) {
            finishPage(mPage);
            mPage = startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, oldPageNumber + 1).create());
            boldTop = mTopMargin;
            mMaxTextLen = textLen;
        }
        // Draws the label and the value at the final position; on a fake call rValue keeps the
        // measured bottom.
        if (!isFake) {
            drawText(leftJustifiedText, adjustedFontSize, sanSerifNormal, left, boldTop,
                    mMaxTextLen, paint, isFake);
            rValue = drawText(boldText, fontSize, sanSerifBold, left + boldLeft,
                    boldTop, mMaxTextLen - boldLeft, paint, isFake);
        }

        return rValue;
    }   // drawGunDetailText

    /**
     * Lays out one gun's detail page. The photo is placed first, then the name, then a row for
     * each field that has a value. Each row starts at the top returned by the previous row.
     */
    private void drawGunDetailPage( final Gun gun, boolean includeImages ) throws OutOfMemoryError {
        Canvas canvas = mPage.getCanvas();
        Paint textPaint = new Paint();
        int top = mTopMargin;
        // Below this line the text may use the full width
        int topOfText = mTopMargin;
        int topForImage = mTopMargin;
        // 486 points on the 612-point page, which is also the starting value of mMaxTextLen.
        float textLen = mPage.getInfo().getPageWidth() - (2 * mSideMargin);
        int fontSize = 18;
        String gunClass = gun.getClassType();

        mMaxTextLen = textLen;
        textPaint.setColor(Color.BLACK);
        if (includeImages && !gun.getImage().isEmpty()) {
            Bitmap myBitmap = ImageUtil.decodeSampledBitmapFromFile(gun.getImage(), 288, 192);

            if (null != myBitmap) {
                int left = mPage.getInfo().getPageWidth() - mSideMargin;
                float imageRatio = (float)myBitmap.getWidth() / myBitmap.getHeight();
                // Images under a 3:1 ratio get a 216-point width, wider ones the full text width.
                // For example, ratio 1.5 gives 216 by 144, and ratio 4 gives 486 by 121.
                int imageWidth  = (3.0 > imageRatio) ? 216 : (int)textLen;
                int imageHeight;

                if (1.0 < imageRatio) {
                    imageHeight = (int)(imageWidth / imageRatio);
                } else {
                    // Portrait images are fixed at 144 points tall. For example, ratio 0.75 gives
                    // width 108.
                    imageWidth = (int)(144 * imageRatio);
                    imageHeight = 144;
                }
                // A full-width image sits above the text, so every row starts below it. A
                // 216-point or narrower image sits at the right, so the rows beside it are
                // narrowed. For example, 216 by 144 leaves 252 points, and the full width returns
                // at y 226.
                if (216 < imageWidth) {
                    // Wide image: centered above the text
                    left -= ((textLen - imageWidth) / 2.0f);
                    top += imageHeight + 14;
                } else {
                    // Narrow image: to the right of the text
                    mMaxTextLen -= (imageWidth + 18);
                    topOfText += imageHeight + 14;
                }
                Rect drawRect = new Rect(left - imageWidth, topForImage,
                                         left, topForImage + imageHeight);
                textPaint.setColor(Color.WHITE);
                canvas.drawBitmap(myBitmap, null, drawRect, textPaint);
                textPaint.setColor(Color.BLACK);
                myBitmap.recycle();
            }
        }
        fontSize += 4;
        textPaint.setTextAlign(Paint.Align.CENTER);
        // With CENTER alignment, the x value is the middle of the narrowed column, so the name
        // stays clear of a side photo.
        top = drawText(gun.getName(), fontSize, sanSerifBold,
                mSideMargin + (mMaxTextLen / 2.0f), top,
                mMaxTextLen, textPaint, false);
        top += 24;
        fontSize -= 4;
        textPaint.setTextAlign(Paint.Align.LEFT);
        // A combination gun with two equal calibers is shown as "Double-barrel". Either way, "
        // Rifle" or " Pistol" is appended according to isLongGun.
        if (gunClass.equals("Combination")) {
            if (gun.getCaliber().equals(gun.getCaliber2())) {
                gunClass = "Double-barrel";
            }
            gunClass += (gun.isLongGun()) ? " Rifle" : " Pistol";
        }
        top = drawGunDetailText("Type:", gunClass, fontSize, mSideMargin, top,
                textLen, topOfText, textPaint, false);
        // "Primary " is prefixed only for combination guns whose two calibers differ, matching the
        // secondary rows drawn below.
        String caliberPrefix = (gun.getClassType().equals("Combination")
                && !gun.getCaliber().equals(gun.getCaliber2())) ? "Primary " : "";
        top = drawGunDetailText(caliberPrefix + "Caliber:", gun.getCaliber(), fontSize,
                mSideMargin, top, textLen, topOfText, textPaint, false);
        if (!gun.getClassType().equals("Combination")) {
            top = drawGunDetailText("Action:", gun.getAction(), fontSize,
                    mSideMargin, top, textLen, topOfText, textPaint, false);
            if (!gun.getTrigger().isEmpty()) {
                top = drawGunDetailText("Action type:", gun.getTrigger(), fontSize,
                        mSideMargin, top, textLen, topOfText, textPaint, false);
            }
            if (!gun.getMagCapacity().isEmpty()) {
                top = drawGunDetailText(
                        (gun.getAction().equals("Cylinder") ? "Cylinder capacity:" : "Magazine capacity:"),
                        gun.getMagCapacity(), fontSize,
                        mSideMargin, top, textLen, topOfText, textPaint, false);
            }
            // A text magazine count takes precedence; the numeric count is used only when the text
            // is null or empty and the number is positive.
            if ((null != gun.getMagCountTxt()) && !gun.getMagCountTxt().isEmpty()) {
                top = drawGunDetailText("Number of magazines:", gun.getMagCountTxt(),
                        fontSize, mSideMargin, top, textLen, topOfText,
                        textPaint, false);
            } else if (0 < gun.getMagCount()) {
                top = drawGunDetailText("Number of magazines:", String.valueOf(gun.getMagCount()),
                        fontSize, mSideMargin, top, textLen, topOfText,
                        textPaint, false);
            }
        }
        // Chamber, choke and barrel rows appear only for shotgun or combination guns whose caliber
        // is given in gauge or bore.
        if ((gun.getClassType().equals("Shotgun") || gun.getClassType().equals("Combination"))
              && (gun.getCaliber().endsWith("ga") || gun.getCaliber().endsWith("Bore"))) {
            if (!gun.getChamberSize().isEmpty()) {
                top = drawGunDetailText(caliberPrefix + "Chamber size:",
                        ImageUtil.shellLengthToAscii(mContext, gun.getChamberSize()),
                        fontSize, mSideMargin, top, textLen, topOfText,
                        textPaint, false);
            }
            if (!gun.getChoke().isEmpty()) {
               top = drawGunDetailText(caliberPrefix + "Choke:", gun.getChoke(), fontSize,
                       mSideMargin, top, textLen, topOfText, textPaint, false);
            }
            String barrel = gun.getBarrel();

            if (!barrel.isEmpty()) {
                if (barrel.equals("Double-barrel") && !gun.getConfig().isEmpty()) {
                    barrel = barrel + " " + gun.getConfig();
                }
                top = drawGunDetailText("Barrel:", barrel, fontSize, mSideMargin,
                        top, textLen, topOfText, textPaint, false);
            }
        }
        if (!gun.getRifling().isEmpty()) {
            top = drawGunDetailText(caliberPrefix + "Rifling:", gun.getRifling(), fontSize,
                    mSideMargin, top, textLen, topOfText, textPaint, false);
        }
        // Secondary rows appear only when the second caliber differs from the first, which is the
        // case labelled "Primary" above.
        if (gun.getClassType().equals("Combination") && !gun.getCaliber().equals(gun.getCaliber2())) {
            top = drawGunDetailText("Secondary Caliber:", gun.getCaliber2(), fontSize,
                    mSideMargin, top, textLen, topOfText, textPaint, false);
            if (gun.getCaliber2().endsWith("ga") || gun.getCaliber2().endsWith("Bore")) {
                if ((null != gun.getChamberSize2()) && !gun.getChamberSize2().isEmpty()) {
                    top = drawGunDetailText("Secondary Chamber size:",
                            ImageUtil.shellLengthToAscii(mContext, gun.getChamberSize2()), fontSize,
                            mSideMargin, top, textLen, topOfText, textPaint, false);
                }
                if ((null != gun.getChoke2()) && !gun.getChoke2().isEmpty()) {
                    top = drawGunDetailText("Secondary Choke:", gun.getChoke2(), fontSize,
                            mSideMargin, top, textLen, topOfText, textPaint, false);
                }

            }
            if (!gun.getRifling2().isEmpty()) {
                top = drawGunDetailText("Secondary Rifling:", gun.getRifling2(), fontSize,
                        mSideMargin, top, textLen, topOfText, textPaint, false);
            }
        }
        if (!gun.getBarrelLength().isEmpty()) {
            top = drawGunDetailText("Barrel length:",
                    String.format(Locale.US, "%s\"", gun.getBarrelLength()), fontSize,
                    mSideMargin, top, textLen, topOfText, textPaint, false);
        }
        if (0 < gun.getWeight()) {
            int weightOz = gun.getWeight();
            // Weights above 48 ounces are split into pounds and ounces. For example, 50 gives "3
            // lbs 2 oz", while 48 stays "48 oz".
            String stringWeight = ((48 < weightOz) ?
                        String.format(Locale.US, "%d lbs %d oz", (weightOz / 16), (weightOz % 16)) :
                    String.format(Locale.US, "%d oz", (weightOz)));
            top = drawGunDetailText("Weight:", stringWeight, fontSize, mSideMargin,
                    top, textLen, topOfText, textPaint, false);
        }
        if (0.0f < gun.getOverallLength()) {
            top = drawGunDetailText("Overall length:", String.valueOf(gun.getOverallLength()) + "\"",
                    fontSize, mSideMargin, top, textLen, topOfText, textPaint, false);
        }
        if (gun.getClassType().equals("Handgun")) {
            if (0.0f < gun.getWidth()) {
                top = drawGunDetailText("Width:", String.valueOf(gun.getWidth()) + "\"", fontSize,
                        mSideMargin, top, textLen, topOfText, textPaint, false);
            }
            if (0.0f < gun.getHeight()) {
                top = drawGunDetailText("Height:", String.valueOf(gun.getHeight()) + "\"", fontSize,
                        mSideMargin, top, textLen, topOfText, textPaint, false);
            }
        }
        if (!gun.getFinish().isEmpty()) {
            top = drawGunDetailText("Finish:", gun.getFinish(), fontSize, mSideMargin, top,
                    textLen, topOfText, textPaint, false);
        }
        if (!gun.getSerialNum().isEmpty()) {
            top = drawGunDetailText("Serial number:", gun.getSerialNum(), fontSize, mSideMargin,
                    top, textLen, topOfText, textPaint, false);
        }
        if (0 < gun.getRoundsFired()) {
            top = drawGunDetailText("Rounds fired:", String.valueOf(gun.getRoundsFired()), fontSize,
                    mSideMargin, top, textLen, topOfText, textPaint, false);
        }
        if (!gun.getManufactureDate().isEmpty()) {
            top = drawGunDetailText("Manufacture date:",
                    Database.convertDate(gun.getManufactureDate()), fontSize, mSideMargin, top,
                    textLen, topOfText, textPaint, false);
        }
        if (!gun.getPurchaseDate().isEmpty()) {
            top = drawGunDetailText("Purchase date:",
                    Database.convertDate(gun.getPurchaseDate()), fontSize, mSideMargin, top,
                    textLen, topOfText, textPaint, false);
        }
        if (0.0f < gun.getPurchasePrice()) {
            top = drawGunDetailText("Purchase price:",
                    String.format(Locale.US, "$%.2f", gun.getPurchasePrice()),
                    fontSize, mSideMargin, top, textLen, topOfText, textPaint, false);
        }
        if (0.0f < gun.getOpticsCost()) {
            top = drawGunDetailText("Optics cost:",
                    String.format(Locale.US, "$%.2f", gun.getOpticsCost()), fontSize, mSideMargin, top,
                    textLen, topOfText, textPaint, false);
        }
        if (!gun.getOptionInfo().isEmpty()) {
            // Optics and notes use a size one point smaller, which after the adjustment in
            // drawGunDetailText gives the same label size of 17 as the other rows.
            top = drawGunDetailText("Optics:", gun.getOptionInfo(), fontSize - 1, mSideMargin, top,
                    textLen, topOfText, textPaint, false);
        }
        if (!gun.getExtraInfo().isEmpty()) {
            // Nothing is drawn after the notes, so the returned top is not kept.
            drawGunDetailText("Notes:", gun.getExtraInfo(), fontSize - 1, mSideMargin, top,
                    textLen, topOfText, textPaint, false);
        }
    }   // drawGunDetailPage

    /**
     * Sets the margins and mode, draws every page into the document and writes it to pdfOutput.
     * Nothing is drawn or written when the stream is null.
     */
    private void gunListToDocument( OutputStream pdfOutput, String title, int width, int height,
            List<Gun> gunList, int includeImages ) throws OutOfMemoryError, Exception {
        mTitle = title;

        if (null != pdfOutput) {
            // Bit SHOW_IMAGE turns images on. Any bit above bit 0 selects one detail page per gun
            // instead of the list; for example, 3 >> 1 is 1, so it gives detail pages.
            boolean showImages = (SHOW_IMAGE == (includeImages & SHOW_IMAGE));

            mTopMargin = 68;
            mSideMargin = 63;
            mBottomMargin = 63;
            if (0 == (includeImages >> 1)) {
                int i = 0;
                int pageNum = 0;

                // List pages never split a row across pages, because drawGunListPage moves whole
                // items to the next page itself.
                mPageSpan = false;
                mPrintFooter = true;
                while (i < gunList.size()) {
                    mPage = startPage(new PdfDocument.PageInfo.Builder(width, height, pageNum).create());
                    i = drawGunListPage(gunList, i, showImages);
                    // The next page number is read from mPage rather than counted locally.
                    pageNum = mPage.getInfo().getPageNumber() + 1;
                    finishPage(mPage);
                }
            } else {
                int pageNum = 0;

                // With page spanning on, drawGunDetailText never starts a page of its own, so each
                // gun's rows are drawn onto its single page.
                mPageSpan = true;
                for (final Gun gun: gunList) {
                    mPage = startPage(new PdfDocument.PageInfo.Builder(width, height, pageNum).create());
                    drawGunDetailPage(gun, showImages);
                    pageNum = mPage.getInfo().getPageNumber() + 1;
                    finishPage(mPage);
                }
            }
            writeTo(pdfOutput);
        }
    }   // gunListToDocument

    /**
     * Exports one gun by wrapping it in a list and passing 3, which selects the detail layout.
     */
    void gunListToPdf( Uri filePath, String title, Gun gun )
            throws OutOfMemoryError, Exception {
        List<Gun> guns = new ArrayList<>();

        guns.add(gun);
        gunListToPdf(filePath, title, guns, 3);
    }   // gunListToPdf

    void gunListToPdf( Uri filePath, String title, List<Gun> gunList, int includeImages )
            throws OutOfMemoryError, Exception {
        // The export works on a copy of the caller's list. addAll returns false for an empty list,
        // so an empty list writes no PDF into the opened stream.
        List<Gun> gunListCopy = new ArrayList<>();
        ContentResolver resolver = mContext.getContentResolver();
        // try-with-resources closes the stream even when drawing throws.
        try (OutputStream pdfOutput = resolver.openOutputStream(filePath)) {
            if ((null != pdfOutput) && gunListCopy.addAll(gunList)) {
                // 612 by 792 points, which at 72 points per inch is an 8.5 by 11 inch page.
                gunListToDocument(pdfOutput, title, 72 * 8 + 36, 72 * 10 + 72, gunListCopy,
                        includeImages);
                pdfOutput.flush();
            }
        }
    }   // gunListToPdf

}   // class GunPdfDocument
