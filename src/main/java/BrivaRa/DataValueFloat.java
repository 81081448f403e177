/*
 * Holds a float that starts out missing until a value is supplied; getValue throws
 * ValueMissingException while missing, and toString then gives an empty string.
 */
package BrivaRa;

import java.io.Serializable;

/**
 * a float value that may be missing
 */
public class DataValueFloat implements Serializable {
	protected boolean missing=true;
	protected float value;

	public DataValueFloat() {
		// missing
	}
	public DataValueFloat(float val) {
		value = val;
		missing=false;
	}
	public float getValue() throws ValueMissingException {
		if (missing) throw new ValueMissingException();
		return value;
	}
	public void setValue(float val) {
		value = val;
		missing=false;
	}
	public String toString() {
		if (missing) return "";
		return Float.toString(value);
	}
}
