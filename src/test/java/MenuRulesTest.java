import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menu rows: which events ask for a new layout, and how a scrolling row takes focus and paints. */
public class MenuRulesTest {
    /** Rows are laid out and painted with the menu sprites the started game loads. */
    @BeforeClass
    public static void start() {
        Phone.toMainMenu();
    }

    @Test
    public void onlyAChangedRowAsksForANewLayout() {
        Element row = new Element().setAsText(7, 7, 0);
        row.setFlag(128, true);
        row.handleEvent(0, 0, 0);
        assertTrue(row.hasFlags(128));
        // Event 5 changes the texts.
        row.handleEvent(5, 0, 0);
        assertFalse(row.hasFlags(128));
    }

    @Test
    public void aScrollingRowGivesItsChoiceFocusOnlyWithItsOwn() {
        Element[] choices = {new Element().setAsSpace(10), new Element().setAsSpace(10)};
        for (int i = 0; i < choices.length; i++) {
            choices[i].setFlag(131072, true);
        }
        Element row = new Element().setAsGroup(1, choices, 8388608 | 1048576);
        row.layout(100);
        assertFalse(choices[0].hasFlags(262144));
        row.setFocused(true);
        row.layout(100);
        assertTrue(choices[0].hasFlags(262144));
    }

    @Test
    public void aScrollingRowWithNothingToChoosePaints() {
        Element row = new Element().setAsGroup(1, new Element[]{new Element().setAsSpace(10)}, 8388608 | 1048576);
        row.layout(100);
        row.paintContent(Image.createImage(100, 40).getGraphics(), 0, 0, null);
    }
}
