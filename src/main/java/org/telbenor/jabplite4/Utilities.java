package org.telbenor.jabplite4;

import static java.lang.Math.abs;
import static java.lang.Math.min;

/**
 * Amounts are whole ints in minor units (2 decimals for money, 5 for rates); these helpers convert
 * them to and from display strings.
 */
public class Utilities {



    // The integer version of the number
    // Display with or without decimals
    // Use comma or decimal as number separator
    // Include thousands separator or not
    static String numberToString(int num, boolean excludeDecimals, boolean reverseDecimals, boolean includeThousandsSeparator)
    {
        return decimalToString(num, excludeDecimals, reverseDecimals, includeThousandsSeparator, 2);
    }

    /**
     * Values with more than 2 decimals are rounded half away from zero to 2; for example with 4
     * decimals 123456 becomes (123456+50)/100 = 1235, shown as 12.35, and -123456 becomes
     * (-123456-50)/100 = -1235. decimals must be at least 3 here, or pow gets a negative power.
     */
    static String numberToString(int num, boolean excludeDecimals, boolean reverseDecimals, boolean includeThousandsSeparator, int decimals)
    {
        if (decimals == 2)
            return decimalToString(num, excludeDecimals, reverseDecimals, includeThousandsSeparator, 2);
        else
        {
            int roundingFactor = pow(10, decimals - 3) * (num < 0 ? -5 : 5);
            int number = (num + roundingFactor) / pow(10, decimals - 2);
            return decimalToString(number, excludeDecimals, reverseDecimals, includeThousandsSeparator, 2);
        }
    }

    static String holdingToString(int num, boolean reverseDecimals, boolean includeThousandsSeparator)
    {
        return decimalToString(num, false, reverseDecimals, includeThousandsSeparator, 0);
    }

    /**
     * Rounds a holding stored with extra decimals to a whole number, half away from zero; with 3
     * decimals 2500 becomes (2500+500)/1000 = 3, and -2600 becomes (-2600-500)/1000 = -3.
     */
    static String holdingToString(int num, boolean reverseDecimals, boolean includeThousandsSeparator, int decimals)
    {
        if (decimals == 0)
            return decimalToString(num, false, reverseDecimals, includeThousandsSeparator, 0);
        else
        {
            int roundingFactor = pow(10, decimals - 1) * (num < 0 ? -5 : 5);
            int number = (num + roundingFactor) / pow(10, decimals);
            return decimalToString(number, false, reverseDecimals, includeThousandsSeparator, 0);
        }
    }

    static String rateToString(int num, boolean excludeDecimals, boolean reverseDecimals)
    {
        return decimalToString(num, excludeDecimals, reverseDecimals, false, 5);
    }

    /**
     * The value is scaled by 10^decimals, so 12345 with 2 decimals is 123.45. The sign is handled
     * apart from the digits.
     */
    static String decimalToString(int num, boolean excludeDecimals, boolean reverseDecimals, boolean includeThousandsSeparator, int decimals)
    {
        if (excludeDecimals)
            return "" + num;

        String numString;
        String decimal = ".";
        String separator = ",";

        if (reverseDecimals)
        {
            decimal = ",";
            separator = ".";
        }

        numString = "" + abs(num);

        // Padding to decimals+1 digits keeps a leading zero, so 5 shows as 0.05.
        if (decimals > 0) {
            // Add leading zeros if necessary
            while (numString.length() < decimals + 1)
                numString = "0" + numString;

            // Insert decimal point
            numString = numString.substring(0, numString.length() - decimals) + decimal + numString.substring(numString.length() - decimals);
        }

        // Add separators if required
        if (includeThousandsSeparator)
        {
            // At most two group separators are inserted, so values of a billion or more show no
            // further separators.
            if (abs(num) > pow(10, decimals + 3) - 1)
                numString = numString.substring(0, numString.length() - decimals - ((decimals > 0) ? 1 : 0) - 3)
                        + separator + numString.substring(numString.length() - decimals - ((decimals > 0) ? 1 : 0) - 3, numString.length());

            if (abs(num) > pow(10, decimals + 6) - 1)
                numString = numString.substring(0, numString.length() - decimals - ((decimals > 0) ? 1 : 0) - 7)
                        + separator + numString.substring(numString.length() - decimals - ((decimals > 0) ? 1 : 0) - 7, numString.length());
        }

        // Add negative sign if necessary
        if (num < 0)
            numString = "-" + numString;

        return numString;
    }

    /**
     * Evaluates a chain of additions and subtractions such as "10.50+2-1" into minor units: 1150.
     * The running total is a long and is cut to int only at the end.
     */
    static int expressionToNumber(String s, boolean reverseDecimals)
    {
        long term;
        // A leading "+" is added if missing so every term starts with a sign.
        s = ((s.startsWith("+") || s.startsWith("-")) ? s : "+" + s);
        long n= 0;
        String temp, s2;
        boolean more = true;

        while (more)
        {
            more = s.startsWith("+");
            s2 = s.substring(1);

            // Find the next occurrence of + or -
            // Find the next either + or -
            int nextPlus = s2.indexOf("+") + 1;
            int nextMinus = s2.indexOf("-") + 1;
            int termEnd = s.length();
            if (nextPlus >= 1)
                termEnd = min(termEnd, nextPlus);
            if (nextMinus >= 1)
                termEnd = min(termEnd, nextMinus);

            // Terms that cannot be read become 0, the fallback given to stringToNumber.
            temp = new String(s.substring(1, termEnd));
            // Convert to number
            term = stringToNumber(temp, 0, false, reverseDecimals);
            if (more)
                n = n + term;
            else
                n = n - term;

            if (termEnd < s.length())
            {
                s = s.substring(termEnd);
                more = true;
            }
            else
                more = false;
        }

        return (int)n;
    }

    static int holdingToNumber(String s, int defaultValue)
    {
        int value;

        try
        {
            // Text that is not an integer keeps the previous value defaultValue.
            value = Integer.valueOf(s).intValue();
        }
        catch (NumberFormatException e)
        {
            value = defaultValue;
        }

        return value;
    }

    static int stringToNumber(String s, int defaultValue, boolean includeDecimals, boolean reverseDecimals)
    {
        return stringToDecimal(s, defaultValue, includeDecimals, reverseDecimals, 2);
    }

    static int stringToRate(String s, int defaultValue, boolean includeDecimals, boolean reverseDecimals)
    {
        return stringToDecimal(s, defaultValue, includeDecimals, reverseDecimals, 5);
    }

    /**
     * Parses text into an int scaled by 10^decimals; any unreadable text returns defaultValue. When
     * includeDecimals is true the text is read as a plain integer.
     */
    static int stringToDecimal(String s, int defaultValue, boolean includeDecimals, boolean reverseDecimals, int decimals)
    {
        // Take the input and convert into a properly formatted number in
        // generic format using "." as the decimal separator and no thousand separator.

        int value, decimalPos;
        String temp;

        // If decimals can be excluded then we can return the integer value
        if (includeDecimals)
        {
            try
            {
                value = Integer.valueOf(s).intValue();
                return value;
            }
            catch (NumberFormatException e)
            {
                return defaultValue;
            }
        }

        String decimal = ".";
        String separator = ",";

        if (reverseDecimals)
        {
            decimal = ",";
            separator = ".";
        }

        // Eliminate the separator
        s = eliminateThousandSeparator(s, separator);

        // Add decimals if missing
        decimalPos = s.indexOf(decimal);
        if (decimalPos < 0)
        {
            s = s + decimal;
            decimalPos = s.indexOf(decimal);
        }
        // Padding with zeros allows at most 5 decimals; further digits typed are cut off, not
        // rounded.
        s = s + "00000";

        decimalPos = decimalPos + decimals + 1;
        temp = s.substring(0, decimalPos);

        try
        {
            // Extract decimal part and decimals
            int wholePart;
            // An empty whole part, as in ".5", counts as zero.
            if (decimalPos - decimals - 1 > 0)
                wholePart = Integer.valueOf(temp.substring(0, decimalPos - decimals - 1)).intValue() * pow(10, decimals);
            else
                wholePart = 0;

            int fractionPart;
            if (decimals <= 0)
                fractionPart = 0;
            else
                fractionPart = Integer.valueOf(temp.substring(decimalPos - (decimals + 1) + 1, decimalPos)).intValue();

            // Consider the sign
            boolean negative = temp.substring(0, 1).equals("-") ? true : false;
            // The sign is read from the whole part and applied to the fraction, so "-1.50" gives
            // -100 - 50 = -150.
            if (negative)
            {
                value = wholePart - fractionPart;
                return value;
            }
            else
            {
                value = wholePart + fractionPart;
                return value;
            }
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    // Calculate the foreign amount from the home amount and parity
    static int homeToForeign(int homeAmount, int parity)
    {
        // parity is the foreign value of one home unit scaled by 10^5; the long product avoids
        // overflow. The result truncates toward zero.
        return (int)(((long)homeAmount * parity) / 100000);
    }

    // Calculate the home amount from the foreign amount and parity
    static int foreignToHome(int foreignAmount, int parity)
    {
        // A parity of zero throws ArithmeticException.
        return (int)(((long)foreignAmount * 100000) / parity);
    }

    // Function to return a date, in days from Jan 1st 1970,
    // from a long value in milliseconds
    static long longToDays(long dateL)
    {
        // Add one hour, then convert to days
        return (dateL + 3600000) / 86400000;
    }

    static String eliminateThousandSeparator(String s, String separator)
    {
        int num;

        while ((num = s.indexOf(separator)) >= 0)
        {
            s = s.substring(0, num) + s.substring(num + 1);
        }

        return s;
    }

    static String androidColorToString(int col)
    {
        // Android colours are ARGB ints; adding 0x1000000 assumes the alpha byte is 0xFF so it
        // carries to zero, leaving plain RGB.
        return (colorToString(col + 0x1000000));
    }

    static String colorToString(int col)
    {
        // Color is a 3 byte number
        // The format is Red, Green, Blue as such from most to least significant

        // Convert to 3 comma delimited numbers
        int red = col / 0x10000;
        int  colNew = col - red * 0x10000;
        int green = colNew / 0x100;
        int blue = colNew - green * 0x100;

        return red + "," + green + "," + blue;
    }

    static int androidStringToColor(String s)
    {
        // Inverse of androidColorToString
        return (stringToColor(s) - 0x1000000);
    }

    /**
     * Missing delimiters, a trailing comma or non-numeric parts give 0. Components are not
     * range-checked.
     */
    static int stringToColor(String s)
    {
        // Convert a string version of a colour to an integer
        // Format is 3 comma delimited numbers:
        // as red, green blue from big to little endian
        // Extract sub-strings up to comma delimiters
        int index1 = s.indexOf(",");
        int index2 = s.substring(index1 + 1).indexOf(",");

        if (index1 > 0 && index2 > 0)
        {
            index2 = index2 + index1 + 1;

            // Avoid error if last character is a delimiter
            if (index2 == s.length() - 1)
            {
                return 0;
            }

            int col;
            try {
                int red = Integer.parseInt(s.substring(0, index1));
                int green = Integer.parseInt(s.substring(index1 + 1, index2));
                int blue = Integer.parseInt(s.substring(index2 + 1));
                col = red * 0x10000 + green * 0x100 + blue;
            }
            catch (NumberFormatException e){
                return 0;
            }

            return col;
        }
        else
            return 0;
    }

    /**
     * Only powers of 0 or more give meaningful results: a negative power returns num1, and large
     * results overflow int silently.
     */
    static int pow(int num1, int power)
    {
        if (power == 0)
            return 1;
        if (power == 1)
            return num1;

        int num2 = num1;

        for (int i = 2; i <= power; i++)
            num2 = num2 * num1;

        return num2;
    }

}
