/*
 * Plain mutable holder for the strings of one statistic display: a main value, a second main
 * value, a sub value, a general status line with a substring, and tags. Each of the three values
 * has its own units string. generalStatus and generalSubString start as empty strings and tags as
 * an empty array, while the value and unit fields start as null.
 */
package app.stats;

public class FeatureStats {
    public String mainValue, mainSecondValue;
    public String subValue;
    public String mainValueUnits, mainSecondValueUnits;
    public String subValueUnits;
    public String generalStatus = "";
    public String generalSubString = "";
    /**
     * tags has a setter but no getter and is left out of toString.
     */
    public String[] tags = new String[0];

    public String getGeneralStatus() {
        return generalStatus;
    }

    public String getGeneralSubString() {
        return generalSubString;
    }

    public String getMainSecondValue() {
        return mainSecondValue;
    }

    public String getMainSecondValueUnits() {
        return mainSecondValueUnits;
    }

    public String getMainValue() {
        return mainValue;
    }

    public String getMainValueUnits() {
        return mainValueUnits;
    }

    public String getSubValue() {
        return subValue;
    }

    public String getSubValueUnits() {
        return subValueUnits;
    }

    public void setGeneralStatus(String generalStatus) {
        this.generalStatus = generalStatus;
    }

    public void setTags(String[] tags) {
        // The array reference is stored as given, so later changes to the caller's array show
        // here.
        this.tags = tags;
    }

    public void setGeneralSubString(String generalSubString) {
        this.generalSubString = generalSubString;
    }

    public void setMainSecondValue(String mainSecondValue) {
        this.mainSecondValue = mainSecondValue;
    }

    public void setMainValue(String mainValue) {
        this.mainValue = mainValue;
    }

    public void setMainValueUnits(String mainValueUnits) {
        this.mainValueUnits = mainValueUnits;
    }

    public void setSubValue(String subValue) {
        this.subValue = subValue;
    }

    public void setSubValueUnits(String subValueUnits) {
        this.subValueUnits = subValueUnits;
    }

    @Override
    public String toString() {
        // Null fields print as 'null' inside the quotes, for example mainValue='null'.
        return "FeatureStats{" +
                "mainValue='" + mainValue + '\'' +
                ", mainValueUnits='" + mainValueUnits + '\'' +
                ", mainSecondValue='" + mainSecondValue + '\'' +
                ", mainSecondValueUnits='" + mainSecondValueUnits + '\'' +
                ", subValue='" + subValue + '\'' +
                ", subValueUnits='" + subValueUnits + '\'' +
                ", generalStatus='" + generalStatus + '\'' +
                ", generalSubString='" + generalSubString + '\'' +
                '}';
    }
}
