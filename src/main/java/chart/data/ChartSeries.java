/*
 * Stores x/y points in an IndexXYMap ordered by x and keeps min/max bounds for both axes. addPoint
 * and insertPoint shift an x that is already taken and widen the bounds in place, while
 * removePoint recomputes the bounds only when the removed point lay on an edge. Mutators and point
 * reads are synchronized on the instance. labels and indexedValues are separate stores, read by
 * size and the indexed getters independently of the points.
 */
package chart.data;

import java.io.Serializable;

import org.achartengine.util.IndexXYMap;
import org.achartengine.util.XYEntry;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

/**
 * A named series of x/y points.
 *
 */
public class ChartSeries implements Serializable {
   public final IndexXYMap points;

   public final int id;

   public double minX;
   public double maxX;
   public double minY;
   public double maxY;
   public String name;
   public List labels;
   public final IndexXYMap indexedValues;

   public ChartSeries(String seriesName) {
      this(seriesName, 0);
   }

   public ChartSeries(String seriesName, int seriesId) {
      points = new IndexXYMap();
      indexedValues = new IndexXYMap();
      name = seriesName;
      id = seriesId;
      labels = new ArrayList();

      // With no points this leaves every min at Double.MAX_VALUE and every max at
      // -Double.MAX_VALUE, so the first point added sets all four bounds.
      recomputeBounds();
   }

   public synchronized void addPoint(double x, double y) {
      // collision, advance x
      while (points.get(x) != null) {
         x += getTolerance();
      }
      points.put(x, y);
      expandBounds(x, y);
   }

   public synchronized void insertPoint(int i, double x, double y) {
      while (points.get(x) != null) {
         x += getTolerance();
      }
      points.put(i, x, y);
      expandBounds(x, y);
   }

   public String getLabel(int i) {
      return (String) labels.get(i);
   }

   public int size() {
      // Counts labels, not points. pointCount gives the number of points.
      return labels.size();
   }

   public double getIndexedX(int i) {
      return (Double) indexedValues.getXByIndex(i);
   }

   public double getIndexedY(int i) {
      return (Double) indexedValues.getYByIndex(i);
   }

   public int indexOfX(double x) {
      return points.getIndexForKey(x);
   }

   public synchronized int pointCount() {
      return points.size();
   }

   public double getMaxX() {
      return maxX;
   }

   public double getMaxY() {
      return maxY;
   }

   public double getMinX() {
      return minX;
   }

   public double getMinY() {
      return minY;
   }

   /**
    * @return the step by which an x value that is already taken is shifted
    */
   public double getTolerance() {
      return 1e-12d;
   }

   public synchronized SortedMap subMap(double xfrom, double xto, boolean inclusive) {
      // Inclusive mode widens the range by one neighbour on each side. With keys 1,2,3,4 and (1.5,
      // 2.5), xfrom becomes 1 and xto becomes 4, the second key at or after 2.5. The result is
      // 1,2,3, because the upper end is exclusive.
      if (inclusive) {
         SortedMap headMap = points.headMap(xfrom);
         if (!headMap.isEmpty()) {
            xfrom = (Double) headMap.lastKey();
         }
         SortedMap tailMap = points.tailMap(xto);
         if (!tailMap.isEmpty()) {
            Iterator iterator = tailMap.keySet().iterator();
            Double firstKey = (Double) iterator.next();
            // When only one key lies at or after xto, that key is added to xto. So (2.5, 3.5)
            // gives xfrom 2 and xto 7.5, hence 2,3,4.
            if (iterator.hasNext())
               xto = (Double) iterator.next();
            else
               xto += firstKey;
         }
      }
      return points.subMap(xfrom, xto);
   }

   public int getId() {
      return id;
   }

   public String getName() {
      return name;
   }

   public synchronized double getXAt(int index) {
      return (Double) points.getXByIndex(index);
   }

   public synchronized double getYAt(int index) {
      return (Double) points.getYByIndex(index);
   }

   /**
    * Expand bounds of Dataset to include the supplied values.
    */
   public final void expandBounds(double x, double y) {
      minX = Math.min(minX, x);
      maxX = Math.max(maxX, x);
      minY = Math.min(minY, y);
      maxY = Math.max(maxY, y);
   }

   public final void recomputeBounds() {
      minX = Double.MAX_VALUE;
      maxX = -Double.MAX_VALUE;
      minY = Double.MAX_VALUE;
      maxY = -Double.MAX_VALUE;

      int n = pointCount();
      for (int i = 0; i < n; i++) {
         expandBounds(getXAt(i), getYAt(i));
      }
   }

   public synchronized void removePoint(int i) {
      XYEntry e = points.removeByIndex(i);
      double x = (Double) e.getKey();
      double y = (Double) e.getValue();
      // The bounds can only change if the removed point was on one of them. Removing (2,3) from
      // (1,5),(2,3),(3,9) hits minY 3, and the rescan sets it to 5. Other removals keep the old
      // bounds.
      if (x == minX
            ||
            x == maxX
            ||
            y == minY
            ||
            y == maxY) {
         recomputeBounds();
      }
   }

}
