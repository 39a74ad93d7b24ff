/* Stand-in for the Lanreren host API (the host application is not in this repository and no registry serves it). */
package com.lanreren.reader.common.implement.headingstrategy;

import java.util.Arrays;

/** The number of a heading, e.g. 1.2.3, counted level by level. */
public class HeadingNumber {

    private static final int LEVELS = 10;

    /** Decimal numbering: 1.2.3 */
    private static final HeadingNumbering DECIMAL = new HeadingNumbering() {
        @Override
        public String toString(int[] pNumbers) {
            StringBuilder lText = new StringBuilder();
            for (int lLevel = 0; pNumbers[lLevel] != -1; lLevel++) {
                lText.append(lLevel > 0 ? "." : "").append(pNumbers[lLevel]);
            }
            return lText.toString();
        }

        @Override
        public int getStartNumbering(int pLevel) {
            return 1;
        }
    };

    private final HeadingNumbering numbering;
    private final int[] numbers = new int[LEVELS + 1];

    public HeadingNumber() {
        this(DECIMAL);
    }

    public HeadingNumber(HeadingNumbering pNumbering) {
        numbering = pNumbering;
        Arrays.fill(numbers, -1);
    }

    public HeadingNumber(HeadingNumber pOther) {
        numbering = pOther.numbering;
        System.arraycopy(pOther.numbers, 0, numbers, 0, numbers.length);
    }

    /** Word numbering: number format (decimal, upperRoman, lowerLetter, ...), level text (%1.%2.) and start of each level. */
    public HeadingNumber(String[] pNumFmt, String[] pLvlText, int[] pStart) {
        this(new HeadingNumbering() {
            @Override
            public String toString(int[] pNumbers) {
                int lLast = 0;
                while (pNumbers[lLast + 1] != -1) {
                    lLast++;
                }
                String lText = pLvlText[lLast] == null ? DECIMAL.toString(pNumbers) : pLvlText[lLast];
                for (int lLevel = 0; lLevel <= lLast; lLevel++) {
                    lText = lText.replace("%" + (lLevel + 1), format(pNumFmt[lLevel], pNumbers[lLevel]));
                }
                return lText;
            }

            @Override
            public int getStartNumbering(int pLevel) {
                return pStart[pLevel];
            }
        });
    }

    private static String format(String pFormat, int pNumber) {
        return switch (pFormat == null ? "decimal" : pFormat) {
            case "upperRoman" -> roman(pNumber);
            case "lowerRoman" -> roman(pNumber).toLowerCase();
            case "upperLetter" -> letter(pNumber);
            case "lowerLetter" -> letter(pNumber).toLowerCase();
            default -> Integer.toString(pNumber);
        };
    }

    private static String roman(int pNumber) {
        int[] lValues = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
        String[] lDigits = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
        StringBuilder lText = new StringBuilder();
        for (int i = 0; i < lValues.length; i++) {
            for (; pNumber >= lValues[i]; pNumber -= lValues[i]) {
                lText.append(lDigits[i]);
            }
        }
        return lText.toString();
    }

    private static String letter(int pNumber) {
        return pNumber <= 0 ? "" : letter((pNumber - 1) / 26) + (char) ('A' + (pNumber - 1) % 26);
    }

    /** Counts a heading of that level: its counter starts or goes up by one, deeper levels restart. */
    public void increment(int pLevel) {
        for (int lLevel = 0; lLevel < pLevel; lLevel++) {
            if (numbers[lLevel] == -1) {
                numbers[lLevel] = numbering.getStartNumbering(lLevel);
            }
        }
        numbers[pLevel] = numbers[pLevel] == -1 ? numbering.getStartNumbering(pLevel) : numbers[pLevel] + 1;
        Arrays.fill(numbers, pLevel + 1, numbers.length, -1);
    }

    @Override
    public String toString() {
        return numbers[0] == -1 ? "" : numbering.toString(numbers);
    }
}
