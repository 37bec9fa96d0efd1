package de.drariren.csc.utils.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.drariren.csl.transport.HttpRequest;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Serializes the wrapped object only when writeTo runs, with a fresh default ObjectMapper on each
 * write.
 */
public class JSONEntity implements HttpRequest {
	private Object objectToSerialize;

	public JSONEntity(Object objectToSerialize) {
		this.objectToSerialize = objectToSerialize;
	}

	@Override
	public String getContentType() {
		return "application/json";
	}

	/**
	 * JSON is UTF-8 by definition, and a charset is no content coding, so none is declared.
	 */
	@Override
	public String getContentEncoding() {
		return null;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		ObjectMapper om = new ObjectMapper();
		om.writeValue(outstream, objectToSerialize);
	}

	@Override
	public long getContentLength() {
		// The JSON size is only known after writing, so no fixed length is declared.
		return -1; // length unknown
	}
}
