package com.dratalio.android.locationmarker;

import java.util.ArrayList;

/**
 * Splits one CSV line into fields. Empty fields become null, and quoted fields lose their outer
 * quotes and doubled quotes.
 */
public class CsvParser {
    private static final String TAG = "CsvPars___";

    public static ArrayList<String> parseCsvString(String csvString)   {
        ArrayList<String> list = new ArrayList<>();
        // Positions are 1-based to match getChar, which returns "" past the end.
        int i = 1;
        String tmpStr = "";
        String curChar;
        int cnt = csvString.length();
        boolean flagIsQuoted = false;

        while (i <= cnt) {
            curChar = getChar(csvString, i);

            if (!flagIsQuoted && curChar.equals(",")) {
                    list.add(tmpStr);
                    i++;
                    tmpStr = "";

            } else
                if (curChar.equals("\"")) {
                    // A quote is treated as the closing quote only when a comma or the end of the
                    // line follows it directly. Any other quote is kept in the field and switches
                    // to quoted mode, where commas are literal.
                    if (getChar(csvString, i + 1).equals(",") || i == cnt) {
                            list.add(tmpStr);
                            i += 2;
                            tmpStr = "";
                            flagIsQuoted = false;
                    }
                    else {			// quote inside or at start of a field
                                i++;
                                tmpStr += curChar;
                                flagIsQuoted = true;
                    }
                }
            else {
                    tmpStr += curChar;
                    i++;
            }

        }	// while

        // A trailing empty field after a final comma is not added.
        if (tmpStr.length() > 0) list.add(tmpStr);

        int size = list.size();
        String str = "";
        for (i = 0; i < size; i++) {
            str = list.get(i).trim();
            // Only the opening quote is left here; the closing one was dropped in the loop.
            str = str.replaceFirst("\"", "");
            str = str.replace("\"\"", "\"");
            if (str.length() <= 0) str = null;
            list.set(i, str);
        }

        return list;
    }

    private static String getChar(String text, int pos) {
        if (pos <= text.length())
            return String.valueOf(text.charAt(pos - 1));

        return "";
    }	// getChar

    private static boolean isLastChar(String text, int pos) {
        return pos < text.length();
    }

    private static boolean checkDoubleQuote(String text, int pos) {
        return getChar(text, pos + 1).equals("\"");
    }
}
