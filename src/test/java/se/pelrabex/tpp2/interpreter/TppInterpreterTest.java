/*
 * Checks the list-script interpreter and the list editor's model of a script against each other.
 * Each test either stores a script on a new list through list() and reads it with ListEditorModel,
 * or feeds it straight to TppInterpreter. The list is made in a store registered once for the
 * whole class. Round trips generate a script from one model, read it into a second and compare the
 * two through describe(). The error tests check that a syntax error stops reading part way, and
 * that errors found while interpreting, with the adapter or with the SQL generator, are recorded.
 */
package se.pelrabex.tpp2.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

import se.pelrabex.extender.ExtensionFrameworkForTests;
import se.pelrabex.extensions.store.MTList;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.list.gui.ListEditorModel;
import se.pelrabex.list.gui.ListEditorModel.Sequence;
import se.pelrabex.list.gui.ListEditorModel.SequencePart;
import se.pelrabex.mt.server.Pair;
import se.pelrabex.mt.store.DerbyListStore;
import se.pelrabex.mt.store.DerbyStore;
import se.pelrabex.tpp2.generators.adapter.GeneratorAdapter;
import se.pelrabex.tpp2.generators.sql.SqlGenerator;
import se.pelrabex.tpp2.interpreter.generation.DataType;
import se.pelrabex.tpp2.interpreter.generation.RelationType;

/**
 * The list language as the list editor uses it: a script the editor writes from its filters
 * reads back to the same filters, and a script with a syntax error is reported, keeping the
 * filters read before the error.
 */
class TppInterpreterTest {

    /**
     * Fixed ids written into with-expressions; after a round trip they must come back as the same
     * text.
     */
    private static final String STATUS = "6f1c2a3e-1111-4a5b-8c9d-0123456789ab";
    private static final String CATEGORY = "6f1c2a3e-2222-4a5b-8c9d-0123456789ab";
    private static final String ROLE = "6f1c2a3e-3333-4a5b-8c9d-0123456789ab";

    private static Framework framework;
    /**
     * Static because one framework and one store serve every test; they are started once before
     * all of them.
     */
    private static DerbyStore store;

    /**
     * The list editor finds the store through the extension framework: a framework is started
     * with a store registered and put in its place.
     */
    @BeforeAll
    static void startFramework() throws Exception {
        framework = ExtensionFrameworkForTests.start();
        store = new DerbyStore();
        framework.getBundleContext().registerService(MTStore.class, store, null);
    }

    @AfterAll
    static void stopFramework() throws Exception {
        ExtensionFrameworkForTests.stop(framework);
    }


    /**
     * Each call makes a new list with its own random UUID, so the tests share no list. The
     * UI-generated flag is set here so that a test can see the editor clear it when the script
     * can't be read.
     */
    private static MTList list(String script) {
        MTList list = new DerbyListStore(store).createList(null, false, UUID.randomUUID().toString());
        list.setScript(script);
        list.setUIGenerated(true);
        return list;
    }

    @Test
    void aScriptWrittenFromFiltersReadsBackToTheSameFilters() {
        // Filter a has three parts: its start (process with two ids joined by &), the flow to
        // actionobject, and the reversed RACI link to role. That link names sub-sequence c, whose
        // start is role and which adds one association part. Hence the counts of 3 and 2 below.
        String script = "list { actionobject is business_object; show all matching (a | b);\n"
                + "  filter a { sequence selecting process with(status:" + STATUS + " & category:" + CATEGORY + "): [\n"
                + "      [flow, actionobject],\n"
                + "      [<<raci_responsible, role with(id:" + ROLE + ") in c]\n"
                + "    ]\n"
                + "    subsequence c selecting role: [ [association, product] ]\n"
                + "  }\n"
                + "  filter b { sequence selecting process_model with(status:" + STATUS + ") containing process"
                + " with(habitat:m@PROCESS_MODEL) }\n"
                + "}";
        ListEditorModel first = new ListEditorModel(list(script));
        // The header's actionobject is business_object sets the list's action object, while the
        // actionobject in filter a's chain is read as the symbol ACTION_OBJECT.
        assertSame(DataType.BUSINESS_OBJECT, first.getActionObject());
        assertEquals(2, first.getFilterCount());
        Sequence a = first.getFilters().get(0);
        assertEquals("a", a.getName());
        assertEquals(3, a.getParts().size());
        SequencePart responsible = a.getParts().get(2);
        assertSame(RelationType.fromString("RACI_RESPONSIBLE"), responsible.getRelationType());
        // The << before raci_responsible makes this relation run backward.
        assertFalse(responsible.isRelationForward());
        assertEquals("c", responsible.getSubSequence().getName());
        assertEquals(2, responsible.getSubSequence().getParts().size());
        assertSame(DataType.ACTION_OBJECT, a.getParts().get(1).getTargetSymbol());
        // Filter b selects process_model containing process, and its start symbol is expected to
        // be the contained PROCESS.
        assertSame(DataType.PROCESS, first.getFilters().get(1).getStartSymbol());

        // Round trip: the written script must read back to the same description and, when written
        // again, give the same text, so writing is stable after one pass.
        String written = first.generateScript();
        ListEditorModel second = new ListEditorModel(list(written));

        assertEquals(describe(first), describe(second));
        assertEquals(written, second.generateScript());
        // The written script must also parse on its own, without the editor.
        assertTrue(new TppInterpreter(written).tryParse());
    }

    @Test
    void aModelSelectionWithAChainButNoContainedSymbolIsWrittenWithItsChain() {
        // Only a chain follows process_model, with no containing clause. describe() records
        // hasModelContainingSymbol, so a containing symbol that was lost or invented on the way
        // would show.
        String script = "list { actionobject is static; show all matching (a);\n"
                + "  filter a { sequence selecting process_model: [ [flow, process] ] }\n"
                + "}";
        ListEditorModel first = new ListEditorModel(list(script));
        ListEditorModel second = new ListEditorModel(list(first.generateScript()));

        assertEquals(describe(first), describe(second));
    }

    @Test
    void aSyntaxErrorIsReportedAndTheFiltersBeforeItAreKept() {
        String script = "list { actionobject is static; show all matching (a | b);\n"
                + "  filter a { sequence selecting any process }\n"
                + "  filter b { sequence selecting any process with(status " + STATUS + ") }\n"
                + "}";
        TppInterpreter interpreter = new TppInterpreter(script);
        assertFalse(interpreter.tryParse());
        // The errors are also passed as the assertion's message, so a failure shows what was
        // actually reported.
        assertTrue(interpreter.getErrorsAsString().startsWith("Line 3, column 57:"), interpreter.getErrorsAsString());

        MTList list = list(script);
        // Reading the same script through the editor keeps filter a, which comes before the error,
        // drops b, and clears the UI-generated flag that list() set.
        ListEditorModel model = new ListEditorModel(list);
        assertFalse(list.isUIGenerated());
        assertEquals(1, model.getFilterCount());
        assertEquals("a", model.getFilters().get(0).getName());
    }

    @Test
    void aFilterTheShowExpressionNamesMustExist() {
        TppInterpreter interpreter = new TppInterpreter("list { actionobject is static; show all matching (a | x);"
                + " filter a { sequence selecting any process } }");
        // With the adapter, interpret() must not throw here; the unknown name x in the show
        // expression is only recorded, and the error quotes it.
        interpreter.interpret(new GeneratorAdapter());
        assertTrue(interpreter.hasErrors());
        assertTrue(interpreter.getErrorsAsString().contains("\"x\""), interpreter.getErrorsAsString());
    }

    @Test
    void sqlThatCantBeMadeIsAnErrorOfTheScript() {
        TppInterpreter interpreter = new TppInterpreter("list { actionobject is static; show all matching (a);"
                + " filter a { sequence selecting any document with(status:" + STATUS + ") } }");
        // The script parses, so the failure can come only from SQL generation, which must both
        // throw and record the error for a document filtered by status.
        assertTrue(interpreter.tryParse());
        assertThrows(InterpretationException.class, () -> interpreter.interpret(new SqlGenerator()));
        assertTrue(interpreter.hasErrors());
    }

    /**
     * The filters as text: names, start symbols and every part with its relation, direction,
     * target, with-expression and sub-sequence.
     */
    private static String describe(ListEditorModel model) {
        // The action object comes first, then each filter in order, so two models match only if
        // their filters are in the same order.
        StringBuilder sb = new StringBuilder().append(model.getActionObject()).append('\n');
        for (Sequence s : model.getFilters()) {
            describe(s, sb, "");
        }
        return sb.toString();
    }

    /**
     * Writes the sequence and, four spaces deeper, the sub-sequences its parts name. A part line
     * holds its relation, an arrow (-> forward, <- backward), its target and whether it has a
     * containing symbol. A part with a with-expression also gets all (for and) or any, then each
     * type:value pair.
     */
    private static void describe(Sequence s, StringBuilder sb, String indent) {
        sb.append(indent).append(s.getName()).append(" start ").append(s.getStartSymbol()).append('\n');
        for (SequencePart p : s.getParts()) {
            sb.append(indent).append("  ").append(p.getRelationType()).append(p.isRelationForward() ? " -> " : " <- ")
                    .append(p.getTargetSymbol()).append(" containing ").append(p.hasModelContainingSymbol());
            if (p.getSymbolWithExpression() != null) {
                sb.append(p.getSymbolWithExpression().isAnd() ? " all" : " any");
                for (Pair<ListEditorModel.WithType, String> e : p.getSymbolWithExpression().getExpressions()) {
                    sb.append(' ').append(e.getFirst()).append(':').append(e.getSecond());
                }
            }
            sb.append('\n');
            // A part whose sub-sequence is the sequence being written is skipped, or the recursion
            // would never end.
            if (p.getSubSequence() != null && p.getSubSequence() != s) {
                describe(p.getSubSequence(), sb, indent + "    ");
            }
        }
    }
}
