package ajwcc.util;

import java.util.Random;

/**
 * Random numbers for CLDC, whose Random may lack nextInt(n).
 */
public final class Randomizer {

   private Random random = new Random();

   // A number from 0 to n - 1
   public final int nextInt(int n) { return (random.nextInt() >>> 1) % n; } //==== END: nextInt

} //=========================================================== END: class Randomizer
