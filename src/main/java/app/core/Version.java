package app.core;

import com.velledex.utilities.logging.MoboLogger;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;

public class Version extends ArrayList<Integer> {

  public static final Logger LOG = MoboLogger.INSTANCE.getLogger(Version.class.getSimpleName());

  public Version(final String version) throws ParseException {
    this(version, true);
  }

  /**
   * Compares component by component from the left. With equal prefixes, the longer version wins,
   * so 1.2.1 is newer than 1.2 but 1.2 is not newer than 1.2.0.
   */
  public boolean isNewerThan(Version other) {
    try {
      // A shorter list makes get(i) throw, and the catch handles that case.
      for (int i = 0, max = Math.max(this.size(), other.size()); i < max; i++) {
        // This component is higher, so 'this' is the newer version
        if (this.get(i) > other.get(i)) {
          return true;
        }
        // This component is lower, so 'other' is the newver version
        if (this.get(i) < other.get(i)) {
          return false;
        }
      }
      // versions to the max size are equal, so other is not newer (by definition)
      return false;
          
    } catch (IndexOutOfBoundsException ex) {
      // one version ran out of components; the longer one counts as newer
      return this.size() > other.size();
    }

  }
  
  /**
   * Joins the components with dots. An empty version prints as an empty string.
   */
  @Override
  public String toString() {
    StringBuilder str = new StringBuilder();
    Iterator<Integer> iter = this.iterator();
    while (iter.hasNext()) {
      str.append(iter.next());
      if (iter.hasNext()) {
        str.append(".");
      }
    }
    return str.toString();
  }

  /**
   * Empty parts such as the middle of "1..2" become 0. In non-strict mode, non-numeric parts are
   * skipped, so "1.x.3" yields 1.3 and later components shift left.
   */
  public Version(final String aVersion, final boolean bStrict) throws ParseException {
    // split drops trailing empty strings, so "1.2." parses the same as "1.2".
    String[] parts = aVersion.split("\\.");

    for (int i = 0; i < parts.length; i++) {

      if (parts[i].length() == 0) {
        this.add(0);
      }
      else {
        try {
          this.add(Integer.parseInt(parts[i]));
        }
        catch (NumberFormatException ex) {

          if (bStrict) {
            throw new ParseException("Bad version part: " + parts[i], i);
          }
          else {
            LOG.debug("Ignoring version part {}", parts[i]);
          }

        }
      }
    }
  }

}
