/*
 * Reads every .java file under src/main/java as text and collects the string literals passed to
 * the language bundle's getString calls or to a few helpers in named files. It then asserts that
 * the root LangBundle holds each of them. argumentOf finds the span of a call's arguments by
 * counting parentheses outside string literals. The lower bound on the key count makes the test
 * fail if the patterns stop matching at all.
 */
package galvovan.language;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Checks that the language bundle holds every literal key that the sources pass to it: a missing
 * key throws MissingResourceException and stops the screen that reads it from opening.
 */
class LangBundleKeysTest {

    /** A getString call on the language bundle, however the files name it. */
    private static final Pattern BUNDLE_CALL = Pattern.compile(
            "(?:\\b\\w*[Bb]undle|\\bresources|\\bget\\w*Bundle\\((?:\"LangBundle\")?\\))\\s*\\.\\s*getString\\s*\\(");

    /**
     * A double-quoted literal that may hold backslash escapes; group 1 is the text between the
     * quotes, so "a\"b" gives a\"b.
     */
    private static final Pattern LITERAL = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

    /** Helpers that take a key and hand it to the bundle, by the file that has them. */
    private static final Map<String, Pattern> KEY_HELPERS = Map.of(
            "OrderedObjectTabType.java", Pattern.compile("\\b[A-Z]\\w*\\(\"([^\"]+)\"\\)[,;]"),
            "AttributeView.java", Pattern.compile("(?:this\\.toString|setHeaderValue)\\(\"([^\"]+)\"\\)"),
            "AttributeTableModel.java", Pattern.compile("category == null\\) \\? \"([^\"]+)\""));

    @Test
    void everyKeyTheSourcesReadIsInTheBundle() throws IOException {
        // Locale.ROOT loads the base bundle, so keys are checked against the default file and not
        // a translation.
        ResourceBundle bundle = ResourceBundle.getBundle("LangBundle", Locale.ROOT);
        Set<String> keys = new TreeSet<>();
        List<Path> sources;
        // A relative path, so the test must run with the project root as its working directory.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            sources = files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        for (Path source : sources) {
            String text = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
            Matcher call = BUNDLE_CALL.matcher(text);
            while (call.find()) {
                // call.end() is just past the opening parenthesis of getString, which is where
                // argumentOf expects to start.
                String argument = argumentOf(text, call.end());
                Matcher literal = LITERAL.matcher(argument);
                // Every literal in the argument counts, so getString(flag ? "A" : "B") adds both A
                // and B.
                while (literal.find()) {
                    // a literal joined to a value with + is the start of a key built at run time
                    if (!argument.substring(literal.end()).trim().startsWith("+")) {
                        // Turns an escaped quote back into a plain quote, the form the key has at
                        // run time.
                        keys.add(literal.group(1).replace("\\\"", "\""));
                    }
                }
            }
            // Helpers are looked up by file name alone, so a file with one of these names anywhere
            // in the tree is searched with that pattern.
            Pattern helper = KEY_HELPERS.get(source.getFileName().toString());
            if (helper != null) {
                Matcher m = helper.matcher(text);
                while (m.find()) {
                    keys.add(m.group(1));
                }
            }
        }
        assertTrue(keys.size() > 600, "too few keys found: " + keys.size());
        Set<String> missing = keys.stream().filter(k -> !bundle.containsKey(k))
                .collect(Collectors.toCollection(TreeSet::new));
        assertTrue(missing.isEmpty(), "LangBundle.properties lacks " + missing);
    }

    /** The text of a call's arguments, from just after its opening parenthesis to the matching one. */
    private static String argumentOf(String text, int start) {
        // Starts at depth 1 because the opening parenthesis is already behind start.
        int depth = 1;
        boolean inString = false;
        for (int i = start; i < text.length(); i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    // Skips the escaped character, so \" inside a literal does not end it.
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return text.substring(start, i);
            }
        }
        // No matching parenthesis was found, so the rest of the text is the argument.
        return text.substring(start);
    }
}
