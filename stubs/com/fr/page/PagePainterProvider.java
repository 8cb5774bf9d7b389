// Stand-in for the host platform's renderer: paints a page onto a graphics.
package com.fr.page;

public interface PagePainterProvider {

    void convert();
}
