/*
 * Each test writes a sample and an RVD data file into its temporary directory, runs docmerge
 * through Run and checks either the merged texts or the error output. merge builds one G_H/F_n
 * field per row, so the order of the expected "|"-separated values follows the row order.
 * formatErrors instead expects return code 255 and one message for each bad -f argument.
 */
package selmeto;

import static org.junit.jupiter.api.Assertions.*;
import static selmeto.Run.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -f and the field options: the merged values formatted per data type and language. */
class FormatTest {

	/**
	 * A fresh directory per test keeps s.xml, d.rvd and result.xml of one test away from the
	 * others.
	 */
	@TempDir Path dir;

	/** Merges one G_H/F_<n> field per entry of pFields ({options, bt, value}) and gives the shown values, "|" after each. */
	String merge(String[][] pFields, String... pArgs) throws Exception
	{
		StringBuilder asbSample = new StringBuilder(HEAD), asbData = new StringBuilder("<report><G_H>");
		for (int i = 0; i < pFields.length; i++) {
			// An empty options entry passes "" to simple; otherwise the options follow "\# ", e.g.
			// {"FTDEC=F2G", ...} gives "\# FTDEC=F2G ".
			asbSample.append(p(simple("G_H/F_" + i, pFields[i][0].length() == 0 ? "" : "\\# " + pFields[i][0] + " ")));
			asbData.append("<F_" + i + " bt=\"" + pFields[i][1] + "\">" + pFields[i][2] + "</F_" + i + ">");
		}
		write(dir, "s.xml", asbSample.append(TAIL).toString());
		write(dir, "d.rvd", asbData.append("</G_H></report>").toString());
		// The seven fixed arguments come first and the caller's arguments follow, so ("-f",
		// "LANG=de") gives nine entries.
		String[] astArgs = new String[pArgs.length + 7];
		System.arraycopy(new String[] {"-q", "-pNONE", "-s", "s.xml", "-v", "d.rvd", "-x"}, 0, astArgs, 0, 7);
		System.arraycopy(pArgs, 0, astArgs, 7, pArgs.length);
		Run ajRun = Run.docmerge(dir, astArgs);
		// The error output is the assertion message, so a failed run shows its reason.
		assertEquals(0, ajRun.rc, ajRun.err);
		return MergeTest.texts(MergeTest.body(dir, "result.xml"));
	}

	@Test
	void mergeWithALanguage() throws Exception
	{
		String[][] aast = {{"", "dec", "1234567.891"}, {"FTDEC=F2G", "dec", "1234567.891"}, {"FTDAT=X", "dat", "2013-03-05"},
			{"", "chr", "a-b"}, {"FLANG=us", "dec", "1234.5"}, {"FLANG=us", "dat", "2013-03-05"}};
		// Under LANG=de even an unoptioned dec is grouped German style. The FLANG=us rows override
		// the run language for their field only.
		assertEquals("1.234.567,891|1.234.567,89|05. M\u00e4rz 2013|a-b|1,234.5|03/05/2013|", merge(aast, "-f", "LANG=de"));
		// Without -f the plain values pass through as in the data, while the FLANG=us fields are
		// still formatted.
		assertEquals("1234567.891|1234567.891|2013-03-05|a-b|1,234.5|03/05/2013|", merge(aast));
	}

	@Test
	void decimalAndIntegerOptions() throws Exception
	{
		String[][] aast = {{"FTDEC=T14F2G", "dec", "1234567.891"}, {"FTDEC=F2G)", "dec", "-1234.5"}, {"FTINT=T10GN+", "int", "123456"},
			{"FTDEC=T12F2*", "dec", "1234.5"}, {"FTDEC=T8F2/n.a.", "dec", ""}, {"FTDEC=F2", "dec", "0.5678"},
			{"FTDEC=F0", "dec", "0.5"}, {"FTDEC=F2", "dec", "-0.125"}, {"FTDEC=G", "dec", "+123.5"}, {"FTINT=G", "int", "+123456"}};
		// Tn pads to n characters, e.g. "  1 234 567,89" is 14. The ")" option puts a negative
		// value in parentheses. N+ fills with zeros and shows the sign. "*" fills with stars.
		// "/n.a." is the text for an empty value. F2 rounds -0.125 to -0,13, and G alone keeps the
		// given decimals.
		assertEquals("  1 234 567,89|(1 234,50)|+00123 456|****1234,50*|    n.a.|0,57|1|-0,13|123,5|123 456|",
			merge(aast, "-f", "LANG=hu"));
	}

	@Test
	void dateTimeAndBoolMasks() throws Exception
	{
		String[][] aast = {{"FTDAT=S", "dat", "2013-03-05"}, {"FTDAT=L", "dat", "2013-03-05"}, {"FTDAT=X", "dat", "2013-12-31"},
			{"FTTIM=HMSA", "tim", "23:05:09"}, {"FTTIM=HMA", "tim", "00:15"}, {"FTTIM=HMST", "tim", "14:30"},
			{"", "tim", "14:30:15"}, {"FTBOOL=ja/nein/-", "bool", "yes"}, {"FTBOOL=ja/nein/-", "bool", "no"}, {"", "bool", "yes"}};
		// The FTBOOL texts come out as wide as the longest one, so "ja" becomes "ja  ", the width
		// of "nein".
		assertEquals("03/05/13|03/05/2013|December 31, 2013|11:05:09 PM|12:15 AM|14:30:00.000|14:30|ja  |nein|yes|",
			merge(aast, "-f", "LANG=us"));
		assertEquals("2013. m\u00e1rcius 05.|igen|", merge(new String[][] {{"FTDAT=X", "dat", "2013-03-05"}, {"", "bool", "yes"}}, "-f", "LANG=hu"));
	}

	@Test
	void currenciesAndExchange() throws Exception
	{
		String[][] aast = {{"", "dec", "12345.5"}, {"FTDEC=F2GC", "dec", "-1234.5"}, {"FTDEC=F2GC FLANG=hu", "dec", "1234.5"},
			{"FTDEC=F2GD FCUR2=uk FXCHR=2", "dec", "10"}, {"FTDEC=F2GD", "dec", "10"}};
		// The first row takes the -f TDEC=F2GD default: D converts 12345.5 by XCHR 1/4 to 3086.375
		// and shows it as $3.086,38 in German grouping. The FCUR2=uk FXCHR=2 row gives 10 * 2 =
		// £20,00.
		assertEquals("$3.086,38|-1.234,50 \u20ac|1 234,50 Ft|\u00a320,00|$2,50|",
			merge(aast, "-f", "LANG=de", "-f", "TDEC=F2GD", "-f", "CUR2=us", "-f", "XCHR=1/4"));
	}

	@Test
	void formatErrors() throws Exception
	{
		// The FTDEC=Q field is reached only when the -f arguments pass, as in the last row.
		write(dir, "s.xml", HEAD + p(simple("G_H/F_X", "\\# FTDEC=Q ")) + TAIL);
		write(dir, "d.rvd", "<report/>");
		String[][] aast = {
			{"Illegal language code =>xx<", "LANG=xx"},
			{"Multiplicated value for -f LANG argument", "LANG=de", "-f", "LANG=us"},
			{"Missing value for -f XCHR argument in case of -f CUR2 argument.", "CUR2=us"},
			{"-f XCHR argument can be given in case of -f CUR2 argument ONLY.", "XCHR=2"},
			{"Value in -f XCHR argument can not be ZERO.", "CUR2=us", "-f", "XCHR=1/0"},
			{"Illegal BASE TYPE code in FT option =>xyz<", "TXYZ=F2"},
			{"Unexpected char (FldFormat.setFormatControl...): \"F\" from \"F2\"", "TINT=F2"},
			{"Unexpected char (FldFormat.setFormatControl...): \"Q\" from \"Q\"", "LANG=de"}};
		for (String[] ast : aast) {
			// Five fixed arguments plus "-f", then the row without its message, so the array has
			// ast.length + 5 entries.
			String[] astArgs = new String[ast.length + 5];
			System.arraycopy(new String[] {"-pNONE", "-s", "s.xml", "-v", "d.rvd", "-f"}, 0, astArgs, 0, 6);
			System.arraycopy(ast, 1, astArgs, 6, ast.length - 1);
			Run ajRun = Run.docmerge(dir, astArgs);
			assertEquals(255, ajRun.rc, ast[0]);
			assertTrue(ajRun.err.contains(ast[0]), ajRun.err);
		}
	}
}
