/*
 * Closes a Closeable quietly, allowing null and swallowing any IOException so callers need no try
 * block.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

public class IoUtils {
	/**
	 * Closes what is open; null is allowed.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing to do
		}
	}
}
