/*
 * Builds a split view for one draft: the left side shows the draft, and the right side shows a
 * form whose combos are filled step by step by background workers. The constructor starts the
 * chain by loading repositories. Choosing a repository fills the workspaces and connects, and
 * choosing a workspace connects again. Each connection fills the maintainer and reviewer lists and
 * turns the import button on. The shared DraftImporter keeps that connection between calls, so
 * each reconnect disposes it first. The filling flag stops model swaps from counting as the user's
 * choices.
 */
package se.pelrabex.mt.workflow;

import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.MTWorkspaceHeader;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.tools.URLS;

/**
 * Shows one draft (its picture, who sent it when, and the message sent with it) beside the form
 * that imports it: the repository and workspace it goes to, its title and model type, its
 * maintainer and reviewer. The draft is imported with {@link DraftImporter}, or, where it was not
 * fetched by a code, rejected back to its sender with a message. When either is done the
 * {@code onFinished} callback runs; {@code busy} is told while work runs in the background.
 */
public class DraftView extends JPanel {

    /**
     * Localized texts for labels, buttons and messages, looked up by key; getString throws when a
     * key is missing.
     */
    private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

    private final Draft draft;
    /**
     * Null when the draft was picked from a list. It is handed to the importer and decides whether
     * the reject button shows.
     */
    private final String code;
    private final Runnable onFinished;
    private final Consumer<Boolean> busy;
    /**
     * Keeps the connection to the chosen repository between connect, importDraft, rejectDraft and
     * dispose. Only background workers use it, apart from getAllowedModelTypes while the form is
     * built.
     */
    private final DraftImporter importer = new DraftImporter();
    private final JComboBox<MTRepository> repositoryCombo = new JComboBox<>();
    /**
     * Typed Object because its first entry is a text that stands for the default workspace,
     * followed by workspace headers.
     */
    private final JComboBox<Object> workspaceCombo = new JComboBox<>();
    private final JTextField titleField = new JTextField(24);
    private final JComboBox<ModelType> typeCombo = new JComboBox<>();
    /**
     * Its first entry is a text meaning no user, and the rest are users of the connected
     * workspace; the reviewer combo gets the same entries.
     */
    private final JComboBox<Object> maintainerCombo = new JComboBox<>();
    private final JComboBox<Object> reviewerCombo = new JComboBox<>();
    private final JButton importButton = new JButton(langBundle.getString("DraftView.import"));
    private final JButton rejectButton = new JButton(langBundle.getString("DraftView.reject"));
    /**
     * Set while the combos are filled by the view, so that is not taken for a choice.
     */
    private boolean filling;

    /**
     * @param draft the draft shown
     * @param code the code the draft was fetched with, or null when it was picked from the list
     * @param onFinished run on the event dispatch thread once the draft was imported or rejected
     * @param busy told true while work runs in the background and false when it ends
     */
    public DraftView(Draft draft, String code, Runnable onFinished, Consumer<Boolean> busy) {
        super(new BorderLayout());
        this.draft = draft;
        this.code = code;
        this.onFinished = onFinished;
        this.busy = busy;
        // Both panels exist before loadRepositories runs, because its worker fills repositoryCombo
        // when it finishes.
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createDraftPanel(), createFormPanel());
        // The draft side gets 60 percent of any extra width when the view is resized, and the form
        // gets the rest.
        split.setResizeWeight(0.6);
        add(split, BorderLayout.CENTER);
        // Only repositories load here; workspaces and users wait until a repository is chosen.
        loadRepositories();
    }

    /**
     * Closes the connection the view opened, in the background, and then runs the callback on the
     * event dispatch thread.
     *
     * @param whenDisposed run once the view has let go of everything
     */
    public void dispose(Runnable whenDisposed) {
        // importer.dispose runs off the event dispatch thread, so the UI keeps responding while
        // the connection closes.
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                importer.dispose();
                return null;
            }

            @Override
            protected void done() {
                // get rethrows a failure from dispose. That failure is only logged, and
                // whenDisposed runs either way.
                try {
                    get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(DraftView.class.getName()).log(Level.SEVERE, null, ex);
                }
                whenDisposed.run();
            }
        }.execute();
    }

    private JComponent createDraftPanel() {
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // The heading uses the draft's own title; the form's title field starts with the same text
        // but can be edited.
        JLabel heading = new JLabel(draft.getTitle());
        heading.setFont(heading.getFont().deriveFont(java.awt.Font.BOLD, 16f));
        // Shows the creation time in the locale's short date and time style, a dash, then the
        // sender's full name, with a user icon before the text.
        JLabel info = new JLabel(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(draft.getCreated())
                + " - " + draft.getUser().getFullName(),
                new ImageIcon(URLS.createURL("icon:o16/user.png")), SwingConstants.LEADING);
        JPanel top = new JPanel(new VerticalLayout(2));
        top.add(heading);
        top.add(info);
        panel.add(top, BorderLayout.NORTH);
        JLabel image = new JLabel(new ImageIcon(draft.getImage()));
        image.setVerticalAlignment(SwingConstants.TOP);
        // The picture sits top-aligned in a scroll pane, so a large image scrolls instead of
        // stretching the panel.
        panel.add(new JScrollPane(image), BorderLayout.CENTER);
        // The message sent with the draft goes under the picture only when the draft has a log
        // entry; otherwise the south area stays empty.
        draft.getLogEntry().ifPresent(entry -> panel.add(new WorkflowMessage(entry), BorderLayout.SOUTH));
        return panel;
    }

    private JComponent createFormPanel() {
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // row is post-incremented, so the six fields take grid rows 0 to 5 and the filler takes
        // row 6.
        int row = 0;
        addRow(form, row++, langBundle.getString("DraftView.repository"), repositoryCombo);
        addRow(form, row++, langBundle.getString("DraftView.workspace"), workspaceCombo);
        addRow(form, row++, langBundle.getString("DraftView.title"), titleField);
        addRow(form, row++, langBundle.getString("DraftView.modelType"), typeCombo);
        addRow(form, row++, langBundle.getString("DraftView.maintainer"), maintainerCombo);
        addRow(form, row++, langBundle.getString("DraftView.reviewer"), reviewerCombo);
        // An empty panel with vertical weight 1 takes all spare height, which keeps the field rows
        // packed at the top.
        GridBagConstraints filler = new GridBagConstraints();
        filler.gridy = row;
        filler.weighty = 1;
        form.add(new JPanel(), filler);

        titleField.setText(draft.getTitle());
        // A draft whose extension is not installed offers no model type, so it can't be imported.
        if (draft.getModelType() != null) {
            // The choices are the types the importer allows for the draft's type, with the draft's
            // own type preselected. Without a model type the combo stays empty and importDraft
            // refuses.
            typeCombo.setModel(new DefaultComboBoxModel<>(
                    importer.getAllowedModelTypes(draft.getModelType()).toArray(new ModelType[0])));
            typeCombo.setSelectedItem(draft.getModelType());
        }
        repositoryCombo.setRenderer(new NameRenderer());
        workspaceCombo.setRenderer(new NameRenderer());
        typeCombo.setRenderer(new NameRenderer());
        maintainerCombo.setRenderer(new NameRenderer());
        reviewerCombo.setRenderer(new NameRenderer());
        // The listeners check filling because replacing a combo's model can fire an action event,
        // and only a real choice should start loading.
        repositoryCombo.addActionListener(e -> {
            if (!filling) {
                repositoryChosen();
            }
        });
        // Choosing another workspace reconnects and reloads the user lists for it.
        workspaceCombo.addActionListener(e -> {
            if (!filling) {
                connect();
            }
        });
        importButton.addActionListener(e -> importDraft());
        rejectButton.addActionListener(e -> rejectDraft());
        // Import stays off until connect has loaded the users of a chosen repository.
        importButton.setEnabled(false);
        // A draft fetched with a code is only imported; rejecting belongs to those who list the
        // drafts.
        rejectButton.setVisible(code == null);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(rejectButton);
        buttons.add(importButton);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(form, BorderLayout.CENTER);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Each row puts the label left-aligned in column 0 and the field in column 1, which takes all
     * extra width and stretches horizontally. One constraints object is reused after gridx,
     * weightx and fill change.
     */
    private static void addRow(JPanel form, int row, String label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(3, 3, 3, 3);
        form.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        form.add(field, c);
    }

    /**
     * Lists the repositories of the server a draft can go to (all but the drafts' own).
     */
    private void loadRepositories() {
        // busy gets true here and false in done, which runs on the event dispatch thread whether
        // the load worked or failed.
        busy.accept(true);
        new SwingWorker<List<MTRepository>, Void>() {
            @Override
            protected List<MTRepository> doInBackground() throws Exception {
                MTStore store = ExtensionFramework.getStore();
                // The lite repository, the drafts' own, is left out and compared by ID; when the
                // server has none, every repository is offered.
                MTRepository lite = store.getServer().findLiteRepository();
                List<MTRepository> result = new ArrayList<>();
                for (MTRepository repo : store.getServer().findRepositories()) {
                    if (lite == null || repo.getID() != lite.getID()) {
                        result.add(repo);
                    }
                }
                return result;
            }

            @Override
            protected void done() {
                busy.accept(false);
                try {
                    filling = true;
                    // filling stops this model swap from calling repositoryChosen. A
                    // DefaultComboBoxModel built from a non-empty array selects its first item, so
                    // the selection is cleared afterwards and the user has to choose.
                    repositoryCombo.setModel(new DefaultComboBoxModel<>(get().toArray(new MTRepository[0])));
                    repositoryCombo.setSelectedIndex(-1);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(DraftView.class.getName()).log(Level.SEVERE, null, ex);
                    // After a failure the combo keeps its empty model, so the form cannot go
                    // further.
                    showError("DraftView.loadFailed");
                } finally {
                    // Reset in finally so a failed load does not leave every later choice ignored.
                    filling = false;
                }
            }
        }.execute();
    }

    private void repositoryChosen() {
        MTRepository repo = (MTRepository) repositoryCombo.getSelectedItem();
        // Null when the selection is cleared, as loadRepositories does.
        if (repo == null) {
            return;
        }
        filling = true;
        try {
            // filling is held while the workspace model is replaced so the workspace listener does
            // not connect. The new model selects its first entry, the default workspace.
            List<Object> workspaces = new ArrayList<>();
            // The first entry stands for the repository's default workspace.
            workspaces.add(langBundle.getString("DraftView.defaultWorkspace"));
            // findWorkspaceHeaders runs here on the event dispatch thread, unlike the other loads.
            workspaces.addAll(repo.findWorkspaceHeaders());
            workspaceCombo.setModel(new DefaultComboBoxModel<>(workspaces.toArray()));
        } finally {
            filling = false;
        }
        // Called after filling is reset, so each repository choice connects once, for the default
        // workspace.
        connect();
    }

    /**
     * Connects to the chosen repository and workspace and lists its users for maintainer and
     * reviewer.
     */
    private void connect() {
        final MTRepository repo = (MTRepository) repositoryCombo.getSelectedItem();
        if (repo == null) {
            return;
        }
        Object ws = workspaceCombo.getSelectedItem();
        // The first text entry, or anything else that is not a workspace header, gives null, and
        // null is what connectToRepository gets for it.
        final MTWorkspaceHeader workspace = ws instanceof MTWorkspaceHeader ? (MTWorkspaceHeader) ws : null;
        // Import stays off until the users of the new connection are in the combos.
        importButton.setEnabled(false);
        busy.accept(true);
        new SwingWorker<List<MTUserHeader>, Void>() {
            @Override
            protected List<MTUserHeader> doInBackground() throws Exception {
                // The previous connection is let go before the same importer connects again.
                importer.dispose();
                importer.connectToRepository(repo, workspace);
                return importer.getUsers();
            }

            @Override
            protected void done() {
                busy.accept(false);
                try {
                    List<MTUserHeader> users = get();
                    List<Object> maintainers = new ArrayList<>();
                    // Entry 0 means no user and is selected by default; importDraft turns it into
                    // null.
                    maintainers.add(langBundle.getString("DraftView.noUser"));
                    maintainers.addAll(users);
                    maintainerCombo.setModel(new DefaultComboBoxModel<>(maintainers.toArray()));
                    // The sender maintains the imported model, where the sender is a user there.
                    if (users.contains(draft.getUser())) {
                        maintainerCombo.setSelectedItem(draft.getUser());
                    }
                    // The reviewer combo gets its own model over a fresh array, so the two
                    // selections stay independent; the reviewer starts at no user.
                    reviewerCombo.setModel(new DefaultComboBoxModel<>(maintainers.toArray()));
                    // Enabled only on success; after a failure import stays off until another
                    // choice connects.
                    importButton.setEnabled(true);
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(DraftView.class.getName()).log(Level.SEVERE, null, ex);
                    showError("DraftView.connectFailed");
                }
            }
        }.execute();
    }

    private void importDraft() {
        // The title is trimmed, and a blank title or a missing type stops the import with a
        // message before any background work starts.
        final String title = titleField.getText().trim();
        final ModelType type = (ModelType) typeCombo.getSelectedItem();
        if (title.isEmpty() || type == null) {
            showError("DraftView.missingTitle");
            return;
        }
        // The no-user entry, or no selection, gives null for the maintainer or the reviewer.
        final MTUserHeader maintainer = maintainerCombo.getSelectedItem() instanceof MTUserHeader
                ? (MTUserHeader) maintainerCombo.getSelectedItem() : null;
        final MTUserHeader reviewer = reviewerCombo.getSelectedItem() instanceof MTUserHeader
                ? (MTUserHeader) reviewerCombo.getSelectedItem() : null;
        decide(() -> {
            // code is null when the draft was picked from the list.
            importer.importDraft(draft, code, type, title, maintainer, reviewer);
            return null;
        }, "DraftView.importFailed");
    }

    private void rejectDraft() {
        // showInputDialog returns null when the dialog is cancelled, and the rejection then stops
        // here.
        final String message = JOptionPane.showInputDialog(this, langBundle.getString("DraftView.rejectMessage"),
                langBundle.getString("DraftView.reject"), JOptionPane.QUESTION_MESSAGE);
        if (message == null) {
            return;
        }
        decide(() -> {
            // A blank answer is sent as null; anything else is sent trimmed.
            importer.rejectDraft(draft, message.trim().isEmpty() ? null : message.trim());
            return null;
        }, "DraftView.rejectFailed");
    }

    /**
     * Runs the import or the rejection of the draft in the background, with the buttons off and
     * the view busy; then calls onFinished, or, when it failed, turns the buttons on again and
     * shows the failure.
     *
     * @param decision the importer's call
     * @param failureKey the key of the message shown when it failed
     */
    private void decide(final Callable<Void> decision, final String failureKey) {
        // Both buttons go off first, so a second click cannot start another import or rejection
        // while one is running.
        importButton.setEnabled(false);
        rejectButton.setEnabled(false);
        busy.accept(true);
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                return decision.call();
            }

            @Override
            protected void done() {
                busy.accept(false);
                try {
                    get();
                    // On success the buttons stay off, and onFinished decides what happens to the
                    // view next.
                    onFinished.run();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(DraftView.class.getName()).log(Level.SEVERE, null, ex);
                    // Turning the reject button back on does not make it visible when the draft
                    // came with a code.
                    importButton.setEnabled(true);
                    rejectButton.setEnabled(true);
                    showError(failureKey);
                }
            }
        }.execute();
    }

    /**
     * Looks the message up by key and uses the bundle's Error text as the dialog title.
     */
    private void showError(String key) {
        JOptionPane.showMessageDialog(this, langBundle.getString(key), langBundle.getString("Error"),
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Shows repositories, workspaces, model types and users by their names.
     */
    private static class NameRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            // Values of other types, such as the default-workspace and no-user texts, pass through
            // unchanged and are shown as text by the default renderer.
            Object text = value;
            if (value instanceof MTRepository) {
                text = ((MTRepository) value).getTitle();
            } else if (value instanceof MTWorkspaceHeader) {
                text = ((MTWorkspaceHeader) value).getTitle();
            } else if (value instanceof ModelType) {
                text = ((ModelType) value).getName();
            } else if (value instanceof MTUserHeader) {
                text = ((MTUserHeader) value).getFullName();
            }
            return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
        }
    }
}
