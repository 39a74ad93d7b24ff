/*
 * Reads character formatting from WordprocessingML property beans: a font name from the first
 * rFonts entry, a size in points from the first sz or szCs entry, and a hidden-text flag from a
 * vanish element. The paragraph and run overloads of getFontName both delegate to the CTFonts
 * version, and both getFontSize overloads share object2float for the half-point conversion.
 * Missing data comes back as null for names, -1 for sizes and an empty Optional for vanish, which
 * leaves the fallback to the caller.
 */
package com.lanreren.reader.docxpoi;

import java.math.BigInteger;
import java.util.Locale;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTFonts;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTParaRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

public class FontUtils {
	/**
	 * Namespace URI of the WordprocessingML main schema, used both in the XPath namespace
	 * declaration and for the val attribute name in getVanish.
	 */
	static final String W_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";

    public static String getFontName( CTParaRPr paraRPr) {
        if (paraRPr == null ) return null;
        CTFonts[] array = paraRPr.getRFontsArray();
        if (array== null || array.length == 0) return null;
        CTFonts font = array[0];
        return getFontName(font);
    }

    public static String getFontName( CTRPr rPr) {
        if (rPr == null ) return null;
        CTFonts[] array = rPr.getRFontsArray();
        if (array == null || array.length == 0) return null;
        CTFonts font = array[0];
        return getFontName(font);
    }

    /**
     * An explicit ascii font wins; otherwise only the theme references majorHAnsi and minorHAnsi
     * are mapped to fixed names, and any other theme or no font at all gives null.
     */
    public static String getFontName( CTFonts  font) {
        //first check for font name
        String fontName = font.getAscii();
        if (fontName != null) return fontName;
        // otherwise, check for theme name and return the default value
        if (font.getAsciiTheme() == null) return null;
        String themeid = font.getAsciiTheme().toString();
        if (themeid.equals("majorHAnsi")) return "Cambria";
        if (themeid.equals("minorHAnsi")) return "Calibri";
        return null;
    }


    public static float getFontSize(CTParaRPr pRpr) {
    	if (pRpr == null )  return -1;

    	CTHpsMeasure[] array = pRpr.getSzArray();
        CTHpsMeasure sz = array==null || array.length==0 ? null : array[0];
    	// An sz value that cannot be parsed yields -1 from object2float and so falls through to
    	// the complex-script size instead of being returned.
    	if (sz != null) {
    		float fontSize = object2float(sz.getVal());
    		if (fontSize >= 0) return fontSize;
    	}
        // otherwise search for complex script size
    	array = pRpr.getSzCsArray();
    	if (array==null || array.length==0) return -1;
        CTHpsMeasure szCs = array[0];
    	if (szCs != null) {
	        float fontSize = object2float(szCs.getVal());
	        if (fontSize >= 0) return fontSize;
    	}
        return -1;
    }

    public static final float getFontSize(CTRPr pRpr) {
      	if (pRpr == null )  return -1;

    	CTHpsMeasure[] array = pRpr.getSzArray();
        CTHpsMeasure sz = array==null || array.length==0 ? null : array[0];
    	if (sz != null) {
	        float fontSize = object2float(sz.getVal());
	        if (fontSize >= 0) return fontSize;
		}
        // otherwise search for complex script size
    	array = pRpr.getSzCsArray();
    	if (array==null || array.length==0) return -1;
        CTHpsMeasure szCs = array[0];
    	if (szCs != null) {
        	float fontSize = object2float(szCs.getVal());
        	if (fontSize >= 0) return fontSize;
		}
        return -1;
    }


	/**
	 * Converts a half-point measure to points, for example a value of 24 gives 12.0; a null or
	 * non-numeric value leaves -1.
	 */
	static float object2float(Object val) {
		float value = -1f;
		if (val instanceof BigInteger) {
			BigInteger bi = (BigInteger) val;
			value = bi.floatValue()/2;	// convert half-points to points
		}
		if (val != null) {
			try {
				value = Float.parseFloat(val.toString())/2;	// convert half-points to points
	        } catch (NumberFormatException e) {
				// non-numeric value: keep previous result
			}
		}
		return value;
	}


    static Optional<Boolean> getVanish(CTRPr pRPr) {
        if (pRPr == null) return Optional.empty();
        try (XmlCursor c = pRPr.newCursor()) {
            // The path searches every descendant of the run properties, and only the first match
            // is examined.
            c.selectPath("declare namespace w='"+W_NS+"' .//w:vanish");
            if (!c.toNextSelection()) {
                return Optional.empty();
            }
            String val = c.getAttributeText(new QName(W_NS, "val"));
            if (val == null || val.isEmpty()) {
                return Optional.of(Boolean.TRUE); // element present w/o val => explicitly "vanish" = true
            }
            return Optional.of(parseOnOff(val)); // parse boolean (accepts <w:vanish w:val="0/false/off"/>, etc.)
        }
    }

    /**
     * Only true, 1 and on, in any letter case and with surrounding blanks, count as on; every
     * other value, including 0, false and off, gives false.
     */
    private static boolean parseOnOff(String v) {
        String s = v.trim().toLowerCase(Locale.ROOT);
        return s.equals("true") || s.equals("1") || s.equals("on");
    }

}
