package com.selrivo.splash;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * Small undecorated window in the centre of the screen with a message, shown while a longer job
 * runs; showSplash does not block.
 */
public class SplashScreen extends JWindow {

	public SplashScreen(String message) {
		JLabel label = new JLabel(message, SwingConstants.CENTER);
		label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(20, 30, 20, 30)));
		getContentPane().add(label, BorderLayout.CENTER);
		pack();
		setLocationRelativeTo(null);
	}

	public void showSplash() {
		setVisible(true);
	}

	public void hideSplash() {
		setVisible(false);
		dispose();
	}
}
