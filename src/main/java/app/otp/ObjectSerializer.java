/*
 * Converts objects to and from bytes with standard Java serialization. serialize turns any
 * IOException, such as the one for an object that is not serializable, into IllegalStateException.
 * deserialize turns stream errors, including those from an empty array, into
 * InvalidInputException, and lets ClassNotFoundException pass through.
 */
package app.otp;

import com.velledex.utilities.exceptions.InvalidInputException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;

public abstract class ObjectSerializer {

	public static final Logger log = MoboLogger.INSTANCE.getLogger(ObjectSerializer.class.getSimpleName());

	public static byte[] serialize(Object obj) {
		try(ByteArrayOutputStream b = new ByteArrayOutputStream()) {

			try(ObjectOutputStream o = new ObjectOutputStream(b)) {
				o.writeObject(obj);
				o.flush();

				// The array is taken inside the inner block, after flush, so everything written to
				// the object stream is already in the byte buffer.
				return b.toByteArray();
			}
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public static Object deserialize(final byte[] bytes) throws InvalidInputException, ClassNotFoundException {
		try(ByteArrayInputStream b = new ByteArrayInputStream(bytes)) {
			try(ObjectInputStream o = new ObjectInputStream(b)) {

				return o.readObject();
			}
		} catch (IOException ex) {
			throw new InvalidInputException(ex);
		}
	}
}
