package selmeto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static settings of one DOCmerge run: file names from the command line or the PRP file, the PRP
 * parameter table, the messages and the trace file, file and parser helpers, format tables and
 * the rights of the user. The declaration order matters: FldFormat's static initializer reads the
 * language tables and reports through errorMsg, and it is forced at the very end of this class.
 */
final class Params {

	private Params() {}

	// Set by FldFormat's static initializer, so it must be declared before the trigger at the end.
	static boolean staticError = false;

	static final String cstEOL = System.getProperty("line.separator");

	// Messages and trace ======================================================
	/**
	 * bit 0: screen output on, bit 1: trace enabled, bits 2-4 (0x1c): trace detail level.
	 */
	static int ainPrint = 3;
	private static PrintWriter ajTrace = null;  // trace file, null while no TRACEFILE is open
	private static String astTraceName = "";  // path of the open trace file

	// Formats =================================================================
	// castCur and caboCurBef are parallel to castLang: currency text and its place per language.
	static final String[]  castLang   = {"", "us", "uk", "de", "hu", "euen"};
	static final String[]  castCur    = {"", "$", "\u00a3", " \u20ac", " Ft", "\u20ac"};
	static final boolean[] caboCurBef = {false, true, true, false, false, true};
	static final FldFormat[] ajFFLangDef = new FldFormat[castLang.length];  // filled by FldFormat
	// int at 0, dec at 1 and the character types at 5..7: RVD's aggregates rely on these indexes.
	static final String[] castDType = {"int", "dec", "dat", "tim", "tst", "chr", "lchr", "vlchr", "bool", "fid", "enum"};
	static final FldFormat[] ajFTDef = new FldFormat[castDType.length];  // -f Tttt=fcs defaults

	static String astFLang = null;  // null: -f LANG not given yet
	static int    ainFLang = 0;
	static String astFCur2 = null;  // null: -f CUR2 not given yet
	static int    ainFCur2 = 0;
	static double adeFXchr = -1.0D;  // negative: -f XCHR not given yet
	static StringBuffer asbFCodeOrig  = new StringBuffer(256);
	static StringBuffer asbFCodeLower = new StringBuffer(256);

	// Command line and PRP file ===============================================
	static StringBuffer asbPRPName = new StringBuffer(256);
	static boolean aboPrpNONE = false;
	private static Hashtable<String, String> ajPRP = new Hashtable<String, String>();
	private static String astPRPPath = "NONE";

	static String       asSample   = "";  // -s name as given, for the CHECKSUM
	static StringBuffer asbSample  = new StringBuffer(256);
	static StringBuffer asbPrep    = new StringBuffer(256);
	static StringBuffer asbRVD     = new StringBuffer(256);
	static StringBuffer asbResult  = new StringBuffer(256);
	static StringBuffer asbTabFrom = new StringBuffer(256);
	static StringBuffer asbBM      = new StringBuffer(256);  // bookmarked copy of the sample (*.brs)
	static String       asCheckSum = null;  // CHECKSUM read back from the PREP SAMPLE

	static int     ainOpMode = 0;  // 1 tab, 3 untab, 4 procSAM, 5 mergePREP, 6 procSAMmergePREP
	static boolean aboQuiet = false;
	static boolean aboWDP = false;
	static boolean aboResultIndented = false;
	static boolean aboUsePrepIfAvail = true;
	static boolean aboOldPrepAvail = false;
	static int     ainFillMode = 2;  // RANDOM

	static String astRVDCharSet    = "READFROM";
	static String astSampleCharSet = "READFROM";
	static String astPrepCharSet   = "READFROM";
	static String astResultCharSet = "EQSAMPLE";
	static int ainRVDBufSize    = 262144;
	static int ainSampleBufSize = 262144;
	static int ainPrepBufSize   = 262144;
	static int ainResultBufSize = 262144;

	static String astRights = "";  // -g rights of the user
	private static HashSet<String> ajUSGVisible = new HashSet<String>();

	private static DocumentBuilderFactory ajDOMFactory = null;

	// =========================================================================
	//   Messages and trace
	// =========================================================================

	static void printMsg(String pstMsg, int pinLevel) { printMsg(pstMsg, pinLevel, false, 0L); }

	static void printMsg(String pstMsg, int pinLevel, boolean pboTime) { printMsg(pstMsg, pinLevel, pboTime, 0L); }

	static void printMsg(String pstMsg, int pinLevel, boolean pboTime, long plTime)
	{
		String astLine = stamped(pstMsg, pboTime, plTime);
		if ((ainPrint & 1) != 0) { System.out.println(astLine); }
		traceLnOut(astLine, pinLevel);
	}

	private static String stamped(String pstMsg, boolean pboTime, long plTime)
	{
		return (pboTime ? getTimeStamp(plTime) + " " : "") + pstMsg;
	}

	static void printMsg(String pstLabel, String pstValue, int pinLevel) { printMsg(labelLine(pstLabel, pstValue), pinLevel); }

	// Same layout as "PRP file found" in DOCmerge: 30 spaces, the label in 23 columns, ": ", value.
	private static String labelLine(String pstLabel, String pstValue)
	{
		StringBuffer asbLine = new StringBuffer("                              ").append(pstLabel);
		while (asbLine.length() < 53) { asbLine.append(' '); }
		return asbLine.append(": ").append(pstValue).toString();
	}

	static void traceLnOut(String pstMsg) { traceLnOut(pstMsg, 16); }

	static void traceLnOut(String pstMsg, int pinLevel)
	{
		if (traceOpen(pinLevel)) { ajTrace.println(pstMsg); }
	}

	static void traceLnOut(String pstMsg, int pinLevel, boolean pboTime, long plTime)
	{
		traceLnOut(stamped(pstMsg, pboTime, plTime), pinLevel);
	}

	// Level 0 passes whatever the detail: messages, warnings and errors.
	private static boolean traceOpen(int pinLevel)
	{
		return (ainPrint & 2) != 0 && ajTrace != null && (ainPrint & 0x1c) >= pinLevel;
	}

	static void traceNodeOut(Node pjNode, String pstIndent, int pinLevel)
	{
		if (!traceOpen(pinLevel)) { return; }
		ajTrace.println(pstIndent + strProps(pjNode));
		if (pjNode == null) { return; }
		NamedNodeMap ajAtts = pjNode.getAttributes();
		for (int ain = 0; ajAtts != null && ain < ajAtts.getLength(); ain++) {
			ajTrace.println(pstIndent + "  @" + ajAtts.item(ain).getNodeName() + "=\"" + whspConv(ajAtts.item(ain).getNodeValue()) + "\"");
		}
		for (Node ajChild = pjNode.getFirstChild(); ajChild != null; ajChild = ajChild.getNextSibling()) {
			traceNodeOut(ajChild, pstIndent + "    ", pinLevel);
		}
	}

	static void warningMsg(String pstMsg) { warningMsg(pstMsg, true); }

	static void warningMsg(String pstMsg, boolean pboTime)
	{
		String astLine = stamped(pstMsg, pboTime, 0L);
		System.err.println(astLine);
		if (traceOpen(0)) { ajTrace.println(astLine); }
	}

	static void errorMsg(String pstMsg) { errorMsg(pstMsg, true, null); }

	static void errorMsg(String pstMsg, boolean pboTime, Throwable pjExc)
	{
		warningMsg(pstMsg, pboTime);
		if (pjExc != null) { errorCallStack(pjExc); }
	}

	static void errorCallStack(Throwable pjExc)
	{
		pjExc.printStackTrace(System.err);
		if (traceOpen(0)) { pjExc.printStackTrace(ajTrace); }
	}

	/**
	 * The last message of a run: it also flushes the trace file. aboQuiet is tested too, as an
	 * argument error can end the run before -q reaches ainPrint.
	 */
	static void consoleMsg(String pstLabel, String pstValue)
	{
		String astLine = labelLine(pstLabel, pstValue);
		if ((ainPrint & 1) != 0 && !aboQuiet) { System.out.println(astLine); }
		if (traceOpen(0)) { ajTrace.println(astLine); }
		if (ajTrace != null) { ajTrace.flush(); }
	}

	/**
	 * 0L means now. The format has no "--", so it can stand inside an XML comment.
	 */
	static String getTimeStamp(long plMillis)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(plMillis == 0L ? System.currentTimeMillis() : plMillis));
	}

	static String strProps(Node pjNode)
	{
		if (pjNode == null) { return "null"; }
		String astValue = pjNode.getNodeValue();
		if (astValue != null) {
			astValue = whspConv(astValue);
			if (astValue.length() > 40) { astValue = astValue.substring(0, 40) + "..."; }
		}
		return castNodeType[pjNode.getNodeType()] + " <" + pjNode.getNodeName() + ">"
			+ (astValue == null ? "" : " >" + astValue + "<") + " @" + getAddr(pjNode, "");
	}
	private static final String[] castNodeType = {"?", "ELEM", "ATTR", "TEXT", "CDATA", "ENTREF", "ENTITY",
		"PI", "COMMENT", "DOC", "DOCTYPE", "DOCFRAG", "NOTATION"};

	static String getNodeStr(Node pjNode, int pinMaxLen)
	{
		if (pjNode == null) { return "null"; }
		StringBuffer asbStr = new StringBuffer();
		nodeStr(pjNode, asbStr);
		return asbStr.length() > pinMaxLen ? asbStr.substring(0, pinMaxLen) + "..." : asbStr.toString();
	}

	private static void nodeStr(Node pjNode, StringBuffer psbStr)
	{
		if (pjNode.getNodeType() != Node.ELEMENT_NODE) {
			if (pjNode.getNodeValue() != null) { psbStr.append(whspConv(pjNode.getNodeValue())); }
		} else {
			psbStr.append('<').append(pjNode.getNodeName());
			NamedNodeMap ajAtts = pjNode.getAttributes();
			for (int ain = 0; ain < ajAtts.getLength(); ain++) {
				psbStr.append(' ').append(ajAtts.item(ain).getNodeName()).append("=\"").append(ajAtts.item(ain).getNodeValue()).append('"');
			}
			psbStr.append('>');
		}
		for (Node ajChild = pjNode.getFirstChild(); ajChild != null; ajChild = ajChild.getNextSibling()) {
			nodeStr(ajChild, psbStr);
		}
		if (pjNode.getNodeType() == Node.ELEMENT_NODE) { psbStr.append("</").append(pjNode.getNodeName()).append('>'); }
	}

	static String getAddr(Node pjNode, String pstIfNull)
	{
		return pjNode == null ? pstIfNull : Integer.toHexString(System.identityHashCode(pjNode));
	}

	static Node getRootNode(Node pjNode)
	{
		if (pjNode == null) { return null; }
		while (pjNode.getParentNode() != null) { pjNode = pjNode.getParentNode(); }
		return pjNode;
	}

	static String whspConv(String pstText)
	{
		if (pstText == null) { return "null"; }
		StringBuffer asbConv = new StringBuffer(pstText.length() + 16);
		for (int ain = 0; ain < pstText.length(); ain++) {
			char ach = pstText.charAt(ain);
			if      (ach == '\n') { asbConv.append("\\n"); }
			else if (ach == '\r') { asbConv.append("\\r"); }
			else if (ach == '\t') { asbConv.append("\\t"); }
			else if (ach < 0x20)  { asbConv.append(String.format("\\u%04x", (int) ach)); }
			else                  { asbConv.append(ach); }
		}
		return asbConv.toString();
	}

	// =========================================================================
	//   PRP parameters
	// =========================================================================

	/**
	 * Reads the PRP file (-p, or DOCmerge.prp without -p) into the parameter table and applies it.
	 */
	static void load(String[] args) throws DOCExc
	{
		File ajFile = new File(asbPRPName.length() == 0 ? "DOCmerge.prp" : asbPRPName.toString());
		astPRPPath = ajFile.getAbsolutePath();
		if (!ajFile.isFile() || !ajFile.canRead()) {
			throw new DOCExc("PRP file not found: " + astPRPPath, "PRP", astPRPPath);
		}
		ajPRP.clear();
		ParamSAXHandlers ajHandler = new ParamSAXHandlers();
		ajHandler.setFilePath(astPRPPath);
		try (InputStream ajIn = new FileInputStream(ajFile)) {
			getSAXParser().parse(new InputSource(ajIn), ajHandler);
		} catch (Exception e) {
			throw new DOCExc("Error during PRP file parsing: " + e, "PRP", astPRPPath);
		}
		String ast = getSetting("OPMODE");
		if (ast != null) {
			if      (ast.equalsIgnoreCase("procSAM"))          { ainOpMode = 4; }
			else if (ast.equalsIgnoreCase("mergePREP"))        { ainOpMode = 5; }
			else if (ast.equalsIgnoreCase("procSAMmergePREP")) { ainOpMode = 6; }
			else { throw new DOCExc("Illegal OPMODE in PRP file: " + ast, "PRP", astPRPPath); }
		}
		// The names stand in the command-line buffers too, for the CHECKSUM and the rerun.
		mirror("PRPDAT/MSWD/SAMORIG", asbSample);
		mirror("PRPDAT/MSWD/SAMPREP", asbPrep);
		mirror("PRPDAT/MSWD/RESULT", asbResult);
		mirror("PRPDAT/COMMON/RVD", asbRVD);
		if (ajPRP.containsKey("PRPDAT/MSWD/SAMORIG")) { asSample = asbSample.toString(); }
		apply();
		StringBuffer asbArgs = new StringBuffer();
		for (String astArg : args) { asbArgs.append(' ').append(astArg); }
		traceLnOut(labelLine("Command line", asbArgs.toString()), 4);
	}

	private static void mirror(String pstPath, StringBuffer psbBuf)
	{
		if (ajPRP.containsKey(pstPath)) { psbBuf.setLength(0); psbBuf.append(ajPRP.get(pstPath)); }
	}

	/**
	 * The handler stores a text run again as its chunks come, so a repeated path replaces the
	 * stored value.
	 */
	static void put(ParamElem pjElem) throws DOCExc
	{
		ajPRP.put(pjElem.astPath, pjElem.astValue);
	}

	static String getParam(String pstPath) throws DOCExc
	{
		String ast = ajPRP.get(pstPath);
		if (ast == null) { throw new DOCExc("Missing PRP parameter: " + pstPath, "PRP", astPRPPath); }
		return ast;
	}

	/**
	 * The -pNONE stand-in for load: the names come from the command-line buffers and every other
	 * setting takes its -pNONE default. In PRP mode (the checksum rerun) only the names are renewed.
	 */
	static void setFromCmd() throws DOCExc
	{
		ajPRP.put("PRPDAT/MSWD/SAMORIG", asbSample.toString());
		ajPRP.put("PRPDAT/MSWD/SAMPREP", asbPrep.toString());
		ajPRP.put("PRPDAT/MSWD/RESULT", asbResult.toString());
		ajPRP.put("PRPDAT/COMMON/RVD", asbRVD.toString());
		if (aboPrpNONE) { apply(); }
	}

	static String getAbsolutePath() { return astPRPPath; }

	// A setting under MSWD, else under COMMON; null if absent.
	private static String getSetting(String pstName)
	{
		String ast = ajPRP.get("PRPDAT/MSWD/" + pstName);
		return ast != null ? ast : ajPRP.get("PRPDAT/COMMON/" + pstName);
	}

	private static String getSetting(String pstName, String pstDefault)
	{
		String ast = getSetting(pstName);
		return ast == null ? pstDefault : ast;
	}

	// Applies the table's settings; an absent one takes the -pNONE default of the help.
	private static void apply() throws DOCExc
	{
		String ast = getSetting("TRACEFILE", "NONE");
		if (ast.equalsIgnoreCase("NONE")) {
			if (ajTrace != null) { ajTrace.close(); }
			ajTrace = null;
			astTraceName = "";
		} else if (!ast.equals(astTraceName)) {
			try {
				ajTrace = new PrintWriter(new OutputStreamWriter(new FileOutputStream(ast), "UTF-8"), true);
			} catch (Exception e) {
				throw new DOCExc("Error when creating TRACE file: " + e, "TRACE", new File(ast).getAbsolutePath());
			}
			astTraceName = ast;
		}
		ast = getSetting("DETAIL", "NONE").toUpperCase();
		int ainDetail = Arrays.asList("NONE", "LOW", "MEDIUM", "HIGH", "FULL").indexOf(ast);
		ainDetail = ainDetail != -1 ? ainDetail * 4 : getInt("DETAIL", ast) & 0x1c;
		ainPrint = (ainPrint & ~0x1c) | ainDetail;

		ast = getSetting("RESINDENT", "NO");
		if (!ast.equalsIgnoreCase("YES") && !ast.equalsIgnoreCase("NO")) {
			throw new DOCExc("Illegal RESINDENT in PRP file: " + ast, "PRP", astPRPPath);
		}
		aboResultIndented = ast.equalsIgnoreCase("YES");
		ast = getSetting("FILLMODE", "RANDOM");
		if (!ast.equalsIgnoreCase("RANDOM")) {
			throw new DOCExc("Illegal FILLMODE in PRP file: " + ast, "PRP", astPRPPath);
		}
		ainFillMode = 2;

		astRVDCharSet    = getSetting("RVDCHARSET", "READFROM");
		astSampleCharSet = getSetting("SAMCHARSET", "READFROM");
		// The readers know no EQSAMPLE: for them the prep's own encoding is the sample's.
		astPrepCharSet   = getSetting("PREPCHARSET", "EQSAMPLE");
		if (astPrepCharSet.equalsIgnoreCase("EQSAMPLE")) { astPrepCharSet = "READFROM"; }
		astResultCharSet = getSetting("RESULTCHARSET", "EQSAMPLE");
		ainRVDBufSize    = getBufSize("RVDBUFS");
		ainSampleBufSize = getBufSize("SAMBUFS");
		ainPrepBufSize   = getBufSize("PREPBUFS");
		ainResultBufSize = getBufSize("RESULTBUFS");

		// Format overrides of the PRP file win over -f.
		if ((ast = getSetting("FLANG")) != null) {
			astFLang = ast.toLowerCase();
			ainFLang = FldFormat.getLangInt(astFLang, "FLANG in PRP file -- ");
		}
		if ((ast = getSetting("FCUR2")) != null) {
			astFCur2 = ast.toLowerCase();
			ainFCur2 = FldFormat.getLangInt(astFCur2, "FCUR2 in PRP file -- ");
		}
		if ((ast = getSetting("FXCHR")) != null) {
			try {
				adeFXchr = ast.startsWith("1/") ? 1.0D / Double.parseDouble(ast.substring(2)) : Double.parseDouble(ast);
			} catch (NumberFormatException e) {
				adeFXchr = -1.0D;
			}
			if (adeFXchr < 0.0D || Double.isInfinite(adeFXchr)) {
				throw new DOCExc("Illegal FXCHR in PRP file: " + ast, "PRP", astPRPPath);
			}
		}
		if ((ainFCur2 != 0) != (adeFXchr >= 0.0D)) {
			throw new DOCExc("FCUR2 and FXCHR have to be given together.", "PRP", astPRPPath);
		}
		for (int ain = 0; ain < castDType.length; ain++) {
			String astName = "FT" + castDType[ain].toUpperCase();
			if ((ast = getSetting(astName)) != null) {
				FldFormat ajFormat = new FldFormat();
				ajFormat.setFormat(astName + "=" + ast, (astName + "=" + ast).toLowerCase(), "Error in PRP file " + astName + ":");
				ajFTDef[ain] = ajFormat;
			}
		}
	}

	private static int getBufSize(String pstName) throws DOCExc
	{
		int ain = getInt(pstName, getSetting(pstName, "262144"));
		if (ain <= 0) { throw new DOCExc("Illegal " + pstName + " in PRP file: " + ain, "PRP", astPRPPath); }
		return ain;
	}

	private static int getInt(String pstName, String pstValue) throws DOCExc
	{
		try {
			return Integer.parseInt(pstValue.trim());
		} catch (NumberFormatException e) {
			throw new DOCExc("Illegal " + pstName + " in PRP file: " + pstValue, "PRP", astPRPPath);
		}
	}

	// =========================================================================
	//   Files and parsers
	// =========================================================================

	private static final Pattern cjEncoding   = Pattern.compile("encoding\\s*=\\s*[\"']([^\"']*)[\"']");
	private static final Pattern cjStandalone = Pattern.compile("standalone\\s*=\\s*[\"']([^\"']*)[\"']");

	/**
	 * Locates a file and reads its encoding (a Java charset name: the declared one, else the one
	 * the BOM or the first bytes show, else UTF-8), its standalone value and its BOM. With readFrom
	 * an unsupported declared encoding is an error.
	 */
	static File getFile(String pstType, String pstName, boolean pboReadFrom, StringBuffer psbEncoding,
		StringBuffer psbStandalone, StringBuffer psbBOM, int pinTraceLevel) throws DOCExc
	{
		if (pstName == null || pstName.length() == 0) {
			throw new DOCExc(pstType + " file name is missing", pstType, null);
		}
		File ajFile = new File(pstName);
		String astAbs = ajFile.getAbsolutePath();
		if (!ajFile.isFile() || !ajFile.canRead()) {
			throw new DOCExc(pstType + " file not found: " + astAbs, pstType, astAbs);
		}
		byte[] abyHead = new byte[1024];
		int ainLen = 0;
		try (InputStream ajIn = new FileInputStream(ajFile)) {
			for (int ain; ainLen < abyHead.length && (ain = ajIn.read(abyHead, ainLen, abyHead.length - ainLen)) > 0; ) { ainLen += ain; }
		} catch (Exception e) {
			throw new DOCExc(pstType + " file can not be read: " + e, pstType, astAbs);
		}
		String astBOM = "", astFound = "UTF-8";
		int ainSkip = 0;
		if (ainLen >= 3 && (abyHead[0] & 0xff) == 0xEF && (abyHead[1] & 0xff) == 0xBB && (abyHead[2] & 0xff) == 0xBF) {
			astBOM = "UTF-8"; ainSkip = 3;
		} else if (ainLen >= 2 && (abyHead[0] & 0xff) == 0xFE && (abyHead[1] & 0xff) == 0xFF) {
			astBOM = "UTF-16BE"; astFound = "UTF-16"; ainSkip = 2;
		} else if (ainLen >= 2 && (abyHead[0] & 0xff) == 0xFF && (abyHead[1] & 0xff) == 0xFE) {
			astBOM = "UTF-16LE"; astFound = "UTF-16"; ainSkip = 2;
		} else if (ainLen >= 4 && abyHead[0] == 0 && abyHead[1] == '<' && abyHead[2] == 0 && abyHead[3] == '?') {
			astFound = "UTF-16BE";
		} else if (ainLen >= 4 && abyHead[0] == '<' && abyHead[1] == 0 && abyHead[2] == '?' && abyHead[3] == 0) {
			astFound = "UTF-16LE";
		}
		String astHead = new String(abyHead, ainSkip, ainLen - ainSkip,
			Charset.forName(astFound.startsWith("UTF-16") ? (astBOM.length() > 0 ? astBOM : astFound) : "ISO-8859-1"));
		String astDecl = "";
		if (astHead.startsWith("<?xml") && astHead.indexOf("?>") != -1) { astDecl = astHead.substring(0, astHead.indexOf("?>")); }
		Matcher ajM = cjEncoding.matcher(astDecl);
		// A UTF-16 BOM is kept for the "UTF-16" decoder, which consumes it.
		if (ajM.find() && !astFound.equals("UTF-16")) {
			astFound = ajM.group(1);
			boolean aboSupported;
			try { aboSupported = Charset.isSupported(astFound); } catch (Exception e) { aboSupported = false; }
			if (!aboSupported && pboReadFrom) {
				throw new DOCExc(pstType + " file has an unsupported encoding: " + astFound, pstType, astAbs);
			}
		}
		if (astBOM.equals("UTF-8")) {
			warningMsg(pstType + " file starts with a UTF-8 BOM, which the XML parser does not accept: " + astAbs);
		}
		ajM = cjStandalone.matcher(astDecl);
		psbEncoding.setLength(0);   psbEncoding.append(astFound);
		psbStandalone.setLength(0); psbStandalone.append(ajM.find() ? ajM.group(1) : "");
		psbBOM.setLength(0);        psbBOM.append(astBOM);
		traceLnOut(labelLine(pstType + " file found", astAbs + " encoding=" + psbEncoding
			+ " standalone=" + psbStandalone + " BOM=" + psbBOM), pinTraceLevel);
		return ajFile;
	}

	/**
	 * The historical Java name of a writer's encoding as the IANA name for an XML declaration.
	 */
	static String CodeSetNameConv(String pstJavaName)
	{
		try {
			return Charset.forName(pstJavaName).name();
		} catch (Exception e) {
			return pstJavaName;
		}
	}

	/**
	 * Comments, CDATA sections and entity references are not kept: Result can not write them.
	 */
	static DocumentBuilderFactory getDOMBuilderFactory()
	{
		if (ajDOMFactory == null) {
			ajDOMFactory = DocumentBuilderFactory.newInstance();
			ajDOMFactory.setNamespaceAware(true);
			ajDOMFactory.setValidating(false);
			ajDOMFactory.setIgnoringComments(true);
			ajDOMFactory.setCoalescing(true);
			ajDOMFactory.setExpandEntityReferences(true);
		}
		return ajDOMFactory;
	}

	/**
	 * Namespace aware, without namespace-prefixes: RVD tests localName and Prep gets the xmlns
	 * declarations through startPrefixMapping only.
	 */
	static SAXParser getSAXParser() throws ParserConfigurationException, SAXException
	{
		SAXParserFactory ajFactory = SAXParserFactory.newInstance();
		ajFactory.setNamespaceAware(true);
		ajFactory.setValidating(false);
		return ajFactory.newSAXParser();
	}

	/**
	 * Lowercase hex MD5 of the file's content; "" for a missing name.
	 */
	static String createCheckSum(String pstFileName) throws DOCExc
	{
		if (pstFileName == null || pstFileName.length() == 0) { return ""; }
		try (InputStream ajIn = new FileInputStream(pstFileName)) {
			MessageDigest ajMD = MessageDigest.getInstance("MD5");
			byte[] aby = new byte[65536];
			for (int ain; (ain = ajIn.read(aby)) > 0; ) { ajMD.update(aby, 0, ain); }
			StringBuffer asbHex = new StringBuffer(32);
			for (byte ab : ajMD.digest()) { asbHex.append(String.format("%02x", ab & 0xff)); }
			return asbHex.toString();
		} catch (Exception e) {
			throw new DOCExc("Error when creating checksum: " + e, "SAMPLE", new File(pstFileName).getAbsolutePath());
		}
	}

	// =========================================================================
	//   Data types, rights, bookmark names
	// =========================================================================

	static int getDTix(String pstType)
	{
		for (int ain = 0; ain < castDType.length; ain++) {
			if (castDType[ain].equals(pstType)) { return ain; }
		}
		return -1;
	}

	static int getDTix(String pstType, String pstContext) throws DOCExc
	{
		int ain = getDTix(pstType);
		if (ain == -1) { throw new DOCExc(pstContext + "Illegal data type code =>" + pstType + "<", "", null); }
		return ain;
	}

	// Rights are lists separated by ',', ';' or white space, compared without case.
	static void setUSGVisible()
	{
		ajUSGVisible.clear();
		for (String ast : astRights.toLowerCase().split("[,;\\s]+")) {
			if (ast.length() > 0) { ajUSGVisible.add(ast); }
		}
	}

	static boolean containRI(String pstRI)
	{
		if (pstRI == null || pstRI.trim().length() == 0) { return true; }
		for (String ast : pstRI.toLowerCase().split("[,;\\s]+")) {
			if (ajUSGVisible.contains(ast)) { return true; }
		}
		return false;
	}

	/**
	 * "_full/r_a/s_b" gives "_full/r_a".
	 */
	static String MakeParentBMName(String pstKey)
	{
		int ain = pstKey.lastIndexOf('/');
		return ain == -1 ? "" : pstKey.substring(0, ain);
	}

	// Last: loads FldFormat, whose static initializer fills ajFFLangDef or sets staticError.
	static { new FldFormat(); }

} // end of class Params
