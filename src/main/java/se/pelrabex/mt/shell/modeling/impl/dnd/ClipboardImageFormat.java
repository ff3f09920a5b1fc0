/*
 * Selects which extra image encoding a clipboard copy renders and attaches.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

public enum ClipboardImageFormat 
{
    VANILLA, FILE, PNG, BITMAP, EMF;
}
