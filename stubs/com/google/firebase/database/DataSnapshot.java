package com.google.firebase.database;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Firebase Realtime Database (see FirebaseDatabase): the value at one place of
 * the tree when it was read.
 */
public class DataSnapshot {
	private final String key;
	private final Object value;

	DataSnapshot(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	/**
	 * The children in key order.
	 */
	public Iterable<DataSnapshot> getChildren() {
		List<DataSnapshot> children = new ArrayList<>();
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
		}
		return children;
	}

	/**
	 * The value as the given class: a map fills the public fields of a new object of a class with
	 * a public no-argument constructor; keys without a field are skipped.
	 */
	public <T> T getValue(Class<T> valueType) {
		// Values are set unconverted, so a Long fails for an int field here; the SDK converts
		// numbers, builds nested objects and uses setters.
		if (value == null || valueType.isInstance(value))
			return valueType.cast(value);
		if (!(value instanceof Map))
			throw new DatabaseException("Failed to convert a value of " + value.getClass().getName() + " to " + valueType.getName());
		try {
			T object = valueType.newInstance();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				for (Field field : valueType.getFields()) {
					if (field.getName().equals(entry.getKey()))
						field.set(object, entry.getValue());
				}
			}
			return object;
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw new DatabaseException("Failed to convert to " + valueType.getName() + ": " + e);
		}
	}
}
