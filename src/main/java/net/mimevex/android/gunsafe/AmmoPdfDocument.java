/*
 * Renders a PDF report of ammunition grouped by type, with one block per AmmoType listing each
 * matching Ammo's manufacturer, last purchase, cost and an optional thumbnail. ammoListToPdf
 * copies the lists and opens the output stream. ammoListToDocument sets the margins and opens
 * pages until every type is placed. drawAmmoListPage fills one page by first measuring each type
 * block and then drawing it. All of these share the inherited page, margins and title fields, so
 * mPage must be the current page before any drawing call.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class AmmoPdfDocument extends MyPdfDocument{

    AmmoPdfDocument(Context context) {
        super(context);
    }

    /**
     * Returns the vertical space the block used: the lower of the text bottom and the image stack
     * bottom, minus yPos, or 0 when no ammo matches the type. With countLength true the bitmap is
     * not drawn and drawText gets the same flag, so the call can measure without drawing.
     */
    private int drawAmmoListItem(AmmoType ammoType, List<Ammo> ammoList, int yPos, int photoSpace, int margin, Paint paint, boolean bitmapOut, boolean countLength) throws OutOfMemoryError{
        List<Ammo> mAmmoList = new ArrayList<>();
        Canvas canvas = mPage.getCanvas();
        // Vertical position of the images, which stack independently of the text
        int finalYPos = yPos;

        // Ammo belongs to a type block when the two type strings are equal.
        for (Ammo ammo : ammoList) {
            if (ammoType.getType(mContext).equals(ammo.getType(mContext))) {
                mAmmoList.add(ammo);
            }
        }
        if (!mAmmoList.isEmpty()) {
            int tempYPos = yPos;
            int width;
            int tempMargin = margin;
            boolean first = true;

            for (Ammo ammo : mAmmoList) {
                // Recomputed per item because tempMargin grows by 10 after the heading, and each
                // image narrows only its own row.
                width = mPage.getInfo().getPageWidth() - tempMargin - margin;

                if (bitmapOut && !ammo.getImage().isEmpty()) {
                    Bitmap bitmap = ImageUtil.decodeSampledBitmapFromFile(ammo.getImage(), 96, 96);
                    int height;
                    if (null != bitmap) {
                        height = bitmap.getHeight();
                        int bWidth = bitmap.getWidth();
                        float ratio = (float)bWidth / height;
                        int scaleBaseHeight = 72;
                        int scaleBaseWidth = 72;

                        // For example, a 200x50 image (ratio 4) doubles the base width to 144 and
                        // gets height 36. A 60x120 image (ratio 0.5) gets height 72 and width 36.
                        // A square image takes the else branch and becomes 72x72.
                        if (ratio >= 3.0f) {
                            scaleBaseWidth *= 2;
                        }
                        if (ratio > 1.0) {
                            height = (int) (scaleBaseWidth / ratio);
                            bWidth = scaleBaseWidth;
                        } else {
                            height = scaleBaseHeight;
                            bWidth = (int) (scaleBaseWidth * ratio);
                        }

                        if (!countLength) {
                            Paint paint2 = new Paint();
                            // Images are right-aligned against the right margin and stack downward
                            // at finalYPos, apart from the text.
                            int offset = mPage.getInfo().getPageWidth() - margin;
                            Rect rect = new Rect(offset - bWidth, finalYPos, offset, finalYPos + height);
                            paint2.setColor(Color.WHITE);
                            canvas.drawBitmap(bitmap, null, rect, paint2);
                        }

                        // Text beside the image loses the image width plus an 18-point gap.
                        width -= 18 + bWidth;
                        finalYPos += height + photoSpace;
                        bitmap.recycle();
                    }
                }
                // The type heading is drawn once, above the first matching item, and the items
                // below it are indented 10 points.
                if (first) {
                    tempYPos = drawText(ammoType.getType(mContext), 16, sanSerifBold, margin, tempYPos, width, paint, countLength) + 2;
                    tempMargin = margin + 10;
                    width -= 10;
                    first = false;
                }
                int textYPos = drawText(ammo.getManufacturer(), 14, sanSerifBold, tempMargin, tempYPos, width, paint, countLength);
                String datePurchased = "";
                String connector = "";
                // Builds "date from merchant". When there is no date the connector stays empty, so
                // only the merchant is shown.
                if (!ammo.getDate().isEmpty()) {
                    datePurchased = Database.convertDate(ammo.getDate());
                    connector = " from ";
                }
                if (!ammo.getMerchant().isEmpty()) {
                    datePurchased += connector + ammo.getMerchant();
                }
                if (!datePurchased.isEmpty()) {
                    textYPos = drawText(String.format(Locale.US, "Last purchased: %s", datePurchased), 12, sanSerifNormal, tempMargin, textYPos, width, paint, countLength);
                    // The cost line needs a positive price, count and rounds. The per-round price
                    // is price / rounds, so 25.00 over 50 rounds prints $0.50 per round.
                    if (0.0f < ammo.getPrice() && ammo.getCount() > 0 && ammo.getRounds() > 0) {
                        textYPos = drawText(String.format(Locale.US, "Cost: $%.2f / %d count ($%.2f per round)", ammo.getPrice(), ammo.getRounds(), ammo.getPrice() / ammo.getRounds()), 12, sanSerifNormal, tempMargin, textYPos, width, paint, countLength);
                    }
                }

                // The next item starts half a photoSpace below the text, or lower if the image
                // stack reaches further down.
                tempYPos = textYPos + photoSpace / 2;
                if (finalYPos > tempYPos) {
                    tempYPos = finalYPos;
                }
            }

            // Adds the other half of photoSpace; with photoSpace 16 the total gap after the last
            // item is 8 + 8.
            tempYPos += photoSpace - photoSpace / 2;
            if (tempYPos > finalYPos) {
                finalYPos = tempYPos;
            }
        }

        return finalYPos - yPos;
    }

    /**
     * Draws "Page N" centered, 8 points below the bottom margin line, with N one-based. It
     * restores the paint's alignment and size so later text is unaffected.
     */
    @Override
    protected void drawPageFooter(Paint paint) {
        Canvas canvas = mPage.getCanvas();

        Paint.Align align = paint.getTextAlign();
        float textSize = paint.getTextSize();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(8);

        String string = String.format(Locale.US, "Page  %d", mPage.getInfo().getPageNumber() + 1);
        canvas.drawText(string, mPage.getInfo().getPageWidth() / 2f, mPage.getInfo().getPageHeight() - mBottomMargin + 8, paint);

        paint.setTextSize(textSize);
        paint.setTextAlign(align);
    }

    /**
     * Returns the index of the first type not placed on this page. Page 0 gets a 28-point title
     * and its content starts 52 points below the top margin. Other pages get the footer instead.
     * Images are drawn only when the SHOW_IMAGE bit is set in imageDepth.
     */
    private int drawAmmoListPage(List<AmmoType> ammoTypeList, int startPos, List<Ammo> ammoList, int imageDepth) throws OutOfMemoryError{
        Canvas canvas = mPage.getCanvas();
        Paint paint = new Paint();
        int tempTopMargin = mTopMargin;
        boolean bitmapOut = (SHOW_IMAGE == (imageDepth & SHOW_IMAGE));

        paint.setColor(Color.BLACK);
        paint.setTypeface(sanSerifNormal);
        paint.setTextAlign(Paint.Align.CENTER);

        if (mPage.getInfo().getPageNumber() == 0) {
            paint.setTextSize(28);
            canvas.drawText(String.format(Locale.US,"GunSafe - %s", mTitle), mPage.getInfo().getPageWidth() / 2f, tempTopMargin + 28, paint);
            tempTopMargin = mTopMargin + 28 + 24;
        } else {
            drawPageFooter(paint);
        }

        paint.setTextAlign(Paint.Align.LEFT);
        int yPos = tempTopMargin;
        int firstPos = startPos;
        // Measure each item first and only draw it if it fits on the page
        for (; startPos < ammoTypeList.size(); startPos++) {
            // tempTopMargin sums measured heights to test the fit, while yPos moves only by what
            // was drawn. The index returned is the first type not drawn, where the next page
            // starts. The page's first type is drawn even when it does not fit, so every page
            // moves on.
            tempTopMargin += drawAmmoListItem(ammoTypeList.get(startPos), ammoList, yPos, 16, mSideMargin, paint, bitmapOut, true);
            if (tempTopMargin > mPage.getInfo().getPageHeight() - mBottomMargin && startPos > firstPos)
                break;
            else
                yPos += drawAmmoListItem(ammoTypeList.get(startPos), ammoList, yPos, 16, mSideMargin, paint, bitmapOut, false);
        }

        return startPos;
    }

    /**
     * Lays pages out at the given size with fixed margins. With null output nothing is drawn or
     * written.
     */
    private void ammoListToDocument(OutputStream output, String title, int pageWidth, int pageHeight, List<AmmoType> ammoTypeList, List<Ammo> ammoList, int imageDepth) throws OutOfMemoryError, Exception {
        mTitle = title;
        if (null != output) {
            int pageNumber = 0;
            int startPos = 0;

            mTopMargin = 68;
            mSideMargin = 63;
            mBottomMargin = 63;
            mPageSpan = false;
            mPrintFooter = true;

            // The loop ends because each page places at least its first remaining type.
            while (startPos  <  ammoTypeList.size()) {
                mPage = startPage(new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create());

                startPos = drawAmmoListPage(ammoTypeList, startPos, ammoList, imageDepth);
                pageNumber = mPage.getInfo().getPageNumber() + 1;

                finishPage(mPage);
            }

            writeTo(output);
        }
    }

    /**
     * The page size 612x792 is US Letter in points. addAll returns false for an empty list, so if
     * either list is empty nothing is drawn. The stream is closed by try-with-resources even when
     * rendering throws.
     */
    void ammoListToPdf(Uri fileUri, String title, List<AmmoType> ammoTypeList, List<Ammo> ammoList, int imageDepth) throws OutOfMemoryError, Exception {
        List<Ammo> tempAmmoList = new ArrayList<>();
        List<AmmoType> tempAmmoTypeList = new ArrayList<>();
        try (OutputStream out = mContext.getContentResolver().openOutputStream(fileUri)) {
            if (out != null) {
                if (tempAmmoList.addAll(ammoList) && tempAmmoTypeList.addAll(ammoTypeList)) {
                    ammoListToDocument(out, title, 612, 792, tempAmmoTypeList, tempAmmoList, imageDepth);

                    out.flush();
                }
            }
        }
    }
}
