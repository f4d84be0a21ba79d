/*
 * Holds either a literal string or an Android string resource id and turns it into text on demand.
 * A set string takes priority, and the id stays -1 when the value is built from a string.
 */
package com.tallevo.luna.commons;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import java.util.Objects;

public class ResOrString implements Comparable<ResOrString> {
	String string;
	int resource = -1;
	public ResOrString(int res) {
		resource = res;
	}
	public ResOrString(String str) {
		string = str;
	}
	public String resolve(Context context) {
		return resolve(context.getResources());
	}
	public String resolve(Resources resources) {
		// The literal string wins, so only the resource form needs a Resources lookup.
		if (string != null) return string;
		return resources.getString(resource);
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o == null) || (getClass() != o.getClass())) return false;
		ResOrString that = (ResOrString) o;
		if (resource != that.resource) return false;
		return Objects.equals(string, that.string);
	}
	@Override
	public int hashCode() {
		int result = string != null ? string.hashCode() : 0;
		result = 31 * result + resource;
		return result;
	}
	@Override
	public int compareTo(@NonNull ResOrString other) {
		if (this == other) {
			return 0;
		}
		// All literal strings sort first, compared lexically, then resource-backed values by id;
		// for example "b" < "z" < res 5 < res 9.
		if (string != null) {
			if (other.string != null) {
				return string.compareTo(other.string);
			}
			else {
				return -1; // got a string, other does not - string < res
			}
		}
		else if (other.string != null) {
			return 1; // other has a string, we don't - res > string
		}
		return Integer.compare(resource, other.resource); // both res - just compare resIds
	}
}
