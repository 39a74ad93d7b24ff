package com.lanreren.example;

import com.lanreren.reader.common.api.CmsPlugin;
import com.lanreren.reader.common.api.Reader;
import com.lanreren.reader.common.api.ReaderObject;
import com.lanreren.reader.common.api.ReaderText;
import com.lanreren.util.plugin.PluginDependencyInterface;
import com.lanreren.util.project.PropertyDefinition;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Does the part of the Lanreren host application, which is not in this repository: loads the plug-in that reads a
 * file's extension and prints what it reads.
 * <p>
 * Usage: {@code Example [--plugin NAME] [--connection] FILE}. NAME picks one of the plug-ins that read the extension
 * (e.g. xlsxreq or xlsxpoi for .xlsx); --connection prints what the host's "new connection" dialog of a server reader
 * shows instead of reading the file.
 */
public final class Example {

    /** A plug-in as the host's plug-in list names it: its main class and its dependency class. */
    record Plugin(String mainClass, String dependencyClass) {
        String name() {
            String lPackage = mainClass.substring(0, mainClass.lastIndexOf('.'));
            return lPackage.substring(lPackage.lastIndexOf('.') + 1);
        }

        Reader create() throws ReflectiveOperationException {
            return (Reader) Class.forName(mainClass).getDeclaredConstructor().newInstance();
        }
    }

    static final List<Plugin> PLUGINS = List.of(
            new Plugin("com.lanreren.reader.plug.xqual.XqualReader", "com.lanreren.reader.plug.xqual.PluginDependency"),
            new Plugin("com.lanreren.reader.docooo.ImplPlugin", "com.lanreren.reader.docooo.Url"),
            new Plugin("com.lanreren.reader.docpoi.ImplPlugin", "com.lanreren.reader.docpoi.Url"),
            new Plugin("com.lanreren.reader.docxpoi.ImplPlugin", "com.lanreren.reader.docxpoi.Url"),
            new Plugin("com.lanreren.reader.plug.confluence.ConfluenceReader", "com.lanreren.reader.plug.confluence.PluginDependency"),
            new Plugin("com.lanreren.reader.plug.jira.JiraReader", "com.lanreren.reader.plug.jira.PluginDependency"),
            new Plugin("com.lanreren.reader.plug.redmine.RedmineReader", "com.lanreren.reader.plug.redmine.PluginUrlRedmine"),
            new Plugin("com.lanreren.reader.plug.xlsxreq.ImplPlugin", "com.lanreren.reader.plug.xlsxreq.Url"),
            new Plugin("com.lanreren.reader.pptxpoi.ImplPlugin", "com.lanreren.reader.pptxpoi.Url"),
            new Plugin("com.lanreren.reader.sourcecode.ImplPlugin", "com.lanreren.reader.sourcecode.ImplDependencies"),
            new Plugin("com.lanreren.reader.text.ImplPlugin", "com.lanreren.reader.text.ImplDependencies"),
            new Plugin("com.lanreren.reader.xlsxpoi.ImplPlugin", "com.lanreren.reader.xlsxpoi.Url"));

    private Example() {
    }

    public static void main(String[] pArgs) throws Exception {
        List<String> lArgs = Arrays.asList(pArgs);
        if (lArgs.isEmpty()) {
            System.err.println("Usage: Example [--plugin NAME] [--connection] FILE");
            System.exit(2);
        }
        int lPick = lArgs.indexOf("--plugin");
        File lFile = new File(lArgs.get(lArgs.size() - 1));
        Plugin lPlugin = find(lFile, lPick < 0 ? null : lArgs.get(lPick + 1));
        if (lArgs.contains("--connection")) {
            printConnectionDialog((CmsPlugin) lPlugin.create(), System.out);
        } else {
            read(lPlugin, lFile, System.out);
        }
    }

    /** The plug-in whose extensions hold the file's extension, the one named pName where several do. */
    static Plugin find(File pFile, String pName) throws ReflectiveOperationException {
        String lExtension = pFile.getName().substring(pFile.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        List<Plugin> lFound = PLUGINS.stream().filter(p -> pName == null || p.name().equals(pName)).filter(p -> {
            try {
                return Arrays.asList(p.create().getExtensions()).contains(lExtension);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).toList();
        if (lFound.isEmpty()) {
            throw new IllegalArgumentException("No plug-in reads ." + lExtension + (pName == null ? "" : " named " + pName));
        }
        if (lFound.size() > 1) {
            System.err.println("Plug-ins reading ." + lExtension + ": " + lFound.stream().map(Plugin::name).toList()
                    + "; using " + lFound.get(0).name() + " (pick another with --plugin NAME)");
        }
        return lFound.get(0);
    }

    /** Reads the file with a fresh reader of the plug-in and prints what it reads, then the jars it lists. */
    static void read(Plugin pPlugin, File pFile, PrintStream pOut) throws Exception {
        Reader lReader = pPlugin.create().prototype();
        lReader.checks(pFile);
        lReader.open(pFile);
        try {
            if (lReader instanceof ReaderObject lTable) {
                pOut.println("columns: " + String.join(" | ", lTable.getColumnNames()));
                while (!lTable.eof()) {
                    String lPosition = lTable.getPosition().getPosInFile();
                    pOut.println("[" + lPosition + "] " + String.join(" | ",
                            Arrays.stream(lTable.read()).map(String::valueOf).toArray(String[]::new)));
                }
            } else {
                ReaderText lText = (ReaderText) lReader;
                for (ReaderText.Line lLine = lText.readLine(); lLine != null; lLine = lText.readLine()) {
                    pOut.println("[" + lLine.position().getPosInFile() + "] flags=" + lLine.flags()
                            + (lLine.font() == null ? "" : " style=" + lLine.font().getFontStyleName()) + " " + lLine.text());
                }
            }
        } finally {
            lReader.closeFile();
        }
        PluginDependencyInterface lDependencies = (PluginDependencyInterface) Class.forName(pPlugin.dependencyClass())
                .getDeclaredConstructor().newInstance();
        pOut.println("jars: " + Arrays.stream(lDependencies.getUrlArray()).map(j -> new File(j).getName()).toList());
    }

    /** What the host's "new connection" dialog of a server reader shows. */
    static void printConnectionDialog(CmsPlugin pCms, PrintStream pOut) {
        pOut.println("CMS: " + pCms.getCmsName());
        pOut.println("help: " + pCms.getCmsHelpPage());
        pOut.println("icon: " + pCms.getCmsIcon().getIconWidth() + "x" + pCms.getCmsIcon().getIconHeight());
        for (PropertyDefinition lProperty : pCms.getCmsConnectionProperties()) {
            pOut.println("# " + lProperty.getName() + ": " + lProperty.getDescription().replace("\n", " "));
            pOut.println(lProperty.getID() + "=" + lProperty.getDefaultValue());
        }
    }
}
