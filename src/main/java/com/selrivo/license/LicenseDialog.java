/*
 * Loads the licence text from a classpath resource into a read-only, word-wrapped area and offers
 * two buttons that share one listener. Whichever button is pressed sets the static flag and
 * disposes the dialog.
 */
package com.selrivo.license;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.IOUtils;

/**
 * Modal dialog with the licence agreement; I_AGREE is true only after "Prihvaćam", so callers
 * read it after setVisible(true) returns.
 */
public class LicenseDialog extends JDialog implements ActionListener {
	/**
	 * Static and never reset here, so a dialog closed with the window's close box leaves whatever
	 * value an earlier dialog or caller set.
	 */
	public static boolean I_AGREE = false;

	public LicenseDialog() {
		// A null owner with modal set to true makes setVisible(true) block its caller until the
		// dialog is disposed.
		super((JDialog) null, "ACMEWARE\u00ae: licencni ugovor", true);
		setIconImage(Toolkit.getDefaultToolkit()
				.getImage(LicenseDialog.class.getResource("/com/selrivo/images/v4.gif")));
		JPanel root = new JPanel(new BorderLayout());
		root.setBorder(new EmptyBorder(5, 5, 0, 5));
		setContentPane(root);

		JTextArea text = new JTextArea(readLicence(), 20, 60);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setCaretPosition(0);
		root.add(new JScrollPane(text), BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnAgree = new JButton("Prihva\u0107am");
		btnAgree.addActionListener(this);
		buttonPanel.add(btnAgree);
		JButton btnDecline = new JButton("Ne prihva\u0107am");
		btnDecline.addActionListener(this);
		buttonPanel.add(btnDecline);
		root.add(buttonPanel, BorderLayout.SOUTH);

		setResizable(false);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
	}

	private static String readLicence() {
		try {
			return IOUtils.toString(LicenseDialog.class.getResource("/com/selrivo/license/licenca.txt"), "UTF-8");
		} catch (IOException e) {
			// On a read failure the exception message becomes the displayed text, so the dialog
			// still opens.
			return e.getLocalizedMessage();
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Compares the source button's label instead of keeping button references, so this label
		// must match the one given in the constructor; any other button gives false.
		I_AGREE = "Prihva\u0107am".equals(((JButton) e.getSource()).getText());
		dispose();
	}
}
