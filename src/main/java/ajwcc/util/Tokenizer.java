package ajwcc.util;

/**
 * Splits a string at any of the delimiter characters, skipping empty tokens, as CLDC has no
 * StringTokenizer.
 */
public final class Tokenizer {

   private String text;
   private String delimiters;
   private int position = 0;

   public Tokenizer(String text, String delimiters) {
      this.text = text;
      this.delimiters = delimiters;
   } //======================================================== END: Tokenizer

   public final boolean hasMoreTokens() {

      while ( position < text.length() && delimiters.indexOf(text.charAt(position)) >= 0 ) position++;
      return position < text.length();

   } //==================================================== END: hasMoreTokens

   public final String nextToken() {

      if ( ! hasMoreTokens() ) throw new RuntimeException("no more tokens");
      int start = position;
      while ( position < text.length() && delimiters.indexOf(text.charAt(position)) < 0 ) position++;
      return text.substring(start,position);

   } //======================================================== END: nextToken

} //============================================================ END: class Tokenizer
