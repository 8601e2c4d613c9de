// Stand-in for Google+'s Person model: the signed-in person's display name.
package com.google.android.gms.plus.model.people;

public interface Person {
	/**
	 * The public Person has many more getters than this.
	 */
	String getDisplayName();
}
