/*
 * Tests the -t (tabulate) and -u (untabulate) options on a small XML source with entities, a
 * comment and a CDATA section. canon reduces a parsed file to element names, sorted attributes and
 * non-blank text. Comparing the canon of the source and of the result therefore checks that only
 * layout changed. Further tests cover -q, -n and -r, source encodings, and argument errors that
 * end with exit code 255.
 */
package selmeto;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** -t and -u: tabulation and untabulation of any XML file. */
class TabulateTest {

	@TempDir Path dir;

	/**
	 * Holds escaped & and < in both an attribute and text, a comment, a non-ASCII é and a CDATA
	 * section.
	 */
	static final String SRC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- note -->\n"
		+ "<doc a=\"x &amp; y &lt; z\"><p>Tom &amp; Jerry &lt;3 \u00e9</p><q><r>1</r><![CDATA[c<d]]></q></doc>";

	/** Elements, attributes (sorted) and text without whitespace-only runs: what -t and -u keep. */
	static String canon(Path pFile) throws Exception
	{
		DocumentBuilderFactory ajF = DocumentBuilderFactory.newInstance();
		// Coalescing turns CDATA into text joined with its neighbours, so CDATA c<d and escaped
		// text c&lt;d canonicalise alike; comments are dropped.
		ajF.setCoalescing(true);
		ajF.setIgnoringComments(true);
		StringBuilder asb = new StringBuilder();
		canon(ajF.newDocumentBuilder().parse(pFile.toFile()).getDocumentElement(), asb);
		return asb.toString();
	}

	private static void canon(Node pNode, StringBuilder psb)
	{
		if (pNode.getNodeType() == Node.TEXT_NODE) {
			// Whitespace-only text is the kind of indentation -t adds, so it is skipped; other
			// text is kept untrimmed inside brackets.
			if (pNode.getNodeValue().trim().length() > 0) { psb.append('[').append(pNode.getNodeValue()).append(']'); }
			return;
		}
		psb.append('<').append(pNode.getNodeName());
		NamedNodeMap ajA = pNode.getAttributes();
		// The TreeMap sorts attributes by name, and its toString prints, for example, {a=x & y <
		// z}, so source attribute order does not matter.
		java.util.TreeMap<String, String> ajSorted = new java.util.TreeMap<String, String>();
		for (int i = 0; i < ajA.getLength(); i++) { ajSorted.put(ajA.item(i).getNodeName(), ajA.item(i).getNodeValue()); }
		psb.append(ajSorted).append('>');
		for (Node n = pNode.getFirstChild(); n != null; n = n.getNextSibling()) { canon(n, psb); }
		psb.append("</>");
	}

	@Test
	void tabulateWritesAnIndentedCopyOfTheSameXml() throws Exception
	{
		Run.write(dir, "some.xml", SRC);
		Run ajRun = Run.docmerge(dir, "-t", "some.xml");
		assertEquals(0, ajRun.rc, ajRun.err);
		String ast = Run.read(dir, "some.xml.tab");
		// Four spaces of indent for a child of the root, and escapes are written back as entities.
		assertTrue(ast.contains("\n    <p>Tom &amp; Jerry &lt;3 \u00e9</p>"), ast);
		assertEquals(canon(dir.resolve("some.xml")), canon(dir.resolve("some.xml.tab")));
		assertTrue(ajRun.out.contains("some.xml.tab"));
	}

	@Test
	void untabulateGivesTheCompactFormAgain() throws Exception
	{
		Run.write(dir, "some.xml", SRC);
		assertEquals(0, Run.docmerge(dir, "-q", "-t", "some.xml").rc);
		Run ajRun = Run.docmerge(dir, "-u", "some.xml.tab");
		assertEquals(0, ajRun.rc, ajRun.err);
		String ast = Run.read(dir, "some.xml.unt");
		// The CDATA section comes back as escaped text c&lt;d, not as CDATA.
		assertTrue(ast.contains("<doc a=\"x &amp; y &lt; z\"><p>Tom &amp; Jerry &lt;3 \u00e9</p><q><r>1</r>c&lt;d</q></doc>"), ast);
		assertEquals(canon(dir.resolve("some.xml")), canon(dir.resolve("some.xml.unt")));
	}

	@Test
	void quietNamedResultAndDomPositions() throws Exception
	{
		Run.write(dir, "some.xml", SRC);
		// -r names the result, so no default some.xml.tab is written; -n adds a DP comment,
		// checked here right after the p tag.
		Run ajRun = Run.docmerge(dir, "-q", "-t", "some.xml", "-n", "-r", "other.tab");
		assertEquals(0, ajRun.rc, ajRun.err);
		assertEquals("", ajRun.out);
		assertTrue(Run.read(dir, "other.tab").contains("<p><!-- DP 1 [0] -->"));
		assertFalse(Files.exists(dir.resolve("some.xml.tab")));
	}

	@Test
	void theSourceEncodingIsReadAndDeclared() throws Exception
	{
		String[][] aast = {
			{"ISO-8859-2", "<?xml version=\"1.0\" encoding=\"ISO-8859-2\"?><a>\u0151\u0171</a>", "ISO-8859-2"},
			{"UTF-16", "\ufeff<?xml version=\"1.0\" encoding=\"UTF-16\"?><a>\u0151\u0171</a>", "UTF-16"},
			{"UTF-8", "<a>\u0151\u0171</a>", "UTF-8"}};
		for (String[] ast : aast) {
			// The UTF-16 case is written big-endian after a BOM. The UTF-8 case has no
			// declaration, yet its result must declare UTF-8.
			Files.write(dir.resolve("e.xml"), ast[1].getBytes(Charset.forName(ast[0].equals("UTF-16") ? "UTF-16BE" : ast[0])));
			Run ajRun = Run.docmerge(dir, "-q", "-t", "e.xml", "-r", "e.tab");
			assertEquals(0, ajRun.rc, ajRun.err);
			// The result is decoded with the expected charset, so wrongly encoded bytes fail the
			// contains checks.
			String astTab = new String(Files.readAllBytes(dir.resolve("e.tab")), Charset.forName(ast[2]));
			assertTrue(astTab.contains("encoding=\"" + ast[2] + "\""), astTab);
			assertTrue(astTab.contains("<a>\u0151\u0171</a>"), astTab);
		}
	}

	@Test
	void argumentErrorsExitWithMinusOne() throws Exception
	{
		String[][] aast = {
			{"The -n argument can not be given without -t.", "-n"},
			{"Missing filename for -t argument.", "-t"},
			{"Illegal switch character: 'z'", "-qz"},
			{"The -s or -e or -v argument can not be given beside -t or -u.", "-t", "a.xml", "-s", "b.xml"}};
		for (String[] ast : aast) {
			Run ajRun = Run.docmerge(dir, java.util.Arrays.copyOfRange(ast, 1, ast.length));
			assertEquals(255, ajRun.rc);
			assertTrue(ajRun.err.contains(ast[0]), ajRun.err);
		}
		// With no arguments at all, the run succeeds and prints usage text that includes the -t
		// line.
		Run ajRun = Run.docmerge(dir);
		assertEquals(0, ajRun.rc);
		assertTrue(ajRun.out.contains("-t srcfile : aux functions"));
	}
}
