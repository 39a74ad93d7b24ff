package com.lanreren.reader.sourcecode;

import java.io.IOException;
import java.io.Reader;

/**
 * Lexicon analyzer.
 * Read the senzence by sentence.
 *
 * 0 - Start
 * 1 - End., 2 - Comment to the end of lone, 3 - EoL, 4 - Text
 *
 */
public final class TokenReader {
    /** Token type. */
    enum TYPE {
        /** Start. */
        START, 
        /** End. */
        END, 
        /** Single comment. */
        COMMENT,
        /** End of the lone. */
        EOL, 
        /** Text .*/
        TEXT
    }
    /** End of the line. */
    final static String EOL = "\r\n";
    /** Start of the block comment. */
    protected String tagStart;
    /** End of the block comment. */
    protected String tagEnd;
    /** Line comment. */
    protected String tagUntilEol;
    /** Second line comment. */
    protected String tagUntilEol2;
    /** The flag is on, if the current token is inside the comment. */
    protected boolean inBlockComment;
    /** Next token to write. */
    private TYPE nextToken;
    /** Next token to write. */
    private Object nextTokenText;
    /** Last parsed token. */
    private StringBuffer text = new StringBuffer();
    /** Case sensitive mode. */
    private boolean caseOn;


    
    /**
     * Constructor.
     * 
     * @param pTags The case mode, block start, block end, line comment and optional second line comment.
     */
    TokenReader(String[] pTags) {
        super();

        // Any value other than CASE_ON selects case-insensitive matching.
        caseOn = pTags[0].equals(TokenFactory.CASE_ON);
        tagStart = pTags[1];
        tagEnd = pTags[2];
        tagUntilEol = pTags[3];
        // A four-element entry has no second line comment. The empty string disables it, since
        // every check needs a tag length of at least 1.
        tagUntilEol2 = pTags.length > 4 ? pTags[4] : "";
        inBlockComment = false;

        // Tags are limited to 4 characters because read tries longer matches only up to that
        // length.
        assert tagStart == null || tagStart.length() <= 4;
        assert tagEnd == null || tagEnd.length() <= 4;
        assert tagUntilEol == null || tagUntilEol.length() <= 4;
        assert tagUntilEol2 == null || tagUntilEol2.length() <= 4;
    }

    /**
     * Read the last token as string.
     * 
     * @return The last readed token as string.
     */
    String getLastToken() {
        // Valid only until the next read call, which clears the buffer first.
        return text.toString();
    }

    /**
     * Method for reading next token - From next token sending int type state.
     */
	// CHECKSTYLE:OFF
    @SuppressWarnings({"UnnecessaryHashCodeOrToString", "RequireThis", "ImplicitMagicNumber",
            "MethodWithMultipleReturnPoints", "ObjectAllocationInLoop", "UseOfConcreteClass"})
    TYPE read(Reader pReader) throws IOException {
		// CHECKSTYLE:ON
        // 0. delete the text
        //noinspection MagicCharacter
        text.setLength(0);

        // 1.0 Is some next token waiting
        if (nextToken != null) {
            // A token split off by readForLen is returned before any more input is read. Its block
            // state is applied only now, because readForLen left inBlockComment unchanged when it
            // deferred the tag.
            text.append(nextTokenText);
            @SuppressWarnings("UnnecessaryLocalVariable")
            TYPE lResult = nextToken;
            nextToken = null;
            nextTokenText = null;

            if (lResult == TYPE.END) {
                inBlockComment = false;
            } else if (lResult == TYPE.START) {
                inBlockComment = true;
            }
            return lResult;
        }

        // 1.2 Read the next token
        int lCharCode = pReader.read();
        // End of stream; callers stop on null.
        if (lCharCode == -1)
            return null;

        text.append((char) lCharCode);

        // A lone LF ends the line at once, while CR needs the next character to decide.
        if (lCharCode == '\n')
            return TYPE.EOL;
        else if (tagStart.length() == 1 && compare(tagStart.charAt(0), lCharCode) && !inBlockComment) {
            // Single-character start tags count only outside a block, so one character can serve
            // as both start and end.
            inBlockComment = true;
            return TYPE.START;
        } else if (tagEnd.length() == 1 && compare(tagEnd.charAt(0), lCharCode) && inBlockComment) {
            inBlockComment = false;
            return TYPE.END;
        } else if (tagUntilEol.length() == 1 && compare(tagUntilEol.charAt(0), lCharCode)) {
            // Single-character line comment tags such as # match regardless of block state.
            return TYPE.COMMENT;
        } else if (tagUntilEol2.length() == 1 && compare(tagUntilEol2.charAt(0), lCharCode)) {
            return TYPE.COMMENT;
        } else if (lCharCode == '\r' ||

                (tagEnd.length() >= 1 && compare(tagEnd.charAt(0), lCharCode)) ||
                (tagStart.length() >= 1 && compare(tagStart.charAt(0), lCharCode)) ||
                (tagUntilEol.length() >= 1 && compare(tagUntilEol.charAt(0), lCharCode)) ||
                (tagUntilEol2.length() >= 1 && compare(tagUntilEol2.charAt(0), lCharCode)) ) {
            // Possible start of a longer tag or EoL - read next characters
        } else
            return TYPE.TEXT;

        // 2.0 Read next characters
        //noinspection MagicNumber
        TYPE lResult = readForLen(pReader, 2);
        // readForLen reads one more character per call, trying lengths 2, 3 and 4, so the shortest
        // matching tag wins. Null means the characters so far could still begin a longer tag.
        if (lResult != null)
            return lResult;

        //noinspection MagicNumber
        lResult = readForLen(pReader, 3);
        if (lResult != null)
            return lResult;

        //noinspection MagicNumber
        lResult = readForLen(pReader, 4);
        if (lResult != null)
            return lResult;

        // Four characters with no match are plain text; for XML, <!-! matches no tag and comes
        // back here as TEXT.
        return TYPE.TEXT;
    }

    /**
     * Compare chars with or without case sensitive.
     * 
     * @param pChar1 The first char to comapre.
     * @param pChar2 The second char to comapre.
     * 
     * @return The chars ar equals in lower/upper case senzitive mode.
     */
    @SuppressWarnings({"RequireThis", "BooleanVariableAlwaysInvertedCondition",
            "BooleanMethodIsAlwaysInverted"})
    private boolean compare(char pChar1, int pChar2) {
        // Callers pass a value already checked against -1, so the cast keeps the character.
        char c2 = (char) pChar2;
        if (!caseOn)
            // Compare char with upper or lower case
            return Character.toLowerCase(pChar1) == Character.toLowerCase(c2);
        else
            return pChar1 == c2;
    }

    /**
     * Reads one more character and tests the text for an EoL or a tag of the given length.
     */
    @SuppressWarnings({"RequireThis", "ObjectAllocationInLoop"}) //
    protected TYPE readForLen(Reader pReader, int pLen) throws IOException {
        // At end of stream the characters held so far are returned as TEXT, and the next read then
        // returns null.
        int lCharCode = pReader.read();
        if (lCharCode == -1)
            return TYPE.TEXT;
        text.append((char) lCharCode);

        // 1 Compare for LF
        if (lCharCode == '\n' && !text.toString().endsWith(EOL)) {
            // LF alone - send the text before it first
            nextToken = TYPE.EOL;
            // LF without CR: the text before it is returned first, and the LF is queued as EOL.
            nextTokenText = "\n";
            text.setLength(text.length() - 1);
            return TYPE.TEXT;
        }
        // EoL in two length
        else if (text.length() >= EOL.length() && EOL.equals(text.substring(text.length() - EOL.length())))
            if (text.length() > EOL.length()) {
                // Text before EoL - send the text first
                nextToken = TYPE.EOL;
                // CRLF after other characters, e.g. * followed by CR LF in Java: * is returned as
                // TEXT and CRLF is queued as EOL.
                nextTokenText = EOL;
                // Delete EoL in buffer
                text.setLength(text.length() - EOL.length());
                return TYPE.TEXT;
            } else
                return TYPE.EOL;
        // 2 Compare for tag end
        else if (inBlockComment && tagEnd.length() > 0 && text.length() >= tagEnd.length() &&
                compare(tagEnd, text.substring(text.length() - tagEnd.length())))
            if (text.length() > tagEnd.length()) {
                // Add the end token
                nextToken = TYPE.END;
                // inBlockComment stays true until read hands out the queued END.
                nextTokenText = tagEnd;
                // Delete the tag in buffer
                text.setLength(text.length() - tagEnd.length());
                return TYPE.TEXT;
            } else {
                // The tag is the whole token, so the state changes now.
                inBlockComment = false;
                return TYPE.END;
            }
        // 3 Compare for tag start
        else if (!inBlockComment && tagStart.length() > 0 && text.length() >= tagStart.length() &&
                compare(tagStart, text.substring(text.length() - tagStart.length())))
            if (text.length() > tagStart.length()) {
                // Add the start token
                nextToken = TYPE.START;
                nextTokenText = tagStart;
                // Delete
                text.setLength(text.length() - tagStart.length());
                return TYPE.TEXT;
            } else {
                // The tag is the whole token, so the block starts now.
                inBlockComment = true;
                return TYPE.START;
            }
        else if (tagUntilEol.length() > 0 && text.length() >= tagUntilEol.length() &&
                compare(tagUntilEol, text.substring(text.length() - tagUntilEol.length())))
            if (text.length() > tagUntilEol.length()) {
                // Add the comment token
                nextToken = TYPE.COMMENT;
                // Line comments change no block state.
                nextTokenText = tagUntilEol;
                // Delete
                text.setLength(text.length() - tagUntilEol.length());
                return TYPE.TEXT;
            } else
                return TYPE.COMMENT;
        else if (tagUntilEol2.length() > 0 && text.length() >= tagUntilEol2.length() &&
                compare(tagUntilEol2, text.substring(text.length() - tagUntilEol2.length())))
            if (text.length() > tagUntilEol2.length()) {
                // Add the comment token
                nextToken = TYPE.COMMENT;
                nextTokenText = tagUntilEol2;
                // Delete
                text.setLength(text.length() - tagUntilEol2.length());
                return TYPE.TEXT;
            } else
                return TYPE.COMMENT;
        // The character can't be part of an EoL or a tag
        if (//
                EOL.indexOf(lCharCode) == -1 && 
                // End tag 
                tagEnd.indexOf(lCharCode) == -1 && tagStart.indexOf(lCharCode) == -1
                // Line comment 
                && indexOf(tagUntilEol, lCharCode) == -1 &&
                indexOf(tagUntilEol2, lCharCode) == -1) {
            // A character that occurs in no tag and is neither CR nor LF cannot continue a tag, so
            // everything read is TEXT.
            return TYPE.TEXT;
        }

        // Still a possible tag prefix, so read tries one more character.
        return null;

    }

    /**
     * Compare tag and string by case sensitive settings.
     */
    @SuppressWarnings({"RequireThis", "BooleanVariableAlwaysInvertedCondition",
            "BooleanMethodIsAlwaysInverted"})
    private boolean compare(String pStr1, String pStr2) {
        // With case off, REM and rem compare equal.
        if (!caseOn)
            return pStr1.compareToIgnoreCase(pStr2) == 0;
        else
            return pStr1.compareTo(pStr2) == 0;
    }

    /**
     * Index of the char in the string by case sensitive settings.
     */
    @SuppressWarnings({"ImplicitNumericConversion", "RequireThis"})
    private int indexOf(String pString, int pCharCode) {
        if (!caseOn)
            // Compare char with upper or lower case
            return pString.toLowerCase().indexOf(Character.toLowerCase(pCharCode));
        else
            return pString.indexOf(pCharCode);
    }

}
