package net.mimevex.android.gunsafe;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers: caliber ordering, display size, sampled bitmap decoding and the conversion of
 * shot shell lengths between the stored decimal form ("2.75\"") and the form of the chamber and
 * shell size lists (R.array.shell_size_array, R.array.chamber_*_array).
 */
public class ImageUtil {
    private static final String TAG = "GunSafe:: ImageUtil";

    private static final double MM_PER_INCH = 25.4;
    private static final double LENGTH_TOLERANCE = 0.0001;

    // Fraction glyphs accepted in list entries: 1/4, 1/2, 3/4, 1/8, 3/8, 5/8, 7/8.
    private static final String FRACTION_GLYPHS =
            "\u00BC\u00BD\u00BE\u215B\u215C\u215D\u215E";
    private static final double[] FRACTION_VALUES =
            {0.25, 0.5, 0.75, 0.125, 0.375, 0.625, 0.875};

    // Whole or decimal inches, then an optional fraction (glyph or n/d), then an optional inch
    // mark. For example 2.75", 2 3/4", 2-3/4", 2\u00BE" and 3".
    private static final Pattern LENGTH_PATTERN = Pattern.compile(
            "^\\s*(\\d+(?:\\.\\d+)?)?\\s*-?\\s*"
                    + "(?:([" + FRACTION_GLYPHS + "])|(\\d+)\\s*[/\u2044]\\s*(\\d+))?"
                    + "\\s*(?:\"|\u2033|\u201D|in\\.?)?\\s*$");

    // Leading number of a caliber name: ".45 ACP", "9mm Luger", "12 ga", "5.56 x 45mm NATO".
    private static final Pattern CALIBER_PATTERN = Pattern.compile(
            "^\\s*(\\.\\d+|\\d+(?:\\.\\d+)?)(.*)$");

    private ImageUtil() {
    }

    /**
     * Orders caliber names by bore diameter, then by name. The diameter is read from the leading
     * number: ".45 ACP" is 0.45 inch, "9mm Luger" and "5.56 x 45mm NATO" are millimetres, "12 ga"
     * and "20 gauge" are gauges, and a bare whole number such as "30-06" is hundredths of an inch.
     * Names without a leading number sort after all others, by name. Equal diameters, such as
     * ".38 Special" and ".38 +P", sort by name ignoring case.
     */
    public static int compareCalibers(String caliber1, String caliber2) {
        if (caliber1 == null || caliber2 == null) {
            return (caliber1 == null) ? ((caliber2 == null) ? 0 : 1) : -1;
        }
        int result = Double.compare(boreSize(caliber1), boreSize(caliber2));
        if (result == 0) {
            result = caliber1.compareToIgnoreCase(caliber2);
        }
        if (result == 0) {
            result = caliber1.compareTo(caliber2);
        }
        return result;
    }

    // Bore diameter in inches, or positive infinity when the name has no leading number.
    private static double boreSize(String caliber) {
        Matcher m = CALIBER_PATTERN.matcher(caliber);
        if (!m.matches()) {
            return Double.POSITIVE_INFINITY;
        }
        String number = m.group(1);
        String rest = m.group(2).trim().toLowerCase(Locale.US);
        double value;
        try {
            value = Double.parseDouble(number);
        } catch (NumberFormatException e) {
            return Double.POSITIVE_INFINITY;
        }
        if (number.startsWith(".")) {
            return value;
        }
        if (rest.startsWith("ga") || rest.startsWith("gauge")) {
            // Gauge n is the bore of a lead ball weighing 1/n pound.
            return (value > 0) ? 1.67 / Math.cbrt(value) : Double.POSITIVE_INFINITY;
        }
        if (rest.contains("mm") || number.contains(".") || value < 20) {
            return value / MM_PER_INCH;
        }
        // A whole number such as "30" in "30-06" or "45" in "45-70" is hundredths of an inch.
        return value / Math.pow(10, number.length());
    }

    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        return activity.getResources().getDisplayMetrics();
    }

    /**
     * The smaller of the display width and height in pixels.
     */
    public static int getMinDisplayDimension(Activity activity) {
        DisplayMetrics metrics = getDisplayMetrics(activity);
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The largest power of two that keeps both sides at least the requested size.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromFile(String pathName, int reqWidth, int reqHeight) {
        if (pathName == null || pathName.isEmpty()) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    public static Bitmap decodeSampledBitmapFromFileDescriptor(ContentResolver contentResolver, Uri uri,
                                                               int reqWidth, int reqHeight) throws IOException {
        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
        if (parcelFileDescriptor == null) {
            return null;
        }
        try {
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            }
        } finally {
            parcelFileDescriptor.close();
        }
        return bitmap;
    }

    /**
     * Reads the stream twice, once for the bounds and once for the pixels. Any failure gives null.
     */
    public static Bitmap decodeSampledBitmapFromStream(ContentResolver contentResolver, Uri uri,
                                                       int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            try (InputStream input = contentResolver.openInputStream(uri)) {
                if (input == null) {
                    return null;
                }
                BitmapFactory.decodeStream(input, null, options);
            }
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try (InputStream input = contentResolver.openInputStream(uri)) {
                if (input == null) {
                    return null;
                }
                return BitmapFactory.decodeStream(input, null, options);
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "decodeSampledBitmapFromStream: " + e.getMessage());
            return null;
        }
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    // Length in inches of a shell length string in any accepted form, or null when it is none.
    private static BigDecimal parseShellLength(String text) {
        if (text == null) {
            return null;
        }
        Matcher m = LENGTH_PATTERN.matcher(text);
        if (!m.matches() || (m.group(1) == null && m.group(2) == null && m.group(3) == null)) {
            return null;
        }
        double value = 0;
        try {
            if (m.group(1) != null) {
                value = Double.parseDouble(m.group(1));
            }
            if (m.group(2) != null) {
                value += FRACTION_VALUES[FRACTION_GLYPHS.indexOf(m.group(2).charAt(0))];
            } else if (m.group(3) != null) {
                int denominator = Integer.parseInt(m.group(4));
                if (denominator == 0) {
                    return null;
                }
                value += (double) Integer.parseInt(m.group(3)) / denominator;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros();
    }

    /**
     * The list form of a stored length: the entry of R.array.shell_size_array or
     * R.array.chamber_array with the same length, so "2.75\"" gives the entry for 2 3/4 inches.
     * Without such an entry the result is the whole inches, a space and the fraction in
     * sixteenths at most, then an inch mark, for example "2 3/4\"" or "3\"". Text that is no
     * length (null, empty) comes back unchanged.
     */
    public static String shellLengthToAscii(Context context, String shellLength) {
        BigDecimal length = parseShellLength(shellLength);
        if (length == null) {
            return shellLength;
        }

        if (context != null) {
            Resources res = context.getResources();
            for (int arrayId : new int[]{R.array.shell_size_array, R.array.chamber_array}) {
                for (String entry : res.getStringArray(arrayId)) {
                    BigDecimal entryLength = parseShellLength(entry);
                    if (entryLength != null
                            && entryLength.subtract(length).abs().doubleValue() < LENGTH_TOLERANCE) {
                        return entry;
                    }
                }
            }
        }

        double value = length.doubleValue();
        long whole = (long) Math.floor(value);
        long sixteenths = Math.round((value - whole) * 16);
        if (Math.abs(whole + sixteenths / 16.0 - value) > LENGTH_TOLERANCE) {
            return shellLength;
        }
        if (sixteenths == 0) {
            return String.format(Locale.US, "%d\"", whole);
        }
        long denominator = 16;
        while (sixteenths % 2 == 0) {
            sixteenths /= 2;
            denominator /= 2;
        }
        if (whole == 0) {
            return String.format(Locale.US, "%d/%d\"", sixteenths, denominator);
        }
        return String.format(Locale.US, "%d %d/%d\"", whole, sixteenths, denominator);
    }

    /**
     * The stored form of a list entry: decimal inches followed by one inch mark, for example
     * "2 3/4\"" (or "2\u00BE\"") gives "2.75\"" and "3\"" gives "3\"". Text that is no length
     * comes back unchanged.
     */
    public static String asciiToShellLength(Context context, String ascii) {
        BigDecimal length = parseShellLength(ascii);
        if (length == null) {
            return ascii;
        }
        return length.toPlainString() + "\"";
    }
}
