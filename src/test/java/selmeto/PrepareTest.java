/*
 * Tests the -c option. Each test builds a Word 2003 XML sample from Run's string helpers, runs
 * DOCmerge as a separate process in a fresh temporary folder, and checks the exit code, the output
 * and the prepared sample written there. assertPsa requires the written file to be well-formed XML
 * and to hold every expected fragment. LETTER is shared by several tests. The error test checks
 * that failing runs exit with 255, leave no letter.brs behind and leave an input named like the
 * .brs output unchanged.
 */
package selmeto;

import static org.junit.jupiter.api.Assertions.*;
import static selmeto.Run.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -c: a Word 2003 XML sample with merge fields gives a prepared sample (.psa). */
class PrepareTest {

	/**
	 * A fresh folder for each test; every DOCmerge run uses it as its working folder, so relative
	 * names such as letter.xml resolve inside it.
	 */
	@TempDir Path dir;

	/** A repeated row, a paragraph block with a separator, a group, a link; simple and complex fields. */
	static final String LETTER = HEAD
		+ p(t("Title: "), cx("G_HEAD/F_TITLE"))
		+ p(simple("G_CUST"), t("Customer: "), simple("F_NAME"), simple("!G_CUST"))
		+ table(row(t("Item"), t("Qty")),
			row(simple("R_ITEMS") + simple("G_LINE/F_ITEM"), cx("G_LINE/F_QTY") + simple("!R_ITEMS")))
		+ p(simple("R_NAMES")) + p(t("Name: "), simple("G_N/F_N")) + bookmark("S_SEP", 7, p(t("--"))) + p(simple("!R_NAMES"))
		+ p(t("Web: "), simple("G_HEAD/L_WEB"))
		+ TAIL;

	/**
	 * Reads the file as UTF-8 text, then parses it with a default DOM builder, which throws on
	 * malformed XML and so fails the test. Each fragment is then checked as a plain substring, so
	 * it must match the writer's attribute order and quoting exactly.
	 */
	static void assertPsa(Path pDir, String pName, String... pParts) throws Exception
	{
		String ast = read(pDir, pName);
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pDir.resolve(pName).toFile());
		for (String astPart : pParts) { assertTrue(ast.contains(astPart), astPart + " in " + ast); }
	}

	@Test
	void prepareWritesThePreparedSample() throws Exception
	{
		write(dir, "letter.xml", LETTER);
		// -s names the sample and -c asks for preparation; -pNONE is passed in every run of this
		// file. Without -e the prepared sample takes the sample's base name with .psa, here
		// letter.psa.
		Run ajRun = Run.docmerge(dir, "-pNONE", "-s", "letter.xml", "-c");
		assertEquals(0, ajRun.rc, ajRun.err);
		assertTrue(ajRun.out.contains("write PREP SAMPLE"), ajRun.out);
		// The expected ky values trace the nesting: F_NAME inside the G_CUST paragraph group gives
		// _full/g_cust/f_name, and S_SEP inside the R_NAMES block gives _full/r_names/s_sep.
		assertPsa(dir, "letter.psa", "<CHECKSUM value=\"", "<!-- ORIGINAL SAMPLE FILE = letter.xml -->",
			"<BM na=\"R_ITEMS\" ky=\"_full/r_items\"", "ty=\"RPU\"", "<BM na=\"S_SEP\" ky=\"_full/r_names/s_sep\"",
			"ty=\"Sep\"", "<BM na=\"G_CUST\" ky=\"_full/g_cust\"", "ty=\"FGR\"",
			"<FLDsi na=\"G_HEAD/F_TITLE\" ky=\"_full/g_head/f_title\"", "<FLDsi na=\"F_NAME\" ky=\"_full/g_cust/f_name\"",
			"<FLDsi na=\"G_LINE/F_QTY\" ky=\"_full/r_items/g_line/f_qty\"", "<HL na=\"G_HEAD/L_WEB\" ky=\"_full/g_head/l_web\"");
		// A successful run leaves no .brs file named after the sample.
		assertFalse(Files.exists(dir.resolve("letter.brs")));
	}

	@Test
	void prepareWithANamedPsaTakesTheSamplesOwnBookmarks() throws Exception
	{
		// Here R_ITEMS is a real Word bookmark around the row rather than an R_ITEMS and !R_ITEMS
		// field pair. The field is complex, so the .psa must show FLDcx, not FLDsi.
		write(dir, "bm.xml", HEAD + table(row(t("Qty")), bookmark("R_ITEMS", 1, row(cx("G_LINE/F_QTY")))) + TAIL);
		Run ajRun = Run.docmerge(dir, "-q", "-pNONE", "-s", "bm.xml", "-c", "-e", "other.psa");
		assertEquals(0, ajRun.rc, ajRun.err);
		assertPsa(dir, "other.psa", "<BM na=\"R_ITEMS\" ky=\"_full/r_items\"", "<FLDcx na=\"G_LINE/F_QTY\" ky=\"_full/r_items/g_line/f_qty\"");
		// -e only changes the output name: no bm.psa appears beside other.psa.
		assertFalse(Files.exists(dir.resolve("bm.psa")));
	}

	@Test
	void fieldFormsAndPlacementsThatTheBookmarkPassMustKeep() throws Exception
	{
		// A complex opener in a table row followed by a nested opener, a link used twice, a
		// complex link, an ordinary external and an internal hyperlink.
		write(dir, "forms.xml", HEAD
			+ table(row(cx("R_I") + simple("R_J") + simple("G_L/F_A"), simple("!R_J") + simple("!R_I")))
			+ bookmark("top", 3, p(t("Top")))
			+ p(simple("G_H/L_W"), cx("G_H/L_W"))
			+ p("<w:hlink w:dest=\"http://x.org/?a=1&amp;b=2\"><w:r><w:t>ext</w:t></w:r></w:hlink>",
				"<w:hlink w:bookmark=\"top\"><w:r><w:t>int</w:t></w:r></w:hlink>")
			+ TAIL);
		Run ajRun = Run.docmerge(dir, "-q", "-pNONE", "-s", "forms.xml", "-c");
		assertEquals(0, ajRun.rc, ajRun.err);
		// The nested key _full/r_i/r_j shows the complex R_I opener in the row was recognised. The
		// link used twice appears as mrHL, and both ordinary hyperlinks pass through with their
		// escaped ampersand intact.
		assertPsa(dir, "forms.psa", "<BM na=\"R_J\" ky=\"_full/r_i/r_j\"", "<mrHL na=\"G_H/L_W\"",
			"<w:hlink w:dest=\"http://x.org/?a=1&amp;b=2\"><w:r><w:t>ext</w:t>", "<w:hlink w:bookmark=\"top\"><w:r><w:t>int</w:t>");
		// No complex-field instruction text remains in the prepared sample.
		assertFalse(read(dir, "forms.psa").contains("instrText"));
	}

	@Test
	void bookmarkLayoutsThatPrepare() throws Exception
	{
		// Ends that cross a start, and an ordinary bookmark with an id of 1000.
		write(dir, "cross.xml", HEAD + p(simple("R_A"), t("a"), simple("G_B/F_X"), simple("R_B"), simple("!R_A"), t("b"), simple("!R_B")) + TAIL);
		write(dir, "id1000.xml", HEAD + p(simple("G_H/F_T")) + bookmark("top", 1000, p(t("Top"))) + TAIL);
		for (String ast : new String[] {"cross", "id1000"}) {
			Run ajRun = Run.docmerge(dir, "-q", "-pNONE", "-s", ast + ".xml", "-c");
			assertEquals(0, ajRun.rc, ast + ajRun.err);
			// Success also needs an empty error stream, so any warning fails the test.
			assertEquals("", ajRun.err, ast);
		}
	}

	@Test
	void bookmarkPassTwiceInOneJvm() throws Exception
	{
		for (String ast : new String[] {"a", "b"}) {
			write(dir, ast + ".xml", LETTER);
			// BookMark is constructed directly inside the test JVM. The second loop pass checks
			// that a second bookmark pass in the same JVM still writes the R_ITEMS bookmark into
			// its .brs file.
			new BookMark(dir.resolve(ast + ".xml").toString(), dir.resolve(ast + ".brs").toString(), false);
			assertTrue(read(dir, ast + ".brs").contains("w:name=\"R_ITEMS\""), ast);
		}
	}

	@Test
	void prepareErrors() throws Exception
	{
		write(dir, "letter.xml", LETTER);
		write(dir, "same.brs", LETTER);
		// G_B opens inside G_A before either closes, which puts a field group inside a field group
		// and must be rejected.
		write(dir, "gg.xml", HEAD + p(simple("G_A"), simple("G_B"), simple("F_X"), simple("!G_B"), simple("!G_A")) + TAIL);
		// Each row holds the expected error text first and the arguments after it; copyOfRange
		// drops the text before the call.
		String[][] aast = {
			{"Missing -s argument.", "-pNONE", "-c"},
			{"The -v argument can not be given beside -c.", "-pNONE", "-s", "letter.xml", "-c", "-v", "d.rvd"},
			{"Cannot read file: nope.xml", "-pNONE", "-s", "nope.xml", "-c"},
			{"CANNOT INSERT FIELDGROUP INTO A FIELDGROUP", "-pNONE", "-s", "gg.xml", "-c"},
			{"Cannot create bookmark repaired file: same.brs", "-pNONE", "-s", "same.brs", "-c"}};
		for (String[] ast : aast) {
			Run ajRun = Run.docmerge(dir, java.util.Arrays.copyOfRange(ast, 1, ast.length));
			assertEquals(255, ajRun.rc, ast[0]);
			assertTrue(ajRun.err.contains(ast[0]), ajRun.err);
		}
		// After all the failures, no letter.brs exists. same.brs, given as a sample whose bookmark
		// output would carry its own name, still holds LETTER.
		assertFalse(Files.exists(dir.resolve("letter.brs")));
		assertEquals(LETTER, read(dir, "same.brs"));
	}
}
