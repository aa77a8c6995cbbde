/*
 * Empty class; UserProfile2 holds an instance of it in its preferences field.
 */
package com.torderel.android.model;

public class Placeholder2 {

}
