// Stand-in for the host platform: a report parameter.
package com.fr.stable;

public interface ParameterProvider {
}
