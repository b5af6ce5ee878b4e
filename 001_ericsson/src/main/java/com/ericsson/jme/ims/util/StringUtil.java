package com.ericsson.jme.ims.util;

import java.util.Vector;

/**
 * This class contains all util APIs to process input String
 */
public final class StringUtil {

	/**
	 * The constructor is private to prevent instances of the class from being
	 * created.
	 */
	private StringUtil() {
	}

    /**
     * This method picks out and returns the substrings of  a given original string.
     * the substrings being separated by "delimiter". The last token is included.
     * @param str string to be tokenized.
     * @param delimiter character to be tokenized on.
     * @return string array of tokens.
     */
    public static String[] tokenize(String str, char delimiter){
        // Builds a one-character string from the delimiter char.
        return tokenize(str, new StringBuffer().append("").append(delimiter).toString());
    }

     /**
      * This method picks out and returns the substrings of  a given original string.
     * the substrings being separated by "delimiter". The last token is included.
     * @param str string to be tokenized.
     * @param delimiter string to be tokenized on.
     * @return string array of tokens.
     */
    public static String[] tokenize(String str, String delimiter){
        // Empty tokens are kept: "a,,b" gives "a", "", "b", and "" gives one empty token. An empty
        // delimiter would never advance pos.
        Vector result = new Vector();
        int pos = 0, next_pos = 0;
        boolean found = false;
        while (!found) {
            next_pos = str.indexOf(delimiter, pos) ;
            if(next_pos != -1){
                result.addElement(str.substring(pos,next_pos));
                pos = next_pos + delimiter.length();
            }else
                found = true;
        }
        // The text after the last delimiter is always added, so the result has at least one
        // element.
        result.addElement(str.substring(pos));
        String[] tokens = new String[result.size()];
        result.copyInto(tokens);
        return tokens;
    }

     /**
      * This method picks out and returns the substrings of  a given original string.
     * the substrings being separated by a space. The last token is included.
     * @param str string to be tokenized.
     * @return string array of tokens.
     */
    public static String[] tokenize(String str){
        return tokenize(str,' ');
    }

    
    /**
     * Appends a parameter to the returned string in the following form:"  <br />
     * operator=&quot;param1,param2,...,paramN&quot;  <br />.
     * @param operator the name of the parameter that will be used as prefix
     * @param params the values of the parameter
     */
    public static String concatenate(String operator, String[] params) {
    	StringBuffer sb = new StringBuffer();
        // With no values the result is empty, not operator="".
        if (params.length != 0) {
            sb.append(new StringBuffer().append(operator).append("=\"").toString());
        }
        for (int i = 0; i < params.length; i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(params[i]);
            if (i == params.length - 1) {
                sb.append("\"");
            }
        }
        return sb.toString();
    }

    /**
     * This method generates and returns a String description of this string vector argument.
     * The String is in the following form:"<br />
     * operator=&quot;param1,param2,...,paramN&quot;  <br />.
     * @param operator the name of the parameter that will be used as a prefix
     * @param v A Vector holding any number of String elements , whose string description
     * is to be returned
     */
    public static String concatenate(String operator, Vector v) {
    	// Same format as the array form; every element must be a String or the cast fails.
    	StringBuffer sb = new StringBuffer();
        if (v.size() != 0) {
            sb.append(new StringBuffer().append(operator).append("=\"").toString());
        }
        for (int i = 0; i < v.size(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append((String) v.elementAt(i));
            if (i == v.size() - 1) {
                sb.append("\"");
            }
        }
        return sb.toString();
    }

    /**
     * This method returns a new string by replacing all occurrences of target in string with str.
     * @param src the original string.
     * @param target target string to be replaced.
     * @param str replacement string.
     * @return String returns replaced string
     */
    public static String replace(String src, String target, String str) {
        // A null or empty source or target returns the source unchanged.
        if ((src != null && !src.equals("")) &&
            ((target != null) && !(target.equals("")))) {
            src = replaceAll(src, target, str);
        }
        return src;
    }
    
    /**
     * Recursive help function to "replace".
     * @param src The source string
     * @param target The string to be replaced
     * @param str The replacement string
     * @return String The returned string.
     */
    private static String replaceAll(String src, String target, String str) {
        String Ans = src;
        int found = src.indexOf(target);
        // One recursion level per match, so a string with very many matches uses deep stack.
        // Matches do not overlap and the replacement is not searched again.
        if (found != -1 && !src.equals("")){
            // found something
            String prev = src.substring(0, found);
            String rest = src.substring(found + target.length());
            rest = replaceAll(rest, target, str);
            Ans = prev + str + rest;
        }
        return Ans;
    }

}
