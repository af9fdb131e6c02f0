/*
 * Base type for cached model objects: it holds the int object id and declares the save, remove,
 * invalidate and JSON-fill contract. The deprecated setValues and setValuesFromCache throw
 * UnsupportedOperationException unless a subclass overrides them.
 */
package com.elromex.live255.model;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONObject;

public abstract class PLTModel implements Serializable {
	private static final long serialVersionUID = 1L;
	protected int mObjectId;

	public int getObjectId() {
		return mObjectId;
	}

	public void setObjectId(int objectId) {
		this.mObjectId = objectId;
	}

	public static void clear() {
	}

	public abstract boolean save();

	public abstract void remove();

	public abstract void invalidate();

	@Deprecated
	protected void setValuesFromCache(Object cachedObect) {
		throw new UnsupportedOperationException();
	}

	@Deprecated
	public void setValues(Map<String, Object> dict) {
		throw new UnsupportedOperationException();
	}

	public abstract void setValuesFromJson(JSONObject json);

	/**
	 * Checked exception for a missing model object; it carries no fields of its own.
	 */
	public static class NotFoundException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
