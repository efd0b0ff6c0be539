/*
 * Holds one bookmark of a Word document, on top of the name, key and result elements it inherits
 * from WDElem. It keeps a bookmark type index, one original and one copied fragment per level, and
 * working fields used while the bookmark is processed. getBMType and getBMTName map between a type
 * name and its index in castBMTNames. The two trace methods write these properties through Params,
 * and dump fragment trees at the fixed levels 16 or 12. They wrap any failure in a DOCExc.
 */
package selmeto;

import java.util.ArrayList;

import org.w3c.dom.Node;

/** It contains properties of a registered Bookmark. */

class WDBmark extends WDElem {

	int ainID; // identifier of the bookmark
	String astID;


	// properties of xml-DOM tree
	String astXPID;

	int ainBMType;
	/**
	 * Indexed by the cinBMT constants below, so order and length must match them; ainBMType
	 * outside 0..4 makes getBMTName throw ArrayIndexOutOfBoundsException.
	 */
	private final static String[] castBMTNames = { "Normal", "RPU", "Sep", "FGR", "FULL" };
	private final static String[] castBMTNamesLower = { "normal", "rpu", "sep", "fgr", "full" };

	static final int cinBMTNormal = 0;
	static final int cinBMTrpu = 1;
	static final int cinBMTsep = 2;
	static final int cinBMTfgr = 3;
	static final int cinBMTfull = 4;

	public String getBMTName() { return castBMTNames[ainBMType]; }


	/**
	 * Compares with equals against the names in castBMTNames, so the match is case-sensitive:
	 * "Sep" gives 2, while "sep" matches nothing and throws a DOCExc. A null argument throws
	 * NullPointerException.
	 */
	static int getBMType(String astBookmarkType) throws DOCExc
		{
			if ( astBookmarkType.equals(castBMTNames[cinBMTNormal]) ) { return cinBMTNormal; }
			if ( astBookmarkType.equals(castBMTNames[cinBMTrpu]) ) { return cinBMTrpu; }
			if ( astBookmarkType.equals(castBMTNames[cinBMTsep]) ) { return cinBMTsep; }
			if ( astBookmarkType.equals(castBMTNames[cinBMTfgr]) ) { return cinBMTfgr; }
			if ( astBookmarkType.equals(castBMTNames[cinBMTfull]) ) { return cinBMTfull; }
			else {
				throw new DOCExc(
					"Unknown BOOKMARK type (expected in lowercase): \"" + astBookmarkType, "\"", null);
			}
		}



	int ainCopyCou;

	/**
	 * Slot i holds the fragment of level i, from 0 to WDFrag.cinMaxLArraySize-1; a null slot means
	 * no fragment there, and the trace methods print null for it.
	 */
	WDFrag[] aajWDFrags
		= new WDFrag[WDFrag.cinMaxLArraySize];  // one fragment per level (see WDFrag.getLevelName)

	boolean aboSuperPara = false;


	/**
	 * Parallel to aajWDFrags: same level index, holding the copy of that level's fragment or null.
	 */
	WDFrag[] aajCoWDFrags
		= new WDFrag[WDFrag.cinMaxLArraySize];  // copied fragments per level
	WDBmark ajBMSep = null;

	// Additional and temporary processing properties

	Node ajBuPaNode;
	WDFrag ajBuPaFrag;

	int ainStartLevel = -1;

	int ainMaxLevel = -1;

	int ainEndLevel = -1;
	int ainStartAbsLevel = 0;
	int ainEndAbsLevel = 0;

	ArrayList<WDField> ajResetFields = new ArrayList<WDField>();

	ArrayList<String> ajResFiKeys = new ArrayList<String>();

	int ainXSteps = 0;

	WDBmark()
		{}

	/**
	 * Prints the header, then the result and copied result elements with their addresses and
	 * roots, then one summary line per level. For each level whose fragment has a root, it then
	 * dumps the original and the copy. Those dumps use the fixed levels 16 and 12 whatever
	 * ainTraceLevel is.
	 */
	void traceDetails(String astInd, int ainTraceLevel) throws DOCExc
		{
			try {
				Params.traceLnOut(astInd + "################ \"" + astWDName
					+ "\" Bookmark ID=" + ainID + " key=\"" + astKey + "\""
					, ainTraceLevel);
				Params.traceLnOut(astInd + "    ResElem=" + Params.strProps(ajResElem)
					+ " ResElemAddr=" + Params.getAddr(ajResElem, "???")
					+ " Root=" + Params.strProps(Params.getRootNode(ajResElem))
					, ainTraceLevel);
				Params.traceLnOut(astInd + "    CopiedResElem="
					+ Params.strProps(ajCoResElem)
					+ " CopiedResElemAddr=" + Params.getAddr(ajCoResElem, "???")
					+ " Root=" + Params.strProps(Params.getRootNode(ajCoResElem))
					, ainTraceLevel);
				for (int ainLevX = 0;  ainLevX < WDFrag.cinMaxLArraySize;  ainLevX++) {
					Params.traceLnOut(astInd + "    " + WDFrag.getLevelName(ainLevX)
						+ " : " + (aajWDFrags[ainLevX]==null ? null
						: Params.strProps(aajWDFrags[ainLevX].ajFragRoot))
						+ " -- Copied: " + (aajCoWDFrags[ainLevX]==null? null
						: Params.strProps(aajCoWDFrags[ainLevX].ajFragRoot))
						, ainTraceLevel);
				}
				for (int ainLevX = 0;  ainLevX < WDFrag.cinMaxLArraySize;  ainLevX++) {
					if ( aajWDFrags[ainLevX] != null
						&& aajWDFrags[ainLevX].ajFragRoot != null )
					{
						Params.traceLnOut(astInd + "    === "
							+ WDFrag.getLevelName(ainLevX)
							+ " Orig : " + Params.strProps(aajWDFrags[ainLevX].ajFragRoot)
							, 16);
						Params.traceNodeOut(
							aajWDFrags[ainLevX].ajFragRoot, astInd + "        ", 12);
					}
					if ( aajCoWDFrags[ainLevX] != null
						&& aajCoWDFrags[ainLevX].ajFragRoot != null )
					{
						Params.traceLnOut(astInd + "    --- "
							+ WDFrag.getLevelName(ainLevX)
							+ " Copy : "
							+ Params.strProps(aajCoWDFrags[ainLevX].ajFragRoot)
							, 16);
						Params.traceNodeOut(
							aajCoWDFrags[ainLevX].ajFragRoot, astInd + "        ", 12);
					}
				}
				Params.traceLnOut(astInd + "    ---------------------------------------------------------------"
					, ainTraceLevel);
				// The parent line uses the call without a level. For a parent fragment that has a
				// root, only a heading is printed, not its tree.
				Params.traceLnOut(astInd + "    Parent=" + ajPaFrag);
				if ( ajPaFrag != null && ajPaFrag.ajFragRoot != null ) {
					Params.traceLnOut(astInd + "    === ParentFrag ===" , 16);
				}
				Params.traceLnOut(astInd + "================ end of " + astWDName
					+ " Bookmark ID=" + ainID, ainTraceLevel);
			} catch (Exception ajExcWrk) {
				throw new DOCExc("Error in traceDetails: " + ajExcWrk, "", null);
			}
		}

	/**
	 * Like traceDetails, but the per-level dumps show only the copied fragments, each at level 16,
	 * and no parent fragment is traced.
	 */
	void traceCopiedDetails(String astInd, int ainTraceLevel) throws DOCExc
		{
			try {
				Params.traceLnOut(astInd + "################ COPIED -- \"" + astWDName
					+ "\" Bookmark ID=" + ainID + " key=\"" + astKey + "\""
					, ainTraceLevel);
				Params.traceLnOut(astInd + "    ResElem=" + Params.strProps(ajResElem)
					+ " ResElemAddr=" + Params.getAddr(ajResElem, "???")
					+ " Root=" + Params.strProps(Params.getRootNode(ajResElem))
					, ainTraceLevel);
				Params.traceLnOut(astInd + "    CopiedResElem="
					+ Params.strProps(ajCoResElem)
					+ " CopiedResElemAddr=" + Params.getAddr(ajCoResElem, "???")
					+ " Root=" + Params.strProps(Params.getRootNode(ajCoResElem))
					, ainTraceLevel);
				for (int ainLevX = 0;  ainLevX < WDFrag.cinMaxLArraySize;  ainLevX++) {
					Params.traceLnOut(astInd + "    " + WDFrag.getLevelName(ainLevX)
						+ " : " + (aajWDFrags[ainLevX]==null ? null
						: Params.strProps(aajWDFrags[ainLevX].ajFragRoot))
						+ " -- Copied: " + (aajCoWDFrags[ainLevX]==null? null
						: Params.strProps(aajCoWDFrags[ainLevX].ajFragRoot))
						, ainTraceLevel);
				}
				for (int ainLevX = 0;  ainLevX < WDFrag.cinMaxLArraySize;  ainLevX++) {
					if ( aajCoWDFrags[ainLevX] != null
						&& aajCoWDFrags[ainLevX].ajFragRoot != null )
					{
						Params.traceLnOut(astInd + "    --- "
							+ WDFrag.getLevelName(ainLevX)
							+ "Copy : "
							+ Params.strProps(aajCoWDFrags[ainLevX].ajFragRoot)
							, 16);
						Params.traceNodeOut(
							aajCoWDFrags[ainLevX].ajFragRoot, astInd + "        ", 16);
					}
				}
				Params.traceLnOut(astInd + "    ---------------------------------------------------------------"
					, ainTraceLevel);
				Params.traceLnOut(astInd + "================ end of COPIED "
					+ astWDName + " Bookmark ID=" + ainID
					, ainTraceLevel);
			} catch (Exception ajExcWrk) {
				throw new DOCExc("Error in traceCopiedDetails: " + ajExcWrk, "", null);
			}
		}


} // end of class WDBmark
