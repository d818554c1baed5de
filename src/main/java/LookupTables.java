/**
 * Holds sortOrder, a fixed ordering of the indexes 0 to 4, as a shared static table.
 */
public class LookupTables {
   static final int[] sortOrder = new int[]{3, 1, 2, 4, 0};

   static {
      int[] entries = new int[]{65543, 327689, 655368, 196618, 196623, 196624, 196625};
      int[] extraEntries = new int[]{196619, 524300, 196621, 524302};
   }
}
