/*
 * Turns message body parts into a multipart/mixed body and back. Encoding writes each part's
 * headers and content between boundary delimiter lines and ends with the closing delimiter.
 * Decoding first reads the boundary from the content type. It then scans the body bytes for each
 * delimiter and hands the bytes between two delimiters to decodePart, which splits them into
 * headers and content. A part with no delimiter after it is dropped, so a body that is cut short
 * yields only the parts that are complete.
 */
package com.ericsson.jme.ims.platform;

import com.ericsson.jme.ims.core.MessageBodyPartImpl;
import com.ericsson.jme.ims.core.MessageImpl;
import com.ericsson.jme.ims.util.StringUtil;
import com.ericsson.research.sip.util.Utils;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javay.microedition.sip.SipConnection;

/**
 * Encodes the body parts of a message as multipart/mixed (RFC 2046) and decodes a received body
 * into its parts: a body of any other content type is one part.
 */
public final class MimeCodec {

  /**
   * This is used to find the end of a delimiter line, so that any padding after the boundary is
   * skipped.
   */
  private static final byte[] CRLF = "\r\n".getBytes();

  private MimeCodec() {
  }

  public static String createRandomBoundary() {
    return "boundary" + Utils.generateTag();
  }

  public static String createMessageContentType(String boundary) {
    return "multipart/mixed;boundary=" + boundary;
  }

  /**
   * Example: one part with the header Content-Type: text/plain and the content "hi", with boundary
   * b, gives "--b\r\nContent-Type: text/plain\r\n\r\nhi\r\n--b--\r\n". No parts gives only the
   * closing line. Header text becomes bytes in the platform's default encoding, while content
   * bytes are copied unchanged.
   */
  public static byte[] encodeMessageBodyParts(MessageBodyPartImpl[] parts, String boundary) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < parts.length; i++) {
      write(out, "--" + boundary + "\r\n");
      String[] names = parts[i].getAllHeaders();
      for (int j = 0; j < names.length; j++) {
        write(out, names[j] + ": " + parts[i].getHeader(names[j]) + "\r\n");
      }
      write(out, "\r\n");
      byte[] content = parts[i].getContent();
      out.write(content, 0, content.length);
      write(out, "\r\n");
    }
    write(out, "--" + boundary + "--\r\n");
    return out.toByteArray();
  }

  public static MessageBodyPartImpl[] decodeMessageBodyParts(MessageImpl message,
      SipConnection connection, String contentType, byte[] body) {
    // A null body counts as empty. Without a boundary it becomes one empty part, and with a
    // boundary it gives no parts.
    if (body == null) {
      body = new byte[0];
    }
    String boundary = getBoundary(contentType);
    if (boundary == null) {
      MessageBodyPartImpl part = new MessageBodyPartImpl(message);
      part.setHeaderInternal("Content-Type", contentType);
      part.setContent(body);
      return new MessageBodyPartImpl[] {part};
    }
    Vector parts = new Vector();
    // With a CRLF in front, every delimiter, the first one too, is CRLF "--" boundary
    byte[] data = new byte[body.length + 2];
    data[0] = '\r';
    data[1] = '\n';
    System.arraycopy(body, 0, data, 2, body.length);
    byte[] delimiter = ("\r\n--" + boundary).getBytes();
    // Any bytes before the first delimiter (the preamble) are skipped.
    int start = indexOf(data, delimiter, 0);
    while (start != -1) {
      int after = start + delimiter.length;
      // "--" straight after the boundary marks the closing delimiter, and any epilogue after it is
      // ignored.
      if (after + 1 < data.length && data[after] == '-' && data[after + 1] == '-') {
        break;
      }
      int partStart = indexOf(data, CRLF, after);
      int end = partStart == -1 ? -1 : indexOf(data, delimiter, partStart);
      // A part that has no later delimiter is dropped, and decoding stops there.
      if (end == -1) {
        break;
      }
      parts.addElement(decodePart(message, data, partStart, end));
      // The next search starts at the delimiter that ended this part, because that delimiter also
      // opens the next part.
      start = end;
    }
    MessageBodyPartImpl[] result = new MessageBodyPartImpl[parts.size()];
    parts.copyInto(result);
    return result;
  }

  /** The part between from (at the CRLF ending the delimiter line) and end. */
  private static MessageBodyPartImpl decodePart(MessageImpl message, byte[] body, int from, int end) {
    MessageBodyPartImpl part = new MessageBodyPartImpl(message);
    // A blank line that lies beyond this part's end belongs to a later part, so the header section
    // is capped at end.
    int headersEnd = indexOf(body, "\r\n\r\n".getBytes(), from);
    if (headersEnd == -1 || headersEnd > end) {
      headersEnd = end;
    }
    String[] lines = StringUtil.tokenize(new String(body, from, headersEnd - from), "\r\n");
    for (int i = 0; i < lines.length; i++) {
      int colon = lines[i].indexOf(':');
      // Lines with no colon, or with a colon first, carry no header name and are skipped.
      if (colon > 0) {
        part.setHeaderInternal(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
      }
    }
    // When there is no blank line, the content is empty. The end index is the CRLF that belongs to
    // the next delimiter, so that CRLF is never part of the content.
    int contentStart = Math.min(headersEnd + 4, end);
    byte[] content = new byte[end - contentStart];
    System.arraycopy(body, contentStart, content, 0, content.length);
    part.setContent(content);
    return part;
  }

  /** The boundary parameter of a multipart content type, or null. */
  private static String getBoundary(String contentType) {
    // The search runs on lower case but the substring is cut from the original, so the boundary
    // keeps its case. For example, `multipart/mixed; Boundary="Ab1"; x=y` yields Ab1. The number 9
    // is the length of "boundary=".
    int i = contentType.toLowerCase().indexOf("boundary=");
    if (!contentType.toLowerCase().startsWith("multipart/") || i == -1) {
      return null;
    }
    String boundary = contentType.substring(i + 9);
    if (boundary.indexOf(';') != -1) {
      boundary = boundary.substring(0, boundary.indexOf(';'));
    }
    boundary = boundary.trim();
    if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1) {
      boundary = boundary.substring(1, boundary.length() - 1);
    }
    return boundary;
  }

  /** Where pattern occurs in data from index from on, or -1. */
  private static int indexOf(byte[] data, byte[] pattern, int from) {
    // This is a plain byte-by-byte comparison at each start index. It returns -1 when the pattern
    // is longer than the data left after from.
    for (int i = from; i + pattern.length <= data.length; i++) {
      int j = 0;
      while (j < pattern.length && data[i + j] == pattern[j]) {
        j++;
      }
      if (j == pattern.length) {
        return i;
      }
    }
    return -1;
  }

  private static void write(ByteArrayOutputStream out, String text) {
    byte[] bytes = text.getBytes();
    out.write(bytes, 0, bytes.length);
  }
}
