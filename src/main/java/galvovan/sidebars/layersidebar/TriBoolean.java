/*
 * Three layer visibility states and the cycle a click walks through them: TRUE to TRULSE to FALSE
 * and back to TRUE.
 */
package galvovan.sidebars.layersidebar;

/**
 * Visibility of a layer in the layers sidebar: shown (TRUE), hidden (FALSE), or shown faded
 * (TRULSE).
 */
public enum TriBoolean {

    TRUE,
    FALSE,
    TRULSE;

    /**
     * @return the state a click leads to: shown, then faded, then hidden, then shown again
     */
    public TriBoolean next() {
        switch (this) {
            case TRUE:
                return TRULSE;
            case TRULSE:
                return FALSE;
            // Reached only by FALSE.
            default:
                return TRUE;
        }
    }
}
