package ajwcc.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Breaks a text into lines no wider than width in font: at the text's own newlines, and at the
 * spaces where the next word would not fit.
 */
public final class TextWrapper {

   private Vector lines = new Vector();

   public TextWrapper(String text, int width, Font font) {

      Tokenizer paragraphs = new Tokenizer(text,"\n");
      while ( paragraphs.hasMoreTokens() ) {
         Tokenizer words = new Tokenizer(paragraphs.nextToken().trim()," ");
         String line = "";
         while ( words.hasMoreTokens() ) {
            String word = words.nextToken();
            if ( line.length() > 0 && font.stringWidth(line + " " + word) > width ) {
               lines.addElement(line);
               line = word;
            } else line = ( line.length() > 0 ) ? line + " " + word : word;
         }
         lines.addElement(line);
      }

   } //====================================================== END: TextWrapper

   public final Vector getLines() { return lines; } //================== END: getLines

} //========================================================== END: class TextWrapper
