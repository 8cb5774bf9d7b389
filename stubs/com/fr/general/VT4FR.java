// Stand-in for the host platform: licensed features.
package com.fr.general;

public enum VT4FR {
    FS_BI
}
