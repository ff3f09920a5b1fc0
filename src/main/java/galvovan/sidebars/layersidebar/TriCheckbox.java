/*
 * A check box that shows one of three icons for its TriBoolean state and moves to the next state
 * on each click. Every state change goes through setState, which calls updateIcons, so all of the
 * button's icon slots always show the current state.
 */
package galvovan.sidebars.layersidebar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JCheckBox;

/**
 * A check box with three states, each drawn with its own icon; a click moves it to the next state
 * (see {@link TriBoolean#next()}).
 */
public class TriCheckbox extends JCheckBox {

    private final Icon trueIcon;
    private final Icon falseIcon;
    private final Icon trulseIcon;
    /**
     * Starts at TRUE and is never null, as setState maps null to TRUE.
     */
    private TriBoolean state = TriBoolean.TRUE;

    /**
     * @param trueIcon   drawn for {@link TriBoolean#TRUE}
     * @param falseIcon  drawn for {@link TriBoolean#FALSE}
     * @param trulseIcon drawn for {@link TriBoolean#TRULSE}
     */
    public TriCheckbox(Icon trueIcon, Icon falseIcon, Icon trulseIcon) {
        this.trueIcon = trueIcon;
        this.falseIcon = falseIcon;
        this.trulseIcon = trulseIcon;
        // Only the icon is drawn: no background, focus ring or border.
        setOpaque(false);
        setFocusPainted(false);
        setBorderPainted(false);
        setHorizontalAlignment(CENTER);
        // Must run after the icon fields are set, since getIcon reads them.
        updateIcons();
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setState(state.next());
            }
        });
    }

    public TriBoolean getState() {
        return state;
    }

    public void setState(TriBoolean state) {
        this.state = state == null ? TriBoolean.TRUE : state;
        updateIcons();
    }

    /**
     * @return the icon drawn for the given state
     */
    public Icon getIcon(TriBoolean forState) {
        // forState must not be null: a switch on a null enum throws NullPointerException.
        switch (forState) {
            case FALSE:
                return falseIcon;
            case TRULSE:
                return trulseIcon;
            default:
                return trueIcon;
        }
    }

    private void updateIcons() {
        Icon icon = getIcon(state);
        // The look and feel's selected and pressed icons would hide the state icon.
        setIcon(icon);
        setSelectedIcon(icon);
        setPressedIcon(icon);
        setRolloverIcon(icon);
        setRolloverSelectedIcon(icon);
        // The selected flag is true for both TRUE and TRULSE, so it tells whether the layer is
        // shown at all, plain or faded.
        setSelected(state != TriBoolean.FALSE);
        repaint();
    }
}
