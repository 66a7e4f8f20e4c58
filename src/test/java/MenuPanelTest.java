/*
 * Tests MenuPanel's selection rules on bare menus. Keys 3 and 4 move to the previous and next
 * item, key 5 confirms and any other key returns 0. The selection is 1-based and starts at 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The cursor rules every menu rests on.
 */
public class MenuPanelTest {

    private static MenuPanel menu(int count) {
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = "项" + i;
        }
        MenuPanel m = new MenuPanel("菜单", items, null, 0);
        // Keys 3, 4, 5 and 6 are bound so that the raw numbers can be passed straight to
        // handleKey.
        m.setKeys(3, 4, 5, 6);
        return m;
    }

    @Test
    public void cursorWrapsAtBothEnds() {
        MenuPanel m = menu(3);
        // Previous from item 1 wraps around to item 3, and moving returns 0.
        assertEquals(0, m.handleKey(3));
        assertEquals(3, m.selected);
        assertEquals(0, m.handleKey(4));
        assertEquals(1, m.selected);
        // From item 1 after the wrap, two nexts reach item 3.
        m.handleKey(4);
        m.handleKey(4);
        assertEquals(3, m.selected);
    }

    @Test
    public void confirmReturnsTheOneBasedItemAndOtherKeysNothing() {
        MenuPanel m = menu(3);
        m.handleKey(4);
        assertEquals(2, m.handleKey(5));
        assertEquals(0, m.handleKey(6));
        assertEquals(0, m.handleKey(1024));
        assertEquals(2, m.selected);
    }

    @Test
    public void emptyListNeverReturnsAnItem() {
        MenuPanel m = menu(0);
        // With no items, next leaves the selection at 1 and confirm returns 0.
        assertEquals(0, m.handleKey(4));
        assertEquals(0, m.handleKey(5));
        assertEquals(1, m.selected);
    }
}
