// Stand-in for the host platform's renderer: the grid of cells of a template.
package com.fr.report.elementcase;

public interface TemplateElementCase extends ElementCase {
}
