/*
 * Checks ResourceLoader's static option rules on small entry arrays: isAllowedKey bounds a value
 * by its entry, nextIndex steps a value with wrap-around either way, and selectEntry stores a
 * value and swaps it with the key entry that held it. The last case replaces the shared static
 * tables with four matching slots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The settings table's value ranges, cycling and key-binding swap. */
public class OptionRulesTest {
    private static final int[] SLIDER = {-100, 4, 0, 90};
    private static final int[] LIST = {11, 12};
    private static final int[] KEY = {-102};

    @Test
    public void valuesMustLieInTheirRange() {
        assertTrue(ResourceLoader.isAllowedKey(SLIDER, 3));
        // 3 passes and 4 fails, the same bound at which nextIndex wraps.
        assertFalse(ResourceLoader.isAllowedKey(SLIDER, 4));
        assertFalse(ResourceLoader.isAllowedKey(LIST, -1));
        assertFalse(ResourceLoader.isAllowedKey(null, 0));
        // A key binding takes any key but the right soft key.
        assertTrue(ResourceLoader.isAllowedKey(KEY, '5'));
        assertFalse(ResourceLoader.isAllowedKey(KEY, -7));
    }

    @Test
    public void valuesCycleBothWays() {
        // Stepping forward from 3 wraps to 0, and stepping back (true) from 0 wraps to 3.
        assertEquals(0, ResourceLoader.nextIndex(SLIDER, 3, false));
        assertEquals(3, ResourceLoader.nextIndex(SLIDER, 0, true));
        assertEquals(0, ResourceLoader.nextIndex(LIST, 1, false));
        // A key entry does not cycle: the value comes back unchanged.
        assertEquals('5', ResourceLoader.nextIndex(KEY, '5', false));
    }

    @Test
    public void boundKeysSwapAndOutOfRangeIsRefused() {
        ResourceLoader.entries = new int[][]{LIST, LIST, KEY, KEY};
        ResourceLoader.optionValues = new int[]{0, 0, '4', '6'};
        ResourceLoader.kinds = new byte[4];
        ResourceLoader.renderers = new TextObject[4];
        // Binding option 2 to '6', which option 3 held, gives option 3 the old '4'.
        assertTrue(ResourceLoader.selectEntry(2, '6', 0, false, false));
        assertEquals('6', ResourceLoader.getOption(2));
        assertEquals('4', ResourceLoader.getOption(3));
        // 5 lies outside the two-item list, so the call returns false and stores nothing.
        assertFalse(ResourceLoader.selectEntry(0, 5, 0, false, false));
    }
}
