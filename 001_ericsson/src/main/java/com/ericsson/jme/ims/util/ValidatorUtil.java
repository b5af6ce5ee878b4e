package com.ericsson.jme.ims.util;

import javay.microedition.ims.core.media.Media;
import javay.microedition.sip.SipAddress;

/**
 *This class provides utility methods to validate individual parameters  
 */
public final class ValidatorUtil {

    /**
     * The constructor is private to prevent instances of the class from being
     * created.
     */
    private ValidatorUtil() {
    }


    /**
     * This method will return true of the userId passed is in correct format.
     * Wherein it should be either sip-userid or tel-userid
     * Sip-userid will be in the form of Sip-addr
     * i.e. "sip:" [username":"password"@"] hostname [":"port] [";"uri-parameters] [?header-list]]
     * Tel-userid will be in the form of <Telephone-subscriber>
     * i.e. telephone-subscriber="sip:"+<phone-number-string>@test.com
     * @param userID the userid of the UA.
     * @return boolean true if the format is correct.
     */
    public static boolean isValidUserId(String userID) {
        boolean result = true;
        // Accepted only if SipAddress parses it; any other prefix, including upper case, is
        // rejected.
        if (userID.startsWith("sip:")) {
            try {
                new SipAddress(userID);
            } catch (IllegalArgumentException iex) {
                result = false;
            }
        } else if (userID.startsWith("tel:")) {
            String aFullTelNumberString =
                    userID.substring(userID.indexOf(":") + 1);
            try {
                //We create a Sip Url using the tel number inside.
                new SipAddress(new StringBuffer().append("sip:").append(aFullTelNumberString).append("@test.com").toString());
            } catch (IllegalArgumentException iex) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;

    }

    /**
     * This method returns true if the mediaDirection argument has a valid value
     * @param mediaDirection  direction of media, 0 to 3.
     * @return boolean true if direction of media has valid value
     */
    public static boolean isValidMediaDirection(int mediaDirection) {
        boolean result = false;
        // Only 0 to 3 are accepted.
        switch (mediaDirection) {
        case Media.DIRECTION_INACTIVE:
            result = true;
            break;
        case Media.DIRECTION_RECEIVE:
            result = true;
            break;
        case Media.DIRECTION_SEND:
            result = true;
            break;
        case Media.DIRECTION_SEND_RECEIVE:
            result = true;
            break;
            default :
        }
        return result;

    }

    /**
     * This method returns true if the referenceMethod argument has a valid method as defined in RFC 3261
     * @param referenceMethod a String containing a sip method name.
     * @return boolean true if the reference method is valid
     */
    public static boolean isValidReferenceMethod(String referenceMethod) {
        boolean result = false;
        // Matching is case-sensitive; "invite" is rejected.
        if (referenceMethod.equals("INVITE")) {
            result = true;
        } else if (referenceMethod.equals("ACK")) {
            result = true;
        } else if (referenceMethod.equals("OPTIONS")) {
            result = true;
        } else if (referenceMethod.equals("BYE")) {
            result = true;
        } else if (referenceMethod.equals("CANCEL")) {
            result = true;
        } else if (referenceMethod.equals("REGISTER")) {
            result = true;
        } else if (referenceMethod.equals("INFO")) {
            result = true;
        } else if (referenceMethod.equals("PRACK")) {
            result = true;
        } else if (referenceMethod.equals("SUBSCRIBE")) {
            result = true;
        } else if (referenceMethod.equals("NOTIFY")) {
            result = true;
        } else if (referenceMethod.equals("UPDATE")) {
            result = true;
        } else if (referenceMethod.equals("MESSAGE")) {
            result = true;
        } else if (referenceMethod.equals("REFER")) {
            result = true;
        } else if (referenceMethod.equals("PUBLISH")) {
            result = true;
        }
        return result;

    }


    /**
     * This method will verify whether a given string is in correct mime type format or not as per rfc 2046.
     * @param contentType String containing the mime type
     * @return boolean true if correct mime type
     */
    public static boolean isValidMimeType(String contentType) {

        Log.debug(new StringBuffer().append("Calling isvalidmimetype for string:").append(contentType).toString());

        if (null == contentType) {
            return false;
        }

        // The type before the first '/' must be a non-empty token.
        int pos = contentType.indexOf("/");
        if (pos <= 0 || !isToken(contentType.substring(0, contentType.indexOf("/"))))
            return false;


        pos = contentType.indexOf(";");
        if (pos < 0) {
            // The subtype runs from the first '/' to the first ';', so a second '/' makes it fail
            // as a token.
            return isToken(contentType.substring(contentType.indexOf("/") + 1));
        } else if (!isToken(contentType.substring(contentType.indexOf("/") + 1, pos)) ||
                   (!isValidParameters(contentType.substring(pos + 1))))
            return false;

        return true;

    }

    /**
     * This method will verify whether a given <code>char</code> is A-Z or a-z or nor.:rfc2234 6.1
     * @param ac a character to be checked
     * @return boolean true if the characteris A-Z or a-z, false otherwise
     */
    private static boolean isAlpha(char ac) {
          final boolean ALPHA =     ((ac)>='A' && (ac)<='Z') ||
                                          ((ac)>='a'&& (ac)<='z');
        if (ALPHA)
            return true;
        return false;
    }


    /**
     * This method will verify whether a given string is in correct parameter format as per rfc 2046.
     * @param inputString a string containing parameter pairs
     * @return boolean true or false to indicate the validity of the parameter format.
     */
    private static boolean isValidParameters(String inputString) {
        // Parameters are split on every ';', so a ';' inside a quoted value splits it too.
        int pos = inputString.indexOf(";");
        if (pos < 0) {
            return isValidParam(inputString);
        } else if (isValidParameters(inputString.substring(pos + 1)) &&
                   (isValidParam(inputString.substring(0, pos))))
            return true;
        return false;
    }

    /**
     * This method will verify whether a given string is in correct parameter format as per rfc 2046.
     * Parmeters :=  attribute "=" value
     * @param inputstring a string containing parameter pair
     * @return boolean true or false to indicate the validity of the parameter format.
     */
    private static boolean isValidParam(String inputstring) {
        // Only the first '=' splits attribute from value; the value may be a token or a quoted
        // string.
        int pos = inputstring.indexOf("=");
        if (pos < 0) {
            return isToken(inputstring);
        } else if (isToken(inputstring.substring(0, 0 + pos)) &&
                   (isToken(inputstring.substring(pos + 1)) || isQuotedString(inputstring.substring(pos + 1)))) {
            return true;
        } else
            return false;
    }

    /**
     * This method will verify whether a given string is a token.
     * attribute := token
     * @param inputstring a string to be checked
     * @return boolean true or false to indicate the validity of the parameter(token) format
     */
    private static boolean isToken(String inputstring) {
        // Null and empty strings are not tokens.
        if (inputstring == null || inputstring.length() == 0)
            return false;
        for (int i = 0; i < inputstring.length(); i++) {
            char temp = inputstring.charAt(i);

            // Token characters are letters, digits and the listed symbols; space, quotes, '/',
            // ';', '=' and other separators fail.
            boolean isvalid = ((!isAlpha(temp) && !((temp >= '0') && (temp <= '9')) && (temp != '!') && (temp != '#') &&
                                (temp != '$') && (temp != '%') && (temp != '&') && (temp != '\'') && (temp != '*') &&
                                (temp != '+') && (temp != '-') && (temp != '.') && (temp != '^') && (temp != '_') &&
                                (temp != '`') && (temp != '{') && (temp != '|') && (temp != '}') && (temp != '~'))) ? false : true;
            if (!isvalid)
                return false;
        }
        return true;
    }


    /**
     * Checks whether the given string is a double-quoted string. Characters
     * other than tab and printable ASCII may form a UTF-8 sequence or a
     * quoted pair ('\' followed by '\' or '"').
     * @return true if the string is a valid quoted string.
     */
    private static boolean isQuotedString(String rawString) {
        if ((rawString == null) || (rawString.length() < 2)) {
            return false;
        }
        if ((rawString.charAt(0) != '"') ||
            (rawString.charAt(rawString.length() - 1) != '"')) {
            return false;
        }

        // l is the index of the closing quote, so the loop sees only the inner characters.
        int l = rawString.length() - 1;

        for (int i = 1; i < l; i++) {   // starts with 1, because
                                        // the first char is the opening quote

            int skip = utf8SequenceLength(rawString.charAt(i));
            char ch = rawString.charAt(i);
            boolean isQdText = (ch == '\t' || (ch >= ' ' && ch <= '~')) && ch != '"' && ch != '\\';
            if (isQdText) {
                continue;
            }

            if (skip > 0) {

                // The continuation characters must all lie before the closing quote.
                if ((l - i) <= skip) {
                    return false;
                }

                for (int j = 0; j < skip; j++) {
                    i++; // to increment the pointer of the original
                         // "for()"-loop, too.

                    if (!isUtf8Continuation(rawString.charAt(i))) {
                        return false;
                    }
                }
                continue;
            }

            // A backslash must be followed by a backslash or quote; a backslash just before the
            // closing quote is rejected.
            if (rawString.charAt(i) != '\\') {
                return false;
            }
            if (rawString.charAt(i) == '\\') {
                if (l <= i + 1) {
                    return false;
                }
                i++;

                if ((rawString.charAt(i) != '\\') && (rawString.charAt(i) != '"')) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Gets the length of the UTF-8 sequence possible for
     * a given char.
     * @return a length of the possible UTF-8 Sequence that is
     * to follow after this char.
     * 0 == no multibyte sequence, subsequence chars are probably isolated,
     * number of set top-bits in leading octet according to utf specs else.
     */
    private static int utf8SequenceLength(char c) {
        // Works on the char value as a byte: e.g. 0xc3 gives 1 following char, 0xe2 gives 2;
        // values from 0xfe up give 0.
        if (c < 0xc0) {
            return 0;
        } else if (c < 0xe0) {
            return 1;
        } else if (c < 0xf0) {
            return 2;
        } else if (c < 0xf8) {
            return 3;
        } else if (c < 0xfc) {
            return 4;
        } else if (c < 0xfe) {
            return 5;
        }

        return 0;

    }

    /**
     * Tests on the bit-mask-level, if a character is a
     * UTF-8-continuation
     */
    private static boolean isUtf8Continuation(char c) {
        // Continuation bytes are 0x80 to 0xbf, i.e. top bits 10.
        if ((0x80 <= c) && (0xbf >= c)) {
            //test if first two bits are 1 and 0
            return true;
        } else {
            return false;
        }
    }

    /**
     * A header name is a letter followed by token characters; "X-Foo" passes, "1X" fails.
     */
    public static boolean isHName(String h_name) {
        return (
                (null != h_name) && (0 != h_name.length()) && (isAlpha(h_name.charAt(0))) &&
                    ((h_name.length() <= 1) || (isToken(h_name.substring(1)))));
    }

    public static boolean isHVal(String str) {
        if (str == null) {
            return false;
        }
        Log.debug(new StringBuffer().append("isHVal for string:").append(str).toString());
        char ch;
        int l = str.length();

        for (int i = 0; i < l; i++) {
            ch = str.charAt(i);

            final char HTAB = 9;

            // tab and printable ASCII chars are valid
            if (HTAB == ch || (ch >= 32 && ch <= 126)) {
                continue;
            }

            //other chars are only valid as start of a utf8 sequence
            if (ch < 192 || ch > 253) {
                return false;
            }

            int necessaryNextChars = utf8SequenceLength(str.charAt(i));
            // Fails when the string ends before all required continuation chars.
            if ((l <= (i + necessaryNextChars))) {
                return false;
            }

            for (int j = 0; j < necessaryNextChars; j++) {
                // Pre-increment moves the outer index past each continuation char checked.
                if (!isUtf8Continuation(str.charAt(++i))) {
                    return false;
                }
            }
        }
        return true;
    }


}
