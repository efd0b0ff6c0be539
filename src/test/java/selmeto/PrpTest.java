/*
 * Tests the -p option, where DOCmerge takes file names and settings from a PRP XML file instead of
 * switches. The prp helper writes a PRPDAT file naming sample bookmarked.xml, prepared sample
 * b.psa, result r.xml and data data.rvd, with extra MSWD and COMMON elements spliced in. The
 * repository example files are copied in with Run.example. The tests cover op modes, the rerun
 * that rebuilds an outdated prepared sample, trace files per detail level, result format settings,
 * and the error messages that end with exit code 255.
 */
package selmeto;

import static org.junit.jupiter.api.Assertions.*;
import static selmeto.Run.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -p file.prp: file names and settings from a PRP parameter file. */
class PrpTest {

	@TempDir Path dir;

	/** A PRP file with the four names and the given settings of MSWD and COMMON. */
	void prp(String pName, String pMswd, String pCommon) throws Exception
	{
		// pMswd and pCommon are inserted unescaped after RESULT and RVD, so each must be a
		// well-formed XML fragment or empty.
		write(dir, pName, "<?xml version=\"1.0\"?>\n<PRPDAT>\n <MSWD><SAMORIG>bookmarked.xml</SAMORIG><SAMPREP>b.psa</SAMPREP>"
			+ "<RESULT>r.xml</RESULT>" + pMswd + "</MSWD>\n <COMMON><RVD>data.rvd</RVD>" + pCommon + "</COMMON>\n</PRPDAT>\n");
	}

	@Test
	void mergeFromAPrpFile() throws Exception
	{
		example(dir, "bookmarked.xml", "data.rvd", "simple.prp");
		Files.createDirectory(dir.resolve("example"));
		example(dir.resolve("example"), "bookmarked.xml", "data.rvd");
		Run ajRun = Run.docmerge(dir, "-p", "simple.prp");
		assertEquals(0, ajRun.rc, ajRun.err);
		assertTrue(ajRun.out.contains("Process ends. Duration"), ajRun.out);
		String ast = MergeTest.texts(MergeTest.body(dir, "prp-result.xml"));
		// The expected start shows the merged texts separated by |: header, date, column titles,
		// then the first item and amount.
		assertTrue(ast.startsWith("Invoice no. |INV-2013-0042|Date: |May 17, 2013|Item|Amount|Widget|1,234.50|"), ast);
		// A name with an entity reference keeps its spaces.
		write(dir, "amp.prp", read(dir, "simple.prp").replace("prp-result.xml", "prp &amp; result.xml"));
		assertEquals(0, Run.docmerge(dir, "-q", "-p", "amp.prp").rc);
		// The PRP parser decodes &amp;, so the result file name holds a literal & and keeps its
		// spaces.
		assertTrue(Files.exists(dir.resolve("prp & result.xml")));
	}

	@Test
	void opModesAndTheChecksumRerun() throws Exception
	{
		example(dir, "bookmarked.xml", "data.rvd");
		prp("c.prp", "<OPMODE>procSAM</OPMODE>", "");
		// OPMODE procSAM only prepares: b.psa gets a checksum and no r.xml is written.
		assertEquals(0, Run.docmerge(dir, "-q", "-p", "c.prp").rc);
		assertTrue(read(dir, "b.psa").contains("<CHECKSUM value="));
		assertFalse(Files.exists(dir.resolve("r.xml")));
		prp("m.prp", "<OPMODE>mergepREP</OPMODE>", "");
		// OPMODE mergepREP merges from the existing b.psa; with -q a clean run writes nothing to
		// either stream.
		Run ajRun = Run.docmerge(dir, "-q", "-p", "m.prp");
		assertEquals(0, ajRun.rc, ajRun.err);
		assertEquals("", ajRun.out + ajRun.err);
		assertTrue(MergeTest.texts(MergeTest.body(dir, "r.xml")).startsWith("Invoice no. |INV-2013-0042|"));
		// A changed sample: the prepared sample is made again from the PRP file's SAMORIG.
		write(dir, "bookmarked.xml", read(dir, "bookmarked.xml").replace("Invoice no. ", "Bill no. "));
		ajRun = Run.docmerge(dir, "-q", "-p", "m.prp");
		assertEquals(0, ajRun.rc, ajRun.err);
		// After the sample edit, the run warns on stderr but still returns 0, and the result
		// carries the new "Bill no." text.
		assertTrue(ajRun.err.contains("Prepared sample file is old or corrupt"), ajRun.err);
		assertTrue(MergeTest.texts(MergeTest.body(dir, "r.xml")).startsWith("Bill no. |INV-2013-0042|"));
		try (java.util.stream.Stream<Path> ajFiles = Files.list(dir)) {
			// Rebuilding b.psa leaves no extra files, such as a .brs, in the folder.
			assertEquals(6, ajFiles.count(), "sample, data, two PRP files, b.psa, r.xml");
		}
	}

	@Test
	void traceFileAndDetail() throws Exception
	{
		example(dir, "bookmarked.xml", "data.rvd");
		long[] alSize = new long[4];
		String[] astDetail = {"LOW", "HIGH", "FULL"};
		for (int i = 0; i < 3; i++) {
			// Each pass overwrites t.prp with the next trace file name and detail level: t0.txt
			// with LOW, t1.txt with HIGH, t2.txt with FULL.
			prp("t.prp", "", "<TRACEFILE>t" + i + ".txt</TRACEFILE><DETAIL>" + astDetail[i] + "</DETAIL>");
			assertEquals(0, Run.docmerge(dir, "-q", "-p", "t.prp").rc);
			alSize[i] = Files.size(dir.resolve("t" + i + ".txt"));
		}
		String ast = read(dir, "t0.txt");
		// LOW traces the PRP and RVD steps but not the prepare step, which only HIGH adds.
		assertTrue(ast.contains("PRP file found") && ast.contains("RVD file") && !ast.contains("Start of Prep processing"), ast);
		assertTrue(read(dir, "t1.txt").contains("Start of Prep processing"));
		// Trace size must grow strictly from LOW to HIGH to FULL.
		assertTrue(alSize[0] < alSize[1] && alSize[1] < alSize[2], java.util.Arrays.toString(alSize));
		prp("n.prp", "", "<TRACEFILE>NONE</TRACEFILE><DETAIL>FULL</DETAIL>");
		// TRACEFILE NONE writes no trace, so only the three earlier .txt files remain.
		assertEquals(0, Run.docmerge(dir, "-q", "-p", "n.prp").rc);
		try (java.util.stream.Stream<Path> ajFiles = Files.list(dir)) {
			assertEquals(3, ajFiles.filter(f -> f.toString().endsWith(".txt")).count());
		}
	}

	@Test
	void indentCharsetBuffersAndFormatOverride() throws Exception
	{
		// ő (U+0151) exists in ISO-8859-2, so it must come through the RESULTCHARSET setting
		// unchanged.
		write(dir, "bookmarked.xml", HEAD + p(t("\u0151 "), simple("G_H/F_A")) + TAIL);
		write(dir, "data.rvd", "<report><G_H><F_A bt=\"dec\">1234.5</F_A></G_H></report>");
		prp("i.prp", "<RESINDENT>YES</RESINDENT><RESULTCHARSET>ISO-8859-2</RESULTCHARSET><SAMBUFS>64</SAMBUFS>"
			+ "<PREPBUFS>64</PREPBUFS><RESULTBUFS>64</RESULTBUFS>", "<RVDBUFS>64</RVDBUFS><FLANG>de</FLANG>");
		// With FLANG de in the PRP file and -f LANG=us on the command line, the decimal 1234.5 is
		// expected as 1.234,5.
		Run ajRun = Run.docmerge(dir, "-q", "-p", "i.prp", "-f", "LANG=us");
		assertEquals(0, ajRun.rc, ajRun.err);
		String ast = new String(Files.readAllBytes(dir.resolve("r.xml")), Charset.forName("ISO-8859-2"));
		assertTrue(ast.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-2\""), ast);
		// RESINDENT YES indents the result by four spaces per level.
		assertTrue(ast.contains("\n    <w:body>\n        <w:p>"), ast);
		assertTrue(ast.contains("<w:t>\u0151 </w:t>") && ast.contains("<w:t>1.234,5</w:t>"), ast);
	}

	@Test
	void prpErrors() throws Exception
	{
		example(dir, "bookmarked.xml", "data.rvd");
		prp("op.prp", "<OPMODE>bogus</OPMODE>", "");
		// bad.prp is cut off after an open tag, so the parser's own message is expected.
		write(dir, "bad.prp", "<PRPDAT><MSWD>");
		write(dir, "nr.prp", "<PRPDAT><MSWD><SAMORIG>bookmarked.xml</SAMORIG><SAMPREP>b.psa</SAMPREP><RESULT>r.xml</RESULT></MSWD></PRPDAT>");
		write(dir, "ns.prp", "<PRPDAT><MSWD><SAMPREP>b.psa</SAMPREP><RESULT>r.xml</RESULT></MSWD><COMMON><RVD>data.rvd</RVD></COMMON></PRPDAT>");
		// Each row holds the expected error text first; before the run that slot is replaced by
		// -q, so the remaining items become the arguments.
		String[][] aast = {
			{"PRP file not found", "-p", "nope.prp"},
			{"PRP file not found", "-px.p"},
			{"XML document structures must start and end within the same entity", "-p", "bad.prp"},
			{"Missing PRP parameter: PRPDAT/COMMON/RVD", "-p", "nr.prp"},
			{"Missing PRP parameter: PRPDAT/MSWD/SAMORIG", "-p", "ns.prp"},
			{"Illegal OPMODE in PRP file: bogus", "-p", "op.prp"},
			{"The -t argument can not be given beside -p", "-p", "op.prp", "-t", "x.xml"},
			{"The -s or -e or -v argument can not be given beside -p or -t or -u.", "-p", "op.prp", "-s", "x.xml"}};
		for (String[] ast : aast) {
			String[] astArgs = java.util.Arrays.copyOf(ast, ast.length);
			astArgs[0] = "-q";
			Run ajRun = Run.docmerge(dir, astArgs);
			assertEquals(255, ajRun.rc, ast[0]);
			// With -q the error goes only to stderr and stdout stays empty.
			assertEquals("", ajRun.out, ast[0]);
			assertTrue(ajRun.err.contains(ast[0]), ajRun.err);
		}
	}
}
