/*
 * Receives the four kinds of change SwimlaneSettingsModel fires. Each method gets the changed
 * swimlane with its relations as they were when the event fired.
 */
package se.pelrabex.mt.gui;

import java.util.EventListener;

/**
 * Is told when swimlane types and their relations are added to or removed from the swimlane
 * settings.
 */
public interface SwimlaneSettingsListener extends EventListener {

    void swimlaneAdded(SwimlaneSettingsEvent evt);

    void swimlaneRemoved(SwimlaneSettingsEvent evt);

    void swimlaneRelationAdded(SwimlaneSettingsEvent evt);

    void swimlaneRelationRemoved(SwimlaneSettingsEvent evt);
}
