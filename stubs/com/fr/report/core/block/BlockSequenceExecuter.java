// Stand-in for the host platform's renderer: runs the blocks of a poly report one after another (subclasses do the running).
package com.fr.report.core.block;

import java.io.Serializable;

public class BlockSequenceExecuter implements Serializable {
}
