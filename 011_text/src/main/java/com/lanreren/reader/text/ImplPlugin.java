package com.lanreren.reader.text;

import com.lanreren.reader.common.pluginapi.TextReaderDefault;
import com.lanreren.util.plugin.PluginInterface;

/**
 * A textreader that handles .txt like files line by line.
 */
public final class ImplPlugin
  extends TextReaderDefault
  implements PluginInterface {

  public ImplPlugin ( ) {
    // Wraps the line-based txt connector in the shared default text reader.
    super( new ImplReaderTxt( ) , 0x3fff );
  }
}
