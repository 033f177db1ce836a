package app.core;

import com.velledex.apache.commons.StringUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.StringCharacterIterator;
import java.util.regex.PatternSyntaxException;

public abstract class TextUtils2 {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static String formatCountWithUnit(long value, boolean withUnit, String[] units) {
        String suffix;
        String text;
        double amount;
        if (value > 0L) {
            if (value < 1000L) {
                text = String.valueOf(value);
            } else {
                String pattern;
                long whole;
                if (value < 1000000L) {
                    whole = value / 1000L;
                    amount = (double) value / 1000.0D;
                    if (whole < 10L) {
                        pattern = "%.2f";
                    } else {
                        pattern = "%.0f";
                    }

                    text = String.format(pattern, amount);
                } else if (value < 1000000000L) {
                    whole = value / 1000000L;
                    amount = (double) value / 1000000.0D;
                    if (whole < 10L) {
                        pattern = "%.2f";
                    } else {
                        pattern = "%.0f";
                    }

                    text = String.format(pattern, amount);
                } else {
                    whole = value / 1000000000L;
                    amount = (double) value / 1.0E9D;
                    if (whole < 10L) {
                        pattern = "%.2f";
                    } else {
                        pattern = "%.0f";
                    }

                    text = String.format(pattern, amount);
                }
            }
        } else {
            text = "0";
        }

        if (withUnit) {
            suffix = " " + unitSuffix(value, units);
        } else {
            suffix = "";
        }

        return text + suffix;
    }

    public static String formatDuration(long millis) {
        DecimalFormat format = new DecimalFormat("0.00");
        String result;
        if (millis > 3600000L) {
            result = format.format((double) millis / 3600000.0D) + " Hours";
        } else if (millis > 60000L) {
            result = format.format((double) millis / 60000.0D) + " Minutes";
        } else {
            result = format.format((double) millis / 1000.0D) + " Seconds";
        }

        return result;
    }

    public static String formatNumber(double value, String unit, int maxLength) {
        String whole;
        String result;
        if (value == Math.floor(value) && !Double.isInfinite(value)) {
            whole = String.format("%d", (int) Math.round(value));
            result = whole + unit;
        } else {
            result = String.format("%.1f", value) + unit;
            if (result.length() > maxLength) {
                whole = String.format("%d", (int) Math.round(value));
                result = whole + unit;
            }
        }

        return result;
    }

    public static String formatBytes(long bytes) {
        String result;
        if (bytes > 0L) {
            if (bytes < 1000L) {
                result = bytes + "b";
            } else if (bytes < 1000000L) {
                result = formatNumber((double) bytes / 1000.0D, "KB", 5);
            } else if (bytes < 1000000000L) {
                result = formatNumber((double) bytes / 1000000.0D, "MB", 5);
            } else {
                result = formatNumber((double) bytes / 1.0E9D, "GB", 5);
            }
        } else {
            result = "0";
        }

        return result;
    }

    public static String formatDecimal(long value, boolean binary) {
        char[] prefix = new char[]{'\u0000'};
        double amount;
        if (binary) {
            amount = formatBinaryPrefix(value, prefix);
        } else {
            amount = formatDecimalPrefix(value, prefix);
        }

        String pattern;
        Number number;
        if (amount >= 100.0D) {
            number = Math.round(amount);
            pattern = "%d";
        } else {
            pattern = "%.1f";
            number = amount;
        }

        String unit;
        if (binary) {
            unit = "B";
        } else {
            unit = "";
        }

        String result;
        if (prefix[0] == 0) {
            result = String.format(pattern + unit, number);
        } else {
            result = String.format(pattern + "%c" + unit, number, prefix[0]);
        }

        return result.replaceAll("\\.0+", "");
    }

    /**
     * The text as a name to compare and store: null becomes "", surrounding white space and the
     * double quotes Android puts around a Wi-Fi SSID are removed.
     */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        String result = text.trim();
        if (result.length() >= 2 && result.startsWith("\"") && result.endsWith("\"")) {
            result = result.substring(1, result.length() - 1).trim();
        }
        return result;
    }

    public static String nullToEmpty(String text) {
        String result = text;
        if (text == null) {
            result = "";
        }

        return result;
    }

    public static boolean matchesWildcard(String pattern, String text) {
        boolean matches;
        if (pattern != null && text != null) {
            if (pattern.startsWith("*")) {
                matches = text.endsWith(pattern.substring(1));
            } else {
                matches = pattern.equals(text);
            }
        } else {
            matches = false;
        }

        return matches;
    }

    public static double roundTo(double value, int digits) {
        double factor = (double) ((int) Math.pow(10.0D, (double) digits));
        return (double) Math.round(value * factor) / factor;
    }

    public static double formatBinaryPrefix(long value, char[] prefix) {
        long absolute;
        if (value == Long.MIN_VALUE) {
            absolute = Long.MAX_VALUE;
        } else {
            absolute = Math.abs(value);
        }

        double result;
        if (absolute < 1024L) {
            result = (double) value;
        } else {
            StringCharacterIterator prefixes = new StringCharacterIterator("KMGTPE");
            long scaled = absolute;

            for (int shift = 40; shift >= 0 && absolute > 1152865209611504844L >> shift; shift -= 10) {
                scaled >>= 10;
                prefixes.next();
            }

            result = (double) (scaled * (long) Long.signum(value)) / 1024.0D;
            prefix[0] = prefixes.current();
        }

        return result;
    }

    public static double formatDecimalPrefix(long value, char[] prefix) {
        if (-1000L < value && value < 1000L) {
            return (double) value;
        } else {
            StringCharacterIterator prefixes = new StringCharacterIterator("kmbtqz");

            while (value <= -999950L || value >= 999950L) {
                value /= 1000L;
                prefixes.next();
            }

            prefix[0] = prefixes.current();
            return (double) value / 1000.0D;
        }
    }

    public static boolean equalsNullSafe(String a, String b, boolean ignoreCase) {
        return ignoreCase ? nullToEmpty(a).equalsIgnoreCase(nullToEmpty(b)) :
                nullToEmpty(a).equals(nullToEmpty(b));
    }

    public static String[] splitStrict(String text, String separator) {
        if (text.contains(separator)) {
            try {
                if (text.split(separator).length > 1) {
                    String[] arrayOfString = text.split(separator);
                    return arrayOfString;
                } else {
                    throw new IllegalStateException("Split returns 1 or 0 members");
                }
            } catch (PatternSyntaxException e) {
                throw new IllegalStateException("PatternSyntaxException");
            }
        } else {
            throw new IllegalStateException("Separator not in string");
        }
    }

    /** True for null and "". */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isEmpty2(String text) {
        return nullToEmpty(text).isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !nullToEmpty(text).isEmpty();
    }

    public static String bufferToHex(ByteBuffer buffer) {
        return rangeToHex(buffer.array(), buffer.position(), buffer.limit());
    }

    public static String bytesToHex(byte[] data) {
        String result;
        if (data == null) {
            result = "";
        } else {
            result = rangeToHex(data, 0, data.length);
        }

        return result;
    }

    public static String rangeToHex(byte[] data, int start, int end) {
        return rangeToHexFormatted(data, start, end, true);
    }

    public static String rangeToHexFormatted(byte[] data, int start, int stop, boolean spaced) {
        String result;
        if (data != null && data.length != 0 && start != stop) {
            int prefixLength = spaced ? 2 : 0;
            StringBuilder builder = new StringBuilder((stop - start) * (prefixLength + 3));

            for(int index = start; index < stop; ++index) {
                if (index > start) {
                    builder.append(' ');
                }

                if (spaced) {
                    builder.append("0x");
                }

                byte current = data[index];
                char[] digits = HEX_DIGITS;
                builder.append(digits[((current & 240) >>> 4)]);
                builder.append(digits[current & 15]);
            }

            result = builder.toString();
        } else {
            result = "";
        }

        return result;
    }

    public static String truncateObject(Object value, int maxLength) {
        String result;
        if (value == null) {
            result = "null";
        } else {
            result = truncate(value.toString(), maxLength);
        }

        return result;
    }

    public static String truncate(String text, int maxLength) {
        return truncateWithEllipsis(text, maxLength, true);
    }

    public static String truncateWithEllipsis(String text, int maxLength, boolean ellipsis) {
        String result;
        if (text.length() <= maxLength) {
            result = text;
        } else {
            StringBuilder builder = new StringBuilder(maxLength);
            if (ellipsis) {
                builder.append(text, 0, maxLength - 1);
                builder.append("...");
            } else {
                builder.append(text, 0, maxLength);
            }

            result = builder.toString();
        }

        return result;
    }

    public static String truncateMiddle(String text, int maxLength, int tailLength) {
        StringBuilder builder = new StringBuilder(Math.min(text.length(), maxLength));
        if (text.length() > maxLength) {
            if (maxLength - 1 > tailLength) {
                builder.append(text, 0, maxLength - tailLength - 1);
                builder.append("...");
                builder.append(text.substring(text.length() - tailLength));
            } else {
                builder.append(text, 0, maxLength - 1);
                builder.append("...");
            }
        } else {
            builder.append(text);
        }

        return builder.toString();
    }

    public static String unitSuffix(long value, String[] units) {
        String result;
        if (value > 0L) {
            if (value < 1000L) {
                result = units[0];
            } else if (value < 1000000L) {
                result = units[1];
            } else if (value < 1000000000L) {
                result = units[2];
            } else {
                result = units[3];
            }
        } else {
            result = units[0];
        }

        return result;
    }

    public static long parseScaledValue(String input, String[] units) {
        String[] parts = input.split(" ");
        long parsed = 0L;
        long result = parsed;
        if (parts.length >= 2) {
            double number;
            double factor;
            try {
                number = Double.parseDouble(parts[0]);
            } catch (NumberFormatException e) {
                return parsed;
            }

            input = parts[1];
            if (StringUtils.isEmpty(input)) {
                result = 0L;
            } else {
                if (input.equals(units[0])) {
                    parsed = (long) number;
                    result = parsed;
                } else if (input.equals(units[1])) {
                    factor = 1000.0D;
                    parsed = (long) (number * factor);
                    result = parsed;
                } else if (input.equals(units[2])) {
                    factor = 1000000.0D;
                    parsed = (long) (number * factor);
                    result = parsed;
                } else {
                    result = parsed;
                    if (input.equals(units[3])) {
                        factor = 1.0E9D;
                        parsed = (long) (number * factor);
                        result = parsed;
                    }
                }
            }
        }

        return result;
    }
}
