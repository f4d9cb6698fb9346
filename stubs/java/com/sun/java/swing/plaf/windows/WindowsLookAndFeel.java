/*
 * Stand-in for the Windows look and feel of a Windows Java runtime, which InstallChoiceDlg sets:
 * Metal under the Windows name, so the choice dialog opens as it does on Windows.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsLookAndFeel extends MetalLookAndFeel {
    @Override
    public String getName() {
        return "Windows";
    }

    @Override
    public String getID() {
        return "Windows";
    }
}
