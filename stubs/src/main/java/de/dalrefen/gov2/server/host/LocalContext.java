/*
 * Stand-in for the JNDI naming service of an application server: one flat in-memory map from
 * names (as written, e.g. "java:/jdbc/GovServerCommon" or "queue/WebAdminFeedback") to objects,
 * shared by every context of this VM.
 */
package de.dalrefen.gov2.server.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class LocalContext implements Context {

	/**
	 * ConcurrentHashMap holds no null values, so binding or rebinding null throws
	 * NullPointerException here, whereas the JNDI Context contract allows binding null.
	 */
	private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<String, Object>();

	private final Hashtable<Object, Object> environment = new Hashtable<Object, Object>();

	LocalContext(final Hashtable<?, ?> environment) {
		if (environment != null) {
			this.environment.putAll(environment);
		}
	}

	@Override
	public Object lookup(final String name) throws NamingException {
		final Object result = BINDINGS.get(name);
		if (result == null) {
			throw new NameNotFoundException(name);
		}
		return result;
	}

	@Override
	public Object lookup(final Name name) throws NamingException {
		return lookup(name.toString());
	}

	@Override
	public void bind(final String name, final Object obj) throws NamingException {
		if (BINDINGS.putIfAbsent(name, obj) != null) {
			throw new NameAlreadyBoundException(name);
		}
	}

	@Override
	public void bind(final Name name, final Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	@Override
	public void rebind(final String name, final Object obj) {
		BINDINGS.put(name, obj);
	}

	@Override
	public void rebind(final Name name, final Object obj) {
		rebind(name.toString(), obj);
	}

	@Override
	public void unbind(final String name) {
		BINDINGS.remove(name);
	}

	@Override
	public void unbind(final Name name) {
		unbind(name.toString());
	}

	@Override
	public void rename(final String oldName, final String newName) throws NamingException {
		bind(newName, lookup(oldName));
		unbind(oldName);
	}

	@Override
	public void rename(final Name oldName, final Name newName) throws NamingException {
		rename(oldName.toString(), newName.toString());
	}

	@Override
	public NamingEnumeration<NameClassPair> list(final String name) {
		final List<NameClassPair> result = new ArrayList<NameClassPair>();
		for (final Map.Entry<String, Object> entry : BINDINGS.entrySet()) {
			// Names are matched by plain string prefix and returned in full, here and in
			// listBindings, so listing "queue" also finds "queue2/x"; Context.list instead lists
			// the named context's children with names relative to it.
			if (entry.getKey().startsWith(name)) {
				result.add(new NameClassPair(entry.getKey(), entry.getValue().getClass().getName()));
			}
		}
		return new ListEnumeration<NameClassPair>(result);
	}

	@Override
	public NamingEnumeration<NameClassPair> list(final Name name) {
		return list(name.toString());
	}

	@Override
	public NamingEnumeration<Binding> listBindings(final String name) {
		final List<Binding> result = new ArrayList<Binding>();
		for (final Map.Entry<String, Object> entry : BINDINGS.entrySet()) {
			if (entry.getKey().startsWith(name)) {
				result.add(new Binding(entry.getKey(), entry.getValue()));
			}
		}
		return new ListEnumeration<Binding>(result);
	}

	@Override
	public NamingEnumeration<Binding> listBindings(final Name name) {
		return listBindings(name.toString());
	}

	@Override
	public void destroySubcontext(final String name) throws NamingException {
		throw new OperationNotSupportedException("flat name space");
	}

	@Override
	public void destroySubcontext(final Name name) throws NamingException {
		throw new OperationNotSupportedException("flat name space");
	}

	@Override
	public Context createSubcontext(final String name) throws NamingException {
		throw new OperationNotSupportedException("flat name space");
	}

	@Override
	public Context createSubcontext(final Name name) throws NamingException {
		throw new OperationNotSupportedException("flat name space");
	}

	@Override
	public Object lookupLink(final String name) throws NamingException {
		return lookup(name);
	}

	@Override
	public Object lookupLink(final Name name) throws NamingException {
		return lookup(name);
	}

	@Override
	public NameParser getNameParser(final String name) {
		return CompositeName::new;
	}

	@Override
	public NameParser getNameParser(final Name name) {
		return CompositeName::new;
	}

	@Override
	public Name composeName(final Name name, final Name prefix) throws NamingException {
		return ((Name) prefix.clone()).addAll(name);
	}

	@Override
	public String composeName(final String name, final String prefix) {
		return prefix.isEmpty() ? name : prefix + "/" + name;
	}

	@Override
	public Object addToEnvironment(final String propName, final Object propVal) {
		return environment.put(propName, propVal);
	}

	@Override
	public Object removeFromEnvironment(final String propName) {
		return environment.remove(propName);
	}

	@Override
	public Hashtable<?, ?> getEnvironment() {
		return environment;
	}

	@Override
	public void close() {
		// nothing held per context
	}

	@Override
	public String getNameInNamespace() {
		return "";
	}

	private static final class ListEnumeration<T> implements NamingEnumeration<T> {
		private final Iterator<T> it;

		ListEnumeration(final List<T> list) {
			it = Collections.unmodifiableList(list).iterator();
		}

		@Override
		public T next() {
			return it.next();
		}

		@Override
		public boolean hasMore() {
			return it.hasNext();
		}

		@Override
		public void close() {
			// nothing to release
		}

		@Override
		public boolean hasMoreElements() {
			return it.hasNext();
		}

		@Override
		public T nextElement() {
			return it.next();
		}
	}
}
