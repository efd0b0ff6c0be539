/*
 * These tests run docmerge end to end in a temporary directory and compare the w:body of the
 * result documents. body first parses the whole result, so a malformed file fails the test, and
 * texts flattens the body to "|"-separated texts. The tests cover one-run merges, preparation with
 * -c and reuse through -m, and rebuilding after a sample change. They also cover namespaces,
 * rights, aggregates, and errors that are reported while the merge goes on or that stop the run.
 */
package selmeto;

import static org.junit.jupiter.api.Assertions.*;
import static selmeto.Run.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The default (-b), -m and .psa reuse: a sample and an RVD data file give the result document. */
class MergeTest {

	@TempDir Path dir;

	/**
	 * The R_NONE block has no data in DATA, so its "Nothing" paragraph is missing from the
	 * expected texts.
	 */
	static final String LETTER = PrepareTest.LETTER.replace(TAIL,
		p(t("Again: "), simple("$G_HEAD/F_TITLE")) + p(t("$G_HEAD/F_TITLE"))
		+ p(simple("R_NONE")) + p(t("Nothing"), simple("G_X/F_X")) + p(simple("!R_NONE")) + TAIL);

	/**
	 * "Ann\nSmith" comes out as a w:br between two texts, and ri="boss" hides F_NAME unless -g
	 * grants boss. R_ITEMS repeats twice and R_NAMES three times.
	 */
	static final String DATA = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<report>"
		+ "<G_HEAD><F_TITLE bt=\"chr\">Order &amp; more</F_TITLE>"
		+ "<L_WEB bt=\"chr\" target=\"http://example.com/?a=1&amp;b=2\">site</L_WEB></G_HEAD>"
		+ "<G_CUST><F_NAME bt=\"chr\" ri=\"boss\">Ann\nSmith</F_NAME></G_CUST>"
		+ "<R_ITEMS><G_LINE><F_ITEM bt=\"chr\">Pen</F_ITEM><F_QTY bt=\"int\">2</F_QTY></G_LINE></R_ITEMS>"
		+ "<R_ITEMS><G_LINE><F_ITEM bt=\"chr\">Ink</F_ITEM><F_QTY bt=\"int\">5</F_QTY></G_LINE></R_ITEMS>"
		+ "<R_NAMES><G_N><F_N bt=\"chr\">one</F_N></G_N></R_NAMES><R_NAMES><G_N><F_N bt=\"chr\">two</F_N></G_N></R_NAMES>"
		+ "<R_NAMES><G_N><F_N bt=\"chr\">three</F_N></G_N></R_NAMES></report>\n";

	static String body(Path pDir, String pName) throws Exception
	{
		// The parse only checks that the result is well-formed XML; its document is discarded.
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pDir.resolve(pName).toFile());
		String ast = read(pDir, pName);
		// The cut keeps "<w:body>" but not "</w:body>"; a missing tag gives index -1 and substring
		// throws.
		return ast.substring(ast.indexOf("<w:body>"), ast.indexOf("</w:body>"));
	}

	/** The texts of the body, one "|" after each w:t and each w:br. */
	static String texts(String pBody)
	{
		// The w:br step must come first, or its "/" would not get a trailing "|". For example
		// "<w:t>Ann</w:t><w:br/><w:t>Smith</w:t>" gives "Ann|/|Smith|", while an escape such as
		// &amp; stays as written.
		return pBody.replaceAll("<w:br/>", "<w:t>/</w:t>").replaceAll("</w:t>", "|").replaceAll("<[^>]*>", "");
	}

	@Test
	void mergeInOneRun() throws Exception
	{
		write(dir, "letter.xml", LETTER);
		write(dir, "data.rvd", DATA);
		Run ajRun = Run.docmerge(dir, "-pNONE", "-s", "letter.xml", "-v", "data.rvd", "-g", "boss");
		assertEquals(0, ajRun.rc, ajRun.err);
		String ast = body(dir, "result.xml");
		assertEquals("Title: |Order &amp; more|Customer: |Ann|/|Smith|Item|Qty|Pen|2|Ink|5|"
			+ "Name: |one|--|Name: |two|--|Name: |three|Web: |site|Again: |Order &amp; more|Order &amp; more|", texts(ast));
		// The link target keeps its escaped query string in w:dest.
		assertTrue(ast.contains("<w:hlink w:dest=\"http://example.com/?a=1&amp;b=2\">"), ast);
		// None of the sample's field markup may survive into the result.
		for (String astLeft : new String[] {"fldSimple", "fldChar", "annotation", "BPL", "MERGEFIELD"}) {
			assertFalse(ast.contains(astLeft), astLeft);
		}
		// A sample name without a dot.
		write(dir, "letter", LETTER);
		ajRun = Run.docmerge(dir, "-q", "-pNONE", "-s", "letter", "-v", "data.rvd", "-g", "boss", "-r", "nodot.xml");
		assertEquals(0, ajRun.rc, ajRun.err);
		assertEquals(ast, body(dir, "nodot.xml"));
		try (java.util.stream.Stream<Path> ajFiles = Files.list(dir)) {
			// The five files are letter.xml, letter, data.rvd, result.xml and nodot.xml, so
			// neither run leaves a prepared or bookmarked sample behind.
			assertEquals(5, ajFiles.count(), "only the samples, the data and the results");
		}
	}

	@Test
	void prepareThenMergeReuseAndRebuild() throws Exception
	{
		write(dir, "letter.xml", LETTER);
		write(dir, "data.rvd", DATA);
		assertEquals(0, Run.docmerge(dir, "-q", "-pNONE", "-s", "letter.xml", "-v", "data.rvd", "-r", "once.xml", "-x").rc);
		// -c only prepares, writing letter.psa, which the -m runs merge from, once with -s and
		// once with -e alone.
		assertEquals(0, Run.docmerge(dir, "-q", "-pNONE", "-s", "letter.xml", "-c").rc);
		String astPsa = read(dir, "letter.psa");
		Run ajRun = Run.docmerge(dir, "-q", "-pNONE", "-s", "letter.xml", "-e", "letter.psa", "-v", "data.rvd", "-m", "-r", "m.xml");
		assertEquals(0, ajRun.rc, ajRun.err);
		assertEquals(body(dir, "once.xml"), body(dir, "m.xml"));
		ajRun = Run.docmerge(dir, "-q", "-pNONE", "-e", "letter.psa", "-v", "data.rvd", "-m", "-r", "m2.xml");
		assertEquals(0, ajRun.rc, ajRun.err);
		assertEquals(body(dir, "once.xml"), body(dir, "m2.xml"));

		// Without -x or -m, a matching letter.psa is read rather than written again.
		ajRun = Run.docmerge(dir, "-pNONE", "-s", "letter.xml", "-v", "data.rvd", "-r", "reuse.xml");
		assertTrue(ajRun.out.contains("read PREP SAMPLE") && !ajRun.out.contains("write PREP SAMPLE"), ajRun.out);
		assertEquals(body(dir, "once.xml"), body(dir, "reuse.xml"));

		ajRun = Run.docmerge(dir, "-pNONE", "-s", "letter.xml", "-v", "data.rvd", "-r", "x.xml", "-x");
		assertTrue(ajRun.out.contains("write PREP SAMPLE"), ajRun.out);

		// After a change to the sample, the stored checksum no longer matches. The run warns,
		// merges from the new sample and leaves letter.psa unchanged.
		write(dir, "letter.xml", LETTER.replace("Title: ", "Subject: "));
		ajRun = Run.docmerge(dir, "-pNONE", "-s", "letter.xml", "-v", "data.rvd", "-r", "changed.xml");
		assertEquals(0, ajRun.rc, ajRun.err);
		assertTrue(ajRun.err.contains("Prepared sample file is old or corrupt"), ajRun.err);
		assertEquals(body(dir, "once.xml").replace("Title: ", "Subject: "), body(dir, "changed.xml"));
		assertEquals(astPsa, read(dir, "letter.psa"));
		try (java.util.stream.Stream<Path> ajFiles = Files.list(dir)) {
			// No bookmarked copy (.brs) or numbered temporary copy of the sample may remain.
			assertFalse(ajFiles.anyMatch(f -> f.toString().endsWith(".brs") || f.toString().matches(".*letter\\d.*")));
		}
	}

	@Test
	void namespacesDeclaredInsideTheBody() throws Exception
	{
		// Namespace declarations made inside the body must stay on their own elements in the
		// result.
		write(dir, "ns.xml", HEAD + p(simple("G_H/F_X")) + "<w:p><x:tag xmlns:x=\"urn:x\">" + t("in x") + "</x:tag></w:p>"
			+ "<w:p><tag xmlns=\"urn:d\">" + t("in d") + "</tag></w:p>" + TAIL);
		write(dir, "ns.rvd", "<report><G_H><F_X bt=\"chr\">val</F_X></G_H></report>");
		Run ajRun = Run.docmerge(dir, "-q", "-pNONE", "-s", "ns.xml", "-v", "ns.rvd");
		assertEquals(0, ajRun.rc, ajRun.err);
		String ast = body(dir, "result.xml");
		assertTrue(ast.contains("<x:tag xmlns:x=\"urn:x\">") && ast.contains("<tag xmlns=\"urn:d\">"), ast);
	}

	@Test
	void rightsHideFieldsWithAnRiAttribute() throws Exception
	{
		write(dir, "letter.xml", LETTER);
		write(dir, "data.rvd", DATA.replace("<F_TITLE bt=\"chr\">", "<F_TITLE bt=\"chr\" ri=\"boss\">"));
		// Rights are separated by comma and space here, and either right unlocks the field.
		assertEquals(0, Run.docmerge(dir, "-q", "-pNONE", "-s", "letter.xml", "-v", "data.rvd", "-g", "clerk, boss").rc);
		assertTrue(texts(body(dir, "result.xml")).contains("|Customer: |Ann|/|Smith|"));
		assertEquals(0, Run.docmerge(dir, "-q", "-pNONE", "-s", "letter.xml", "-v", "data.rvd", "-g", "clerk").rc);
		String ast = texts(body(dir, "result.xml"));
		// A field whose ri right is not granted shows "***".
		assertTrue(ast.contains("|Customer: |***|"), ast);
		// A link after a field without the right shows its own text.
		assertTrue(ast.startsWith("Title: |***|") && ast.contains("|Web: |site|"), ast);
	}

	@Test
	void aggregatesWithAndWithoutReset() throws Exception
	{
		String astQ = "$R_ORD/R_IT/G_L/F_Q";
		write(dir, "agg.xml", HEAD + p(simple("R_ORD")) + p(t("Order "), simple("G_O/F_NO"))
			+ p(simple("R_IT")) + p(t("q="), simple("G_L/F_Q")) + p(simple("!R_IT"))
			+ p(t("Sub "), simple(astQ, "\\# OPSUM@R_ORD ")) + p(t("Lines "), simple(astQ, "\\# OPCOU@R_ORD ")) + p(simple("!R_ORD"))
			+ p(t("Sum "), simple(astQ, "\\# OPSUM ")) + p(t("Cou "), simple(astQ, "\\# OPCOU "))
			+ p(t("Avg "), simple(astQ, "\\# OPAVG ")) + p(t("Min "), simple(astQ, "\\# OPMIN "))
			+ p(t("Max "), simple(astQ, "\\# OPMAX ")) + p(t("First "), simple(astQ, "\\# OPFIRST "))
			+ p(t("Txt "), simple("$R_ORD/R_IT/G_L/F_C", "\\# OPAVG ")) + TAIL);
		write(dir, "agg.rvd", "<report>"
			+ "<R_ORD><G_O><F_NO bt=\"chr\">A</F_NO></G_O><R_IT/><R_IT><G_L><F_Q bt=\"int\" raw=\"4\">four</F_Q></G_L></R_IT>"
			+ "<R_IT><G_L><F_Q bt=\"int\">2</F_Q><F_C bt=\"chr\" raw=\"r\">a</F_C></G_L></R_IT></R_ORD>"
			+ "<R_ORD><G_O><F_NO bt=\"chr\">B</F_NO></G_O><R_IT><G_L><F_Q bt=\"int\">9</F_Q><F_C bt=\"chr\" fv=\"f\">b</F_C></G_L></R_IT></R_ORD></report>");
		// Through a .psa made by -c, so that the reset also comes back from the prepared sample.
		assertEquals(0, Run.docmerge(dir, "-q", "-pNONE", "-s", "agg.xml", "-c").rc);
		Run ajRun = Run.docmerge(dir, "-q", "-pNONE", "-s", "agg.xml", "-e", "agg.psa", "-v", "agg.rvd", "-m");
		assertEquals(0, ajRun.rc, ajRun.err);
		assertEquals("Order |A|q=|4|q=|2|Sub |6.0|Lines |2|Order |B|q=|9|Sub |9.0|Lines |1|"
			+ "Sum |15.0|Cou |3|Avg |5.0|Min |2|Max |9|First |4|Txt |rb|", texts(body(dir, "result.xml")));
	}

	@Test
	void bookmarkPassErrorsAreReportedAndTheMergeGoesOn() throws Exception
	{
		// open.xml opens R_ITEMS without closing it, and gg.xml puts field group G_B inside G_A.
		write(dir, "open.xml", HEAD + p(simple("R_ITEMS")) + p(simple("G_LINE/F_ITEM")) + TAIL);
		write(dir, "gg.xml", HEAD + p(simple("G_A"), simple("G_B"), simple("F_X"), simple("!G_B"), simple("!G_A")) + TAIL);
		write(dir, "data.rvd", DATA);
		for (String[] ast : new String[][] {{"open", "WRONG CLOSING TAG OF A REPETITIVE UNIT"}, {"gg", "CANNOT INSERT FIELDGROUP INTO A FIELDGROUP"}}) {
			Run ajRun = Run.docmerge(dir, "-q", "-pNONE", "-s", ast[0] + ".xml", "-v", "data.rvd", "-r", ast[0] + ".out");
			// These bookmark errors are reported on the error output, yet the return code stays 0.
			assertEquals(0, ajRun.rc, ajRun.err);
			assertTrue(ajRun.err.contains(ast[1]) && !ajRun.err.contains("Exception"), ajRun.err);
		}
		assertEquals("Pen|Ink|", texts(body(dir, "open.out")));
	}

	@Test
	void mergeErrors() throws Exception
	{
		write(dir, "letter.xml", LETTER);
		write(dir, "bad.rvd", "not xml");
		write(dir, "nobt.rvd", "<report><G_HEAD><F_TITLE>x</F_TITLE></G_HEAD></report>");
		// Each row is the expected message followed by arguments. The message slot is then
		// overwritten with -pNONE, or with -q for the row that checks the missing -pNONE.
		String[][] aast = {
			{"Missing -v argument.", "-s", "letter.xml"},
			{"Missing -e argument.", "-s", "letter.xml", "-v", "bad.rvd", "-m"},
			{"RVD file not found", "-s", "letter.xml", "-v", "nope.rvd"},
			{"Content is not allowed in prolog", "-s", "letter.xml", "-v", "bad.rvd"},
			{"Missing \"bt\" attr", "-s", "letter.xml", "-v", "nobt.rvd"},
			{"The output file can not be an input file of the run: bad.rvd", "-s", "letter.xml", "-v", "bad.rvd", "-r", "bad.rvd"},
			{"The -pNONE argument is missing.", "-s", "letter.xml", "-v", "nobt.rvd"}};
		for (String[] ast : aast) {
			String[] astArgs = java.util.Arrays.copyOfRange(ast, 0, ast.length);
			astArgs[0] = ast[0].startsWith("The -pNONE") ? "-q" : "-pNONE";
			Run ajRun = Run.docmerge(dir, astArgs);
			assertEquals(255, ajRun.rc, ast[0]);
			assertTrue(ajRun.err.contains(ast[0]), ajRun.err);
		}
		// A run refused because -r names an input must leave that input untouched.
		assertEquals("not xml", read(dir, "bad.rvd"));
	}
}
