/*
 * Drives the install choice dialog through its buttons and the keyboard, then checks the static
 * choice it leaves behind.
 */
package com.selrivo.gui;

import static com.selrivo.TestMachine.click;
import static com.selrivo.TestMachine.disposeAll;
import static com.selrivo.TestMachine.find;
import static com.selrivo.TestMachine.onEdt;
import static com.selrivo.TestMachine.waitFor;
import static org.junit.Assert.assertEquals;

import java.awt.EventQueue;
import java.awt.Robot;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Test;

public class InstallChoiceDlgTest {

    @After
    public void tearDown() throws Exception {
        disposeAll();
    }

    private static int choose(String... clicks) throws Exception {
        // invokeLater returns at once, so the clicks below run while the dialog is up; each click
        // waits up to 30 seconds for its button to show.
        EventQueue.invokeLater(() -> InstallChoiceDlg.main(new String[0]));
        for (String text : clicks) {
            click(text);
        }
        return InstallChoiceDlg.MY_CHOICE;
    }

    @Test
    public void eachOptionGivesItsChoiceAndOpozivCancels() throws Exception {
        // Each program button maps to its own number and takes effect with Nastavi, while Opoziv
        // alone gives -1.
        assertEquals(2, choose("Instalacija programa za fakturiranje", "Nastavi"));
        assertEquals(1, choose("Instalacija programa za ugostiteljstvo", "Nastavi"));
        assertEquals(3, choose("Instalacija programa za ugostiteljstvo ver. 7.0 64/32-bit", "Nastavi"));
        assertEquals(-1, choose("Opoziv"));
    }

    @Test
    public void escapeClosesAndLeavesTheChoice() throws Exception {
        // Presets a known choice so the test can tell that Escape leaves it untouched.
        InstallChoiceDlg.MY_CHOICE = InstallChoiceDlg.MY_CHOICE_FAK;
        EventQueue.invokeLater(() -> InstallChoiceDlg.main(new String[0]));
        // Waits until the dialog holds focus, because the Robot's key events go to the focused
        // window.
        InstallChoiceDlg dialog = find(InstallChoiceDlg.class, InstallChoiceDlg::isFocused);
        Robot robot = new Robot();
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        // Polls on the event thread until the dialog is no longer displayable, that is, until it
        // has been disposed.
        waitFor(() -> onEdt(dialog::isDisplayable) ? null : dialog, "Escape to close the dialog");
        assertEquals(InstallChoiceDlg.MY_CHOICE_FAK, InstallChoiceDlg.MY_CHOICE);
    }
}
