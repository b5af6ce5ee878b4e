package com.ericsson.research.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class UIUtilities {
	/**
	  Splits the string into words at spaces and newlines and shortens every
	  word that is wider than maxwidth pixelwise, appending "..." to it.
	  
	  @param stringtobreak The string that may contain long words 
	 */
	public static String breakLongWords(String stringtobreak, Font f, int maxwidth) {
		int uStart = indexOfBreak(stringtobreak, ' ', '\n');
		String[] uSplittedLine = null;
		String temp = null;
		String stringtoreturn = "";

		if (uStart != -1) {
			uSplittedLine = splitAtIndex(stringtobreak, uStart);
		}
		if (uSplittedLine == null) {
			uSplittedLine = new String[2];
			uSplittedLine[0] = stringtobreak;
			uSplittedLine[1] = "";
		}

		while (uSplittedLine != null) {
			temp = uSplittedLine[0];
			temp = shortenString(temp, f, maxwidth, "...");
			stringtoreturn += temp;
			stringtobreak = uSplittedLine[1];
			uStart = indexOfBreak(stringtobreak, ' ', '\n');

			uSplittedLine = splitAtIndex(stringtobreak, uStart);
			if (uSplittedLine == null && stringtobreak.length() > 0) {
				uSplittedLine = new String[2];
				uSplittedLine[0] = stringtobreak;
				uSplittedLine[1] = "";
			}
		}
		return stringtoreturn;
	}

	/**
	   Determines if there are nextbreak flags in a string, and if so, returns
	   the index to the break flag
	   @param in - the input string to check for delims
	   @param c1 - delim character one (not used; a space is always searched)
	   @param c2 - delim character two (not used; a newline is always searched)
	   @return - returns the index to the break flag. Returns -1 if not found
	 */
	private static int indexOfBreak(String in, char c1, char c2) {
		int h = in.indexOf(32);
		int k = in.indexOf(10);
		if (h != -1 && k != -1) {
			if (h < k) {
				return h;
			}
			else {
				return k;
			}
		}
		else if (h == -1 && k != -1) {
			return k;
		}
		else if (h != -1 && k == -1) {
			return h;
		}
		return -1;
	}

	/**
	   Splits a string at a specific index.
	   @param in Input string
	   @param index Index to split input at
	   @return An array containing the split up string
	 */
	private static String[] splitAtIndex(String in, int index) {
		if (index == -1) {
			return null;
		}
		String[] temp = new String[2];
		temp[0] = in.substring(0, index + 1);
		temp[1] = in.substring(index + 1, in.length());
		return temp;
	}

	/**
	   Shortens a string pixelwise
	   @param instring - the input string to shorten processed
	   @param f - font that is used for pixel width lookup
	   @param maxwidth - maximum width of resulting free text
	   @param attachmentstring - a String to attach to the end of shortened text
	   @return - returns the shortened string on form 'instringshrt' + attachmentstring
	 */
	public static String shortenString(String instring, Font f, int maxwidth, String attachmentstring) {
		int widthofattachmentstring = f.stringWidth(attachmentstring);
		if (f.stringWidth(instring) > maxwidth) {
			do {
				if (instring.length() == 0) {
					return null;
				}
				instring = instring.substring(0, instring.length() - 1);
			}
			while (f.stringWidth(instring) > maxwidth - widthofattachmentstring);
			instring += attachmentstring;
		}
		return instring;
	}

	/**
	   Helper method for breakString().
	   Breaks a string based on font and length and word boundaries
	   */
	public static Vector breakStringHelper(String longString, Font f, int maxw) {
		Vector v = new Vector();
		String s = null;
		int index = 0;
		boolean lastWordFound = false;
		while ((index = longString.indexOf(" ")) != -1 && index != longString.lastIndexOf(' ')) {
			s = "";
			do {
				String str = s + longString.substring(0, index);
				if ((f.stringWidth(str) >= maxw && s.length() > 0) || longString.length() <= 0) {
					break;
				}
				s = str;
				// if lastWordFound add the rest of the rest longString  
				if (lastWordFound == true) {
					longString = "";
					break;
				}
				s = s + " ";
				longString = longString.substring(index + 1, longString.length());
				index = longString.indexOf(" ");
				// if index points to the last word, add endindex in order to get out of the loop
				// and set lastWordFound true
				if (index == -1) {
					index = longString.length();
					lastWordFound = true;
				}
			}
			while (true);
			v.addElement(s);
		}
		if (longString.length() != 0) {
			v.addElement(longString);
		}
		return v;
	}

	/**
	   Breaks a string based on font and length and word boundaries
	   @param longString - the string you want to break
	   @param f - the font
	   @param maxw - the max length of the string 
	   @return - returns a Vector filled with the words.
	 */
	public static Vector breakString(String longString, Font f, int maxw) {
		Vector strings = breakStringLines(longString);
		Vector s = new Vector();
		Enumeration e = strings.elements();
		while (e.hasMoreElements()) {
			strings = breakStringHelper((String) e.nextElement(), f, maxw);
			Enumeration i = strings.elements();
			while (i.hasMoreElements()) {
				s.addElement(i.nextElement());
			}
		}
		return s;
	}

	/**
	   Breaks a string on newlines -- returns a Vector of lines.
	   @param data The data to split into lines
	   @return a Vector of lines.
	 */
	public static Vector breakStringLines(String data) {
		Vector v = new Vector();
		int i = 0;
		try {
			do {
				i = data.indexOf('\n');
				if (i == -1) {
					v.addElement(data);
					break;
				}
				else if (i == 0) {
					v.addElement(" ");
					data = data.substring(1);
				}
				else {
					v.addElement(data.substring(0, i));
					data = data.substring(i + 1);
				}
			}
			while (data.length() > 0);
		}
		catch (Exception e) {
			return v;
		}
		return v;

	}

	/**
	  Reads an image straight from file
	  @param strFileName - File name of image to read
	  @return - An RGB image
	 */
	public static Image readImageFromFile(String strFileName) throws IOException {
		FileConnection fc = (FileConnection) Connector.open(strFileName, Connector.READ);
		InputStream fis = null;
		try {
			fis = fc.openInputStream();

			long iFileSize = fc.fileSize();
			int iReadBytes = 0;
			int iUsedBytes = 1024;

			byte buffer[] = new byte[0];

			while (iReadBytes < iFileSize) {
				byte[] tmp = new byte[iUsedBytes];
				int iTmpRead = fis.read(tmp, 0, iUsedBytes);
				System.gc();
				// Grow the buffer by one block and append the bytes just read
				byte[] extended = new byte[buffer.length + iUsedBytes];
				System.arraycopy(buffer, 0, extended, 0, iReadBytes);
				System.arraycopy(tmp, 0, extended, iReadBytes, iTmpRead);
				buffer = extended;
				iReadBytes += iTmpRead;
			}

			Image t = Image.createImage(buffer, 0, iReadBytes);
			System.gc();

			return t;
		}
		finally {
			try {
				if (fis != null) {
					fis.close();
				}
			}
			finally {
				fc.close();
			}
		}
	}

	/**
	 * Scale the given image to the given measurements
	 * @param src source image
	 * @param w target width
	 * @param h target height
	 * @return the scaled image
	 */
	public static Image scale(Image src, int w, int h) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();

		int srcDim[] = new int[srcW * srcH];
		src.getRGB(srcDim, 0, srcW, 0, 0, srcW, srcH);

		int dstDim[] = new int[w * h];
		int dstWidth = w;
		int dstHeight = h;
		for (int yd = 0; yd < dstHeight; yd++) {
			int yds = yd * dstWidth;
			int ys = (yd * srcH / dstHeight) * srcW;
			for (int xd = 0; xd < dstWidth; xd++) {
				dstDim[yds + xd] = srcDim[ys + (xd * srcW / dstWidth)];
			}
		}

		return Image.createRGBImage(dstDim, dstWidth, dstHeight, true);
	}

	/**
	 * Scale an image towards the given measurements, adjusting one side
	 * by the ratio between source and target size.
	 * @param src source image
	 * @param w target width
	 * @param h target height
	 * @return the scaled image
	 */
	public static Image scaleAndClip(Image src, int w, int h) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();

		double hImg = (double) srcW / w;
		double vImg = (double) srcH / h;
		int desW = 0;
		int desH = 0;

		if (hImg == vImg) {
			// ---------------------------------------------
			// PROPORTIONALS
			// ---------------------------------------------
			desW = w;
			desH = h;
		}
		else if (hImg > vImg) {
			// ---------------------------------------------
			// TOO NARROW
			// ---------------------------------------------
			desH = h;
			desW = (int) Math.ceil(srcW / vImg);
		}
		else {
			// ---------------------------------------------
			// TOO FLAT
			// ---------------------------------------------
			desW = w;
			desH = (int) Math.ceil(srcH / hImg);
		}

		int srcDim[] = new int[srcW * srcH];
		src.getRGB(srcDim, 0, src.getWidth(), 0, 0, srcW, srcH);

		int dstDim[] = new int[desW * desH];
		int dstWidth = desW;
		int dstHeight = desH;
		for (int yd = 0; yd < dstHeight; yd++) {
			int yds = yd * dstWidth;
			int ys = (yd * srcH / dstHeight) * src.getWidth();
			for (int xd = 0; xd < dstWidth; xd++) {
				dstDim[yds + xd] = srcDim[ys + (xd * srcW / dstWidth)];
			}
		}

		return Image.createRGBImage(dstDim, dstWidth, dstHeight, true);
	}

	private static TimeZone timeZone = TimeZone.getTimeZone("GMT+1");

	/**
	 * Returns formated time hh:mm.
	 * @param time timestamp in milliseconds
	 * @return the formatted time
	 */
	public static String formatHHMM(long time) {
		Date date = new Date(time);
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTime(date);
		return fillString(Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)), 2, '0') + ":"
				+ fillString(Integer.toString(calendar.get(Calendar.MINUTE)), 2, '0');
	}

	/**
	 * Returns formated date YYYY-MM-DD.
	 * @param time timestamp in milliseconds
	 * @return the formatted date
	 */
	public static String formatYYMMDD(long time) {
		Date date = new Date(time);
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR) + "-"
				+ fillString(Integer.toString(calendar.get(Calendar.MONTH) + 1), 2, '0') + "-"
				+ fillString(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)), 2, '0');
	}

	/**
	  Adjust a string to a certain length. Add filler characters to set correct
	  length.
	  <br><br>
	  @param source Source string
	  @param length Wanted length of string
	  @param fillchar Fill character
	  @return Length controlled string
	 */
	public static String fillString(String source, int length, char fillchar) {
		int numberOfFiller = length - source.length();

		// Is length too short?
		if (numberOfFiller <= 0) {
			return source;
		}

		StringBuffer tmpSb = new StringBuffer(length);

		// Add filler characters
		while (numberOfFiller-- > 0) {
			tmpSb.append(fillchar);
		}

		// Close off with source
		tmpSb.append(source);

		return tmpSb.toString();
	}

}
