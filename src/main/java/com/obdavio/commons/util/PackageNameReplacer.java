/*
 * Rewrites an Android project's sources in place so they refer to a new package name. replace()
 * walks the tree from projectDirectory. Every .java or .xml file is copied line by line to a temp
 * file beside it, with each key of REPLACE_STRINGS replaced by its value, and the temp file then
 * takes the original's place. The constructor seeds pairs for the R import, the namespace prefix,
 * the resource namespace URI and the manifest package attribute; addReplace adds more before
 * replace() runs.
 */
package com.obdavio.commons.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.UUID;

/**
 * All the *.java and *.xml will be handled.
 */

public class PackageNameReplacer {

    /**
     * Static, so every instance shares this map: a second replacer adds its pairs to the first
     * one's, and a repeated key keeps only the newest value.
     */
    public static final HashMap<String, String> REPLACE_STRINGS = new HashMap<String, String>();

    public static void main(String[] args) {

        PackageNameReplacer pnr = new PackageNameReplacer(
                "E:\\workspace\\SmartLighting",
                "com.example.smartlight", "com.example.smartlight.zigbee");
        pnr.replace();
        System.out.println("Done!");
    }


    private String projectDirectory;


    /**
     * @param projectDirectory
     * @param originalPackageName
     * @param newPackageName
     */
    public PackageNameReplacer(String projectDirectory, String originalPackageName, String newPackageName) {

        this.projectDirectory = projectDirectory;
        REPLACE_STRINGS.put(String.format("import %s.R", originalPackageName), String.format("import %s.R", newPackageName));
        REPLACE_STRINGS.put(String.format("%s:", originalPackageName), String.format("%s:", newPackageName));
        REPLACE_STRINGS.put(String.format("http://schemas.android.com/apk/res/%s", originalPackageName), String.format("http://schemas.android.com/apk/res/%s", newPackageName));
        // For example, with original a.b and new a.b.c, package="a.b" becomes package="a.b.c" and
        // a.b: becomes a.b.c:.
        REPLACE_STRINGS.put(String.format("package=\"%s\"", originalPackageName), String.format("package=\"%s\"", newPackageName));
    }


    private void replace(String path) {
        File projectDirectoryFile = new File(path);
        if (projectDirectoryFile.isDirectory()) {

            // Recurses into every entry, so files at any depth are visited; the file-type filter
            // is applied only at the leaves, in replaceTexts.
            for (File file : projectDirectoryFile.listFiles()) {
                replace(file.getAbsolutePath());
            }

        } else {

            replaceTexts(projectDirectoryFile);
        }

    }


    /**
     * Replace the configured strings in all files under the project directory
     */
    public void replace() {
        replace(projectDirectory);
    }


    public void addReplace(String originalString, String newString) {
        REPLACE_STRINGS.put(originalString, newString);
    }


    private void replaceTexts(File f) {

        // First, Make sure the file is a file...
        if (!f.isFile())
            return;

        if (f.getName().endsWith(".java") || f.getName().endsWith(".xml")) {

            System.out.println(f.getAbsolutePath());

            // The temp file sits in the same directory as the file it replaces, so the later
            // renameTo moves it within one directory.
            File tempFile = new File(f.getParentFile(), UUID.randomUUID().toString() + ".tmp");
            try {
                tempFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            BufferedReader in = null;
            BufferedWriter bw = null;
            String tmp;
            try {
                in = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));

                // readLine strips line terminators, so a separator is written before every line
                // but the first; output uses \r\n throughout with no trailing break, e.g. "a\nb\n"
                // becomes "a\r\nb".
                boolean isFirstLine = true;
                while ((tmp = in.readLine()) != null) {

                    if (!isFirstLine) {
                        bw.write("\r\n");
                        bw.flush();
                    } else {
                        isFirstLine = false;
                    }

                    // Handle all other strings
                    for (String repOldStr : REPLACE_STRINGS.keySet()) {

                        // String.replace is literal and replaces every occurrence; keys are
                        // applied in HashMap order, each once per line.
                        if (tmp.contains(repOldStr)) {

                            tmp = tmp.replace(repOldStr, REPLACE_STRINGS.get(repOldStr));

                            System.out.println(String.format("    replace all [%s] with [%s]", repOldStr, REPLACE_STRINGS.get(repOldStr)));
                        }
                    }

                    bw.write(tmp);
                    bw.flush();
                }
                in.close();
                bw.close();

                // The original is deleted and the temp file renamed onto its path only after both
                // streams are closed; the delete that follows removes the temp file only if it is
                // still at its own path.
                f.delete();
                tempFile.renameTo(f);
                tempFile.delete();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike; closing an already closed reader or writer
                // has no effect.
                try {
                    if (in != null)
                        in.close();
                    if (bw != null)
                        bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                tempFile.delete();
            }
        }
    }
}
