/*
 * A JComponent subclass that adds no behavior; it serves as the request form's button row.
 */
package com.calvelia.activities.absence;

import javax.swing.JComponent;

class LockButtonRow extends JComponent {
}
