package selmeto;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
* An instance contains information of a Word element (field, bookmark, hyperlink ...):
* its type, name, key, the result element and its element-relative DOMPos.
*/

class WDElem {

	static final int cinETNONE = 0;
	static final int cinETNormal = 1;
	static final int cinETFldSimple = 2;
	static final int cinETFldComplex = 3;
	static final int cinETBMStart = 4;
	static final int cinETBMEnd = 5;
	static final int cinETProofErr = 6;
	static final int cinETProlog = 7;
	static final int cinETEpilogue = 8;
	// offset from a type to its "mr" type name in castTypeName
	private final static int cinMRefCode = 7;
	static final int cinETFldMRefSimple = 9;  // cinETFldSimple + cinMRefCode
	static final int cinETFldMRefComplex = 10;  // cinETFldComplex + cinMRefCode
	static final int cinETFldResetList = 11;
	static final int cinETHyperLink = 12;
	static final int cinETHyperLinkMRef = 13;  // a link has no type at cinETHyperLink + cinMRefCode


	/**
	 * Indexed by the cinET constants, so the order and length (14) must match them. An empty
	 * string means the type has no name.
	 */
	static final String[] castTypeName = { "", "",
		"FLDsi",  // normal field
		"FLDcx",  // normal field
		"BM",     // normal Bookmarks
		"", "", "PROLOG", "EPILOGUE",
		"mrFLDsi",
		"mrFLDcx" ,
		"RELI" ,  // Field-ResetList
		"HL",  // Explicit hyperlink-field
		"mrHL"  // referring hyperlink-field
		};
	
	public String getEPrepName()
		{ return castTypeName[ainType]; }
	
	public String getEPrepMRefName()
		{ return castTypeName[ainType == cinETHyperLink ? cinETHyperLinkMRef : ainType + cinMRefCode]; }

	
	/**
	 * Checked in this order. A w:fldChar other than "begin", and an annotation of another type,
	 * count as cinETNormal. A missing attribute reads as an empty string and also gives
	 * cinETNormal.
	 */
	static int getEType(Element ajElem)
		{
			String ascName = ajElem.getNodeName();
			if ( ascName.equals("w:fldSimple") ) { return cinETFldSimple; }
			if ( ascName.equals("w:fldChar")
				&& ajElem.getAttribute("w:fldCharType").equals("begin") )
					{ return cinETFldComplex; }
			if (ascName.equals("w:hlink")) { return cinETHyperLink; }
			if ( ascName.equals("aml:annotation")
				&& ajElem.getAttribute("w:type").equals("Word.Bookmark.Start") )
					{ return cinETBMStart; }
			if ( ascName.equals("aml:annotation")
				&& ajElem.getAttribute("w:type").equals("Word.Bookmark.End") )
					{ return cinETBMEnd; }
			if (ascName.equals("w:proofErr")) { return cinETProofErr; }
			return cinETNormal;
		}

	int ainType;  // cinET... value
	String astWDName;

	String astKey;
	String astParentKey;
	Node ajResElem;
	Node ajCoResElem;
	DOMPos ajERPos = new DOMPos();  // Elem-relative
	WDFrag ajPaFrag;
	
	@Override
	public String toString()
		{
			return "Name=\"" + astWDName + "\" Key=" + "\"" + astKey
				+ "\" Elem-RelP="
				+ (ajERPos==null ? "null" : ajERPos.toString())
				+ " type=" + ainType;
		}
	
}
