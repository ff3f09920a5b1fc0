/*
 * Lists the symbols linked to the current symbol, grouped under one heading per relationship name,
 * with each symbol shown as a clickable label that opens it. updateInfo expects data to be a Pair
 * of an edge list and a map from symbol ID to symbol header. It splits the edges by direction
 * relative to the current object's ID, names incoming groups by the edge type's reverse name and
 * outgoing ones by its forward name, and rebuilds the whole tab. The labels list and the shared
 * flag let disableUserInteraction reset cursors and block clicks on labels that already exist.
 */
package galvovan.gui.objectinfo;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import se.pelrabex.extensions.store.MTEdgeHeader;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.gui._DrawableIcon;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.tools.URLS;

public class RelationshipsTab extends ObjectInfoTab {
	private static final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
	/**
	 * Read by each label's handler at click time, so clearing it also affects labels built
	 * earlier.
	 */
	private boolean userInteractionEnabled = true;
	/**
	 * Holds only the symbol labels, not the headings, so disableUserInteraction can reach them.
	 */
	private final List<JLabel> labels = new ArrayList<>();

	public RelationshipsTab(ObjectInfoModel model) {
		super(OrderedObjectTabType.TabType.Relationships, model);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	}

	@Override
	public String getTitle() {
		return langBundle.getString("Relationships");
	}

	@Override
	public Icon getIcon() {
		return new ImageIcon(URLS.createURL("icon:o16/graph_connection.png"));
	}

	@Override
	public boolean isPreLoaded() {
		return false;
	}

	@Override
	public void disableUserInteraction() {
		userInteractionEnabled = false;
		labels.stream().forEach((label) -> {
			label.setCursor(Cursor.getDefaultCursor());
		});
	}

	@Override
	public boolean updateInfo(Object data, int resultSize) {
		Pair pair = (Pair) data;
		List<MTEdgeHeader> allRelations = (List<MTEdgeHeader>) pair.getFirst();
		// symbols at the ends of those edges, keyed by symbol ID
		Map<Long, MTSymbolHeader> symbolMap = (Map<Long, MTSymbolHeader>) pair.getSecond();

		List<MTEdgeHeader> inputs = new ArrayList<>();
		List<MTEdgeHeader> outputs = new ArrayList<>();
		// split edges into outgoing and incoming ones for the current symbol
		long symbolID = getModel().getCurrentObject().getID();
		allRelations.stream().forEach((edge) -> {
			// Any edge whose start is not the current symbol counts as incoming.
			if (edge.getFromSymbolID() == symbolID) {
				outputs.add(edge);
			} else {
				inputs.add(edge);
			}
		});
		// The previous content is dropped before the rebuild, so repeated updates do not stack up
		// rows.
		removeAll();
		labels.clear();
		// The TreeMap orders headings by natural, case-sensitive String order. An incoming and an
		// outgoing relationship that share a name merge into one group.
		Map<String, List<MTSymbolHeader>> map = new TreeMap<>();
		inputs.stream().forEach((edge) -> {
			String title = edge.getType().getReverseName();
			MTSymbolHeader symbol = symbolMap.get(edge.getFromSymbolID());
			List<MTSymbolHeader> list = map.get(title);
			if (list == null) {
				list = new ArrayList<>();
				map.put(title, list);
			}
			// Several edges of the same name to one symbol show that symbol once, judged by
			// equals.
			if (!list.contains(symbol)) {
				list.add(symbol);
			}
		});
		outputs.stream().forEach((edge) -> {
			String title = edge.getType().getForwardName();
			MTSymbolHeader symbol = symbolMap.get(edge.getToSymbolID());
			List<MTSymbolHeader> list = map.get(title);
			if (list == null) {
				list = new ArrayList<>();
				map.put(title, list);
			}
			if (!list.contains(symbol)) {
				list.add(symbol);
			}
		});
		map.values().stream().forEach((list) -> {
			// Symbols within a group are sorted by title ignoring case, so "beta", "Alpha" becomes
			// "Alpha", "beta".
			Collections.sort(list, (o1, o2) -> o1.getTitle().compareToIgnoreCase(o2.getTitle()));
		});
		addRelationsToTab(map);
		// The server may report more matches than the edges it delivered. With resultSize 120 and
		// 100 edges, a "more items" row built by createMoreItemsLabel(100, 120) is appended.
		if (resultSize > allRelations.size()) {
			add(Box.createVerticalStrut(5));
			JLabel label = createMoreItemsLabel(allRelations.size(), resultSize);
			Box box = new Box(BoxLayout.X_AXIS);
			box.add(Box.createHorizontalStrut(5));
			box.add(label);
			box.add(Box.createHorizontalGlue());
			add(box);
		}
		revalidate();
		// Returns true only when at least one edge arrived.
		return !allRelations.isEmpty();
	}

	private void addRelationsToTab(Map<String, List<MTSymbolHeader>> map) {
		// The map stage adds each group's heading and its indented symbol rows as a side effect,
		// then the forEach adds a 5-pixel gap after each group.
		map.entrySet().stream().map(
			(entry) -> {
				JLabel inputLabel = new JLabel(entry.getKey());
				Box box = new Box(BoxLayout.X_AXIS);
				box.add(inputLabel);
				box.add(Box.createHorizontalGlue());
				add(box);
				add(Box.createVerticalStrut(3));
				for (MTSymbolHeader symbol : entry.getValue()) {
					// Each symbol's icon is drawn from its variant at 16 pixels.
					JLabel label = new JLabel(symbol.getTitle() + " ");
					labels.add(label);
					label.setIcon(new _DrawableIcon(symbol.getVariant(), 16));
					label.setVerticalTextPosition(JLabel.BOTTOM);
					label.setIconTextGap(3);
					label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					label.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseReleased(MouseEvent e) {
							if (userInteractionEnabled) {
								Application.open(symbol);
							}
						}
					});
					box = new Box(BoxLayout.X_AXIS);
					box.add(Box.createHorizontalStrut(5));
					box.add(label);
					box.add(Box.createHorizontalGlue());
					add(box);
					add(Box.createVerticalStrut(3));
				}
				return entry;
			}).forEach((_item) -> {
				add(Box.createVerticalStrut(5));
			});
	}
}
