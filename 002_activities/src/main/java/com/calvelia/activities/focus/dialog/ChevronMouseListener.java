/*
 * On press, closes the focus selection dialog and hides the widgets at once, then consumes the
 * event. On release, asks the widget to lay out its chevron again.
 */
package com.calvelia.activities.focus.dialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ChevronMouseListener extends MouseAdapter {
    final ChevronButton owner;    

    ChevronMouseListener(ChevronButton owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void mousePressed(MouseEvent e) {
        FocusSelectDialog.disposeDialog();
        owner.widget.focusService.hideWidgetsNow();
        e.consume();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        owner.widget.layoutChevron();            
    }
}
