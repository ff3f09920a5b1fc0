/*
 * Maps each editor and shell command to a fixed key-pressed stroke, built once when the enum
 * loads, and finds the command for an incoming stroke. The menu modifier comes from the nested
 * Mask holder, so it is computed before any constant is built. Lookup compares only the key code
 * and the modifier bits against every constant in declaration order. Strokes that differ only in
 * modifiers, such as Menu+C and Menu+Shift+C, are separate shortcuts.
 */
package se.pelrabex.mt;

import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * The program's keyboard shortcuts, each with its key stroke: those of the modeling editor, which
 * its controller handles, and those of the shell's actions. The menu key is Ctrl, or Command on a
 * Mac.
 */
public enum KeyboardShortcut {

    // Editing
    SELECT_ALL(KeyEvent.VK_A, Mask.MENU),
    COPY(KeyEvent.VK_C, Mask.MENU),
    COPY_SPECIAL(KeyEvent.VK_C, Mask.MENU | Mask.SHIFT),
    CUT(KeyEvent.VK_X, Mask.MENU),
    PASTE(KeyEvent.VK_V, Mask.MENU),
    PASTE_AS_COPY(KeyEvent.VK_V, Mask.MENU | Mask.SHIFT),
    DELETE(KeyEvent.VK_DELETE, 0),
    UNDO(KeyEvent.VK_Z, Mask.MENU),
    REDO(KeyEvent.VK_Y, Mask.MENU),
    PROPERTIES(KeyEvent.VK_ENTER, Mask.ALT),
    EDIT_LABEL(KeyEvent.VK_F2, 0),
    ESC(KeyEvent.VK_ESCAPE, 0),
    FREEZE(KeyEvent.VK_F, Mask.MENU | Mask.SHIFT),
    SWITCH_SYMBOL(KeyEvent.VK_T, Mask.MENU),
    RELATION_TOOL(KeyEvent.VK_R, Mask.MENU),
    FOLLOW_BREAKDOWN(KeyEvent.VK_B, Mask.MENU),
    OBJECT_FILL(KeyEvent.VK_I, Mask.MENU | Mask.ALT),
    CLEAR_CONTROL_POINTS(KeyEvent.VK_X, Mask.MENU | Mask.ALT),
    EDGE_LABEL_ROTATION(KeyEvent.VK_O, Mask.MENU | Mask.ALT),
    CENTER_ALIGN_LABEL(KeyEvent.VK_E, Mask.MENU),
    NEXT_TAB(KeyEvent.VK_TAB, 0),
    PREV_TAB(KeyEvent.VK_TAB, Mask.SHIFT),

    // View
    USE_GRID(KeyEvent.VK_G, Mask.MENU),
    SNAP_TO_GRID(KeyEvent.VK_G, Mask.MENU | Mask.SHIFT),
    REFRESH_VIEW(KeyEvent.VK_F5, 0),
    ZOOM_RESET(KeyEvent.VK_0, Mask.MENU),
    ZOOM_IN(KeyEvent.VK_PLUS, Mask.MENU),
    /**
     * A second stroke for zooming in, Menu+=, next to Menu+plus; it is matched like any other
     * constant.
     */
    ZOOM_IN_ALT(KeyEvent.VK_EQUALS, Mask.MENU),
    ZOOM_OUT(KeyEvent.VK_MINUS, Mask.MENU),
    TOGGLE_QUICKDRAW(KeyEvent.VK_Q, Mask.MENU | Mask.SHIFT),
    GO_TO_LEFT_EDGE(KeyEvent.VK_LEFT, Mask.MENU),
    GO_TO_RIGHT_EDGE(KeyEvent.VK_RIGHT, Mask.MENU),
    GO_TO_TOP_EDGE(KeyEvent.VK_UP, Mask.MENU),
    GO_TO_BOTTOM_EDGE(KeyEvent.VK_DOWN, Mask.MENU),

    // Moving and selecting with the arrow keys
    MOVE_UP(KeyEvent.VK_UP, 0),
    MOVE_DOWN(KeyEvent.VK_DOWN, 0),
    MOVE_LEFT(KeyEvent.VK_LEFT, 0),
    MOVE_RIGHT(KeyEvent.VK_RIGHT, 0),
    MOVE_UP_SMALL(KeyEvent.VK_UP, Mask.SHIFT),
    MOVE_DOWN_SMALL(KeyEvent.VK_DOWN, Mask.SHIFT),
    MOVE_LEFT_SMALL(KeyEvent.VK_LEFT, Mask.SHIFT),
    MOVE_RIGHT_SMALL(KeyEvent.VK_RIGHT, Mask.SHIFT),
    SELECT_UP(KeyEvent.VK_UP, Mask.ALT),
    SELECT_DOWN(KeyEvent.VK_DOWN, Mask.ALT),
    SELECT_LEFT(KeyEvent.VK_LEFT, Mask.ALT),
    SELECT_RIGHT(KeyEvent.VK_RIGHT, Mask.ALT),

    // Aligning and adjusting the selection
    ALIGN(KeyEvent.VK_A, Mask.MENU | Mask.SHIFT),
    JUSTIFY(KeyEvent.VK_J, Mask.MENU | Mask.ALT),
    ADJUST_SIZE(KeyEvent.VK_S, Mask.MENU | Mask.ALT),
    ADJUST_HEIGHT(KeyEvent.VK_H, Mask.MENU | Mask.ALT),
    ADJUST_WIDTH(KeyEvent.VK_W, Mask.MENU | Mask.ALT),
    ADJUST_FONT(KeyEvent.VK_F, Mask.MENU | Mask.ALT),
    ADJUST_COLOR(KeyEvent.VK_C, Mask.MENU | Mask.ALT),
    ADJUST_LABEL_BOUNDS(KeyEvent.VK_B, Mask.MENU | Mask.ALT),
    ADJUST_LEFT(KeyEvent.VK_L, Mask.MENU | Mask.ALT),
    ADJUST_RIGHT(KeyEvent.VK_R, Mask.MENU | Mask.ALT),
    ADJUST_TOP(KeyEvent.VK_T, Mask.MENU | Mask.ALT),
    ADJUST_BOTTOM(KeyEvent.VK_D, Mask.MENU | Mask.ALT),
    SPACE(KeyEvent.VK_SPACE, Mask.MENU),
    SPACE_SIMPLE(KeyEvent.VK_SPACE, Mask.MENU | Mask.SHIFT),

    // Shell actions
    NEW_MODEL(KeyEvent.VK_N, Mask.MENU),
    OPEN_MODEL(KeyEvent.VK_O, Mask.MENU),
    CLOSE_TAB(KeyEvent.VK_W, Mask.MENU),
    PRINT(KeyEvent.VK_P, Mask.MENU),
    SAVE_TO_IMAGE(KeyEvent.VK_S, Mask.MENU | Mask.SHIFT),
    PUBLISH(KeyEvent.VK_U, Mask.MENU),
    DOC_MANAGER(KeyEvent.VK_D, Mask.MENU),
    IMPORT(KeyEvent.VK_I, Mask.MENU | Mask.SHIFT),
    EXPORT(KeyEvent.VK_E, Mask.MENU | Mask.SHIFT),
    OBJECT_BROWSER(KeyEvent.VK_F, Mask.MENU),
    PERMISSION_SETTINGS(KeyEvent.VK_P, Mask.MENU | Mask.SHIFT),
    TOGGLE_NAVIGATOR(KeyEvent.VK_N, Mask.MENU | Mask.SHIFT);

    /**
     * Built once per constant and shared by every caller of getKeyStroke.
     */
    private final KeyStroke keyStroke;

    KeyboardShortcut(int keyCode, int modifiers) {
        // The two-int factory gives a stroke that fires on key press, not on release.
        this.keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
    }

    /**
     * The key stroke that triggers this shortcut (on key press).
     */
    public KeyStroke getKeyStroke() {
        return keyStroke;
    }

    /**
     * The shortcut that the key stroke triggers, or null when it triggers none. Only the key and
     * its modifiers count, so the stroke of a key event matches.
     */
    public static KeyboardShortcut getShortcut(KeyStroke ks) {
        // Typed strokes carry a character rather than a key code, so they are rejected before the
        // loop; null also gives null.
        if (ks == null || ks.getKeyEventType() == KeyEvent.KEY_TYPED) {
            return null;
        }
        // The first constant in declaration order whose code and modifiers both match wins.
        // Modifiers must be equal, not just include the shortcut's bits: Menu+Shift+G finds
        // SNAP_TO_GRID, never USE_GRID.
        for (KeyboardShortcut sc : values()) {
            if (sc.keyStroke.getKeyCode() == ks.getKeyCode()
                    && sc.keyStroke.getModifiers() == ks.getModifiers()) {
                return sc;
            }
        }
        return null;
    }

    /**
     * Modifier masks; the menu key depends on the platform.
     */
    private static final class Mask {

        /**
         * SHIFT and ALT are fixed library masks; only MENU needs work at runtime.
         */
        static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;
        static final int ALT = InputEvent.ALT_DOWN_MASK;
        /**
         * The enum's constructors read MENU while they build the constants. A computed static
         * field in the enum itself could not be read there, so it sits in this holder, which is
         * initialised on first use.
         */
        static final int MENU = menuMask();

        private static int menuMask() {
            // The toolkit call throws HeadlessException without a display, so it is skipped when
            // headless. The catch covers the case where it throws anyway.
            if (!GraphicsEnvironment.isHeadless()) {
                try {
                    return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
                } catch (HeadlessException ex) {
                    // fall through to the platform's usual key
                }
            }
            // Fallback from the OS name, lower-cased: "Mac OS X" starts with "mac" and gives Meta,
            // "Windows 10" gives Ctrl. A missing property reads as "" and gives Ctrl.
            return System.getProperty("os.name", "").toLowerCase().startsWith("mac")
                    ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
        }
    }
}
