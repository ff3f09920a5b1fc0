/*
 * Lets the user drag a document out of a document service's JTree, both as a local Java object and
 * as its name in text. When a drag starts, createTransferable looks at the tree's selection. A
 * selected document is wrapped in a DocumentTransferable together with the service name given at
 * construction; a folder or an empty selection starts no drag. The flavor uses the JVM-local
 * object MIME type, so within this Java process the receiver gets the very Document instance. The
 * handler never accepts drops.
 */
package galvovan.sidebars.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import se.pelrabex.extensions.documentservice.Document;
import se.pelrabex.extensions.documentservice.exception.DocumentServiceException;

/**
 * Drags a document out of a document service's tree (for example onto a symbol of a model): the
 * document goes as {@link #DOCUMENT_FLAVOR}, together with the name of its service, and its name
 * as text. Folders are not dragged.
 */
public class DocumentExtensionTransferHandler extends TransferHandler {

    /**
     * The flavor of a dragged {@link Document}; the data is the document itself.
     */
    public static final DataFlavor DOCUMENT_FLAVOR = createDocumentFlavor();

    private final JTree tree;
    private final String serviceName;

    /**
     * @param tree        the tree of the service
     * @param serviceName the name of the service the documents come from
     * @param icon        shown under the mouse while dragging; null for none
     */
    public DocumentExtensionTransferHandler(JTree tree, String serviceName, Icon icon) {
        this.tree = tree;
        this.serviceName = serviceName;
        // BufferedImage refuses a width or height of zero, so an icon with no size gets no drag
        // image instead of throwing.
        if (icon != null && icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
            BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            // Paints the icon once into the ARGB image at the origin; the tree is passed only as
            // the component the icon may consult while painting.
            icon.paintIcon(tree, image.getGraphics(), 0, 0);
            setDragImage(image);
        }
    }

    private static DataFlavor createDocumentFlavor() {
        try {
            // The class named in the MIME type is resolved through the class loader that loaded
            // Document.
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=" + Document.class.getName(),
                    "Document", Document.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            // If Document cannot be resolved, the class fails to initialize with this exception,
            // and no handler can be created.
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only copying is offered, so the document stays in the tree after the drop.
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        TreePath path = tree.getSelectionPath();
        if (path == null || !(path.getLastPathComponent() instanceof Document)) {
            // Returning null makes the TransferHandler start no drag, whether a folder or nothing
            // is selected.
            return null;
        }
        return new DocumentTransferable((Document) path.getLastPathComponent(), serviceName);
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // The tree only gives documents away.
        return false;
    }

    /**
     * One dragged document of a document service.
     */
    public static class DocumentTransferable implements Transferable {

        private final Document document;
        private final String serviceName;

        public DocumentTransferable(Document document, String serviceName) {
            this.document = document;
            this.serviceName = serviceName;
        }

        /**
         * @return the name of the service the document comes from
         */
        public String getServiceName() {
            return serviceName;
        }

        @Override
        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[]{DOCUMENT_FLAVOR, DataFlavor.stringFlavor};
        }

        @Override
        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return DOCUMENT_FLAVOR.equals(flavor) || DataFlavor.stringFlavor.equals(flavor);
        }

        @Override
        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (DOCUMENT_FLAVOR.equals(flavor)) {
                // The document object taken from the tree itself, not a copy.
                return document;
            }
            if (DataFlavor.stringFlavor.equals(flavor)) {
                try {
                    return document.getName();
                } catch (DocumentServiceException ex) {
                    Logger.getLogger(DocumentExtensionTransferHandler.class.getName()).log(Level.SEVERE, null, ex);
                    // When the name cannot be read, the text flavor yields an empty string instead
                    // of failing the drop.
                    return "";
                }
            }
            // Any other flavor is refused, as the Transferable contract requires.
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
