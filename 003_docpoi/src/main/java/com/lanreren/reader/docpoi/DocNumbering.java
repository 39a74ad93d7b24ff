/*
 * Turns a Word list definition into heading labels. The constructor reads a format code and a
 * start value for each of 9 list levels. For every level it builds 99 consecutive labels, in
 * Arabic, Roman, letter, ordinal, hexadecimal or zero-padded form. toString then looks up one
 * label per level and joins them with dots.
 */
package com.lanreren.reader.docpoi;

import com.lanreren.reader.common.implement.headingstrategy.HeadingNumbering;

import java.util.function.Function;

public class DocNumbering implements HeadingNumbering {
	/**
	 * Indexed [level][counter]. Counter 0 holds the label for the level's start value, so counters
	 * must stay within 0..98.
	 */
	private String[][] values = new String[9][99];

	/**
	 * Bijective base 26, built by recursion on the higher digits: 0 gives "a", 25 gives "z", 26
	 * gives 26/26-1=0 then 'a', so "aa", and 27 gives "ab". A negative input ends the recursion
	 * with "".
	 */
	private String seqLowerLetter(int pIntSeq) {
		return pIntSeq < 0 ? "" 
				: seqLowerLetter(pIntSeq / 26 - 1) + (char) ('a' + (pIntSeq % 26));
	}

	private String seqUpperLetter(int pIntSeq) {
		return pIntSeq < 0 ? "" 
				: seqUpperLetter((pIntSeq / 26) - 1) + (char) ('A' + (pIntSeq % 26));
	}

	/**
	 * The teens take "th" whatever their last digit: 112 gives 112%100=12, so "112th", while 22
	 * takes suffixes[2] and gives "22nd".
	 */
	public String seqOrdinal(int pIntSeq) {
		String[] suffixes = new String[] { "th", "st", "nd", "rd", "th", "th",
				"th", "th", "th", "th", };
		switch (pIntSeq % 100) {
		case 11:
		case 12:
		case 13:
			break;
		default:
			return pIntSeq + suffixes[pIntSeq % 10];
		}
		return pIntSeq + "th";
	}

	private String seqLowerRoman(int pIntSeq) {
		return seqUpperRoman(pIntSeq).toLowerCase();
	}

	/**
	 * Values outside 1..3999 come back as plain decimal. Otherwise the loops subtract greedily,
	 * largest first: 1994 gives M, then CM for 994, XC for 94 and IV for 4, so "MCMXCIV".
	 */
	private String seqUpperRoman(int pIntSeq) {
		if (pIntSeq < 1 || pIntSeq > 3999) {
			return Integer.toString(pIntSeq);
		}
		String s = "";
		while (pIntSeq >= 1000) {
			s += "M";
			pIntSeq -= 1000;
		}
		while (pIntSeq >= 900) {
			s += "CM";
			pIntSeq -= 900;
		}
		while (pIntSeq >= 500) {
			s += "D";
			pIntSeq -= 500;
		}
		while (pIntSeq >= 400) {
			s += "CD";
			pIntSeq -= 400;
		}
		while (pIntSeq >= 100) {
			s += "C";
			pIntSeq -= 100;
		}
		while (pIntSeq >= 90) {
			s += "XC";
			pIntSeq -= 90;
		}
		while (pIntSeq >= 50) {
			s += "L";
			pIntSeq -= 50;
		}
		while (pIntSeq >= 40) {
			s += "XL";
			pIntSeq -= 40;
		}
		while (pIntSeq >= 10) {
			s += "X";
			pIntSeq -= 10;
		}
		while (pIntSeq >= 9) {
			s += "IX";
			pIntSeq -= 9;
		}
		while (pIntSeq >= 5) {
			s += "V";
			pIntSeq -= 5;
		}
		while (pIntSeq >= 4) {
			s += "IV";
			pIntSeq -= 4;
		}
		while (pIntSeq >= 1) {
			s += "I";
			pIntSeq -= 1;
		}
		return s;
	}
	
	/**
	 * Create the numbering system encapsulation from the list level rules.
	 * @param pGetNumberFormat Number format of each level
	 * @param pGetStartAt Start value of each level
	 */
	public DocNumbering(Function<Character, Integer> pGetNumberFormat, Function<Character, Integer> pGetStartAt) {
		// The level is a char because both lookup functions take a Character.
		for (char i = 0; i < 9; i++) {
			int numberFormat = pGetNumberFormat.apply(i);
			int startAt = pGetStartAt.apply(i);
			switch(numberFormat) {
			case 0:
				for (int v = 0; v < values[i].length; v++) // Arabic
					values[i][v] = Integer.toString(startAt + v);
				break;
			case 1: // UC Roman
				for (int v = 0; v < values[i].length; v++) 
					values[i][v] = seqUpperRoman(startAt + v); 
				break;
			case 2: // LC Roman
				for (int v = 0; v < values[i].length; v++) 
					values[i][v] = seqLowerRoman(startAt + v);
				break;
			case 3: // UC Letter
				// Letters are zero-based in seqUpperLetter, so the value is shifted by one: a
				// start of 1 makes counter 0 read "A".
				for (int v = 0; v < values[i].length; v++) 
					values[i][v] = seqUpperLetter(startAt - 1 + v);
				break;
			case 4: // LC Letter
				for (int v = 0; v < values[i].length; v++) 
					values[i][v] = seqLowerLetter(startAt - 1 + v);
				break;
			case 5: // Ordinal
				for (int v = 0; v < values[i].length; v++) 
					values[i][v] = seqOrdinal(startAt + v);
				break;
			case 8: // Hexadecimal
				for (int v = 0; v < values[i].length; v++) 
					values[i][v] = Integer.toHexString(startAt + v);
				break;
			case 9: // Zero-padded, 3 digits
				for (int v = 0; v < values[i].length; v++) 
					values[i][v] = String.format("%03d", startAt + v);
				break;
			case 10: // Zero-padded, 4 digits
				for (int v = 0; v < values[i].length; v++) 
					values[i][v] = String.format("%04d", startAt + v);
				break;
			case 11: // Zero-padded, 5 digits
				for (int v = 0; v < values[i].length; v++) 
					values[i][v] = String.format("%05d", startAt + v);
				break;				
			// Any other code, including 6 and 7, ignores startAt and numbers from 1.
			default:
				for (int v = 0; v < values[i].length; v++) 
					values[i][v] = Integer.toString(1 + v);
				break;
			}
			
		}
	}

	public boolean parse(CharSequence pChapterAsString, int[] pOutLevels) {
		throw new UnsupportedOperationException();
	}

	public String toString(int[] pNumbers) {
		StringBuilder num = new StringBuilder();
		// Levels are read until a -1 entry, so pNumbers must hold -1 at or before index 9. For
		// example, {0, 2, -1} on Arabic levels starting at 1 gives "1.3".
		for (int level = 0; pNumbers[level] != -1; level++) {
			if (num.length() > 0)
				num.append('.');
			num.append(values[level][pNumbers[level]]);
		}
		return num.toString();
	}

	/**
	 * Returns 0 for every level, which matches counter 0 being the start value in values.
	 */
	public int getStartNumbering(int pLevel) {
		return 0;
	}

}
