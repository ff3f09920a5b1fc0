/*
 * Writes each model to its own HTML page as soon as it is added, together with its PNG when the
 * images setting is true. It also collects a link per model in an index that stays in memory.
 * finish then writes index.html, so it must come after the last add, and without it the model
 * pages exist but there is no index. The page head, escaping, model content and image come from
 * the base class helpers htmlHead, escape, appendModel and writePng.
 */
package se.pelrabex.mt.publish;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import se.pelrabex.extensions.publish.PublishProfile;
import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTLanguage;

/**
 * The publish service of the html-publish module: publishes the chosen models as a folder of
 * HTML pages, one page a model (model-ID.html, with its image model-ID.png), and index.html,
 * which links to them under the profile's title.
 */
public class HtmlPublishService extends AbstractPublishService {

    /**
     * The type of the HTML profiles.
     */
    public static final String PROFILE_TYPE = "2conciliate_html_profile";

    public HtmlPublishService() {
        super(PROFILE_TYPE, "HtmlPublishService.name", "earth.png");
    }

    @Override
    protected Publication startPublication(final PublishProfile profile, final Properties settings, final File folder,
            final MTLanguage language) {
        final String title = profile.getTitle();
        // One builder is shared by every add of this publication, so the links appear in the order
        // the models were added.
        final StringBuilder index = new StringBuilder(htmlHead(title)).append("<h1>").append(escape(title))
                .append("</h1>\n<ul>\n");
        return new Publication() {
            @Override
            public void add(MTCompleteModel model) throws IOException {
                // File names come only from the model ID, so two models with the same ID write to
                // the same files.
                String name = "model-" + model.getID();
                // A missing setting parses as false, so no image file is written.
                if (Boolean.parseBoolean(settings.getProperty(IMAGES))) {
                    try (OutputStream out = new FileOutputStream(new File(folder, name + ".png"))) {
                        writePng(model, language, out);
                    }
                }
                StringBuilder page = new StringBuilder(htmlHead(model.getTitle(language)));
                // Every page links back to index.html under the profile's title.
                page.append("<p><a href=\"index.html\">").append(escape(title)).append("</a></p>\n");
                appendModel(page, model, language, settings, name + ".png");
                // The page is closed here and written at once, so the page is complete even if
                // later models fail.
                write(new File(folder, name + ".html"), page.append("</body></html>\n"));
                index.append("<li><a href=\"").append(name).append(".html\">")
                        .append(escape(model.getTitle(language))).append("</a></li>\n");
            }

            @Override
            public void finish() throws IOException {
                write(new File(folder, "index.html"), index.append("</ul>\n</body></html>\n"));
            }
        };
    }

    private static void write(File file, CharSequence html) throws IOException {
        // With no open options, writeString creates the file or truncates an existing one.
        Files.writeString(file.toPath(), html, StandardCharsets.UTF_8);
    }
}
