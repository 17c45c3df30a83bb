package com.calvelia.activities.focus.dialog;

import com.calvelia.activities.model.SubFocus;
import com.calvelia.activities.widgets.BaseDialog;

import javax.swing.JDialog;

public class SubFocusDialog extends BaseDialog {

    // The selection to report to the caller
    private SubFocus selectedFocus;

    /**
     * Construct a new sub-focus selection dialog
     */
    public SubFocusDialog(JDialog parent, String location) {
        // The dialog has a fixed size of 505 x 555.
        super(parent, location, 505, 555);
        initBaseUI();
        removeCancel(); 
    }

    @Override
    protected void initUI(int width, int height) {
        // Picking a sub-focus stores it and closes the dialog. If the dialog closes any other way,
        // the selection stays null.
        add(new FocusSelectPanel(null, (SubFocus selectedFocus)->{
            this.selectedFocus = selectedFocus;
            dispose();
        }));
    }
    
    /**
     * @return the selected sub-focus, null if none was selected
     */
    public SubFocus getSelectedFocus() {
        return this.selectedFocus;
    }
}
