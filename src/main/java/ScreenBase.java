/**
 * Base type holding a shared static array of five ints, inherited by subclasses.
 */
public class ScreenBase {
	
	static final int[] order = new int[] { 
		3, 1, 2, 4, 0
	};
	
}
