/*
 * Gives a disposable object a name, a numeric ID, a Type and a wrapped inner object. All four are
 * fixed by the constructor, and the initName, initID and initType methods do nothing. The type
 * queries are synchronized and, once the object is disposed, return placeholder constants instead
 * of asking the Type. Disposal resets all four fields to those placeholders.
 */
package de.dalrefen.gov2.jca_provider.ocf.model;

import java.util.List;

public abstract class AbstractNamedIDTypedObject<T> extends AbstractDisposeableObject 
	implements Named, ID, Typed {
	
	private String name = NamedConstants.NO_NAME;
	private long id = -1;
	private Type type = TypeConstants.NO_TYPE;
	private T innerObject = null;

	
	protected AbstractNamedIDTypedObject(String name, long id, Type type, T innerObject) {
		this(NO_LOCK, name, id, type, innerObject);
	}
	
	
	protected AbstractNamedIDTypedObject(Object disposeLock, String name, long id, Type type, T innerObject) {
		super(disposeLock);
		// Only the name is validated here. A null or empty name is rejected, while the ID, type
		// and inner object are accepted as given.
		if(name == null || name.length() == 0) {
			throw new IllegalArgumentException("name as null or empty String not admitted");
		}
		this.name = name;
		this.id = id;
		this.type = type;
		this.innerObject = innerObject;
	}
	

	@Override
	public final String getName() {
		return name;
	}


	@Override
	public final long getID() {
		return id;
	}

	
	public final T getInnerObject() {
		return innerObject;
	}
	
	
	public String toString() {
		// super.toString() is the identity string of the object, followed by its field values.
		return super.toString() + "(name: " + name + ", id: " + id + ", type: " + type + ", innerObject: "
				+ (innerObject != null ? innerObject.toString() : null);
	}


	public String toString(String indent) {
		// Same text as toString(), with the indent prefixed.
		return indent 
				+ super.toString() + "(name: " + name + ", id: " + id + ", type: " + type + ", innerObject: "
				+ (innerObject != null ? innerObject.toString() : null);
	}
	
	@Override
	public final void initName(String name) {
	}


	@Override
	public final void initID(long id) {
	}
	

	@Override
	public final void initType(Type type) {
	}

	
	@Override
	public final Type getType() {
		return type;
	}

	
	@Override
	public final int getTypeValue() {
		synchronized(this) {
			// A disposed object reports type value 0 rather than calling into the Type.
			if(super.isDisposed()) {
				return 0;
			}
			return type.getType();
		}
	}


	@Override
	public final TypedType.TypedTypeEnum getTypedType() {
		synchronized(this) {
			if(super.isDisposed()) {
				return TypedTypeConstants.NO_TYPED_TYPE;
			}
			return type.getTypedType();
		}
	}

	
	public final List<List<Class<?>>> getTypeInterfaceList() {
		synchronized(this) {
			if(super.isDisposed()) {
				return TypedConstants.NO_TYPE_INTERFACES_LIST_DOUBLE;
			}
			return type.getTypeInterfaceList();
		}
	}
	
	
	@Override
	protected boolean disposeInt() {
		synchronized(this) {
			name = NamedConstants.NO_NAME;
			id = -1;
			type = TypeConstants.NO_TYPE;
			innerObject = null;
		}
		return true;
	}
	
}
