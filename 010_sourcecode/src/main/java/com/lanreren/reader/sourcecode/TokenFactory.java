package com.lanreren.reader.sourcecode;

import java.util.HashMap;

/**
 * The Factory for the settings of a {@link TokenReader}
 * 
 * The constructor fills the map of the token settings for each supported file extension.
 */
public final class TokenFactory {

    /** Word sensitive settings */
    final static String CASE_ON = "caseon";
    /** Word sensitive settings. */
    final static String CASE_OFF = "caseoff";
    /** Matrix of the case mode, token type start, end, line comment and second line comment. */
    private HashMap<String, String[]> matrix;

    /**
     * Constructor of the {@link TokenFactory}
     */
    @SuppressWarnings("MethodWithTooManyBranches")
    TokenFactory() {
        super();
        // Each value is {case mode, block start, block end, line comment, optional second line
        // comment}. An empty string means the language has no such tag. Tags longer than 4
        // characters are not recognised by TokenReader.
        matrix = new HashMap<String, String[]>();

        matrix.put("cpp", new String[]{CASE_ON, "/*", "*/", "//"}); //$NON-NLS-1$ 
        matrix.put("hpp", new String[]{CASE_ON, "/*", "*/", "//"}); //$NON-NLS-1$ 
        matrix.put("c", new String[]{CASE_ON, "/*", "*/", "//"}); //$NON-NLS-1$ 
        matrix.put("h", new String[]{CASE_ON, "/*", "*/", "//"}); //$NON-NLS-1$ 
        matrix.put("inc", new String[]{CASE_ON, "/*", "*/", "//"}); //$NON-NLS-1$ 
        matrix.put("java", new String[]{CASE_ON, "/*", "*/", "//"});//$NON-NLS-1$ 
        matrix.put("cs", new String[]{CASE_ON, "/*", "*/", "//"}); //$NON-NLS-1$ 
        matrix.put("js", new String[]{CASE_ON, "/*", "*/", "//"});//$NON-NLS-1$ 
        // XML has no line comment, so index 3 is empty.
        matrix.put("xml", new String[]{CASE_ON, "<!--", "-->", ""});//$NON-NLS-1$ 

        // The same tag opens and closes a docstring; TokenReader tells them apart by whether it is
        // already inside a block.
        matrix.put("py", new String[]{CASE_ON, "\"\"\"", "\"\"\"", "#"}); //$NON-NLS-1$
        matrix.put("pyw", new String[]{CASE_ON, "\"\"\"", "\"\"\"", "#"}); //$NON-NLS-1$

        // Case-insensitive, so REM and Rem also match; @rem is the second line comment, and the
        // block tags are empty.
        matrix.put("bat", new String[]{CASE_OFF, "", "", "rem", "@rem"}); //$NON-NLS-1$

        matrix.put("sh", new String[]{CASE_ON, "", "", "#"});//$NON-NLS-1$

        matrix.put("kt", new String[]{CASE_ON, "/*", "*/", "//"});//$NON-NLS-1$
        matrix.put("groovy", new String[]{CASE_ON, "/*", "*/", "//"});//$NON-NLS-1$
        matrix.put("gvy", new String[]{CASE_ON, "/*", "*/", "//"});//$NON-NLS-1$
        matrix.put("gy", new String[]{CASE_ON, "/*", "*/", "//"});//$NON-NLS-1$
        matrix.put("gsh", new String[]{CASE_ON, "/*", "*/", "//"});//$NON-NLS-1$

        matrix.put("php", new String[]{CASE_ON, "/*", "*/", "//", "#"});//$NON-NLS-1$

        matrix.put("ts", new String[]{CASE_ON, "/*", "*/", "//"});//$NON-NLS-1$

        matrix.put("yaml", new String[]{CASE_ON, "", "", "#"}); //$NON-NLS-1$
        matrix.put("yml", new String[]{CASE_ON, "", "", "#"}); //$NON-NLS-1$

        matrix.put("mm", new String[]{CASE_ON, "/*", "*/", "//"});//$NON-NLS-1$
        matrix.put("m", new String[]{CASE_ON, "/*", "*/", "//"});//$NON-NLS-1$

        matrix.put("asp", new String[]{CASE_OFF, "", "", "'", "rem"}); //$NON-NLS-1$

        matrix.put("swift", new String[]{CASE_ON, "/*", "*/", "//"}); //$NON-NLS-1$
        matrix.put("qml", new String[]{CASE_OFF, "/*", "*/", "//"}); //$NON-NLS-1$

    }

    /**
     * Returns the {@link TokenReader} settings for the source extension.
     * 
     * @param pSourceExtension The extension of the source file
     * @return The settings or null
     */
    String[] get(String pSourceExtension) {
        // Lookup ignores case and a leading dot, so .JAVA and java give the same settings; unknown
        // extensions give null.
        String lCleaned = pSourceExtension.toLowerCase();
        if (lCleaned.startsWith("."))
            lCleaned = lCleaned.substring(1);
        return matrix.get(lCleaned);
    }

    /**
     * Read all configured extensions.
     */
    String[] getExtensions() {
        // Keys come out in HashMap order, which is unspecified, and without a leading dot.
        String[] lArray = new String[matrix.size()];
        return matrix.keySet().toArray(lArray);
    }

}
