package chart.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of named lists of values
 */
public class SeriesTable implements Serializable {
    
    /**
     * The table title
     */
    public String title;
    
    /**
     * List of value set names in creation order
     */
    public List names;
    
    /**
     * List of value label arrays in creation order
     */
    public List labels;
    
    /**
     * List of value arrays in creation order
     */
    public List values;
    
    /**
     * Constructs a new table with no value sets
     * @param theTitle
     *      The table title
     */
    public SeriesTable(String theTitle) {
        // The three lists are parallel. addRow appends to all of them, so index i refers to one
        // value set in each list.
        names = new ArrayList();
        labels = new ArrayList();
        values = new ArrayList();
        title = theTitle;
    }
    
    /***
     * Appends a set of named values and their matching labels
     * @param theName
     *      The name for the given value set
     * @param theLabels
     *      The labels for the given value set
     * @param theValues
     *      The value set
     */
    public void addRow(String theName, String[] theLabels, double[] theValues) {
        // The arrays are stored by reference, so later changes by the caller show through. No
        // check is made that labels and values have equal length.
        names.add(theName);
        labels.add(theLabels);
        values.add(theValues);
    }
    
    /**
     * @return
     *      The number of value sets in the table
     */
    public int count() {
        // Assumes the parallel lists stay equal in length. They are public, so editing them
        // directly can break that.
        return names.size();
    }
    
    /**
     * Retrieves the name for a value set
     * @param index
     *      The value set index
     * @return
     *      The name for the data at the given index
     */
    public String getName(int index) {
        return (String)names.get(index);
    }
    
    /**
     * Retrieves the number of values in a value set.
     * @param index
     *      The value set index
     * @return
     *      The number of values in the value set
     */
    public int getValueCount(int index) {
        // Counts values, not labels. An index outside 0..count()-1 throws.
        return ((double[])values.get(index)).length;
    }
    
    /**
     * Retrieves the value labels for a value set index
     * @param index
     *      The value set index
     * @return
     *      The labels for the value set at the given index
     */
    public String[] getLabels(int index) {
        return (String[])labels.get(index);
    }
    
    /**
     * Retrieves the values for a value set
     * @param index
     *      The value set index
     * @return
     *      The values in the value set
     */
    public double[] getValues(int index) {
        return (double[])values.get(index);
    }

}
