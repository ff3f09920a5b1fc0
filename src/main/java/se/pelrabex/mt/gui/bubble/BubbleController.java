/*
 * Connects a search field and a completion list to a SymbolBubbleEditor and records what the user
 * has picked: either a SearchMatch from the list or free text typed in the field. Typing stores
 * the text and clears the match, selecting a row stores the match and clears the text, and an item
 * event carrying a SearchMatch accepts the editor with it. setCompletionList has to be called
 * before the search field delivers results or key presses, and the factory has to be set before
 * refresh, since those paths use the fields without null checks.
 */
package se.pelrabex.mt.gui.bubble;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.pelrabex.mt.tools.URLS;

public class BubbleController {

	private final SymbolBubbleEditor bubbleEditor;
	private BubbleSearchField searchField;
	private CompletionList completionList;
	private SearchMatch selectedSearchMatch;
	/**
	 * Starts as the constructor's title, so until the user types or picks a row, isTextSelected is
	 * true and getSelectedText returns the title.
	 */
	private String selectedText = "";
    private SearchMatchListFactory searchMatchListFactory;

	public BubbleController(SymbolBubbleEditor bubbleEditor, String title) {
		this.bubbleEditor = bubbleEditor;
		selectedText = title;
	}

	public void setCompletionList(CompletionList list) {

		completionList = list;
		completionList.getSelectionModel().addListSelectionListener(new CompletionListSelectionListener());
		completionList.addItemListener(new CompletionListItemListener());
	}

	public void setSearchField(BubbleSearchField searchField) {
		this.searchField = searchField;
		searchField.addSearchListener(new SearchFieldLoadListener());
		searchField.getSearchComponent().addKeyListener(new SearchFieldKeyListener());
		searchField.getSearchComponent().addDocumentListener(new SearchFieldDocumentListener());
	}

	public void setListModel(ListModel model) {
		completionList.setModel(model);
		completionList.showList();
	}
	
	public void setSearchMatchListFactory(SearchMatchListFactory factory)
	{
	    searchMatchListFactory = factory;
	}

	public Action getRefreshAction() {

		Action reload = new AbstractAction(){
			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		};
		reload.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getResource("/icons/16x16/refresh2.png")));
		return reload;
	}

    public Action getShowMoreAction() {

        Action showMore = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {

                // The icon is chosen from the state before the toggle: when text settings are
                // shown, toggling hides them and the icon returns to the one the action starts
                // with.
                Icon newIcon = bubbleEditor.isShowTextSettings()
                        ? new ImageIcon(URLS.createURL("icon:ui/11"))
                        : new ImageIcon(URLS.createURL("icon:ui/15"));


                bubbleEditor.setShowTextSettings(!bubbleEditor.isShowTextSettings());

                putValue(Action.SMALL_ICON, newIcon);
            }
        };
        showMore.putValue(Action.SMALL_ICON, new ImageIcon(URLS.createURL("icon:ui/11")));

        return showMore;
    }

	public void refresh() {
	    searchMatchListFactory.clear();
		completionList.hideList();
	}
	
	public void completionMoveDown() {
		// Before the list has been initialised, the field is given its current text again through
		// setText instead of moving a selection, unlike the setTextWithoutTriggerSearch call used
		// when a row is chosen.
		if (!completionList.hasBeenInitilized()) {
			searchField.setText(searchField.getText());
		} else {
			completionList.selectNext();
		}
	}

	public void completionMoveUp() {
		if (!completionList.hasBeenInitilized()) {
			searchField.setText(searchField.getText());
		} else {
			completionList.selectPrevious();
		}
	}

	public void closeWithMatchFromList(SearchMatch selected) {
		// The match is stored and the text cleared before accept(), so the editor sees the chosen
		// match if it reads this controller while accepting.
		selectedSearchMatch = selected;
		selectedText = null;
		bubbleEditor.accept();
	}

	public boolean isObjectSelected() {
		return selectedSearchMatch != null;
	}

	public boolean isTextSelected() {
		return selectedText != null;
	}

	public Long getSelectedObject() {
		// Returns the match's id, or null when no match has been chosen.
		return selectedSearchMatch != null ? selectedSearchMatch.getId() : null;
	}

	public String getSelectedText() {
		return selectedText;
	}

	private void onCompletionSelected(SearchMatch row) {
		if(row != null) {
			searchField.setTextWithoutTriggerSearch(row.getTitle());
			// Assigned after the field text is set so that, if that change reaches the document
			// listener, the match it clears is stored again.
			selectedSearchMatch = row;
			selectedText = null;
		} else {
			// A null row clears the match but leaves the text as it was, so both choices can end
			// up empty.
			selectedSearchMatch = null;
		}
	}

	private void onTextChanged() {
		selectedText = searchField.getText();
		selectedSearchMatch = null;
	}

	private class SearchFieldLoadListener implements BubbleSearchLoadListener {

		public void loadStarted() {
			// currently nothing
		}

		public void loadFinished(ListModel loadedModel) {
			// A null or empty result hides the list instead of showing an empty one.
			if (loadedModel != null && loadedModel.getSize() > 0) {
				setListModel(loadedModel);
			} else {
				completionList.hideList();
			}
		}
	}

	private class SearchFieldKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(KeyEvent e) {

			if (e.getKeyCode() == KeyEvent.VK_UP) {
				completionMoveUp();
			} else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
				completionMoveDown();
			} else if (e.getKeyCode() != KeyEvent.VK_ENTER){
				completionList.hideList();
			}
		}
	}

	private class SearchFieldDocumentListener implements DocumentListener {

		@Override
		public void insertUpdate(DocumentEvent e) {
			changed();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			changed();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			changed();
		}

		/**
		 * All three document events are handled alike: the field's text becomes the current
		 * choice.
		 */
		private void changed() {
			onTextChanged();
		}

	}

	private class CompletionListSelectionListener implements ListSelectionListener {

		@Override
		public void valueChanged(ListSelectionEvent e) {

			int index = completionList.getSelectedRow();
			// An index of -1 (selection cleared) is ignored, so the previously chosen match stays;
			// a row holding something other than a SearchMatch clears it.
			if(index != -1) {
				Object selected = completionList.getModel().getElementAt(index);
				if(selected instanceof SearchMatch) {
					onCompletionSelected((SearchMatch)selected);
				} else {
					onCompletionSelected(null);
				}
			}
		}
	}

	private class CompletionListItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {

			Object obj = e.getItem();
			// The state change is not checked, so both selecting and deselecting a SearchMatch
			// item accept the editor.
			if(obj instanceof SearchMatch) {
				closeWithMatchFromList((SearchMatch)obj);
			}
		}
	}
}
