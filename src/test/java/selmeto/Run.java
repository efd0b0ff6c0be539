/*
 * Test helpers shared by the test classes. docmerge starts selmeto.DOCmerge in a child JVM with
 * the same java executable and class path, in the given folder, and returns its exit code, stdout
 * and stderr. The other static methods read and write UTF-8 files and build Word 2003 XML sample
 * text by string concatenation. Callers nest them, for example HEAD + p(t("Name: "),
 * simple("F_X")) + TAIL. The builders do no escaping, so text passed in must already be XML-safe.
 */
package selmeto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs DOCmerge as a user does: a separate java process in a working folder.
 */
class Run {

	/**
	 * Exit code of the child process; the tests compare it with 0 or 255.
	 */
	final int rc;
	final String out, err;

	private Run(int prc, String pout, String perr) { rc = prc; out = pout; err = perr; }

	static Run docmerge(Path pDir, String... pArgs) throws Exception
	{
		List<String> ajCmd = new ArrayList<String>();
		// The java binary of the running JDK, so the child and the tests use the same runtime.
		ajCmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		ajCmd.add("-cp");
		ajCmd.add(System.getProperty("java.class.path"));
		ajCmd.add("selmeto.DOCmerge");
		for (String ast : pArgs) { ajCmd.add(ast); }
		// Output goes to temporary files instead of pipes, so a child that writes a lot cannot
		// block on a full pipe while waitFor waits.
		Path ajOut = Files.createTempFile("out", ".txt"), ajErr = Files.createTempFile("err", ".txt");
		Process ajP = new ProcessBuilder(ajCmd).directory(pDir.toFile())
			.redirectOutput(ajOut.toFile()).redirectError(ajErr.toFile()).start();
		// Blocks without a timeout until the child exits.
		int ainRc = ajP.waitFor();
		return new Run(ainRc, Files.readString(ajOut, StandardCharsets.UTF_8), Files.readString(ajErr, StandardCharsets.UTF_8));
	}

	static void write(Path pDir, String pName, String pText) throws Exception
	{
		// Creates the file or truncates an existing one.
		Files.write(pDir.resolve(pName), pText.getBytes(StandardCharsets.UTF_8));
	}

	static String read(Path pDir, String pName) throws Exception
	{
		return Files.readString(pDir.resolve(pName), StandardCharsets.UTF_8);
	}

	/** The example files of the repository, copied into the working folder. */
	static void example(Path pDir, String... pNames) throws Exception
	{
		// Path.of("example", ast) resolves against the test JVM's working directory, not pDir.
		// Files.copy without options throws if the target already exists.
		for (String ast : pNames) { Files.copy(Path.of("example", ast), pDir.resolve(ast)); }
	}

	// Pieces of a Word 2003 XML sample ------------------------------------------

	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
		+ "<?mso-application progid=\"Word.Document\"?>\n<w:wordDocument"
		+ " xmlns:w=\"http://schemas.microsoft.com/office/word/2003/wordml\""
		+ " xmlns:aml=\"http://schemas.microsoft.com/aml/2001/core\" xml:space=\"preserve\"><w:body>";
	/**
	 * Ends the body with an empty section properties element, then closes the document.
	 */
	static final String TAIL = "<w:sectPr/></w:body></w:wordDocument>\n";

	/** A merge field as w:fldSimple; pOpts (e.g. "\\# OPSUM ") stands before the format switch. */
	static String simple(String pName, String... pOpts)
	{
		// With no options the instruction is " MERGEFIELD F_X \* MERGEFORMAT "; the shown text is
		// the name in guillemets.
		return "<w:fldSimple w:instr=\" MERGEFIELD " + pName + " " + String.join("", pOpts) + "\\* MERGEFORMAT \">"
			+ "<w:r><w:t>\u00ab" + pName + "\u00bb</w:t></w:r></w:fldSimple>";
	}

	/** A merge field as a complex field: begin, instruction, separate, result and end runs. */
	static String cx(String pName, String... pOpts)
	{
		// Same instruction as simple, split over five runs: begin, instruction, separate, the
		// shown name, and end.
		return "<w:r><w:fldChar w:fldCharType=\"begin\"/></w:r><w:r><w:instrText> MERGEFIELD " + pName + " "
			+ String.join("", pOpts) + "\\* MERGEFORMAT </w:instrText></w:r><w:r><w:fldChar w:fldCharType=\"separate\"/></w:r>"
			+ "<w:r><w:t>\u00ab" + pName + "\u00bb</w:t></w:r><w:r><w:fldChar w:fldCharType=\"end\"/></w:r>";
	}

	static String p(String... pContent) { return "<w:p>" + String.join("", pContent) + "</w:p>"; }
	static String t(String pText) { return "<w:r><w:t>" + pText + "</w:t></w:r>"; }
	static String row(String... pCells)
	{
		StringBuilder asb = new StringBuilder("<w:tr>");
		// Each cell string is wrapped in one paragraph.
		for (String ast : pCells) { asb.append("<w:tc>").append(p(ast)).append("</w:tc>"); }
		return asb.append("</w:tr>").toString();
	}
	static String table(String... pRows) { return "<w:tbl><w:tblPr/>" + String.join("", pRows) + "</w:tbl>"; }
	/** A Word bookmark around pInner. */
	static String bookmark(String pName, int pId, String pInner)
	{
		// The start and end annotations share pId, which pairs them.
		return "<aml:annotation aml:id=\"" + pId + "\" w:type=\"Word.Bookmark.Start\" w:name=\"" + pName + "\"/>"
			+ pInner + "<aml:annotation aml:id=\"" + pId + "\" w:type=\"Word.Bookmark.End\"/>";
	}
}
