package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * An external format that loads a resource into a value.
 */
public interface ResourceLoader {
	String[] getNames();

	Value loadResource(String mime_type, InputStream data, Environment globals) throws IOException;
}
