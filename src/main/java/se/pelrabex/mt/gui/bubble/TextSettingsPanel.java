/*
 * Builds a Swing panel for editing a text font and color, with bold and italic toggles, a color
 * picker button, and combos for font family and size. Each control's handler swaps the shared
 * selectedFont or selectedColor for a derived value and sets fontEdited or colorEdited. Callers
 * read these through the getters once the user is done. Subclasses may override two empty hooks
 * that run around the color dialog. The family and size combos are disabled when the repository
 * configuration denies label font editing.
 */
package se.pelrabex.mt.gui.bubble;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.HorizontalLayout;

import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UIToolBar;
import se.pelrabex.mt.ui.colors.UIColorChooser;
import se.pelrabex.mt.ui.dialog.UIPopup;

public class TextSettingsPanel extends JPanel
{
	private static final ResourceBundle langBundle =
	Babel.getInstance().getLanguageBundle();
	private final UIPopup editor;
	private final Action boldAction;
	private final Action italicAction;
	private final Action colorAction;
	private final JComboBox<String> comboFonts;
	private final JComboBox<Integer> comboSizes;

	/**
	 * Font objects are immutable, so each handler replaces this field with a value derived from
	 * the current one; family, size and style changes therefore build on each other.
	 */
	private Font selectedFont;
	private Color selectedColor;
	private boolean fontEdited;
	private boolean colorEdited;

	public TextSettingsPanel( UIPopup editor, final Font initialFont,
	                          Color initialColor, boolean isDefault )
	{
		this.editor = editor;
		selectedFont = initialFont;
		selectedColor = initialColor;
		// Passing isDefault as true makes both getters report an edit even if the user changes
		// nothing.
		fontEdited = isDefault;
		colorEdited = isDefault;

		setLayout( new BorderLayout() );
		// The actions and combos read selectedFont while they are built, so initialFont must be
		// assigned first and must not be null.
		boldAction = createBoldAction();
		italicAction = createItalicAction();
		colorAction = createColorAction();

		comboFonts = createFontComboBox();
		comboSizes = createSizeComboBox();

		UIToolBar leftButtons = new UIToolBar( 0 );
		leftButtons.addLeft( new JToggleButton( boldAction ) );
		leftButtons.addLeft( new JToggleButton( italicAction ) );
		leftButtons.addLeft( colorAction );

		JPanel fontNamesPanel = new JPanel( new HorizontalLayout() );
		fontNamesPanel.add( Box.createHorizontalStrut( 10 ) );
		fontNamesPanel.add( comboFonts, BorderLayout.CENTER );
		fontNamesPanel.add( Box.createHorizontalStrut( 10 ) );

		JPanel fontPanel = new JPanel( new BorderLayout() );
		fontPanel.add( fontNamesPanel, BorderLayout.CENTER );
		fontPanel.add( comboSizes, BorderLayout.EAST );

		JPanel dummy = new JPanel( new BorderLayout() );
		dummy.add( new JPanel(), BorderLayout.NORTH );
		dummy.add( fontPanel, BorderLayout.CENTER );
		dummy.add( new JPanel(), BorderLayout.SOUTH );

		add( leftButtons, BorderLayout.WEST );
		add( dummy, BorderLayout.CENTER );

		// Only the two combos are disabled; the bold, italic and color controls stay usable.
		if( !RepositoryConfigurationDudemeister.instance()
		.canEditLabelFonts() ) {
			comboFonts.setEnabled( false );
			comboSizes.setEnabled( false );
		}
	}

	public boolean isColorEdited()
	{
		return colorEdited;
	}

	public Color getSelectedColor()
	{
		return selectedColor;
	}

	public boolean isFontEdited()
	{
		return fontEdited;
	}

	public Font getSelectedFont()
	{
		return selectedFont;
	}

	protected void colorSettingsWillBeShown()
	{
	}

	protected void colorSettingsHidden()
	{
	}

	private Action createBoldAction()
	{
		final Action bold = new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				int style = selectedFont.getStyle();
				if( selectedFont.isBold() ) {
					// The style bits are masked so the other style survives, for example
					// BOLD|ITALIC (3) & ~BOLD gives ITALIC (2); deriveFont(int) keeps the family
					// and size.
					selectedFont = selectedFont.deriveFont( style & ~Font.BOLD );
				} else {
					selectedFont = selectedFont.deriveFont( style | Font.BOLD );
				}
				// SELECTED_KEY drives the JToggleButton's pressed look, so the button state
				// follows the font's real style.
				putValue( Action.SELECTED_KEY,
				          (selectedFont.getStyle() & Font.BOLD) != 0 );
				fontEdited = true;
			}
		};
		bold.putValue( Action.SMALL_ICON,
		               new ImageIcon( URLS.createURL( "icon:o16/font_style_bold.png" )) );
		bold.putValue( Action.SELECTED_KEY, selectedFont.isBold() );
		return bold;
	}

	private Action createItalicAction()
	{
		final Action italic = new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				int style = selectedFont.getStyle();
				if( selectedFont.isItalic() ) {
					selectedFont = selectedFont.deriveFont( style & ~Font.ITALIC );
				} else {
					selectedFont = selectedFont.deriveFont( style | Font.ITALIC );
				}
				putValue( Action.SELECTED_KEY,
				          (selectedFont.getStyle() & Font.ITALIC) != 0 );
				fontEdited = true;
			}
		};
		italic.putValue( Action.SMALL_ICON,
		                 new ImageIcon( URLS.createURL( "icon:o16/font_style_italics.png" )) );
		italic.putValue( Action.SELECTED_KEY, selectedFont.isItalic() );
		return italic;
	}

	private Action createColorAction()
	{
		final Action colorAction = new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				// The hook runs before the dialog opens. colorSettingsHidden is queued with
				// invokeLater so it runs after this event has been handled. A null result from a
				// cancelled dialog, or the same color, leaves the flag unchanged.
				colorSettingsWillBeShown();

				Color newColor = UIColorChooser.showDialog( editor,
				                                            langBundle.getString( "Select_text_color" ), selectedColor );
				if( newColor != null && !newColor.equals( selectedColor ) ) {
					selectedColor = newColor;
					colorEdited = true;
				}
				SwingUtilities.invokeLater( new Runnable()
				{
					public void run()
					{
						colorSettingsHidden();
					}
				} );
			}
		};
		colorAction.putValue( Action.SMALL_ICON,
		                      new ImageIcon( URLS.createURL( "icon:o16/painters_palette.png" )) );
		return colorAction;
	}

	private JComboBox<String> createFontComboBox()
	{
		String[] fonts =
		GraphicsEnvironment.getLocalGraphicsEnvironment()
		.getAvailableFontFamilyNames();
		DefaultComboBoxModel model = new DefaultComboBoxModel<>( fonts );
		JComboBox<String> comboBox = new JComboBox<>( model );
		// The initial selection is made before the listener is attached, so it does not count as
		// an edit. A family that is not in the list leaves the first entry selected.
		comboBox.setSelectedItem( selectedFont.getFamily() );
		comboBox.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent e )
			{
				// A change fires DESELECTED for the old item as well as SELECTED for the new one,
				// so only SELECTED is handled. The style and the whole-point size carry over to
				// the new family.
				if( e.getStateChange() == ItemEvent.SELECTED ) {
					int style = selectedFont.getStyle();
					int size = selectedFont.getSize();
					selectedFont = new Font( (String)e.getItem(), style, size );
					fontEdited = true;
				}
			}
		} );
		return comboBox;
	}

	private JComboBox<Integer> createSizeComboBox()
	{
		JComboBox<Integer> comboBox = new JComboBox<>( new Integer[]{9, 10,
		11, 12, 14, 16,
		18, 20, 24, 26, 28} );
		// The prototype value sets the combo width for a five-digit number, whatever the list
		// holds.
		comboBox.setPrototypeDisplayValue( 30000 );
		// A size that is not in the list, such as 13, leaves 9 shown while selectedFont keeps 13
		// until the user picks a size.
		comboBox.setSelectedItem( selectedFont.getSize() );
		comboBox.addItemListener( new ItemListener()
		{
			public void itemStateChanged( ItemEvent e )
			{
				if( e.getStateChange() == ItemEvent.SELECTED ) {
					// The value is widened to float because deriveFont(int) would set the style
					// instead of the size.
					float size = (Integer)e.getItem();
					selectedFont = selectedFont.deriveFont( size );
					fontEdited = true;
				}
			}
		} );
		return comboBox;
	}
}
