package app.status;

/**
 * A part of a status text to be highlighted, e.g. a figure in a feature page's general status.
 * {@link #end()} is inclusive: the range covers text.substring(start(), end() + 1).
 */
public final class TextRange {

    private final int start;
    private final int end;
    private boolean highlighted;

    public TextRange(int start, int end) {
        if (start < 0 || end < start - 1) {
            throw new IllegalArgumentException("Invalid range " + start + ".." + end);
        }
        this.start = start;
        this.end = end;
    }

    /**
     * The ranges of each of the parts inside the text, in the order they are found, searching each
     * part after the end of the one before; parts that are empty or not found are skipped.
     */
    public static java.util.List<TextRange> find(String text, String... parts) {
        java.util.List<TextRange> ranges = new java.util.ArrayList<>();
        if (text == null || parts == null) {
            return ranges;
        }
        int from = 0;
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            int idx = text.indexOf(part, from);
            if (idx < 0) {
                continue;
            }
            ranges.add(new TextRange(idx, idx + part.length() - 1));
            from = idx + part.length();
        }
        return ranges;
    }

    public int start() {
        return start;
    }

    public int end() {
        return end;
    }

    /** Marks the range as shown highlighted. */
    public void highlight() {
        highlighted = true;
    }

    @Override
    public String toString() {
        return "TextRange{" + start + ".." + end + (highlighted ? ", highlighted" : "") + '}';
    }
}
