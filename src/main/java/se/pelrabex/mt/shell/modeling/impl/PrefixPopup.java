/*
 * Lets the user choose a new prefix for a model in a popup with a text field and a status icon. A
 * document filter admits only word characters, hyphens and dots and calls idChanged after each
 * edit. idChanged marks the input invalid and, after half a second without edits, checks in the
 * background that the text is non-blank and not already a prefix in the current workspace. Only a
 * result that still matches the field enables confirmation; confirming or hiding then saves the
 * prefix in the background.
 */
package se.pelrabex.mt.shell.modeling.impl;

import galvovan.language.Babel;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTModel;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.mt.ui.dialog.UIPopup;

/**
 * Popup for changing the prefix of a model.
 */
public class PrefixPopup extends UIPopup {

	private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    /**
     * Matches any number of letters, digits, underscores, hyphens and dots, including none.
     */
    private final Pattern ID_PATTERN = Pattern.compile("[\\w-\\.]*");
    private final MTStore store;
    private final MTModelHeader model;
    /**
     * Pending debounce timer, replaced on each edit so only the latest text is checked.
     */
    private Timer timer;
    /**
     * Result of the latest finished check; reset to false on every edit.
     */
    private boolean idOk;

    private DocumentFilter idFilter = new DocumentFilter() {

        public void insertString(
                DocumentFilter.FilterBypass fb,
                int offset, String string, AttributeSet attr)
                throws BadLocationException {
            if (ID_PATTERN.matcher(string).matches()) {
                super.insertString(fb, offset, string, attr);
                idChanged();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }

        public void replace(
                DocumentFilter.FilterBypass fb,
                int offset, int length, String text, AttributeSet attrs)
                throws BadLocationException {
            // A null text is a plain deletion and passes.
            if (text != null && !ID_PATTERN.matcher(text).matches()) {
                Toolkit.getDefaultToolkit().beep();
            } else {
                super.replace(fb, offset, length, text, attrs);
                idChanged();
            }
        }

        public void remove(DocumentFilter.FilterBypass fb, int offset,
                int length)
                throws BadLocationException {
            super.remove(fb, offset, length);
            idChanged();
        }
    };
    
    /**
     * Creates new form PrefixPopup
     */
    public PrefixPopup(Window parent, MTModelHeader model, String initialValue) {
    	super(true, false);
    	this.store = ExtensionFramework.getStore();
    	this.model = model;
        initComponents();        
        // initComponents must come first because setIdOk sets the icon label; the input stays
        // invalid until the check of the initial text, started by setText through the filter,
        // completes.
        setIdOk(false);
        ((PlainDocument) tfId.getDocument()).setDocumentFilter(idFilter);
        tfId.setText(initialValue);
    }
    
    /**
     * Returns true if the id is valid for storing to the prefix.
     */
    protected boolean isInputValid() {
    	return idOk;
    }
    
    /**
     * Hiding also saves, so a valid prefix is stored even without confirming.
     */
    protected void onHide() {
    	save();
    }
    
    @Override
	protected void onConfirm() {
        save();				
    }
	
	protected void onCancel() {
	}
	
	/**
	 * Example: typing a then b within 500 ms stops the first timer, so only ab is looked up. The
	 * lookup runs off the event thread, and done accepts it only if the field still holds the
	 * checked text, so a late answer for older text cannot validate newer input. A failed lookup
	 * is rethrown as a RuntimeException.
	 */
	private void idChanged() {        
        setIdOk(false);
        if (timer != null) {
            timer.stop();
        }
        final String s = tfId.getText();
        timer = new Timer(500, new ActionListener() {

            @SuppressWarnings("unchecked")
            public void actionPerformed(ActionEvent e) {
                timer.stop();
                timer = null;
                new SwingWorker<Boolean, Void>() {

                    @Override
                    protected Boolean doInBackground() throws Exception {
                        return !s.trim().isEmpty() && store.getCurrentWorkspace().findModelByPrefix(s) == null;
                    }

                    @Override
                    protected void done() {
                        try {
                            if (get() && s.equals(tfId.getText())) {
                                setIdOk(true);
                            }                            
                        } catch (Exception ex) {
                            throw new RuntimeException(ex);
                        }
                    }
                }.execute();
            }
        });
        timer.start();
    }

    /**
     * Keeps the flag, the check or forbidden icon and the confirm button in step.
     */
    private void setIdOk(boolean ok) {
    	idOk = ok;
        try {
            lblIcon.setIcon(new ImageIcon(new URL(ok ? "icon:o16/check.png" : "icon:o16/sign_forbidden.png")));
            setConfirmButtonEnabled(ok);
        } catch (MalformedURLException e) {
        }

    }

    /**
     * Does nothing unless the last check passed. The trimmed text becomes the prefix, an empty one
     * clearing it. If the reference ID still equals the UUID and no model uses the new ID as
     * reference ID, that ID becomes the reference ID too; the model is then saved.
     */
    private void save() {
    	if (idOk) {
			final String id = tfId.getText().trim(); 
			new SwingWorker<Void, Void>() {
	
				@Override
				protected Void doInBackground() throws Exception {
					MTModel m = model.expand();
			        m.setPrefix(id.isEmpty() ? null : id);
			        if (m.getUUID().equals(m.getReferenceID()) && store.getCurrentWorkspace().findModelByReferenceID(id) == null) {
			        	m.setReferenceID(id);
			        }
			        m.save();
					return null;
				}        		
			}.execute();
    	}
        

    }

    

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        jLabel1 = new JLabel();
        tfId = new JTextField();
        lblIcon = new JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabel1.setText(langBundle.getString("PrefixPopup.selectId"));

        lblIcon.setText(" ");

        // Label on top, then the text field, 250 wide by preference and growing, and a 19-pixel
        // icon in one baseline-aligned row.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(tfId, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblIcon, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(tfId, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblIcon))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel1;
    private JLabel lblIcon;
    private JTextField tfId;
    // End of variables declaration//GEN-END:variables
}
