/*
 * Turns a byte count into a number string plus a unit label, scaling by 1024 per unit. splitSize
 * calls SizeCalculator.computeParts, which chooses the unit level, divides, and hands the value to
 * a callback. The callback can move values just under 1024 up one unit and trims trailing ".0".
 * The format methods join the two returned parts.
 */
package app.text;

import java.math.BigDecimal;

/**
 * 文件大小格式化器
 *
 */

public abstract class FileSizeFormatter {

    public static final String[] SHORT_UNITS = new String[]{"B", "K", "M", "G", "T"};
    public static final String[] UNITS = new String[]{"B", "KB", "MB", "GB", "TB"};
    public static final String[] SPEED_UNITS = new String[]{"B/s", "KB/s", "MB/s", "GB/s"};

    public static String formatSize(long sizeValue, int decimalPlace) {
        String[] sizes = splitSize(sizeValue, decimalPlace,
                UNITS, true);
        return sizes[0] + sizes[1];
    }

    public static String formatSizeCustom(long sizeValue, int decimalPlace, String[] units,
                                          boolean zeroBlank) {
        String[] sizes = splitSize(sizeValue, decimalPlace,
                units, zeroBlank);
        return sizes[0] + sizes[1];
    }


    public static String formatSizeWithUnits(long sizeValue, int decimalPlace, String[] units) {
        return formatSizeCustom(sizeValue, decimalPlace, units, true);
    }

    public static String[] splitSize(long sizeValue, int decimalPlace, String[] units,
                                     final boolean zeroBlank) {
        return SizeCalculator.computeParts(sizeValue, decimalPlace, units,
                new SizeCalculator.FormatCallback() {
                    @Override
                    public boolean onFormat(double size, int level, int precision,
                                            String[] sizeParts, String[] baseUnits) {
                        // Keeps four-digit readings out of the display. With 1,024,000 bytes at
                        // precision 2 the value arrives as 1000.00 at level 1. It is divided again
                        // to 0.9765…, truncated to 0.97, and shown as "0.97" "MB". This needs a
                        // decimal place and a higher unit to exist.
                        if (precision >= 1 && level > 0 && size > 999.9 && size < 1024) {
                            if (level < baseUnits.length - 1) {
                                size = new BigDecimal(size).divide(new BigDecimal(1024), precision,
                                        BigDecimal.ROUND_DOWN).doubleValue();
                                ++level;
                            }
                        }
                        String result = Double.toString(size);
                        // Trimming only happens when zeroBlank is set or the input is zero. With
                        // precision 0 the fraction is cut, and a bare ".0" is removed too, so 2.0
                        // becomes "2" while 2.5 stays.
                        if (zeroBlank || sizeValue == 0) {
                            int dot = result.indexOf(".");
                            if (precision == 0) {
                                if (dot != -1) {
                                    result = result.substring(0, dot);
                                }
                            }
                            if (dot != -1 && result.substring(dot).equals(".0")) {
                                result = result.substring(0, dot);
                            }
                        }
                        sizeParts[0] = result;
                        sizeParts[1] = baseUnits[level];
                        // True tells computeParts to skip its own default formatting.
                        return true;
                    }
                });
    }

    public static class SizeCalculator {

        public static final String[] DEFAULT_UNITS = new String[]{"", "K", "M", "G", "T"};

        public static String[] computeParts(long sizeValue, int decimalPlace, String[] baseUnits,
                                            FormatCallback callback) {
            String[] sizeParts = new String[]{"", ""};

            if (baseUnits == null) {
                baseUnits = DEFAULT_UNITS;
            }

            // The absolute value only chooses the level; the division below uses the signed
            // sizeValue, so a negative input keeps its minus sign.
            long size = sizeValue < 0 ? -sizeValue : sizeValue;
            long sizeAppender = size;
            int level = 0;
            // Caps the level at the last index of baseUnits, with a minimum of 1. With the five
            // standard units, anything at or above 1024^4 stays at level 4.
            final int maxUnitLevel = Math.max(baseUnits.length - 1, 1);

            // Trace for 5,000,000: 4882 gives level 1, 4 gives level 2, then 0 stops the loop, so
            // the value is shown in the third unit.
            while (sizeAppender > 0) {
                sizeAppender /= 1024;
                if (sizeAppender > 0) {
                    ++level;
                }
                if (level >= maxUnitLevel) {
                    break;
                }
            }

            long unitDivisor = 1;
            for (int i = 0; i < level; ++i) {
                unitDivisor *= 1024;
            }

            // ROUND_DOWN truncates instead of rounding, so 5,000,000 / 1,048,576 = 4.768… becomes
            // 4.76 at two places.
            double unitFirst = new BigDecimal(sizeValue).divide(new BigDecimal(unitDivisor),
                    decimalPlace, BigDecimal.ROUND_DOWN).doubleValue();

            // default formatting runs when there is no callback or it declines
            boolean formatted = false;
            if (callback != null) {
                formatted = callback.onFormat(unitFirst, level, decimalPlace, sizeParts, baseUnits);
            }
            // Unlike the callback, this path always trims.
            if (!formatted) {
                String result = Double.toString(unitFirst);
                int dot = result.indexOf(".");
                if (decimalPlace == 0) {
                    if (dot != -1) {
                        result = result.substring(0, dot);
                    }
                }
                if (dot != -1 && result.substring(dot).equals(".0")) {
                    result = result.substring(0, dot);
                }
                sizeParts[0] = result;
                sizeParts[1] = baseUnits[level];
            }
            return sizeParts;
        }

        /**
         * Receives the truncated value, its level, the precision and the two-slot array to fill.
         * Returning false leaves formatting to computeParts.
         */
        public static interface FormatCallback {
            boolean onFormat(double size, int level, int precision,
                             String[] sizeParts, String[] baseUnits);
        }
    }
}
