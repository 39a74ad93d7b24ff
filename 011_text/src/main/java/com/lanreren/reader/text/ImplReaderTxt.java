package com.lanreren.reader.text;

import com.lanreren.reader.common.implement.position.AbstractPosition;
import com.lanreren.reader.common.implement.position.LinePosition;
import com.lanreren.reader.common.pluginapi.CircularBuffer;
import com.lanreren.reader.common.pluginapi.TextReaderDefaultConnector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Stringreader to handle .txt like files. Jumps to a new Line when reading a \r\n or a \n.
 */
public final class ImplReaderTxt
  implements TextReaderDefaultConnector {
  /**
   * Marks an empty lookahead slot; -2 cannot clash with read()'s -1 end of stream or any char
   * value.
   */
  private static final int NO_CHARACTER = -2;
  private int lineCounter = 1;
  private Reader bufferReader;
  private int nextCharacter = NO_CHARACTER;
  private boolean nextIsNewLine = true;

  @Override
  public void open ( File pFilePath ) throws IOException {
    // Detect charset
    final String lDetectedCharset = UniversalDetector.detectCharset( pFilePath );
    final Charset lCharset = lDetectedCharset == null ? StandardCharsets.UTF_8 : Charset.forName( lDetectedCharset );

    bufferReader = new InputStreamReader( new FileInputStream( pFilePath ) , lCharset );

    nextCharacter = NO_CHARACTER; // clear buffer
  }

  @Override
  public void readSomething ( CircularBuffer pBuffer ) throws IOException {
    assert hasMore( );
    // Line terminators only move the position, so keep looping; return after appending exactly one
    // character, or at end of stream.
    while ( hasMore( ) ) {
      // take the buffered character and clear the buffer
      int lChar = nextCharacter;
      nextCharacter = NO_CHARACTER;

      if ( lChar == '\r' ) {
        if ( !hasMore( ) ) {
          // no more characters and do not set new line because a directly following \n will not be in the next line
          pBuffer.append( (char) lChar , false , nextIsNewLine , false );
          nextIsNewLine = false;
          return;
        }
        // set character after \r in lFollowingChar
        int lFollowingChar = nextCharacter;
        nextCharacter = NO_CHARACTER;
        if ( lFollowingChar == '\n' ) {
          // Windows line terminator (\r\n)
          // the next sign begins a new line.
          nextIsNewLine = true;
          // the next Character is the first character in a new line
          pBuffer.setPosition( new LinePosition( ++lineCounter ) );
        } else {
          // Append \r character
          pBuffer.append( (char) lChar , false , nextIsNewLine , false );
          nextIsNewLine = false;
          // Set next character in lineReader
          nextCharacter = lFollowingChar;
        }
      } else if ( lChar == '\n' ) {
        // Unix line terminator (\n)
        // the next sign begins a new line.
        nextIsNewLine = true;
        // the next Character is the first character in a new line
        pBuffer.setPosition( new LinePosition( ++lineCounter ) );
      } else {
        // Append normal character
        pBuffer.append( (char) lChar , false , nextIsNewLine , false );
        nextIsNewLine = false;
        return;
      }
    }
  }

  @Override
  public void closeFile ( File pFilePath ) throws IOException {
    if ( bufferReader != null ) {
      bufferReader.close( );
    }
    lineCounter = 1;
    bufferReader = null;
    nextCharacter = NO_CHARACTER;
    nextIsNewLine = true;
  }

  @Override
  public boolean hasMore ( ) throws IOException {
    if ( nextCharacter == NO_CHARACTER ) {
      // Reads at most one character ahead and needs open() first, since bufferReader is null until
      // then.
      nextCharacter = bufferReader.read( );
    }
    return nextCharacter != -1;
  }

  @Override
  public TextReaderDefaultConnector prototype ( ) {
    return new ImplReaderTxt( );
  }

  @Override
  public String[] getExtensions ( ) {
    return new String[] { "txt" , "csv" , "md" };
  }

  @Override
  public AbstractPosition getInitialPosition ( ) {
    return new LinePosition( lineCounter );
  }
}
