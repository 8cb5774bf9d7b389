// Stand-in for the host platform: what evaluates formulas (the Calculator), as handed to name spaces.
package com.fr.stable.script;

public interface CalculatorProvider {
}
