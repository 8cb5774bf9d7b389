/*
 * Declares an empty class with no members or behaviour.
 */
package com.fr.bi.cube.engine.cache;

public class EmptyPlaceholder {
}
