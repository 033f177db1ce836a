package versions;

/** Names of Android releases by API level, as shown to users ("Lollipop"). */
public final class VersionNames {

    private VersionNames() {
    }

    /** The release name of the API level; the level itself as text when it has no name here. */
    public static String nameOf(int sdkInt) {
        if (sdkInt >= 35) return "15";
        switch (sdkInt) {
            case 34: return "14";
            case 33: return "13";
            case 32:
            case 31: return "12";
            case 30: return "11";
            case 29: return "10";
            case 28: return "Pie";
            case 27:
            case 26: return "Oreo";
            case 25:
            case 24: return "Nougat";
            case 23: return "Marshmallow";
            case 22:
            case 21: return "Lollipop";
            case 20:
            case 19: return "KitKat";
            case 18:
            case 17:
            case 16: return "Jelly Bean";
            default: return String.valueOf(sdkInt);
        }
    }

    /** Same as {@link #nameOf(int)} (the settings screen's wording). */
    public static String format(int sdkInt) {
        return nameOf(sdkInt);
    }
}
