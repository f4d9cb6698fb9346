/*
 * Fetches a timestamp from a fixed HTTP endpoint, decodes the Base64 response body and parses it
 * as "dd.MM.yyyy HH:mm:ss". If that time differs from the local clock at minute precision, it sets
 * the Windows system date and time with cmd date and time commands. updateSystemDateTime runs this
 * while a splash screen is shown and returns a status string, which main prints.
 */
package com.selrivo.utils;

import com.selrivo.mime.MimeEncoder;
import com.selrivo.splash.SplashScreen;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {
	private static final String updateURL = "http://download.timeserver.example/time.php";

	private static String getVictoryServerData() throws Exception {
		URL url = new URL(updateURL);
		URLConnection conn = url.openConnection();
		// The connection attempt waits at most 10000 ms, which is 10 s.
		conn.setConnectTimeout(10000);
		InputStreamReader html = new InputStreamReader(
				conn.getInputStream(), "UTF-8");
		int c = 0;
		StringBuffer buffer = new StringBuffer("");
		try {
			// Reads one char at a time until -1 marks the end of the stream, so the whole body is
			// treated as a single Base64 string.
			while ((c = html.read()) != -1) {
				buffer.append((char) c);
			}
		} finally {
			html.close();
		}
		// The decoded bytes become a String in the platform default charset.
		return new String(MimeEncoder.decodeB64(buffer.toString()));
	}

	private static final Date getInternetTime() throws Exception {
		String strDate = getVictoryServerData();
		if (strDate != null) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
					"dd.MM.yyyy HH:mm:ss");
			// If the text does not match the pattern, a ParseException is thrown, and
			// updateSystemDateTime turns it into its "Error:" result.
			return simpleDateFormat.parse(strDate);
		}
		return null;
	}

	private static void renderSplashFrame(Graphics2D g, int frame) {
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(120, 140, 200, 40);
		g.setPaintMode();
		g.setColor(Color.BLACK);
		g.drawString("Loading ...", 120, 150);
	}

	public static final String updateSystemDateTime() {
		SplashScreen splash = new SplashScreen("A\u017euriranje vremena sa internetom...");
		splash.showSplash();
		String updateInfo = "";
		try {
			Date date = getInternetTime();
			if (date != null) {
				SimpleDateFormat compareFormat = new SimpleDateFormat(
						"dd.MM.yyyy HH:mm");
				Date systemDate = new Date();
				updateInfo = " Sistemsko vrijeme "
						+ new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
								.format(systemDate);
				// Seconds are ignored in this check. For example, a system time of 10:15:59 and a
				// server time of 10:15:02 both format to "10:15", so nothing changes, while
				// 10:16:00 against 10:15:59 triggers a set.
				if (!compareFormat.format(systemDate).equals(
						compareFormat.format(date))) {
					// The processes are started but not awaited, so the status text does not
					// confirm that the clock actually changed.
					Runtime.getRuntime().exec(
							"cmd /C date "
									+ new SimpleDateFormat("dd.MM.yyyy")
											.format(date));
					Runtime.getRuntime().exec(
							"cmd /C time "
									+ new SimpleDateFormat("HH:mm:ss")
											.format(date));
					updateInfo += " azurirano sa: "
							+ new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
									.format(date);
				} else {
					updateInfo += " ispravno!";
				}
			} else {
				updateInfo = "Internetsko vrijeme se nije moglo o\u010ditati!";
			}
		} catch (Exception e) {
			updateInfo = "Error:" + e.getMessage();
		} finally {
			if (splash != null) {
				splash.hideSplash();
			}
		}
		return DateUtils.class.getName() + ".updateSystemDateTime : "
				+ updateInfo;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(updateSystemDateTime());
	}
}
