/*
 * Command-line driver that fills the static Params state from the arguments, picks one operation
 * mode and runs it. Modes 1 and 3 re-indent or un-indent one XML file. Mode 4 turns a SAMPLE into
 * a PREP SAMPLE (.psa), mode 5 merges a PREP SAMPLE with an RVD datafile, and mode 6 does both in
 * one run. The order is fixed: parse and check the arguments, derive any missing file names, load
 * parameters (PRP file or command line), process, then delete the temporary bookmark and .psa
 * files. The process exits with 0, or with -1 after any exception.
 */
package selmeto;

import java.io.File;
import java.util.Hashtable;
import java.util.Random;

import org.w3c.dom.Node;

/**
 * One instance is made by main; it holds the sample, result, RVD and prep objects of the run, and
 * the finally block checks ajResult to decide on cleanup.
 */
public class DOCmerge {

	/**
	 * Shared lock around the loop that claims an unused bookmark file name with createNewFile, so
	 * two searches in the same JVM cannot step through candidate names at the same time.
	 */
	private static Object tmpFileLock = new Object();
	private Sample        ajSample;
	private Result        ajResult; 
	private RVD           ajRVD;
	private Prep          ajPrep;
	
	/**
	 * Lookup table for setDollarNode, which lowercases the text before the lookup, so only
	 * lowercase keys can match; a value containing "\n" is split into separate w:t runs with w:br
	 * breaks between them.
	 */
	protected static Hashtable<String, String> EmbeddedDollars = new Hashtable<String, String>();

	// String literals =========================================================
	static String castVer = "v2.61 (C) 2004-2013 Example Docware Ltd., EU - Hungary";

	/**
	 * Usage text; main prints it line by line and returns when the command line is empty.
	 */
	private static String[] castHelp = {
		"------------------------------------------------------------------------------------",
		"DOCmerge " + castVer,
		"DOCmerge: an application that make a MSWORD 2003 XML DOC from a BPL XML RVD datafile",
		"          and from a MSWORD XML DOT file.",
		"DOCmerge auxiliary function: tabulation/untabulation of an XML file",
		"", "",
		"Command-line arguments (in any order):",
		"[-pprpfile |  [-r resfile][-s samfile][-v rvdfile] [-e psafile] [-f fcode] |",
		"[-t srcfile [-n] |-u srcfile]  ] [-[c][m][b][q][a][x]]",
		"",
		"-p prpfile : the optional relative path of the PRP file",
		"             if the name is NONE then -s and -e and -r and -v",
		"             parameters have to be used instead PRP file",
		"-r resfile : only if the -t or -u arg or -pNONE is given also",
		"             relative path of the RESULT file  = <RESULT> in PRP file",
		"             (-r is optional, default = \"result.xml\")",
		"-e psafile : only if -pNONE is given also",
		"             relative path of the PREP SAMPLE file  = <SAMPREP> in PRP file",
		"             (-e is optional, default = SAMPLE name with extension \".psa\")",
		"-s samfile : only if -pNONE is given also",
		"             relative path of the SAMPLE file = <SAMORIG> in PRP file",
		"-v rvdfile : only if -pNONE is given also",
		"             relative path of the RVD datafile = <RVD> in PRP file",
		"-t srcfile : aux functions, tabulating of file \"srcfile\"",
		"             the -r arg can give the name of the RESULT file",
		"             (default name for the result is \"srcfile.tab\")",
		"-n         : only if the -t arg is given also",
		"             write DOM Pos in tabulated result file",
		"-u srcfile : aux functions, UNtabulating of file \"srcfile\"",
		"             the -r arg can give the name of the RESULT file",
		"             default name for the result is \"srcfile.unt\"",
		"             if the source is \"xxx.tab\" then the result is \"xxx.unt\"",
		"-c         : only if -pNONE -s is given also:",
		"             operation mode: SAMPLE file processing without merging",
		"             = <OPMODE>procSAM</OPMODE> in PRP file",
		"             the -s arg gives the name of the SAMPLE file",
		"             the -e arg can give the name of the PREPARED SAMPLE file",
		"-m         : only if -pNONE -e -v are given also:",
		"             operation mode: merging PREP SAMPLE with RVD ",
		"             = <OPMODE>mergePREP</OPMODE> in PRP file",
		"             the -e arg can give the name of the PREPARED SAMPLE file",
		"             the -v arg gives the name of the RVD file",
		"             the -r arg can give the name of the RESULT file",
		"-b         : only if -pNONE -s -v are given also:",
		"             operation mode: SAMPLE processing (producing PREP ",
		"                     SAMPLE) and then merging PREP SAMPLE with RVD",
		"             = <OPMODE>procSAMmergePREP</OPMODE> in PRP file",
		"             the -s arg gives the name of the SAMPLE file",
		"             the -e arg can give the name of the PREPARED SAMPLE file",
		"             the -v arg gives the name of the RVD file",
		"             the -r arg can give the name of the RESULT file",
		"-q         : inhibits screen outputs",
		"-x         : never use prepared sample instead of sample file",
		"-f fcode   : format control parameter, can be given several times",
		"             -f parameter can be overriden in PRP file",
		"             fcode : {LANG=xx | Tttt=fcs}",
		"             xx  : US | UK | DE | HU",
                "             ttt : INT | DEC | DAT | TIM | TST | BOOL | CHR | LCHR | VLCHR | FID | ENUM",
		"             fcs : format control string",
		"",
		"-g userri  : rights of the user, needed for fields with ri attribute",
		"Examples:",
		">java -classpath lib selmeto.DOCmerge -qd", 
		">java -classpath lib selmeto.DOCmerge -p simple.prp", 
		">java -classpath lib selmeto.DOCmerge -s simple.xml -pNone -c",
		">java -classpath lib selmeto.DOCmerge -q -tsimple.xml",
		">java -classpath lib selmeto.DOCmerge -pNONE -s simple.xml -v data.rvd",
		"",
		"with spaces in filenames in Windows :",
		">java -classpath lib selmeto.DOCmerge \"-tany file.xml\" -r \"any file tab.xml\" -qn",
		"",
		"If -pNONE is given then PRP parameters get values as follows:",
		"   all printing parameters equal to empty string,",
		"   TRACEFILE=NONE, DETAIL=NONE, RESINDENT=NO, FILLMODE=RANDOM,",
		"   RVDCHARSET=READFROM, SAMCHARSET=READFROM, PREPCHARSET=RESULTCHARSET=EQSAMPLE,",
		"   RVDBUFS=262144, SAMBUFS=PREPBUFS=262144, RESULTBUFS=262144",
		"",
		"------------------------------------------------------------------------------------",
		"" };

	/**
	 * Banner for the tabulate and untabulate modes (1 and 3), printed through Params.printMsg.
	 */
	private static String[] castAuxHeader = {
		"------------------------------------------------------------------------------------",
		"DOCmerge auxiliary function: tabulation or untabulation of an XML file",
		"",
		castVer,
		"------------------------------------------------------------------------------------",
		""
	};

	/**
	 * Banner for the SAMPLE and merge modes (4, 5, 6); it is printed before the parameters are
	 * loaded and traced after they are.
	 */
	private static String[] castHeader = {
		"------------------------------------------------------------------------------------",
		"DOCmerge: an application that make a MSWORD 2003 XML DOC from a BPL XML RVD datafile",
		"          and from a MSWORD XML DOT file.",
		"",
		castVer,
		"------------------------------------------------------------------------------------",
		""
	};

	/* +====================+
	 | public static void main |
	 +=======================*/
	public static void main(String[] args) {
		// The single instance whose fields hold the processing objects; main is static, so the
		// objects are reached through it.
		DOCmerge        cajDocMerge = new DOCmerge();
		int             cainRandomNumber ;
		long            calStart;
		String          casBookMarkTime  ; // For bookmark creation.
		int             cainIx;
		int             cainJx;
		boolean         caboPRPgiven = false;
		StringBuffer    casbMsg = new StringBuffer(256);
		String          base="";
		int             cainExitValue = 0 ;

		// Prepare for random number
		calStart = System.currentTimeMillis();
		// Masking with 0xFFFF keeps the random part in 0..65535, so a start of 1000 ms with 42
		// drawn gives casBookMarkTime "1000_42" and a bookmark file such as "simple1000_42.brs".
		cainRandomNumber = new Random().nextInt() & 0xFFFF;
		casBookMarkTime = calStart + "_" + cainRandomNumber;
		
		// With no arguments the help is printed and main returns directly, without System.exit and
		// without the finally cleanup.
		if (args.length==0) {
			for ( cainIx=0; cainIx<castHelp.length; cainIx++){
				System.out.println(castHelp[cainIx]);
			}
			return;
		}
		try {
			// Read arguments ----------------------------------------------------------
			Params.asbPRPName.setLength(0)  ;
			Params.asbTabFrom.setLength(0)  ;
			Params.asbResult.setLength(0)   ;
			Params.asbSample.setLength(0)   ;
			Params.asbRVD.setLength(0)      ;
			Params.asbPrep.setLength(0)     ;
			Params.ainOpMode = 0            ;

			// A failure during Params' static initialisation is recorded in a flag, and the run
			// stops here before any argument is used.
			if (Params.staticError) {
				throw new DOCExc("Error during class-initialization.",  "", null);
			}
			// Matching is done on a lowercased copy of the argument in casbMsg, while values are
			// cut from the original args[cainIx], so file names keep their case. Each valued
			// option takes its value either glued on ("-psimple.prp") or from the next argument
			// ("-p simple.prp").
			for ( cainIx=0; cainIx<args.length; cainIx++) {
				casbMsg.setLength(0);
				casbMsg.append(args[cainIx].toLowerCase() );
				// "-p NONE" in any case sets aboPrpNONE but leaves the mode at 0, so it can be
				// combined with -c, -m or -b; any other PRP name fixes mode 6 and rules out every
				// later mode option.
				if (casbMsg.substring(0,2).equals("-p")) {
					caboPRPgiven = true;
					// ainOpMode is nonzero once -p with a file name, -t, -u, -c, -m or -b has been
					// seen, so at most one of them is accepted.
					if (Params.ainOpMode!=0) {
						throw new DOCExc( "The -p argument can not be given beside -p or -t or -u or -c or -m or -b.",  "", null);
					}
					if (args[cainIx].length()>2) {
						if (casbMsg.toString().equals("-pnone")) {
							Params.aboPrpNONE = true;
						} else {
							Params.asbPRPName.append(args[cainIx].substring(2));
							Params.ainOpMode = 6; // procSAMmergePREP
						}
					} else {
						cainIx++;
						if (cainIx>=args.length) {
							throw new DOCExc( "Missing filename for PRP file.",  "", null);
						}
						if (args[cainIx].equalsIgnoreCase("NONE")) {
							Params.aboPrpNONE = true;
						} else {
							Params.asbPRPName.append(args[cainIx]);
							Params.ainOpMode = 6; // procSAMmergePREP
						}
					}
				} else if (casbMsg.substring(0,2).equals("-t")) {
					if (Params.ainOpMode!=0) {
						throw new DOCExc( "The -t argument can not be given beside -p or -t or -u or -c or -m or -b.",  "", null);
					}
					Params.ainOpMode = 1;
					if (args[cainIx].length()>2) {
						Params.asbTabFrom.append(args[cainIx].substring(2));
					} else {
						cainIx++;
						if (cainIx>=args.length) {
							throw new DOCExc( "Missing filename for -t argument.",  "", null);
						}
						Params.asbTabFrom.append(args[cainIx]);
					}
				} else if (casbMsg.substring(0,2).equals("-u")) {
					if (Params.ainOpMode!=0) {
						throw new DOCExc( "The -u argument can not be given beside -p or -t or -u or -c or -m or -b.",  "", null);
					}
					Params.ainOpMode = 3;
					if (args[cainIx].length()>2) {
						Params.asbTabFrom.append(args[cainIx].substring(2));
					} else {
						cainIx++;
						if (cainIx>=args.length) {
							throw new DOCExc( "Missing filename for -u argument.",  "", null);
						}
						Params.asbTabFrom.append(args[cainIx]);
					}
				} else if (casbMsg.substring(0,2).equals("-r")) {
					if (args[cainIx].length()>2) {
						Params.asbResult.append(args[cainIx].substring(2));
					} else {
						cainIx++;
						if (cainIx>=args.length) {
							throw new DOCExc( "Missing filename for -r argument.",  "", null);
						}
						Params.asbResult.append(args[cainIx]);
					}
				} else if (casbMsg.substring(0,2).equals("-s")) {
					Params.asbBM .setLength(0);
					if (args[cainIx].length()>2) {
						Params.asbSample.append(args[cainIx].substring(2));
					} else {
						cainIx++;
						if (cainIx>=args.length) {
							throw new DOCExc( "Missing filename for -s argument.",  "", null);
						}
						Params.asbSample.append(args[cainIx]);
					}
					Params.asSample = Params.asbSample.toString();
				} else if (casbMsg.substring(0,2).equals("-e")) {
					if (args[cainIx].length()>2) {
						Params.asbPrep.append(args[cainIx].substring(2));
					} else {
						cainIx++;
						if (cainIx>=args.length) {
							throw new DOCExc( "Missing filename for -e argument.",  "", null);
						}
						Params.asbPrep.append(args[cainIx]);
					}
				} else if (casbMsg.substring(0,2).equals("-v")) {
					if (args[cainIx].length()>2) {
						Params.asbRVD.append(args[cainIx].substring(2));
					} else {
						cainIx++;
						if (cainIx>=args.length) {
							throw new DOCExc( "Missing filename for -v argument.",  "", null);
						}
						Params.asbRVD.append(args[cainIx]);
					}
				} else if (casbMsg.substring(0,2).equals("-g")) {
					if (args[cainIx].length()>2) {
						Params.astRights = args[cainIx].substring(2);
					} else {
						cainIx++;
						if (cainIx>=args.length) {
							throw new DOCExc( "Missing rights for -g argument.",  "", null);
						}
						Params.astRights = args[cainIx];
					}
					Params.setUSGVisible();
				} else if (casbMsg.substring(0,2).equals("-f")) {
					Params.asbFCodeOrig.setLength(0);
					if (args[cainIx].length()>2) {
						Params.asbFCodeOrig.append(args[cainIx].substring(1));
					} else {
						cainIx++;
						if (cainIx>=args.length) {
							throw new DOCExc( "Missing codevalue for -f argument.",  "", null);
						}
						Params.asbFCodeOrig.append("f" + args[cainIx] );
					}
					Params.asbFCodeLower.setLength(0);
					Params.asbFCodeLower.append(Params.asbFCodeOrig.toString().toLowerCase());

					// LANG may appear once; substring(6) skips "flang=", so "flang=hu" stores
					// "hu", and FldFormat turns it into the numeric code in ainFLang.
					if (Params.asbFCodeLower.toString().startsWith("flang=") ) {
						if (Params.astFLang != null) {
							throw new DOCExc( "Multiplicated value for -f LANG argument: "+Params.asbFCodeOrig.toString(),  "", null);
						} 
						Params.astFLang = Params.asbFCodeLower.substring(6);
						Params.ainFLang = FldFormat.getLangInt(Params.astFLang, 
						"-f LANG argument in: "+Params.asbFCodeOrig.toString() +" -- ");
					} else if (Params.asbFCodeLower.toString().startsWith("fcur2=") ) {
						if (Params.astFCur2 != null) {
							throw new DOCExc( "Multiplicated value for -f CUR2 argument: "+Params.asbFCodeOrig.toString(),  "", null);
						} 
						Params.astFCur2 = Params.asbFCodeLower.substring(6);
						Params.ainFCur2 = FldFormat.getLangInt(Params.astFCur2, 
						"-f CUR2 argument in: "+Params.asbFCodeOrig.toString() +" -- ");
					} else if (Params.asbFCodeLower.toString().startsWith("fxchr=") ) {
						if (Params.adeFXchr >= 0.0D) {
							throw new DOCExc( "Multiplicated value for -f XCHR argument: "+Params.asbFCodeOrig.toString(),  "", null);
						} 
						boolean caboReciprocal = false; // value given as "1/x"
						// A value written as "1/x" is stored as its reciprocal: "fxchr=1/4" parses
						// "4" and stores 0.25. Zero is rejected only in this form, because it
						// would be a divisor; a plain "fxchr=0" is accepted.
						if (Params.asbFCodeLower.length() > 7 && Params.asbFCodeLower.substring(6,8).equals("1/") ) {
							caboReciprocal =  true; 
							Params.adeFXchr = 
							Double.parseDouble(Params.asbFCodeLower.substring(8));
						} else {
							Params.adeFXchr = 
							Double.parseDouble(Params.asbFCodeLower.substring(6));
						}
						if (Params.adeFXchr < 0.0D) {
							throw new DOCExc( "Value in -f XCHR argument can not be negative. Wrong value: "
							+Params.asbFCodeOrig.toString(),  "", null);
						}
						if (caboReciprocal) {
							if (Params.adeFXchr == 0.0D) {
								throw new DOCExc( "Value in -f XCHR argument can not be ZERO. Wrong value: "
								+Params.asbFCodeOrig.toString(),  "", null);
							}
							Params.adeFXchr = 1.0D/Params.adeFXchr;
						}
					} else if (Params.asbFCodeLower.toString().startsWith("ft") ) {
						FldFormat cajFormat = new FldFormat();
						cajFormat.setFormat(Params.asbFCodeOrig.toString()
						                  , Params.asbFCodeLower.toString()
						                  , "Error in -f startup argument:" );
						cainJx = Params.getDTix( cajFormat.astFDType);
						if (cainJx==-1) {
							throw new DOCExc( "Illegal datatype code for -f Tttt argument =>"
							                   + cajFormat.astFDType + "<   in: "
							                   + Params.asbFCodeOrig.toString(),  "", null);
						}
						if (Params.ajFTDef[cainJx] != null) {
							throw new DOCExc( "Multiplicated value for -f Tttt"
							                +cajFormat.astFDType+" argument: "
							                +Params.asbFCodeOrig.toString(),  "", null);
						}
						Params.ajFTDef[cainJx] = cajFormat;
					} else {
						throw new DOCExc( "Illegal subcode for -f argument: "+Params.asbFCodeOrig.toString(),  "", null);
					} 
				} else if (casbMsg.charAt(0)=='-') {
					for (cainJx=1; cainJx<casbMsg.length(); cainJx++) {
						switch (casbMsg.charAt(cainJx)) {
							case 'c':
								if (Params.ainOpMode!=0) {
									throw new DOCExc( "The -c switch can not be given beside -p or -t or -u or -c or -m or -b.",  "", null);
								}
								Params.ainOpMode = 4;
								break;
							case 'm':
								if (Params.ainOpMode!=0) {
									throw new DOCExc( "The -m switch can not be given beside -p or -t or -u or -c or -m or -b.",  "", null);
								}
								Params.ainOpMode = 5;
								break;
							case 'b':
								if (Params.ainOpMode!=0) {
									throw new DOCExc( "The -b switch can not be given beside -p or -t or -u or -c or -m or -b.",  "", null);
								}
								Params.ainOpMode = 6;
								break;
							case 'n':
								Params.aboWDP = true;
								break;
							case 'q':
							Params.aboQuiet = true;
								break;
							case 'x':
								Params.aboUsePrepIfAvail = false;
								break;
							default:
								throw new DOCExc( "Illegal switch character: '"+casbMsg.charAt(cainJx)+"'",  "", null);
						}
					}
				} 
			}
			// With no mode option, and also with -pNONE alone, the default is mode 6: process the
			// SAMPLE, then merge.
			if (Params.ainOpMode==0 ) { //procSAMmergePREP
				Params.ainOpMode = 6;
			}
			// DOM positions (aboWDP) are only written by the tabulate mode.
			if (Params.aboWDP==true && Params.ainOpMode!=1)  { // Tabulate
				throw new DOCExc( "The -n argument can not be given without -t.",  "", null);
			}

			// Default result names: "-t simple.xml" gives "simple.xml.tab". "-u simple.tab" copies
			// the name, cuts the last three characters to "simple." and appends "unt", giving
			// "simple.unt". "-u simple.xml" gives "simple.xml.unt". All other modes use
			// "result.xml".
			if (Params.asbResult.length()==0) {
				switch (Params.ainOpMode) {
					case 1:
						Params.asbResult.append(Params.asbTabFrom.toString()+".tab");
						break;
					case 3:
						String lowerResult;
						lowerResult = Params.asbTabFrom.toString().toLowerCase();
						if ( lowerResult.endsWith(".tab") ) {
							Params.asbResult.append(Params.asbTabFrom.toString());
							Params.asbResult.setLength(lowerResult.length() - 3);
							Params.asbResult.append("unt");
						} else {
							Params.asbResult.append(Params.asbTabFrom.toString()+".unt");
						}
						break;
					default:
						Params.asbResult.append("result.xml");
						break;
				}
			}

			// This runs before name derivation, so any sample, prep or RVD name here came from the
			// command line.
			if ( Params.ainOpMode != 1 && Params.ainOpMode != 3 ) {
				// Without -pNONE the file names come from the PRP file, so -s, -e and -v are
				// refused; the message depends on whether -p was given at all.
				if ( !Params.aboPrpNONE) {
					if ( Params.asbSample.length()!=0
					||   Params.asbPrep.length()!=0
					||   Params.asbRVD.length()!=0
					)  {
						if ( !Params.aboPrpNONE && ! caboPRPgiven) {
							throw new DOCExc( "The -pNONE argument is missing.",  "", null);
						} else {
							throw new DOCExc( "The -s or -e or -v argument can not be given beside -p or -t or -u.",  "", null);
						}
					}
				} else {
					// With -pNONE a SAMPLE is needed unless only a PREP SAMPLE is merged (mode 5),
					// and an RVD is needed unless the SAMPLE is only processed (mode 4).
					if ( Params.asbSample.length()==0 && Params.ainOpMode != 5) {
						throw new DOCExc( "Missing -s argument.",  "", null);
					}
					if ( Params.asbRVD.length()==0 && Params.ainOpMode != 4) {
						throw new DOCExc( "Missing -v argument.",  "", null);
					}
				}
			} else { // == 1 || == 3
				if ( Params.asbSample.length()!=0
				||   Params.asbPrep.length()!=0
				||   Params.asbRVD.length()!=0
				)  {
					throw new DOCExc( "The -s or -e or -v argument can not be given beside -t or -u.",  "", null);
				}
			}
			
			// Mode 4 only produces the PREP SAMPLE and never reads an RVD.
			if ( Params.asbRVD.length()!=0 && Params.ainOpMode == 4) {
				throw new DOCExc( "The -v argument can not be given beside -c.",  "", null);
			}

			// With -pNONE and no -e, the PREP SAMPLE name has to be derived from the SAMPLE name,
			// and in mode 6 an existing one may be reused.
			if ( Params.asbPrep.length()==0 && Params.aboPrpNONE) {
				switch (Params.ainOpMode) {
				case 6: //procSAMmergePREP
					boolean caboPrepOK;
					caboPrepOK = false;
					cainIx = 1;

					// Reuse is tried first: "data/simple.xml" gives "data/simple.psa".
					// StringBuffer.replace clamps the oversized end index to the buffer length, so
					// everything from the last dot onward becomes ".psa". If that file exists, the
					// else branch below switches to mode 5.
					if ( Params.aboUsePrepIfAvail && Params.ainOpMode == 6 ) {
						Params.asbPrep.setLength(0);
						Params.asbPrep.append(Params.asbSample);
						cainIx = Params.asbSample.lastIndexOf(".");
						// A name without a dot is taken whole: "simple" gives "simple.psa".
						if (cainIx==-1) cainIx = Params.asbSample.length();
						if (base == "") {
							base = Params.asbSample.substring(0, cainIx);
						}
						Params.asbPrep.replace(cainIx, 199999999, ".psa");
						caboPrepOK = (new File(Params.asbPrep.toString())).exists();
						Params.aboOldPrepAvail = caboPrepOK;
					}
					// No reusable PREP SAMPLE exists, so a bookmarked copy of the SAMPLE is made
					// under a name carrying casBookMarkTime, for example "simple.xml" gives
					// "simple1000_42.brs".
					if ( !caboPrepOK ) {  // No old prep available. Generate new.
						cainIx = Params.asbSample.lastIndexOf(".");
						//Make bookmarked SAMPLE 
						if (cainIx==-1) {
							Params.asbBM.append(Params.asbSample + casBookMarkTime + ".brs" );
							base = Params.asbSample.toString();
						} else {
							Params.asbBM.append(Params.asbSample );
							base = Params.asbSample.substring(0, cainIx);
							Params.asbBM.replace(cainIx, 199999999, casBookMarkTime + ".brs" );
						}
						if (Params.asbBM.length() > 0) {
							// createNewFile succeeds only when the file did not exist. On a clash
							// a random digit 0..8 is appended to casBookMarkTime and the name is
							// rebuilt from base, for example "simple1000_427.brs". The final
							// casBookMarkTime is reused later to name the temporary .psa that the
							// finally block deletes.
							synchronized (tmpFileLock) { // find a bookmark file name not used yet
								while ( !(new File(Params.asbBM.toString())).createNewFile() ) {
									Params.asbBM.setLength(0);
									casBookMarkTime += new Random().nextInt(9);
									Params.asbBM.append(base +casBookMarkTime + ".brs");
								}
							} // synchronized (tmpFileLock)
							new BookMark(Params.asbSample.toString(), Params.asbBM.toString(), false );
							// From here on the bookmarked copy stands in as the SAMPLE, so all
							// later names and reads refer to it and not to the user's file.
							Params.asbSample.setLength(0);
							Params.asbSample.append(Params.asbBM);
						}
						// The PREP SAMPLE name follows the bookmark name, "simple1000_42.brs"
						// giving "simple1000_42.psa", which is the base+casBookMarkTime+".psa"
						// file removed in the finally block.
						cainIx = Params.asbSample.lastIndexOf(".");
						Params.asbPrep.setLength(0);
						if (cainIx==-1) {
							if (base == "") {
								base = Params.asbSample.toString();
							}
							Params.asbPrep.append(Params.asbSample +          ".psa");
						} else {
							Params.asbPrep.append(Params.asbSample );
							if (base == "") {
								base = Params.asbSample.substring(0, cainIx);
							}
							Params.asbPrep.replace(cainIx, 199999999, ".psa");
						}
					} else {
						// The existing PREP SAMPLE is merged directly, so the SAMPLE step is
						// skipped.
						Params.ainOpMode = 5;
					}
					break;
				// Mode 5 merges an existing PREP SAMPLE and has no SAMPLE to derive its name from,
				// so -e is required.
				case 5: //mergePREP
					throw new DOCExc( "Missing -e argument.",  "", null );
				// Mode 4 names the bookmark without the time stamp, "simple.xml" giving
				// "simple.brs", and the PREP SAMPLE becomes "simple.psa". That name does not match
				// the temporary pattern deleted in the finally block, so this output is kept.
				case 4: //procSAM
					cainIx = Params.asbSample.lastIndexOf(".");
					//Make bookmarked SAMPLE 
					if (cainIx==-1) {
						Params.asbBM.append(Params.asbSample + ".brs" );
						base = Params.asbSample.toString();
					} else {
						Params.asbBM.append(Params.asbSample );
						base = Params.asbSample.substring(0, cainIx);
						Params.asbBM.replace(cainIx, 199999999, ".brs" );
					}
					if (Params.asbBM.length() > 0) {
						new BookMark(Params.asbSample.toString(), Params.asbBM.toString(), true );
						Params.asbSample.setLength(0);
						Params.asbSample.append(Params.asbBM);
					}
					cainIx = Params.asbSample.lastIndexOf(".");
					if (cainIx==-1) {
						if (base == "") {
							base = Params.asbSample.toString();
						}
						Params.asbPrep.append(Params.asbSample +          ".psa");
					} else {
						Params.asbPrep.append(Params.asbSample );
						if (base == "") {
							base = Params.asbSample.substring(0, cainIx);
						}
						Params.asbPrep.replace(cainIx, 199999999, ".psa"); 
					}
					break;
				default: 
					break;
				}
			}

			
			// LANG and CUR2 fall back to an empty string and code 0 when not given, so later code
			// never sees null.
			if (Params.astFLang == null) {
				Params.astFLang= "";
				Params.ainFLang = 0;
			}
			// XCHR and CUR2 are accepted only together: each without the other stops the run.
			if (Params.astFCur2 != null) {
				if (Params.adeFXchr < 0.0D) {
					throw new DOCExc( "Missing value for -f XCHR argument in case of -f CUR2 argument.",  "", null);
				} 
			} else {
				if (Params.adeFXchr >= 0.0D) {
					throw new DOCExc( "-f XCHR argument can be given in case of -f CUR2 argument ONLY.",  "", null);
				} 
			}
			if (Params.astFCur2 == null) {
				Params.astFCur2= "";
				Params.ainFCur2 = 0;
			}
			// Bit 0 of ainPrint switches screen output; 0xFFFFFFFF - 1 is the int mask 0xFFFFFFFE,
			// so an ainPrint of 7 becomes 6 under -q.
			if(Params.aboQuiet) {
				Params.ainPrint &= 0xFFFFFFFF - 1;
			} else {
				Params.ainPrint |= 1;
			}

			// Processing options. -----------------------------------------------------
			switch (Params.ainOpMode) {
				case 6: //procSAMmergePREP
				case 4: //procSAM
				case 5: //mergePREP
					// The banner is printed before the parameters exist, and tracing starts only
					// after load or setFromCmd has run, since the trace settings (TRACEFILE in the
					// help) are among those parameters.
					for ( cainIx=0; cainIx<castHeader.length; cainIx++) {
						Params.printMsg(castHeader[cainIx],4,false);
					}
					Params.printMsg("Process has started...", 4, true, calStart );
					if ( Params.aboPrpNONE) {
						Params.setFromCmd();
					} else {
						Params.load   (args);
					}
					for ( cainIx=0; cainIx<castHeader.length; cainIx++) {
						Params.traceLnOut(castHeader[cainIx],4);
					}
					Params.traceLnOut("Process has started...",4,true, calStart );
					Params.traceLnOut("                              PRP file found         : " + Params.getAbsolutePath(), 4);
					// The pipeline runs again only when a reused PREP SAMPLE fails its checksum:
					// caboOK is set true at the top of each pass and made false only in that case.
					boolean caboOK = false;
		//		=======================================================================
		      while (!caboOK) {
		      	caboOK = true;
					// Producing the PREP SAMPLE needs this order: build the result DOM, load the
					// SAMPLE, prepare it into the result, compute DOM positions, reset, write,
					// close. The file written here under SAMPREP is what the merge block reads in
					// the same pass.
					if ( Params.ainOpMode == 4 || Params.ainOpMode == 6) { 
						cajDocMerge.ajSample = new Sample( Params.getParam( "PRPDAT/MSWD/SAMORIG" ));
						Params.printMsg("SAMPLE DOC file",     cajDocMerge.ajSample.getAbsolutePath(), 4 );
						// SAMPREP is opened for writing, so it must differ from the SAMPLE named
						// in the parameters and from the one typed after -s.
						checkOutput( Params.getParam( "PRPDAT/MSWD/SAMPREP" ), Params.getParam( "PRPDAT/MSWD/SAMORIG" ), Params.asSample );
						cajDocMerge.ajResult = new Result( Params.getParam( "PRPDAT/MSWD/SAMPREP" )
						                             ,  cajDocMerge.ajSample.getOwnEncoding(), cajDocMerge.ajSample.getOwnStandalone() );
						Params.printMsg("write PREP SAMPLE",   cajDocMerge.ajResult .getAbsolutePath(), 4 );
						// Normal processing starts here ======================================================================
						cajDocMerge.ajResult.makeDOMTree(Params.getDOMBuilderFactory());				
						cajDocMerge.ajSample.load();
						cajDocMerge.ajSample.prepare( cajDocMerge.ajResult, 16 );
						cajDocMerge.ajResult.calcDOMPos();
						cajDocMerge.ajResult.calcReset();
						// =====================================================================================================
						cajDocMerge.ajResult.traceFieldCollection( "",  12, "1. ");
						// ===== WRITE fields part
						cajDocMerge.ajResult.writeOutPrep( cajDocMerge.ajSample.getDOMDocNode(), 
						                              cajDocMerge.ajSample.getFullPath(), 
						                              cajDocMerge.ajSample.getNSdecl()   );
						cajDocMerge.ajResult.close();
					}
					// Merging: the PREP SAMPLE is loaded into a fresh result DOM, checked against
					// the SAMPLE's checksum when it was reused, then filled from the RVD.
					if ( Params.ainOpMode == 5 || Params.ainOpMode == 6) {
						cajDocMerge.ajPrep = new Prep( Params.getParam( "PRPDAT/MSWD/SAMPREP" ));
						Params.printMsg("read PREP SAMPLE",cajDocMerge.ajPrep.getAbsolutePath(), 4 );
						// RESULT may not be any of the inputs of the merge: the PREP SAMPLE, the
						// RVD or the typed SAMPLE.
						checkOutput( Params.getParam( "PRPDAT/MSWD/RESULT" ), Params.getParam( "PRPDAT/MSWD/SAMPREP" ),
						             Params.getParam( "PRPDAT/COMMON/RVD" ), Params.asSample );
						cajDocMerge.ajResult = new Result( Params.getParam( "PRPDAT/MSWD/RESULT" )
						                             , cajDocMerge.ajPrep.getOwnEncoding(), cajDocMerge.ajPrep.getOwnStandalone());
						Params.printMsg("RESULT DOC file",     cajDocMerge.ajResult .getAbsolutePath(), 4 );
						// Normal processing starts here ======================================================================
						 cajDocMerge.ajResult.makeDOMTree(Params.getDOMBuilderFactory());
						 cajDocMerge.ajPrep.load(cajDocMerge.ajResult);
						
						if (Params.ainOpMode == 5          // mergePREP
						|| ( Params.aboUsePrepIfAvail      // Existing prep may be used
						&&   Params.aboOldPrepAvail ) ) {   // and it was found
							// Params.asSample still holds the -s name as given, set when -s was
							// parsed, not the bookmarked copy, so the checksum is taken over the
							// user's sample file. Without a sample named (-m without -s) there is
							// nothing to test against, and the PREP SAMPLE is merged as it stands.
							if ( Params.asSample.length() > 0 && !Params.createCheckSum(Params.asSample).equals(Params.asCheckSum) ) {
								// On a checksum mismatch the run falls back to mode 6 and derives
								// a new bookmark and PREP SAMPLE name, as in the argument stage.
								// setFromCmd then refreshes the parameters that getParam reads,
								// and continue restarts the loop, which now processes the SAMPLE
								// first.
								caboOK = false;
								System.err.println("Prepared sample file is old or corrupt. Checksum is not legal.  ("
									+ Params.asbPrep + ")");
								System.err.println("Using sample file.");
								Params.ainOpMode = 6;
								Params.aboOldPrepAvail = false;
								cainIx = Params.asbSample.lastIndexOf(".");
								//Make bookmarked SAMPLE 
								if (cainIx==-1) {
									Params.asbBM.append(Params.asbSample + casBookMarkTime + ".brs" );
									base = Params.asbSample.toString();
								} else {
									Params.asbBM.append(Params.asbSample );
									base = Params.asbSample.substring(0, cainIx);
									Params.asbBM.replace(cainIx, 199999999, casBookMarkTime + ".brs" );
								}
								if (Params.asbBM.length() > 0) {
									synchronized (tmpFileLock) { // find a bookmark file name not used yet
										while ( !(new File(Params.asbBM.toString())).createNewFile() ) {
											Params.asbBM.setLength(0);
											casBookMarkTime += new Random().nextInt(9);
											Params.asbBM.append(base +casBookMarkTime + ".brs");
										}
									} // synchronized (tmpFileLock)
									new BookMark(Params.asbSample.toString(), Params.asbBM.toString(), false );
									Params.asbSample.setLength(0);
									Params.asbSample.append(Params.asbBM);
								}
								cainIx = Params.asbSample.lastIndexOf(".");
								Params.asbPrep.setLength(0);
								if (cainIx==-1) {
									if (base == "") {
										base = Params.asbSample.toString();
									}
									Params.asbPrep.append(Params.asbSample +          ".psa");
								} else {
									Params.asbPrep.append(Params.asbSample );
									if (base == "") {
										base = Params.asbSample.substring(0, cainIx);
									}
									Params.asbPrep.replace(cainIx, 199999999, ".psa");
								}

								Params.setFromCmd();
								continue;
							}
						}
						

						// The RVD reads into the same result that holds the loaded PREP SAMPLE.
						// The prolog is written and aboResultWrite set before process(), so
						// process() writes into an opened result.
						cajDocMerge.ajResult.traceFieldCollection( "",  12, "2. ");
						cajDocMerge.ajRVD  = new RVD(    Params.getParam( "PRPDAT/COMMON/RVD" ) , cajDocMerge.ajResult );
						Params.printMsg("RVD file",cajDocMerge.ajRVD.getAbsolutePath(), 4 );
						// ===== WRITE fields part
						cajDocMerge.ajResult.writeXMLPrologFromFrag( cajDocMerge.ajPrep.getFullPath() );
						cajDocMerge.ajResult.aboResultWrite = true;
						cajDocMerge.ajRVD.process();
						
						// In fill mode 2 the dollar placeholders are replaced in the finished DOM,
						// and only then is the root element written out.
						if (Params.ainFillMode == 2) {
							cajDocMerge.embedDollars(cajDocMerge.ajResult);
							cajDocMerge.ajResult.writeRootElem(
							cajDocMerge.ajResult.getDOMDocNode().getDocumentElement(),
							cajDocMerge.ajResult.getDOMDocNode().getDocumentElement()
							);
						}
						
						cajDocMerge.ajResult.writeXMLEpilogueFromFrag();
					}
				} // while (!caboOK)
				break;
			case 1: // Tabulation
			case 3: // UNtabulation
				// Only tabulation (mode 1) indents the output; untabulation writes it unindented.
				// The charset settings make the result follow the source file's encoding.
				Params.aboResultIndented = Params.ainOpMode==1;
				Params.astResultCharSet = "EQSAMPLE";
				Params.astSampleCharSet = "READFROM";
				for ( cainIx=0; cainIx<castAuxHeader.length; cainIx++) {
					Params.printMsg(castAuxHeader[cainIx],4,false);
				}
				Params.printMsg("Process has started...", 4, true, calStart );
				cajDocMerge.ajSample = new Sample( Params.asbTabFrom.toString());
				Params.printMsg("File to be prepared", cajDocMerge.ajSample.getAbsolutePath(), 4 );
				cajDocMerge.ajSample.load();
				// The infoset parameter is set so that normalizeDocument rewrites the tree in its
				// normalised form before it is written out.
				cajDocMerge.ajSample.getDOMDocNode().getDomConfig().setParameter("infoset",true);
				cajDocMerge.ajSample.getDOMDocNode().normalizeDocument();
				// Clears bit 1 of ainPrint, 0xFFFFFFFF - 2 being the mask 0xFFFFFFFD, and leaves
				// the quiet bit as set above.
				Params.ainPrint &= 0xFFFFFFFF - 2;

				cajDocMerge.ajResult = new Result( Params.asbResult.toString(), 
				                             cajDocMerge.ajSample.getOwnEncoding(), cajDocMerge.ajSample.getOwnStandalone() );
				Params.printMsg("RESULT file", cajDocMerge.ajResult.getAbsolutePath(), 4 );
				// Normal processing starts here ========================================
				cajDocMerge.ajResult.writeXMLPrologFromSample( cajDocMerge.ajSample.getDOMDocNode()
				                                          , "" );
				// The whole tree from the document element down is written between the prolog and
				// epilogue taken from the source document.
				cajDocMerge.ajResult.writeSubTree( cajDocMerge.ajSample.getDOMDocNode().getDocumentElement()
				                       , "", cajDocMerge.ajSample.getDOMDocNode().getDocumentElement(), false);
				cajDocMerge.ajResult.writeXMLEpilogueFromSample( cajDocMerge.ajSample.getDOMDocNode() );
            break;
				} // switch (ainOpMode = Params.ainOpMode)
			} catch (Exception e) {
				// Any failure sets exit status -1; a DOCExc that carries a DOC path also reports
				// its type and path.
				Params.errorMsg( "ERROR: " + e );
				cainExitValue = -1 ;
				if (e instanceof DOCExc) {
					if ( ((DOCExc)e).getDOCPath() !=null) {
						Params.errorMsg( ((DOCExc)e).getDOCType() + " DOC path: " 
						                + ((DOCExc)e).getDOCPath(), false, null);
					}
				}
				Params.errorCallStack(e);
			} finally {
			    // Cleanup runs only once a Result has been created. It deletes the bookmark copy
			    // and the temporary .psa named from base and casBookMarkTime, then closes the
			    // result; the duration message is printed in every case.
			    if (cajDocMerge.ajResult != null ) {
					(new File(Params.asbBM.toString())).delete();
					(new File(base+casBookMarkTime+".psa")).delete();
					cajDocMerge.ajResult.close();
				}
			
				Params.consoleMsg(
				 "Process ends. Duration"
				,  (System.currentTimeMillis() - calStart) + " ms"
				);
		}
		// Exits with 0, or -1 after an exception; the help path returned earlier and never gets
		// here.
		System.exit(cainExitValue);
	} //  public static void main
	
	// Opening an output file empties it, so it may not name a file that the run reads.
	private static void checkOutput(String pstOut, String... pastIn) throws Exception {
		// Canonical paths are compared, so "./a.xml" and "a.xml" count as the same file; an empty
		// input name, such as asSample without -s, is skipped.
		for (String ast : pastIn) {
			if (ast.length() > 0 && new File(pstOut).getCanonicalFile().equals(new File(ast).getCanonicalFile())) {
				throw new DOCExc( "The output file can not be an input file of the run: " + pstOut,  "", null);
			}
		}
	}

	/**
	 * Runs the placeholder replacement over the whole result DOM, starting at the document
	 * element.
	 */
	private void embedDollars(Result pjResult) {
		setDollarNode(pjResult.getDOMDocNode().getDocumentElement());
	}
	

	/**
	 * Recursive walk that replaces the text of w:t elements. The whole text is lowercased and
	 * first looked up as it is; if there is no match, a leading "$" is dropped and the rest looked
	 * up. A value with "\n" is spread over sibling nodes: "$name" mapped to "A\nB" gives w:t "A",
	 * w:br, w:t "B" in place of the original w:t, which is then removed.
	 */
	private void setDollarNode(Node ajNode) {
		if ("w:t".equalsIgnoreCase(ajNode.getNodeName())) {
			String casTextContent = ajNode.getTextContent();
			if (casTextContent != null) {
				casTextContent = casTextContent.toLowerCase();
				if (EmbeddedDollars.containsKey(casTextContent)) {
					ajNode.setTextContent(EmbeddedDollars.get(casTextContent));
				} else {
					if (casTextContent.startsWith("$")) {
						casTextContent = casTextContent.substring(1);
						if (EmbeddedDollars.containsKey(casTextContent)) {
							casTextContent = EmbeddedDollars.get(casTextContent);
							if (casTextContent.contains("\n")) {
								Node parentNode = ajNode.getParentNode();
								String[] casTextContents = casTextContent.split("\n");
								for (int i = 0; i < casTextContents.length; ++i) {
									if (i > 0) {
										parentNode.insertBefore(
												parentNode.getOwnerDocument()
												.createElement("w:br"), ajNode);
									}
									Node ajNewTextNode = parentNode.getOwnerDocument()
											.createElement("w:t");
									ajNewTextNode.setTextContent(casTextContents[i]);
									parentNode.insertBefore(ajNewTextNode, ajNode);
								}
								parentNode.removeChild(ajNode);
							} else {
								ajNode.setTextContent(casTextContent);
							}
						}
					}
				}
			}
		}
		// Child count and items are read again on each step, so nodes inserted or removed during
		// the walk are taken into account.
		for (int i = 0; i < ajNode.getChildNodes().getLength(); ++i) {
			this.setDollarNode(ajNode.getChildNodes().item(i));
		}
	}
	
	
} // class DOCmerge
