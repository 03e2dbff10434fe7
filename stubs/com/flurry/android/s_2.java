/*
 * Stand-in for the analytics SDK's base of its stored records (w_2, y).
 */
package com.flurry.android;

/** A record read from the SDK's data. */
abstract class s_2 {
}
