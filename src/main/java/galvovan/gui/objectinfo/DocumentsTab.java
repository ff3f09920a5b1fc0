/*
 * Lists documents from loaded data as labels, each with the document's own icon and title.
 * Releasing the mouse on a label opens that document through Application.open. The tab is not
 * preloaded, so updateInfo receives a list of document headers together with the total result
 * count. The list is rebuilt on every update. Disabling interaction sets a flag that every
 * listener checks, so labels built later also respect it.
 */
package galvovan.gui.objectinfo;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extensions.store.MTDocumentHeader;
import se.pelrabex.mt.tools.URLS;

public class DocumentsTab extends ObjectInfoTab {

    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    /**
     * A flag is used instead of removing listeners, because new listeners are created on each
     * update.
     */
    private boolean userInteractionEnabled = true;

    public DocumentsTab(ObjectInfoModel model) {
        super(OrderedObjectTabType.TabType.Documents, model);
        setLayout(new VerticalLayout());
    }

    @Override
    public boolean isPreLoaded() {
        return false;
    }

    @Override
    public String getTitle() {
        return langBundle.getString("Documents");
    }

    @Override
    public Icon getIcon() {
        return new ImageIcon(URLS.createURL("icon:o16/document_empty.png"));
    }

    @Override
    public void disableUserInteraction() {
        userInteractionEnabled = false;
    }

    @Override
    public boolean updateInfo(Object data, int resultSize) {
        // The old labels and their listeners are dropped, and the list is rebuilt from scratch.
        removeAll();
        List<MTDocumentHeader> documents = (List<MTDocumentHeader>)data;
        for (final MTDocumentHeader document : documents) {
            JLabel label = new JLabel(document.getTitle());
            label.setIcon(new ImageIcon(document.getIcon()));
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (userInteractionEnabled)
                        Application.open(document);
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    if (userInteractionEnabled)
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    if (userInteractionEnabled)
                        setCursor(Cursor.getDefaultCursor());
                }
            });
            add(label);
        }
        // For example, with 10 documents received and a resultSize of 12, a 5-pixel gap and the
        // label from createMoreItemsLabel(10, 12) are appended.
        if (resultSize > documents.size()) {
            add(Box.createVerticalStrut(5));
            add(createMoreItemsLabel(documents.size(), resultSize));
        }
        revalidate();
        // An empty list returns false, so DecoratorTab hides the tab even if a "more items" label
        // was added.
        return !documents.isEmpty();
    }
}
