// Stand-in for the host platform: a named report parameter.
package com.fr.base;

import com.fr.stable.ParameterProvider;

public class Parameter implements ParameterProvider {
}
