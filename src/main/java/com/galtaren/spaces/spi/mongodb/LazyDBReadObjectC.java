/*
 * A minimal DBObject with exactly two slots, _id and data, which holds a document without
 * expanding its fields. put and get touch only those two keys. The bulk and map-style operations
 * throw UnsupportedOperationException, so callers are limited to single-key access, containsField
 * and keySet.
 */
package com.galtaren.spaces.spi.mongodb;

import com.mongodb.DBObject;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bson.BSONException;
import org.bson.BSONObject;

/**
 * A fabricated class which has the _id and data fields
 */
public class LazyDBReadObjectC implements DBObject {

	public static String ID_KEY = "_id";

	public static String DATA_KEY = "data";

	Object _id;

	Object _data;

	private boolean _partial = false;

	public void markAsPartialObject() {
		_partial = true;
	}

	public boolean isPartialObject() {
		return _partial;
	}

	/**
	 * Shared by every instance and returned by keySet, so both keys are listed even when neither
	 * slot is set.
	 */
	static Set<String> allKeys = new HashSet<>();

	static {
		allKeys.add(ID_KEY);
		allKeys.add(DATA_KEY);
	}

	/**
	 * Returns the slot's previous value; any other key is dropped and null is returned.
	 */
	public Object put(String key, Object value) {

		Object initial = null;
		if (ID_KEY.equals(key)) {
			initial = _id;
			_id = value;
		}
		else if (DATA_KEY.equals(key)) {
			initial = _data;
			this._data = value;
		}

		return initial;
	}

	public void putAll(BSONObject bsono) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public void putAll(Map map) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public Object get(String key) {
		if (ID_KEY.equals(key)) {
			return _id;
		}
		else if (DATA_KEY.equals(key)) {
			return _data;
		}

		return null;
	}

	public Map toMap() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public Object removeField(String key) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public boolean containsKey(String key) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	public boolean containsField(String key) {
		return allKeys.contains(key);
	}

	public Set<String> keySet() {
		return allKeys;
	}

	/**
	 * Decodes every byte except the last, so a 6-byte array yields a string of its first 5; the
	 * array must hold at least one byte.
	 */
	public String getUTF8String(byte[] data) {
		int size = data.length;

		try {
			return new String(data, 0, size - 1, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new BSONException("Cannot decode string as UTF-8.");
		}
	}

}
