/*
 * Stand-in for the Android support library's ArraySet, which the version Maven Central serves
 * lacks: a plain set is all this app needs of it.
 */
package android.support.v4.util;

import java.util.HashSet;

public class ArraySet<E> extends HashSet<E> {
}
