package com.obnomex.p4p.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens an output stream on demand, e.g. the cache file a downloaded data source is copied into
 * while it is parsed. Each call opens a new stream; the caller closes it.
 */
public interface OutputStreamSupplier {
	OutputStream openStream() throws IOException;
}
