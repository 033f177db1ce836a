package app.core;

import com.velledex.utilities.exceptions.AlreadyExistsException;

import java.io.File;

/**
 * Utility class for constructing unique file names.
 * 
 */
public class UniqueFileName {

	/**
	 * Naming scheme adding a unique index to a file name
	 * 
	 */
	public static class NumberedName {
		public final String name;

		public NumberedName(String[] baseNames, int level) {
			// Place the string indicating uniqueness ([N]) before the file extension
			this.name = baseNames[0] + "[" + String.valueOf(level) + "]" + (baseNames[1] == null ? "" : "." + baseNames[1]);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public final String path;

	public UniqueFileName(String pathName, int maxTries) throws AlreadyExistsException {
		this.path = constructFileName(pathName, maxTries);
	}

	/**
	 * Adjust a path name with an unique name.
	 * 
	 * @param pathName
	 *            the original path name
	 * @param nTries
	 *            the maximum number of tries to generate a unique path name
	 * @return A unique file name, based on the original path name
	 * @throws AlreadyExistsException
	 *             if no unique name could be found
	 */
	public final String constructFileName(String pathName, int nTries) throws AlreadyExistsException {
		File pathFile = new File(pathName);

		// Renaming happens only when the path is an existing regular file; any other path comes
		// back unchanged.
		if (pathFile.exists() && pathFile.isFile()) {
			String[] pathParts = splitName(pathName);
			if (pathParts != null) {
				// Candidates run from 1 to nTries-1 and stop at the first that does not exist.
				for (int i = 1; i < nTries; i++) {
					pathFile = new File(new NumberedName(pathParts, i).toString());
					if (!pathFile.exists())
						break;
				}
			}
		}
		// Still set to the last candidate tried, so this throws when every numbered name was
		// taken.
		if (pathFile.exists() && pathFile.isFile())
			throw new AlreadyExistsException("Unable to construct unique filename for " + pathName);

		return pathFile.toString();
	}

	/**
	 * Split a name into its base name and its file extension.
	 * 
	 * @param name
	 *            the name to split
	 * @return the name split into two parts (the extension is null when there is none), or null if the name could not
	 *         be split.
	 */
	public final String[] splitName(String name) {
		String[] n = new String[2];
		// Splits at the last dot of the final path component: "a.b.txt" becomes "a.b" and "txt".
		int i = name.lastIndexOf('.');
		if (i < Math.max(name.lastIndexOf('/'), name.lastIndexOf(File.separatorChar)))
			i = -1;
		if (i == -1) {
			n[0] = name;
		} else {
			try {
				n[0] = name.substring(0, i);
				n[1] = name.substring(i + 1);
			} catch (IndexOutOfBoundsException e) {
				n = null;
			}
		}
		return n;
	}

	@Override
	public String toString() {
		return path;
	}

	public UniqueFileName(String pathName) throws AlreadyExistsException {
		// Allows up to 1000 tries.
		this(pathName, 1000);
	}

}
