/*
 * Writes small project trees into a TemporaryFolder and runs PackageNameReplacer and R1Replacer
 * over them. It checks which files are rewritten, that rewritten files come back with CRLF line
 * ends and no trailing newline, and that added replacements are matched and inserted literally.
 * REPLACE_STRINGS is static state shared across instances, so each test clears it to keep its
 * additions out of later tests.
 */
package com.obdavio.commons.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplacerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		// mkdirs creates any missing nested directories, such as src/com/old/app.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void packageNameReplacerRewritesJavaAndXmlOnly() throws Exception {
		File java = write("src/com/old/app/Main.java", "package com.old.app.ui;\nimport com.old.app.R;\n");
		File layout = write("res/layout/main.xml",
				"<LinearLayout xmlns:app=\"http://schemas.android.com/apk/res/com.old.app\"\n  app:color=\"1\"/>\n");
		File manifest = write("AndroidManifest.xml", "<manifest package=\"com.old.app\"/>");
		File notes = write("notes.txt", "import com.old.app.R");

		// The arguments are the root to scan, the old package and the new package.
		PackageNameReplacer replacer = new PackageNameReplacer(tmp.getRoot().getPath(), "com.old.app", "com.new.app");
		replacer.replace();

		// The import is rewritten while the package line, which reads com.old.app.ui, stays as
		// written. Lines are rejoined with CRLF and the final newline is dropped.
		assertEquals("package com.old.app.ui;\r\nimport com.new.app.R;", read(java));
		// The resource namespace URI inside an XML layout is rewritten too, and the file gets the
		// same CRLF handling.
		assertEquals("<LinearLayout xmlns:app=\"http://schemas.android.com/apk/res/com.new.app\"\r\n  app:color=\"1\"/>",
				read(layout));
		assertEquals("<manifest package=\"com.new.app\"/>", read(manifest));
		// A .txt file is left untouched even though it contains the old package.
		assertEquals("import com.old.app.R", read(notes));
		// Only the four top-level entries created by the test remain, so the replacer leaves no
		// extra files at the root.
		assertEquals(4, tmp.getRoot().list().length);
		PackageNameReplacer.REPLACE_STRINGS.clear();
	}

	@Test
	public void addedReplacementsAreLiteralText() throws Exception {
		File java = write("src/a/Main.java", "int[] a = new int[3]; call(a); x = 1+2;\n");

		PackageNameReplacer replacer = new PackageNameReplacer(tmp.getRoot().getPath(), "com.old.app", "com.new.app");
		// The "[", "$1" and "+" characters in these pairs must be taken literally, not as regex
		// syntax or group references.
		replacer.addReplace("new int[3]", "new int[$1]");
		replacer.addReplace("call(a)", "call(b)");
		replacer.addReplace("1+2", "3");
		replacer.replace();
		// Cleared before the assertion, so a failing check cannot leave these pairs behind for
		// other tests.
		PackageNameReplacer.REPLACE_STRINGS.clear();
		assertEquals("int[] a = new int[$1]; call(b); x = 3;", read(java));

		R1Replacer r1 = new R1Replacer("com.old.app.R", "com.old.app.utils.R1");
		r1.addReplace("call(b)", "call(c)");
		// R1Replacer applies its own added pair on top of the earlier rewrite, changing call(b) to
		// call(c).
		r1.replace(tmp.getRoot().getPath());
		R1Replacer.REPLACE_STRINGS.clear();
		assertEquals("int[] a = new int[$1]; call(c); x = 3;", read(java));
	}

	@Test
	public void r1ReplacerRewritesResourceReferences() throws Exception {
		File java = write("src/a/Main.java", "import com.old.app.R;\n"
				+ "setContentView(R.layout.main); setTitle(R.string.app_name);\n"
				+ "a.getInt(R.styleable.Lamp_color, 0); int[] s = R.styleable.Lamp;\n"
				+ "list(android.R.id.list); show(R.id.item);\nfind(R.id.title, R.id.title_bar);\n");

		// Each R.<type>.<name> becomes an R1.<type>("name") call. A styleable entry used as an int
		// gets Integer.class as a second argument, while the array form does not. android.R is
		// left unchanged, and R.id.title is rewritten separately from R.id.title_bar.
		new R1Replacer("com.old.app.R", "com.old.app.utils.R1").replace(tmp.getRoot().getPath());

		assertEquals("import com.old.app.utils.R1;\r\n"
				+ "setContentView(R1.layout(\"main\")); setTitle(R1.string(\"app_name\"));\r\n"
				+ "a.getInt(R1.styleable(\"Lamp_color\", Integer.class), 0); int[] s = R1.styleable(\"Lamp\");\r\n"
				+ "list(android.R.id.list); show(R1.id(\"item\"));\r\nfind(R1.id(\"title\"), R1.id(\"title_bar\"));", read(java));
		R1Replacer.REPLACE_STRINGS.clear();
	}
}
