/*
 * An empty class with only a no-argument constructor, holding no state.
 */
package com.torderel.android.model;

public class Placeholder {

	public Placeholder() {

	}
}
