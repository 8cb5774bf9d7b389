/*
 * Raw ConcurrentHashMap subtype that adds only a serialization identifier.
 */
package com.fr.bi.cube.engine.base;

import java.util.concurrent.ConcurrentHashMap;

public class TableIndexHashMap extends ConcurrentHashMap{
    private static final long serialVersionUID = -3687522298486257974L;
}
