/*
 * Converts byte arrays to and from Base64 text, using the 64-character alphabet with '=' padding.
 * encodeB64 walks the input three bytes at a time, passes each group of one to three bytes to
 * encodeGroup for four characters, and inserts CRLF after every 76 output characters. decodeB64
 * gathers four non-whitespace characters at a time and passes them to decodeGroup, which returns
 * one to three bytes depending on the padding. It then copies the collected bytes into an array of
 * exact length. Neither method uses the NO_ENCODE, BASE64 or QUOTED constants.
 */
package com.selrivo.mime;

public class MimeEncoder {
  public static final int NO_ENCODE = 0;
  public static final int BASE64 = 1;
  public static final int QUOTED = 2;

  private static String B64CharSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  public static String encodeB64(byte[] DataIn) {
    char cr = 13, lf = 10;

    byte[] g1 = new byte[1];
    byte[] g2 = new byte[2];
    byte[] g3 = new byte[3];
    int len = 0;
	// Upper bound on the output size: 4/3 of the input plus one spare group, plus two bytes per 70
	// characters for line breaks; for example, 3 input bytes give 8 slots for 4 output characters.
	double bufferSize = (DataIn.length * 4.0 / 3.0) + 4.0;
	bufferSize += (bufferSize/70.0)*2.0;
    byte[] DataOutb = new byte[(int)bufferSize];
    int DataOutCount = 0;

    for (int i = 0; i < DataIn.length; i += 3) {
      // create a group of 1-3 bytes 
      int groupL = 3;

      if (i + groupL > DataIn.length) {
        groupL = DataIn.length - i;
      }

      // A separate array for each group length lets encodeGroup use g.length to know how many
      // bytes are real, and so how much padding to add.
      g1[0] = DataIn[i];
      g2[0] = DataIn[i];
      g3[0] = DataIn[i];

      // send the group to be encoded
      String encodedGroup = "";

      if (groupL == 1) {
        encodedGroup = MimeEncoder.encodeGroup(g1);
      }
      if (groupL == 2) {
        g2[1] = DataIn[i + 1];
        encodedGroup = MimeEncoder.encodeGroup(g2);
      }
      if (groupL > 2) {
        g3[2] = DataIn[i + 2];
        g3[1] = DataIn[i + 1];
        encodedGroup = MimeEncoder.encodeGroup(g3);
      }

      len = len + 4;
      DataOutb[DataOutCount] = (byte) encodedGroup.charAt(0);
      DataOutb[DataOutCount + 1] = (byte) encodedGroup.charAt(1);
      DataOutb[DataOutCount + 2] = (byte) encodedGroup.charAt(2);
      DataOutb[DataOutCount + 3] = (byte) encodedGroup.charAt(3);
      DataOutCount += 4;

      // mime needs 76 character line endings on the base64 output
      if (len > 72) {
        DataOutb[DataOutCount] = (byte) cr;
        DataOutb[DataOutCount + 1] = (byte) lf;
        DataOutCount += 2;
        len = 0;
      }
    }

    return new String(DataOutb, 0, DataOutCount);
  }
  
  private static String encodeGroup(byte[] g) {
    byte b1 = 0, b2 = 0, b3 = 0;
    boolean haveb2 = true;
    boolean haveb3 = true;

    b1 = g[0];
    if (g.length > 1) {
      b2 = g[1];
    }
    else {
      haveb2 = false;
    }
    if (g.length > 2) {
      b3 = g[2];
    }
    else {
      haveb3 = false;
    }
    byte bo1 = 0, bo2 = 0, bo3 = 0, bo4 = 0;

    // Each shift is masked, so a negative byte, which is sign-extended to an int, still yields
    // 6-bit indices; for example, a single byte 0xFF gives bo1 = 63 and bo2 = 48, encoding to
    // "/w==". A missing byte counts as 0.
    bo1 = (byte) ( (b1 >>> 2) & 0x3f);
    bo2 = (byte) ( ( (b1 << 4) & 0x3f) | ( (b2 >>> 4) & 0x0f));
    bo3 = (byte) ( ( (b2 << 2) & 0x3f) | ( (b3 >>> 6) & 0x03));
    bo4 = (byte) (b3 & 0x3f);

    char c1 = 0, c2 = 0, c3 = 0, c4 = 0;

    c1 = B64CharSet.charAt(bo1);
    c2 = B64CharSet.charAt(bo2);
    c3 = B64CharSet.charAt(bo3);
    c4 = B64CharSet.charAt(bo4);

    // With one input byte only two characters carry data, so the last two become '='; with two
    // input bytes only the last is padded.
    if (!haveb2) {
      c3 = c4 = '=';
    }

    if (!haveb3) {
      c4 = '=';
    }

    return "" + c1 + c2 + c3 + c4;
  }
  
  public static byte[] decodeB64(String DataIn) {

    // the result can be at most the size of the input
    byte[] tmpResult = new byte[DataIn.length()];

    int counter = 0;

    byte[] GroupStr = new byte[4]; // the group byte[]
    byte[] group; // temporary byte array

    int i = 0;
    // The loop needs at least four characters left, although whitespace can still leave a group
    // short.
    while (i + 3 < DataIn.length()) {

      for (int j = 0; j < 4; j++) { // set group to all '=' chars
        GroupStr[j] = 61;
      }

      int j = 0;
      // i advances over every character, but j advances only over characters other than space, CR
      // and LF, so the line breaks written by encodeB64 are skipped.
      for (j = 0; j < 4 && i < DataIn.length(); i++) {
        GroupStr[j] = (byte) DataIn.charAt(i);
        if (GroupStr[j] != 32 && GroupStr[j] != 13 && GroupStr[j] != 10) {
          j++;
        }
      }

      // Trailing characters that do not complete a four-character group are dropped.
      if (j < 4) {
        break; // not enough characters left for a full group
      }
      group = decodeGroup(GroupStr);
      for (j = 0; j < group.length; j++) {
        tmpResult[j + counter] = group[j];
      }
      counter += group.length;

    }

    // Copies only the filled prefix, since tmpResult was sized to the length of the input.
    byte result[] = new byte[counter]; // final result to return

    for (int k = 0; k < counter; k++) {
      result[k] = tmpResult[k];
    }

    return result;
  }
  
  private static byte[] decodeGroup(byte[] g) {
    byte[] result1 = new byte[1]; // result to retun
    byte[] result2 = new byte[2]; // result to retun
    byte[] result3 = new byte[3]; // result to retun

    char c1 = 0, c2 = 0, c3 = 0, c4 = 0;

    c1 = (char) g[0];
    c2 = (char) g[1];
    c3 = (char) g[2];
    c4 = (char) g[3];

    byte bi1 = 0, bi2 = 0, bi3 = 0, bi4 = 0;
    byte b1 = 0, b2 = 0, b3 = 0;
    int p = 0;

    // indexOf returns -1 for '=' or any character outside the alphabet, which then counts as 0;
    // index 0 ('A') is also left at 0, which is its value.
    p = B64CharSet.indexOf("" + c1);
    if (p > 0) {
      bi1 = (byte) p;
    }

    p = B64CharSet.indexOf("" + c2);
    if (p > 0) {
      bi2 = (byte) p;
    }

    p = B64CharSet.indexOf("" + c3);
    if (p > 0) {
      bi3 = (byte) p;
    }

    p = B64CharSet.indexOf("" + c4);
    if (p > 0) {
      bi4 = (byte) p;
    }

    // Rebuilds 24 bits from the four 6-bit values; the masks drop any bits shifted beyond one
    // byte.
    b1 = (byte) ( ( (bi1 << 2) & 0xff ) | ( (bi2 >>> 4) & 0x3) );
    b2 = (byte) ( ( (bi2 << 4) & 0xff ) | ( (bi3 >>> 2) & 0x0f));
    b3 = (byte) ( ( (bi3 << 6) & 0xff ) | (bi4 & 0x3f));

    result1[0] = b1;
    result2[0] = b1;
    result3[0] = b1;
    result2[1] = b2;
    result3[1] = b2;
    result3[2] = b3;

    // '=' in the third position means one data byte and '=' in the fourth means two; padding is
    // checked only in these positions.
    if (c3 == '=') {
      return result1;
    }
    if (c4 == '=') {
      return result2;
    }

    return result3;

  }  
}
