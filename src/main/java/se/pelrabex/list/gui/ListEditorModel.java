/*
 * Turns a list's TPP script into an editable tree of named filter sequences, lets a GUI change
 * that tree, and writes it back out as TPP script. The constructor runs the interpreter with the
 * inner ModelGenerator, whose callbacks fill the shared filters list and the action object.
 * TppGenerator later walks the same list to rebuild the script text. Sequences hold parts, and the
 * head of a chain part's sub-sequence is backed by that part, so both read and write one target
 * symbol and one with-filter. Listeners hear about filter additions and removals, and store
 * lookups are cached for the life of each model instance.
 */
package se.pelrabex.list.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.event.EventListenerList;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extensions.store.MTAccessException;
import se.pelrabex.extensions.store.MTCategoryHeader;
import se.pelrabex.extensions.store.MTDocumentTypeHeader;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTStatusHeader;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTSymbolHeader;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.tpp2.interpreter.InterpretationException;
import se.pelrabex.tpp2.interpreter.TppInterpreter;
import se.pelrabex.tpp2.interpreter.generation.AndSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.FilterDeclaration;
import se.pelrabex.tpp2.interpreter.generation.FilterExpression;
import se.pelrabex.tpp2.interpreter.generation.Generator;
import se.pelrabex.tpp2.interpreter.generation.InExpression;
import se.pelrabex.tpp2.interpreter.generation.OrSequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.RelationType;
import se.pelrabex.tpp2.interpreter.generation.SequenceExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpression;
import se.pelrabex.tpp2.interpreter.generation.WithExpressionNode;

public class ListEditorModel {

    private MTStore store;
    private final MTList list;
    /**
     * Set by the first sequence expression seen while it is still null; it must be non-null before
     * generateScript, which calls toScript on it.
     */
    private DataType actionObject;
    private EventListenerList listeners = new EventListenerList();
    /**
     * Top-level filters in script order; this order sets both the "show all matching" list and the
     * order of filter blocks in generated script.
     */
    private List<Sequence> filters = new ArrayList<Sequence>();
    public static String NEW_DOCUMENT_LIST_UUID = "550e8400-e29b-41d4-a716-446655440000";

    /**
     * Store lookups filled on first use and never reloaded, so one model sees each lookup as it
     * was when its getter first ran.
     */
    private List<MTStatusHeader> statusCache;
    private List<MTCategoryHeader> categoryCache;
    private List<MTDocumentTypeHeader> documentTypeCache;
    private List<MTSymbolHeader> symbolCache;
    private List<MTModelHeader> modelCache;

    /**
     * The script is parsed into filters only when the list is flagged UI-generated; an
     * InterpretationException from interpret propagates to the caller.
     */
    public ListEditorModel(MTList list) throws InterpretationException {
        this.store = ExtensionFramework.getStore();
        this.list = list;
        actionObject = null;
        filters.clear();

        if (list.isUIGenerated()) {
            TppInterpreter interpreter = new TppInterpreter(list.getScript());
            ModelGenerator modelGenerator = new ModelGenerator();
            interpreter.interpret(modelGenerator);
            // Flushes the sequence still pending after the last event, since otherwise only a
            // later filter declaration would store it.
            modelGenerator.finish();

            // A parse with errors only clears the flag; filters already added by the generator
            // stay in the list.
            if (interpreter.hasErrors()) {
                list.setUIGenerated(false);
            }
        }
    }

    public MTStore getStore() {
        return store;
    }

    public MTList getList() {
        return list;
    }

    public int getFilterCount() {
        return filters.size();
    }

    public int indexOfFilter(Sequence filter) {
        return filters.indexOf(filter);
    }

    public String generateScript() {
        return new TppGenerator().generateTppScript();
    }

    public void addListEditorModelListener(ListEditorModelListener l) {
        listeners.add(ListEditorModelListener.class, l);
    }

    public void removeListEditorModelListener(ListEditorModelListener l) {
        listeners.remove(ListEditorModelListener.class, l);
    }

    public DataType getActionObject() {
        return actionObject;
    }

    public void setActionObject(DataType actionObject) {
        this.actionObject = actionObject;
    }

    /**
     * A read-only view; changes go through addNewFilter and removeFilter so that listeners are
     * notified.
     */
    public List<Sequence> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    /**
     * Inserts a new one-part filter right after previous and fires filterAdded with select set to
     * true.
     */
    public void addNewFilter(Sequence previous) {
        Sequence filter = new Sequence();
        filter.name = generateUniqueSequenceName();

        // The new part takes the target symbol of the first part of the last filter, not of
        // previous; with no filters this get throws IndexOutOfBoundsException.
        filter.parts.add(new SequencePart(filters.get(filters.size() - 1).getParts().get(0).getTargetSymbol()));
        // If previous is not in the list, indexOf gives -1 and the new filter goes to position 0.
        int index = filters.indexOf(previous);
        filters.add(index + 1, filter);
        fireFilterAdded(filter, previous);
    }

    /**
     * Fires only when the filter was present; Sequence does not override equals, so this matches
     * by identity.
     */
    public void removeFilter(Sequence filter) {
        if (filters.remove(filter)) {
            fireFilterRemoved(filter);
        }
    }

    /**
     * Steps the last letter until no sequence in any filter tree has the name, and a trailing 'z'
     * becomes "aa". With "a" through "z" taken the result is "aa"; if "aa" through "az" are also
     * taken, "az" becomes "aaa", not "ba".
     */
    public String generateUniqueSequenceName() {
        String name = "a";
        while (hasSequenceWithName(name)) {
            char lastChar = name.charAt(name.length() - 1);

            if (lastChar == 'z') {
                name = name.substring(0, name.length() - 1) + "aa";
            } else {
                ++lastChar;
                name = name.substring(0, name.length() - 1) + lastChar;
            }
        }
        return name;
    }

    /**
     * Category and status caches keep the list the repository returns.
     */
    public List<MTCategoryHeader> getCategoryCache() throws MTAccessException {
        if (categoryCache == null) {
            categoryCache = store.getCurrentRepository().findCategoryHeaders();
        }
        return categoryCache;
    }

    /**
     * This lookup returns an iterator, so it is drained once into a new list.
     */
    public List<MTDocumentTypeHeader> getDocumentTypeCache() throws MTAccessException {
        if (documentTypeCache == null) {
            MTIterator<MTDocumentTypeHeader> it = store.getCurrentRepository().findDocumentTypeHeaders();
            documentTypeCache = new ArrayList<MTDocumentTypeHeader>();
            while (it.hasNext()) {
                documentTypeCache.add(it.next());
            }
        }
        return documentTypeCache;
    }

    public List<MTStatusHeader> getStatusCache() throws MTAccessException {
        if (statusCache == null) {
            statusCache = store.getCurrentRepository().findStatusHeaders();
        }
        return statusCache;
    }

    /**
     * Symbol and model caches start empty and nothing in this class fills them; the returned list
     * is the cache itself, so additions made through it persist.
     */
    public List<MTSymbolHeader> getSymbolCache() {
        if (symbolCache == null) {
            symbolCache = new ArrayList<MTSymbolHeader>();
        }
        return symbolCache;
    }

    public List<MTModelHeader> getModelCache() {
        if (modelCache == null) {
            modelCache = new ArrayList<MTModelHeader>();
        }
        return modelCache;
    }

    private void fireFilterRemoved(Sequence filter) {
        for (ListEditorModelListener l : listeners.getListeners(ListEditorModelListener.class)) {
            l.filterRemoved(filter);
        }
    }

    /**
     * Every listener gets select as true.
     */
    private void fireFilterAdded(Sequence filter, Sequence previous) {
        for (ListEditorModelListener l : listeners.getListeners(ListEditorModelListener.class)) {
            l.filterAdded(filter, previous, true);
        }
    }

    /**
     * Checks every top-level filter and, through the two-argument overload, all nested
     * sub-sequences.
     */
    private boolean hasSequenceWithName(String name) {
        for (Sequence s : filters) {
            if (hasSequenceWithName(name, s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first: first the sequence's own name, then each part's sub-sequence; parts with no
     * sub-sequence are skipped.
     */
    private boolean hasSequenceWithName(String name, Sequence sequence) {
        if (name.equals(sequence.name)) {
            return true;
        }
        for (SequencePart p : sequence.getParts()) {
            if (p.getSubSequence() != null) {
                if (hasSequenceWithName(name, p.getSubSequence())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A chain of parts in which part 0 is the selected symbol and later parts are containing,
     * contained-in or relation steps; in a sub-sequence, part 0 is the head.
     */
    public static class Sequence {

        private long id;             // Only used and set for top level sequences
        private String name;
        private DataType startSymbol;  // can represent a containing symbol, if it's used by a part that represents a model or document containment
        private List<SequencePart> parts = new ArrayList<SequencePart>();

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<SequencePart> getParts() {
            return parts;
        }

        public void setParts(List<SequencePart> parts) {
            this.parts = parts;
        }

        public void setStartSymbol(DataType dataType) {
            this.startSymbol = dataType;
        }

        public DataType getStartSymbol() {
            return startSymbol;
        }
    }

    /**
     * One step of a sequence. Target symbol and with-filter go through backingPart, so a part
     * backed by another shares those two values with it. Relation, direction, sub-sequence and the
     * flags stay its own.
     */
    public static class SequencePart {

        private RelationType relationType;
        private boolean relationForward;
        private DataType targetSymbol;
        private With symbolWithExpression;
        private Sequence subSequence;
        private SequencePart backedBy;
        private boolean hasModelContaining;
        
        private String documentContainedInModelWithUUID;
        private boolean hasDocumentContainedInModel;

        /**
         * Builds a general-model part for a contained-in step; a null UUID leaves the has-UUID
         * flag false.
         */
        SequencePart(String modelUUID) {
            this.targetSymbol = DataType.GENERAL_MODEL;
            setDocumentContainedInModelUUID(modelUUID);
        }

        public SequencePart(SequencePart backedBy) {
            this.backedBy = backedBy;
        }

        /**
         * backedBy is still null here, so backingPart is this part itself.
         */
        public SequencePart(DataType targetSymbol) {
            backingPart().targetSymbol = targetSymbol;
        }

        public boolean hasModelContainingSymbol() {
            return hasModelContaining;
        }

        public final void setDocumentContainedInModelUUID(String modelUUID) {
            if (modelUUID != null) {
                this.hasDocumentContainedInModel = true;
            } else {
                this.hasDocumentContainedInModel = false;
            }
            this.documentContainedInModelWithUUID = modelUUID;
        }
        
        public String getDocumentContainedInModelUUID() {
            return documentContainedInModelWithUUID;
        }
        
        public boolean hasDocumentContainedInModelUUID() {
            return hasDocumentContainedInModel;
        }

        /**
         * Records only whether a symbol was given and does not keep the symbol; ModelGenerator
         * also passes the same symbol as the target.
         */
        public void setModelContainingSymbol(DataType symbol) {
            if (symbol != null) {
                this.hasModelContaining = true;
            } else {
                this.hasModelContaining = false;
            }
        }

        public RelationType getRelationType() {
            return relationType;
        }

        public void setRelationType(RelationType relationType) {
            this.relationType = relationType;
        }

        public boolean isRelationForward() {
            return relationForward;
        }

        public void setRelationForward(boolean relationForward) {
            this.relationForward = relationForward;
        }

        public With getSymbolWithExpression() {
            return backingPart().symbolWithExpression;
        }

        public void setSymbolWithExpression(With symbolWithExpression) {
            backingPart().symbolWithExpression = symbolWithExpression;
        }

        public DataType getTargetSymbol() {
            return backingPart().targetSymbol;
        }

        public void setTargetSymbol(DataType targetSymbol) {
            backingPart().targetSymbol = targetSymbol;
        }

        public Sequence getSubSequence() {
            return subSequence;
        }

        public void setSubSequence(Sequence subSequence) {
            this.subSequence = subSequence;
        }

        /**
         * Example: a forward relation R to target T gives "R -> T", a backward one gives "R<- T",
         * and with no relation type only T's name is shown.
         */
        @Override
        public String toString() {
            String s = "";
            if (getRelationType() != null) {
                s = s + getRelationType().name() + (isRelationForward() ? " ->" : "<-") + " ";
            }
            s = s + getTargetSymbol().name();
            return s;
        }
        
        /**
         * Backing is one level deep: a backer's own backedBy is not followed.
         */
        private SequencePart backingPart() {
            return backedBy == null ? this : backedBy;
        }
    }

    /**
     * A with-filter made of (type, id) terms that are all joined by one operator, AND unless set
     * otherwise.
     */
    public static class With {

        private List<Pair<WithType, String>> expressions = new ArrayList<Pair<WithType, String>>();
        private boolean and = true;

        public boolean isAnd() {
            return and;
        }

        public boolean isOr() {
            return !and;
        }

        public void setAnd(boolean and) {
            this.and = and;
        }

        public List<Pair<WithType, String>> getExpressions() {
            return expressions;
        }

        public void setExpressions(List<Pair<WithType, String>> expressions) {
            this.expressions = expressions;
        }
    }

    public static enum WithType {

        STATUS,
        CATEGORY,
        SPECIFIC,
        HABITAT,
        DOCUMENTTYPE
    }

    /**
     * Generator that generates the Graph model structure of what is given across the events of the
     * TPP interpreter.
     */
    private class ModelGenerator implements Generator<Object> {

        /**
         * With-filters parsed since the last sequence, waiting for the next SequenceExpression to
         * attach them; they are cleared only when finish stores a pending sequence.
         */
        private With startSymbolWithExpression = null;
        private With modelWithExpression = null;
        private With docWithExpression = null;
        /**
         * Sequence built by the latest SequenceExpression; it becomes a filter at the next
         * declaration or finish, and an InExpression may also register it as a sub-sequence.
         */
        private Sequence lastSequence;
        private String lastFilterName;

        private Map<SequenceExpression.ChainNode, With> withMap = new HashMap<SequenceExpression.ChainNode, With>();       // Used to temporary map With expressions to ChainNodes
        private Map<SequenceExpression.ChainNode, Sequence> inMap = new HashMap<SequenceExpression.ChainNode, Sequence>();    // Used to temporary map Sequences to ChainNodes

        public ModelGenerator() {
        }

        /**
         * Stores the pending sequence under the previously declared name, then keeps this
         * declaration's name for the next sequence.
         */
        public void generate(Stack<Object> results, FilterDeclaration declExpr) {
            finish();
            lastFilterName = declExpr.getName();
        }

        /**
         * With no sequence pending it changes no filter but still fills missing names; repeated
         * calls only name sequences that still lack one, and withMap and inMap are never cleared.
         */
        public void finish() {
            if (lastSequence != null) {
                lastSequence.name = lastFilterName;
                filters.add(lastSequence);
                lastSequence = null;
                startSymbolWithExpression = null;
                modelWithExpression = null;
                docWithExpression = null;
            }
            for (Sequence filter : filters) {
                generateNames(filter);
            }
        }

        @Override
        public void generate(Stack<Object> results, WithExpression exp) {
            // Each AND or OR node overwrites the operator, so the last one seen applies to all
            // terms.
            With with = new With();

            Iterator<WithExpressionNode> it = exp.getIterator();
            while (it.hasNext()) {
                WithExpressionNode node = it.next();
                if (node.getType() == WithExpressionNode.WithExpressionType.AND) {
                    with.setAnd(true);
                } else if (node.getType() == WithExpressionNode.WithExpressionType.OR) {
                    with.setAnd(false);
                } else {
                    String typeName = node.getType().name();
                    String typeID = node.getID();

                    // Example: "m@x1" is stored as "x1" (replace drops every "m@"), a UUID-shaped
                    // id stays as written, and "draft" becomes "DRAFT"; the HABITAT writer in
                    // TppGenerator puts "m@" back.
                    if (typeID.startsWith("m@")) {
                        typeID = typeID.replace("m@", "");
                    } else {
                        String uuidRegExp = "[a-zA-Z0-9]{8}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{4}-[a-zA-Z0-9]{12}";
                        if (!typeID.matches(uuidRegExp)) {
                            typeID = typeID.toUpperCase();
                        }
                    }
                    // valueOf throws IllegalArgumentException for a node type with no WithType
                    // constant of the same name.
                    with.expressions.add(new Pair(WithType.valueOf(typeName), typeID));
                }
            }

            // A filter inside a chain is keyed by its chain node; otherwise it fills the model,
            // document or start-symbol slot, and a later one replaces an earlier one in the same
            // slot.
            SequenceExpression.ChainNode n = exp.containedIn();
            if (n != null) {
                withMap.put(n, with);
            } else if (exp.belongsToModel()) {
                modelWithExpression = with;
            } else if (exp.belongsToDocument()) {
                docWithExpression = with;
            } else {
                startSymbolWithExpression = with;
            }
        }

        @Override
        public void generate(Stack<Object> results, SequenceExpression exp) {
            if (actionObject == null) {
                actionObject = exp.getActionObject();
            }

            Sequence sequence = new Sequence();
            sequence.id = exp.getId();
            sequence.name = exp.getName();
            sequence.setStartSymbol(exp.getStartSymbol());

            // Part 0 is the selected symbol; which pending with-filter it takes depends on the
            // kind of selection.
            SequencePart topPart = new SequencePart(exp.getType());
            sequence.parts.add(topPart);

            if (exp.isModelSelection()) {
                topPart.setSymbolWithExpression(modelWithExpression);
                // The start symbol becomes a second, model-containing part, which TppGenerator
                // writes inline as "containing".
                if (sequence.getStartSymbol() != null) {
                    SequencePart containingPart = new SequencePart(sequence.getStartSymbol());
                    containingPart.setModelContainingSymbol(sequence.getStartSymbol());
                    containingPart.setSymbolWithExpression(startSymbolWithExpression);
                    sequence.parts.add(containingPart);
                }
            } else if (exp.isDocumentSelection()) {
                topPart.setSymbolWithExpression(docWithExpression);
                
                // The contained-in step becomes part 1, where TppGenerator's document branch looks
                // for a model UUID.
                if (exp.hasDocumentContainedInExpression()) {
                    SequencePart containedInPart = new SequencePart(exp.getDocumentContainedIn());
                    sequence.parts.add(containedInPart);
                }
            } else {
                topPart.setSymbolWithExpression(startSymbolWithExpression);
            }

            // Each chain node becomes a relation part whose direction comes from isDirection.
            for (SequenceExpression.ChainNode node : exp.getChain()) {
                SequencePart part = new SequencePart(node.getSymbol());
                part.relationType = node.getRelation();
                part.relationForward = node.isDirection();

                part.symbolWithExpression = withMap.get(node);
                part.setSubSequence(inMap.get(node));
                // Without a registered sub-sequence, a one-part sequence is made whose head is
                // backed by this part; TppGenerator writes only sub-sequences with more than one
                // part, so this one stays out of the script. A registered sub-sequence has its
                // head rebacked onto this part instead.
                if (part.getSubSequence() == null) {
                    part.setSubSequence(new Sequence());
                    part.getSubSequence().parts.add(0, new SequencePart(part));
                } else {
                    part.getSubSequence().parts.get(0).backedBy = part;
                }

                sequence.parts.add(part);
            }

            lastSequence = sequence;

        }

        @Override
        public void generate(Stack<Object> results, InExpression exp) {
            // Maps the chain node to the sequence built just before; this takes effect only if the
            // event comes before the SequenceExpression that owns that node, since the lookup
            // happens there.
            inMap.put(exp.containedIn(), lastSequence);
        }

        @Override
        public void generate(Stack<Object> results, FilterExpression exp) {
        }

        @Override
        public void generate(Stack<Object> results,
                OrSequenceExpression exp) {
        }

        @Override
        public void generate(Stack<Object> results,
                AndSequenceExpression exp) {
        }

        @Override
        public Object getResult() {
            // Results go into filters and actionObject, so nothing is returned.
            return null;
        }

        /**
         * Gives every unnamed sequence in the tree a unique name, parents before their
         * sub-sequences.
         */
        private void generateNames(Sequence seq) {
            if (seq.name == null) {
                seq.name = ListEditorModel.this.generateUniqueSequenceName();
            }

            for (SequencePart p : seq.parts) {
                if (p.subSequence != null) {
                    generateNames(p.subSequence);
                }
            }
        }
    }

    /**
     * Writes the filters back as TPP script text; builder is recreated on each generateTppScript
     * call.
     */
    private class TppGenerator {

        private StringBuilder builder;

        public TppGenerator() {
        }

        /**
         * Produces "list {", the actionobject line, the "show all matching" line, one block per
         * filter, then "}"; it throws NullPointerException when no action object is set.
         */
        public String generateTppScript() {
            builder = new StringBuilder();

            builder.append("list {\n").
                    append("    actionobject is ").append(getActionObject().toScript()).append(";\n");

            filterExpression();
            for (Sequence filter : filters) {
                filter(filter);
            }

            builder.append("}");

            return builder.toString();
        }

        /**
         * Example: filters a and b give "    show all matching (a | b);", and with no filters the
         * parentheses are empty.
         */
        private void filterExpression() {
            builder.append("    show all matching (");
            for (int idx = 0; idx < filters.size(); ++idx) {
                builder.append(filters.get(idx).name);
                if (idx < filters.size() - 1) {
                    builder.append(" | ");
                }
            }
            builder.append(");\n");
        }

        /**
         * Writes the sequence head according to its case, then its chain parts in brackets, and
         * collects the sub-sequences they name so they are written after the chain inside the same
         * filter block.
         */
        private void filter(Sequence filter) {
            List<Sequence> subSequences = new ArrayList<Sequence>();
            builder.append("    filter ").append(filter.name).append(" {\n");

            // A document selection says "any" only when its part stands alone with no
            // with-expression. Part 1 may carry a model id, then chain parts follow. It is written as "
            // contained_in_model actionobject", or as ":" plus the lowercased id.
            if (!filter.parts.isEmpty() && filter.parts.get(0).getTargetSymbol().isDocument()) {
                if (filter.parts.size() == 1 && filter.parts.get(0).getSymbolWithExpression() == null) {
                    builder.append("        sequence ").
                            append("selecting any ").append(filter.parts.get(0).getTargetSymbol().toScript()).append(" ");
                } else {
                    builder.append("        sequence ").
                            append("selecting ").append(filter.parts.get(0).getTargetSymbol().toScript()).append(" ");
                }

                if(filter.parts.get(0).getSymbolWithExpression() != null) {
                    with(filter.parts.get(0).getSymbolWithExpression());
                }
                
                // i is the first part not yet written: past the head, and also past part 1 when
                // that part held the model UUID.
                int i = 1;
                if(filter.parts.size() > 1 && filter.parts.get(1).hasDocumentContainedInModelUUID()) {
                    String containment = filter.parts.get(1).getDocumentContainedInModelUUID();
                    builder.append(" contained_in_model").append(containment.equals("actionobject") ? " " : ":").append(containment.toLowerCase()).append(" ");
                    ++i;
                }

                // The bracket list is written only when chain parts remain, and the last flag
                // drops the trailing comma after the final part.
                if (i < filter.parts.size()) {
                    builder.append(": [\n");
                    for (; i < filter.parts.size(); ++i) {
                        subSequences.addAll(sequencePart(filter.parts.get(i), i == filter.parts.size() - 1));
                    }
                    builder.append("        ]\n");
                }
                

            } else if (filter.parts.size() == 1) {
                // A single non-document part is always written as "selecting any", with an
                // optional with-filter.
                builder.append("        sequence ").
                        append("selecting any ").append(filter.parts.get(0).getTargetSymbol().toScript()).append(" ");
                
                if(filter.parts.get(0).getSymbolWithExpression() != null) {
                    with(filter.parts.get(0).getSymbolWithExpression());
                }
            } else if (filter.parts.size() == 2 && filter.parts.get(0).getTargetSymbol().isModel() && filter.getStartSymbol() != null) {
                // A model with a start symbol and exactly one containing part: "selecting any",
                // the model's filter, then "containing" with part 1's filter; no chain list
                // follows.
                builder.append("        sequence ").
                        append("selecting any ").append(filter.parts.get(0).getTargetSymbol().toScript()).append(" ");
                
                if(filter.parts.get(0).getSymbolWithExpression() != null) {
                    with(filter.parts.get(0).getSymbolWithExpression());
                }
                
                builder.append(" containing ").append(filter.getStartSymbol().toScript()).append(" ");
                
                if(filter.parts.get(1).getSymbolWithExpression() != null) {
                    with(filter.parts.get(1).getSymbolWithExpression());
                }
            } else {
                // General case: "selecting" without "any", then chain parts from index 1.
                int i = 1;
                builder.append("        sequence ").
                        append("selecting ").append(filter.parts.get(0).getTargetSymbol().toScript()).append(" ");

                // The containing part at index 1 is written inline here, so ++i skips it in the
                // chain list.
                if (filter.getStartSymbol() != null && filter.parts.get(0).getTargetSymbol().isModel()) {
                    if(filter.parts.get(0).getSymbolWithExpression() != null) {
                        with(filter.parts.get(0).getSymbolWithExpression());
                    }
                    builder.append(" containing ").append(filter.getStartSymbol().toScript()).append(" ");
                    if(filter.parts.get(1).getSymbolWithExpression() != null) {
                        with(filter.parts.get(1).getSymbolWithExpression());
                    }
                    ++i;
                } else if(filter.parts.get(0).getSymbolWithExpression() != null) {
                    with(filter.parts.get(0).getSymbolWithExpression());
                }

                if (i < filter.parts.size()) {
                    builder.append(": [\n");
                    for (; i < filter.parts.size(); ++i) {
                        subSequences.addAll(sequencePart(filter.parts.get(i), i == filter.parts.size() - 1));
                    }
                    builder.append("        ]\n");
                }

            }

            // Sub-sequences follow the chain inside this filter's braces.
            subSequences(subSequences);

            builder.append("    }\n");
        }

        /**
         * Writes one bracketed chain entry and returns the sub-sequences it names, for the caller
         * to write later. Example: a forward part with relation R and target T, no filter and no
         * sub-sequence, not last, gives "[R, T]," with each toScript value in place.
         */
        private List<Sequence> sequencePart(SequencePart part, boolean last) {
            List<Sequence> subSequences = new ArrayList<Sequence>();

            builder.append("            [");
            // Backward parts start with "<<".
            if (!part.isRelationForward()) {
                builder.append("<<");
            }

            // Model-containing parts get no relation type from ModelGenerator, so this branch
            // never calls toScript on it.
            if (part.hasModelContaining) {
                builder.append(" containing ").append(part.getTargetSymbol().toScript());
            } else {
                builder.append(part.getRelationType().toScript()).
                        append(", ").append(part.getTargetSymbol().toScript());
            }

            if (part.getSymbolWithExpression() != null) {
                builder.append(" ");
                with(part.getSymbolWithExpression());
            }

            // A size of one means the sub-sequence holds only its backed head, so no " in"
            // reference is written; getSubSequence must not be null here.
            if (part.getSubSequence().getParts().size() > 1) {
                Sequence subSequence = part.getSubSequence();
                subSequences.add(subSequence);
                builder.append(" in ").append(subSequence.name);
            }

            builder.append("]").
                    append(last ? "\n" : ",\n");

            return subSequences;
        }

        /**
         * Writes sub-sequences level by level: all at this depth first, collecting the ones they
         * reference, then recursing until a level names none.
         */
        private void subSequences(List<Sequence> subSequences) {
            List<Sequence> inner = new ArrayList<Sequence>();

            for (Sequence seq : subSequences) {
                // Head part 0 gives the selecting symbol, with ACTION_OBJECT swapped for the
                // concrete action object; parts from index 1 on are the chain.
                DataType symbolType = seq.parts.get(0).getTargetSymbol();
                if (symbolType == DataType.ACTION_OBJECT) {
                    symbolType = getActionObject();
                }
                builder.append("        ").
                        append("subsequence ").append(seq.name).append(" selecting ").append(symbolType.toScript()).append(": [\n");
                for (int i = 1; i < seq.parts.size(); ++i) {
                    inner.addAll(sequencePart(seq.parts.get(i), i == seq.parts.size() - 1));
                }

                builder.append("        ]\n");
            }

            if (!inner.isEmpty()) {
                subSequences(inner);
            }
        }

        /**
         * Example: an AND filter with STATUS "DRAFT" and HABITAT "x1" gives "with(status:DRAFT &
         * habitat:m@x1)"; with no terms it gives "with()".
         */
        private void with(With with) {
            builder.append("with(");

            final String op = with.isAnd() ? " & " : " | ";
            for (int i = 0; i < with.expressions.size(); ++i) {
                Pair<WithType, String> expr = with.expressions.get(i);

                switch (expr.getFirst()) {
                    case CATEGORY:
                        builder.append("category:").append(expr.getSecond());
                        break;

                    case DOCUMENTTYPE:
                        builder.append("documenttype:").append(expr.getSecond());
                        break;

                    case HABITAT:
                        builder.append("habitat:m@").append(expr.getSecond());
                        break;

                    case SPECIFIC:
                        builder.append("id:").append(expr.getSecond());
                        break;

                    case STATUS:
                        builder.append("status:").append(expr.getSecond());
                        break;

                }

                if (i < with.expressions.size() - 1) {
                    builder.append(op);
                }
            }

            builder.append(")");
        }

    }
}
