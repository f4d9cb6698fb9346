/*
 * Opens the licence dialog, checks that its text area is read-only and holds the licence,
 * declines, and checks the flag.
 */
package com.selrivo.license;

import static com.selrivo.TestMachine.click;
import static com.selrivo.TestMachine.disposeAll;
import static com.selrivo.TestMachine.find;
import static org.junit.Assert.assertFalse;

import java.awt.EventQueue;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Test;

/** Agreeing is tried through VictoryInstaller.main, in VictoryInstallerTest. */
public class LicenseDialogTest {

    @After
    public void tearDown() throws Exception {
        disposeAll();
    }

    @Test
    public void showsTheLicenceAndDecliningGivesNoAgreement() throws Exception {
        // Starts from true so that the assertion proves the decline button cleared the flag,
        // rather than a default.
        LicenseDialog.I_AGREE = true;
        EventQueue.invokeLater(() -> new LicenseDialog().setVisible(true));
        find(JTextArea.class, t -> t.getText().startsWith("LICENCNI UGOVOR") && !t.isEditable());
        click("Ne prihva\u0107am");
        assertFalse(LicenseDialog.I_AGREE);
    }
}
