package de.drariren.csc.utils.rest.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.databind.type.TypeFactory;

import de.drariren.csl.transport.AbstractHttpClient;
import de.drariren.csl.transport.HttpResponse;
import de.drariren.csl.transport.HttpResponseHandler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Binds a response body to T. Only T and the extra allowed base types may take polymorphic
 * subtypes named in the JSON.
 */
public class JSONBindingResponseHandler<T> implements HttpResponseHandler<T> {
	
	private Class<T> clazz;

	private ObjectMapper mapper;

	/**
	 * Initializes a new JSONBindingResponseHandler for the given class.
	 * 
	 * @param clazz
	 *            the class to bind the responded JSON to
	 */
	public JSONBindingResponseHandler(Class<T> clazz) {
		this.clazz = clazz;
		initMapper();
	}

	/**
	 * Initializes a new JSONBindingResponseHandler for the given class.
	 * 
	 * @param clazz
	 *            the class to bind the response JSON to
	 * @param allowedBaseTypes
	 *            additional base classes for which un-marshaling should be
	 *            allowed. This is necessary for polymorphism
	 */
	public JSONBindingResponseHandler(Class<T> clazz, Class<?>... allowedBaseTypes) {
		this.clazz = clazz;
		initMapper(allowedBaseTypes);
	}

	private void initMapper(Class<?>... allowedBaseTypes){
		// Class names are resolved with the target class's loader, so types visible only to that
		// loader can still be bound.
		TypeFactory tf = TypeFactory.defaultInstance().withClassLoader(clazz.getClassLoader());
		
		
		// A subtype id in the JSON is accepted only if its declared base is clazz or one of
		// allowedBaseTypes; the validator rejects any other.
		BasicPolymorphicTypeValidator.Builder builder = BasicPolymorphicTypeValidator.builder().allowIfBaseType(clazz);
		for(Class<?> allowedBaseType : allowedBaseTypes){
			builder.allowIfBaseType(allowedBaseType);
		}
		BasicPolymorphicTypeValidator validator = builder.build();
		
		this.mapper = new ObjectMapper();
		this.mapper.setPolymorphicTypeValidator(validator);
		this.mapper.setTypeFactory(tf);
	}
	
	
	@Override
	public T handleResponse(HttpResponse resp) throws IOException {
		// Runs before the body is read, so a response flagged as an error is not parsed into T.
		AbstractHttpClient.checkResponseErrors(resp);
		
		// The content stream is closed whether binding succeeds or throws.
		try(InputStream is = resp.getContent()){
			return mapper.readValue(is, clazz);
		}
	}
}
