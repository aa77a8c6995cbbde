/*
 * Subclass of UserProfile that adds no fields or behaviour.
 */
package com.torderel.android.model;

public class PlainUser extends UserProfile
{
}
