/*
 * Converts static resource references in .java and .xml files into calls on an R1 class.
 * replace(path) walks the tree. Each line of a matching file first goes through a regex rewrite
 * from R.<type>.<name> to R1.<type>("<name>"), then through literal replacements such as the R
 * import, before being written to a temp file that replaces the original. Both maps are static and
 * shared by all instances.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class R1Replacer {

	/**
	 * Keys are regex fragments whose final dot is escaped, and values are the call prefix without
	 * a dot; with the layout entry, R.layout.main becomes R1.layout("main").
	 */
	public static final HashMap<String, String> REPLACE_ID_STRINGS = new HashMap<String, String>();
	static {
		REPLACE_ID_STRINGS.put("R.anim\\.", "R1.anim");
		REPLACE_ID_STRINGS.put("R.animator\\.", "R1.animator");
		REPLACE_ID_STRINGS.put("R.array\\.", "R1.array");
		REPLACE_ID_STRINGS.put("R.attr\\.", "R1.attr");
		REPLACE_ID_STRINGS.put("R.color\\.", "R1.color");
		REPLACE_ID_STRINGS.put("R.dimen\\.", "R1.dimen");
		REPLACE_ID_STRINGS.put("R.drawable\\.", "R1.drawable");
		REPLACE_ID_STRINGS.put("R.id\\.", "R1.id");
		REPLACE_ID_STRINGS.put("R.integer\\.", "R1.integer");
		REPLACE_ID_STRINGS.put("R.layout\\.", "R1.layout");
		REPLACE_ID_STRINGS.put("R.raw\\.", "R1.raw");
		REPLACE_ID_STRINGS.put("R.string\\.", "R1.string");
		REPLACE_ID_STRINGS.put("R.style\\.", "R1.style");
		REPLACE_ID_STRINGS.put("R.styleable\\.", "R1.styleable");
	}

	/**
	 * Literal substring pairs, filled by the constructor and addReplace and applied after the
	 * resource rewrite on each line.
	 */
	public static final HashMap<String, String> REPLACE_STRINGS = new HashMap<String, String>();


	public static void main(String[] args) {
		R1Replacer pnr = new R1Replacer("com.example.smartlight.R", "com.example.smartlight.utils.R1");
		pnr.replace("E:\\workspace\\SmartLighting\\src");
		System.out.println("Done!");
	}

	/**
	 * @param absoluteNameR
	 *            "com.***.R"
	 * @param absoluteNameR1
	 *            "com.***.utils.R1"
	 */
	public R1Replacer(String absoluteNameR, String absoluteNameR1) {
		// For example, import a.b.R becomes import a.b.utils.R1 wherever that text occurs in a
		// line.
		REPLACE_STRINGS.put("import " + absoluteNameR, "import " + absoluteNameR1);
	}

	/**
	 * Replace the R references in all files under the given path
	 *
	 * @param javaSrcPath
	 *            normally the SRC folder
	 */
	public void replace(String javaSrcPath) {
		File projectDirectoryFile = new File(javaSrcPath);
		if (projectDirectoryFile.isDirectory()) {
			for (File file : projectDirectoryFile.listFiles()) {
				replace(file.getAbsolutePath());
			}
		} else {
			replaceTexts(projectDirectoryFile);
		}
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

			File tempFile = new File(f.getParentFile(), UUID.randomUUID().toString() + ".temp");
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

				boolean isFirstLine = true;
				while ((tmp = in.readLine()) != null) {
					if (!isFirstLine) {
						bw.write("\r\n");
						bw.flush();
					} else {
						isFirstLine = false;
					}

					// Handle R resource references
					for (String idOldStr : REPLACE_ID_STRINGS.keySet()) {
						// Matches a full reference such as R.string.app_name, which becomes
						// R1.string("app_name").
						// Framework references such as android.R.id.x are left alone.
						Pattern p = Pattern.compile("(?<!android\\.)" + idOldStr + "[a-zA-Z0-9_]{1,}");
						// The matcher keeps scanning the line as it was before this loop, so
						// reassigning tmp below does not disturb the search.
						Matcher m = p.matcher(tmp);
						while (m.find()) {
							String idStr = m.group();
							// Splitting on literal dots makes the third part the resource name:
							// R.string.app_name gives R, string and app_name.
							String idNewStr = REPLACE_ID_STRINGS.get(idOldStr)
									+ "(\"" + idStr.split("\\.")[2] + "\")";
							// A styleable name containing an underscore, such as
							// R.styleable.Foo_bar, becomes R1.styleable("Foo_bar", Integer.class);
							// R.styleable.Foo stays a one-argument call.
							if (idOldStr.contains("R.styleable") && idStr.contains("_")) {
								idNewStr = REPLACE_ID_STRINGS.get(idOldStr)
										+ "(\"" + idStr.split("\\.")[2] + "\", Integer.class)";
							}
							// The trailing \b keeps R.id.foo from matching the start of
							// R.id.foobar. replaceAll rewrites every occurrence at once, so when a
							// reference appears twice in a line the second find replaces nothing
							// but is still logged.
							tmp = tmp.replaceAll("(?<!android\\.)" + idStr + "\\b", idNewStr);
							System.out.println(String.format("    replace [%s]  with  [%s]", idStr, idNewStr));
						}
					}

					// Handle all other strings
					for (String repOldStr : REPLACE_STRINGS.keySet()) {
						if (tmp.contains(repOldStr)) {
							tmp = tmp.replace(repOldStr, REPLACE_STRINGS.get(repOldStr));
							System.out.println(String.format("    replace all [%s]  with  [%s]", repOldStr, REPLACE_STRINGS.get(repOldStr)));
						}
					}

					bw.write(tmp);
					bw.flush();
				}
				in.close();
				bw.close();

				// The swap happens only after both streams are closed; an exception before this
				// point leaves the original file as it was, and the finally block removes the temp
				// file.
				f.delete();
				tempFile.renameTo(f);
				tempFile.delete();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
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
