/*
 * The workflow states of a model, each holding one icon file name. Both icon getters return that
 * same name, and the size is chosen by the o16 or o24 prefix the caller puts before it.
 */
package se.pelrabex.extensions.store;

/**
 * The workflow state of a model: where it stands on its way from draft to approval, maintenance
 * and archive. Each state names the icon it is shown with, in a small and a large size.
 */
public enum WorkflowState {

    DRAFT("workflow_draft.png"),
    NEW("workflow_new.png"),
    UNDER_APPROVAL("workflow_under_approval.png"),
    UNDER_REVISION("workflow_under_revision.png"),
    APPROVED("workflow_approved.png"),
    EDITABLE("workflow_editable.png"),
    ARCHIVED("workflow_archived.png");

    /**
     * Set once by the constructor from the constant's argument, and never changed.
     */
    private final String iconName;

    private WorkflowState(String iconName) {
        this.iconName = iconName;
    }

    /**
     * @return the file name of the 16 pixel icon of this state, to be put after an
     * {@code icon:o16/} prefix
     */
    public String getSmallIconName() {
        return iconName;
    }

    /**
     * @return the file name of the 24 pixel icon of this state, to be put after an
     * {@code icon:o24/} prefix
     */
    public String getLargeIconName() {
        return iconName;
    }
}
