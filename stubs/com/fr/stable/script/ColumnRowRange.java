// Stand-in for the host platform: a cell range named in a formula (type only).
package com.fr.stable.script;

public class ColumnRowRange {
}
