package com.renvenor.maghribia;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

/**
 * Pairs a resolve entry with a weight; order, equality and hash depend on the weight alone.
 */
public final class ResolveInfoWeight implements Comparable {

	final ActivityChooserModel model;
	public final ResolveInfo resolveInfo;
	public float weight;

	public ResolveInfoWeight(ActivityChooserModel activitychoosermodel,
			ResolveInfo resolveinfo) {
		super();
		this.model = activitychoosermodel;
		this.resolveInfo = resolveinfo;
	}

	/**
	 * Descending by weight; for non-negative floats the raw bit patterns order like the values.
	 */
	public int compareTo(Object obj) {
		return Float.floatToIntBits(((ResolveInfoWeight) obj).weight)
				- Float.floatToIntBits(weight);
	}

	/**
	 * Two entries with equal weight bits are equal even with different resolve entries.
	 */
	public boolean equals(Object obj) {
		boolean equal = true;
		if (this != obj) {
			boolean sameWeight;
			if (obj == null)
				sameWeight = false;
			else if (getClass() != obj.getClass())
				sameWeight = false;
			else if (Float.floatToIntBits(weight) == Float
					.floatToIntBits(((ResolveInfoWeight) obj).weight))
				sameWeight = equal;
			else
				sameWeight = false;
			equal = sameWeight;
		}
		return equal;
	}

	public int hashCode() {
		// E.g. weight 1.0f has bits 1065353216, giving hash 1065353247.
		return 31 + Float.floatToIntBits(weight);
	}

	public String toString() {
		StringBuilder stringbuilder = new StringBuilder();
		stringbuilder.append("[");
		stringbuilder.append("resolveInfo:")
				.append(resolveInfo.toString());
		stringbuilder.append("; weight:").append(
				(new BigDecimal(weight)));
		stringbuilder.append("]");
		return stringbuilder.toString();
	}
}
