/*
 * Backslash-escapes NUL, backslash, single quote and double quote so the string can be embedded in
 * SQL text. It scans twice: once to count these characters, then once to build the output.
 */
package com.sellenor.afriquelive.utils;

public class StringHelper {
	/**
	 * A null argument throws NullPointerException at length().
	 */
	public static String escapeSQL(String original){
		int found = 0;
	    int length = original.length();
	    
        for (int i = 0; i < length; i++) {
            char c = original.charAt(i);
            switch (c) {
               case '\0':
               case '\\':
               case '\'':
               case '"':
                  found++;
                  break;
               default:
                  break;
               }
    
        }
        
        // With nothing to escape, the same String object is returned and no copy is made. An empty
        // input also returns here.
        if (found == 0) {
           return original;
        }
        
        // Each escaped character grows by exactly one, so length+found is the final size. For
        // example, "O'Neil" (6 chars, found 1) becomes O\'Neil with 7.
        StringBuffer output = new StringBuffer(length+found);
        char ch;

        for (int i = 0; i < length; ++i) {
           ch = original.charAt(i);
           switch (ch) {
           case '\0':
               output.append("\\0");
               break;

            case  '\\':
               output.append("\\\\");
               break;
               
            case  '\'':
               output.append("\\'");
               break;
               
            case  '"':
               output.append("\\\"");
               break;

            default:
               output.append(ch);
               break;
           }

        }

        return output.toString();
	}
}
