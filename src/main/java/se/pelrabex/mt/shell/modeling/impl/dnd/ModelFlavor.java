/*
 * Defines a DataFlavor with the JVM-local object MIME type for java.util.List, so data offered in
 * it can only be read within this same JVM.
 */
package se.pelrabex.mt.shell.modeling.impl.dnd;

import java.awt.datatransfer.DataFlavor;

/**
 * The clipboard form of copied vertices and edges of a model: a list of them that only this
 * program, in the same run, can read.
 */
public class ModelFlavor extends DataFlavor {

    private static final long serialVersionUID = 1L;

    public ModelFlavor() {
        super(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", "Model selection");
    }
}
