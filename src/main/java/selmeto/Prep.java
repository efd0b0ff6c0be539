/*
 * Reads a Prep XML file with SAX and rebuilds from it the in-memory model held by a Result:
 * bookmarks (WDBmark), fields with their formats (WDField, FldFormat), and DOM fragments of result
 * content, including a prolog and an epilogue. The constructor locates the file and obtains a
 * parser, and load then opens the file with a charset chosen by Params.astPrepCharSet and feeds it
 * to the inner handler. During parsing, startElement registers bookmarks and fields and builds DOM
 * nodes under the current bookmark's build parent, characters buffers text, and endElement
 * attaches that text and steps back up the tree. Parent fragments, separators and reset fields are
 * at first stored only as keys and indexes, because their targets may appear later in the file.
 * endDocument runs after every element has been registered and turns those keys into object
 * references, so the constructor must run before load, and the Result is complete only after load
 * returns.
 */
package selmeto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.NamespaceSupport;

/**
 * Holds the located Prep file and its parser; load may then fill a Result from it.
 */
public class Prep
{
	private SAXParserFactory    ajSAXParserFactory;
	/**
	 * Obtained once in the constructor and reused by each call to load.
	 */
	private SAXParser           ajSAXParser;
	/**
	 * Stays null only when Params.getFile throws, which is why every error message tests it before
	 * taking the path.
	 */
	private File                ajPrepfile=null;

	/**
	 * Handed to Params.getFile together with the READFROM flag; its text is returned by
	 * getOwnEncoding and, in READFROM mode, load uses it as the reader's charset name.
	 */
	StringBuffer                asbOwnEncoding = new StringBuffer(256);
	private StringBuffer        asbOwnStandalone = new StringBuffer(256);
	private StringBuffer        asbBOM           = new StringBuffer(256);

	/**
	 * Set at the start of load; the handler methods read both fields, so they hold only after load
	 * has begun.
	 */
	private Result              ajResult;
	private Document            ajResDOM;

	/**
	 * Line numbers are formatted with thousands grouping and then padded with a slice of the blank
	 * field, so that trace columns line up; ainLNMax is the field's width.
	 */
	static DecimalFormat ajLinumFormatter = new DecimalFormat("###,###,###");
	static String astLinumField = "           ";
	static final int ainLNMax = astLinumField.length();

	/**
	 * The same scheme as for line numbers, applied to column numbers with a wider blank field.
	 */
	static DecimalFormat ajColnumFormatter = new DecimalFormat("###,###,###,###");
	static String astColnumField = "                          ";
	static final int ainCNMax = astColnumField.length();

	/**
	 * Prefixes for trace lines: a plain indent, a marker for entering a level and a marker for
	 * leaving one.
	 */
	static final String cstIndent    = "                          ";
	static final String cstPushIndent= " -->                      ";
	static final String cstPopIndent = "<--                       ";

	/**********************************************************************************************
	  Prep constructor -- search and find Preparation files

	  Parameter: pstName = 	- the name of the Prep file.

	  (Locates the Prep file and obtains the SAX parser)
	********************************************************************************************/
	public Prep(String pstName) throws DOCExc
	{
		// The boolean passed here says whether the file's own encoding declaration is to be read,
		// which is the case only in READFROM mode.
		try
		{
			ajPrepfile = Params.getFile("Prep", pstName, Params.astPrepCharSet.equalsIgnoreCase("READFROM"), asbOwnEncoding, asbOwnStandalone, asbBOM, 12);
		}
		catch(	Exception e)
		{
			// ajPrepfile can still be null here, because getFile threw before any assignment, so
			// the path argument may be null.
			throw new DOCExc("Error during searching Prep file: "+e, "Prep", ajPrepfile==null ? null : ajPrepfile.getAbsolutePath());
		}

		try
		{
			// The parser is requested only after the file was found, so a missing file is reported
			// before any parser setup error.
			ajSAXParser = Params.getSAXParser();
		}
		catch( Exception e)
		{
			throw new DOCExc("Error when trying to get and setup SAX parser: "+e, "Prep", ajPrepfile==null ? null : ajPrepfile.getAbsolutePath());
		}

	}	// public Prep()

	// an accessor to retrieve the file's absolute path and name
	String getAbsolutePath()
	{
		return ajPrepfile.getAbsolutePath();
	}

	// an accessor to retrieve the file's full path and name as String
	String getFullPath() throws IOException
	{
		// getCanonicalPath may throw IOException, which is passed on to the caller.
		return ajPrepfile.getCanonicalPath() + " - - Last Modified: "
			   + Params.getTimeStamp(ajPrepfile.lastModified());
	}

	String getOwnEncoding()
	{
		// Returns the current text of the buffer that was handed to Params.getFile during
		// construction.
		return asbOwnEncoding.toString();
	}

	String getOwnStandalone()
	{
		return asbOwnStandalone.toString();
	}

	/**********************************************************************************************
	   Loads the Prep file into the given Result by SAX parsing
	********************************************************************************************/
	void load(Result pjResult) throws DOCExc
	{
		// Both are declared outside the inner try so that the finally block can close whichever of
		// them was opened.
		BufferedReader              ajBufRRepFile   = null;
		FileInputStream             ajPrepIn        = null;
		// The handlers read ajResult and ajResDOM, so both must be set before parsing starts.
		ajResult = pjResult;
		ajResDOM = ajResult.getDOMDocNode();

		try
		{
			try
			{
				// Three charset modes: EXTERN uses the platform default charset, READFROM uses the
				// encoding taken from the file itself, and any other setting is taken as a charset
				// name.
				if (Params.astPrepCharSet.equalsIgnoreCase("EXTERN"))
					ajBufRRepFile =
						new BufferedReader(
								new InputStreamReader(
									ajPrepIn = new FileInputStream(ajPrepfile)),
								Params.ainPrepBufSize);
				else
				{
					// ajPrepIn is assigned inside the constructor call, so if InputStreamReader
					// rejects the charset name, the open stream is still recorded and the finally
					// block can close it.
					if (Params.astPrepCharSet.equalsIgnoreCase("READFROM"))
						ajBufRRepFile =
							new BufferedReader(
									new InputStreamReader(
										ajPrepIn = new FileInputStream(ajPrepfile),
										asbOwnEncoding.toString()),
									Params.ainPrepBufSize);
					else
						ajBufRRepFile =
							new BufferedReader(
									new InputStreamReader(
										ajPrepIn = new FileInputStream(ajPrepfile),
										Params.astPrepCharSet),
									Params.ainPrepBufSize);
				}	// end of else branch, we need to set encoding

				InputSource ajInSource;
				// Because the InputSource is built from a Reader, the parser uses the decoding
				// chosen above instead of detecting the encoding itself.
				ajInSource = new InputSource(ajBufRRepFile);	// built from a Reader object

				// Set the event handlers
				PrepSAXHandlers ajDOCHandlers = new PrepSAXHandlers();
				// when error happens, this object contains the file path of the error
				ajDOCHandlers.setFilePath(ajPrepfile.getAbsolutePath());

				// Parse the file !!
				ajSAXParser.parse(ajInSource, ajDOCHandlers);
			}
			catch ( Exception ajExcp )
			{
				// Any failure, including a SAXException raised by the handlers, reaches the caller
				// as a DOCExc that names the file.
				throw new DOCExc("Error during Prep file parsing: "+ajExcp, "Prep", ajPrepfile==null ? null : ajPrepfile.getAbsolutePath());
			}
		}
		finally
		{
			try
			  {
			    // Closing the reader also closes the underlying stream, so the stream is closed on
			    // its own only when no reader was built.
			    if ( ajBufRRepFile != null )
			    	ajBufRRepFile.close();
			    else if ( ajPrepIn != null )	// no reader: an unknown charset name
			    	ajPrepIn.close();
			  }
			  catch(Exception e)
			  {
					// An exception thrown here, inside finally, replaces any exception that is
					// already propagating from the parse.
					throw new DOCExc("Error when Prep file closing: "+e, "Prep", ajPrepfile==null ? null : ajPrepfile.getAbsolutePath());
			  }
		}
	}


	/**********************************************************************************************
		SAX Handler class
	**********************************************************************************************/
	class PrepSAXHandlers   extends DefaultHandler
	{
		/**
		 * Receives the parser's warning, error and fatalError calls and holds the file path that
		 * setFilePath gives it.
		 */
		ErrorHandlers             ajErrHdl = new ErrorHandlers();

		/**
		 * Supplied by the parser through setDocumentLocator; locStr reads it for every trace line.
		 */
		private Locator           ajLocator;
		private int               ainCounter; // counts start tags
		/**
		 * These three flags record the kind of the latest event; characters buffers text only
		 * after a start tag that has no end tag since.
		 */
		private boolean           aboPrevStart = false;
		private boolean           aboPrevText  = false;
		/**
		 * Cleared at each start tag and attached as a text node at the next end tag of a normal
		 * element.
		 */
		private StringBuffer      asbCurText = new StringBuffer(1024);
		private boolean           aboPrevEnd   = false;

		/**
		 * The current bookmark, or a virtual holder for the prolog or epilogue; its ajBuPaNode is
		 * the parent for newly built normal elements.
		 */
		private WDBmark           ajWDBMemb;
		private Stack             ajBMStack = new Stack(); // Bookmark stack
		private Stack             ajPaStack = new Stack(); // Parent elemt stack

		/**
		 * The most recently created normal element; endElement appends text to it and then moves
		 * it to its parent.
		 */
		private Node              ajCurNode;

		/**
		 * startDocument sets aboCounting to false, and aboWriteOut comes from the print setting.
		 */
		private boolean           aboCounting, aboWriteOut;

		/**
		 * Collects the prefixes that startPrefixMapping declares for the next start tag; it is
		 * reset at the end of each processed startElement.
		 */
		private NamespaceSupport  ajNSsupport = new NamespaceSupport();
		private boolean           aboNewNSdecl = false;


		/*************************************************************************************
				Document Start event handler - DocumentContent(Body) is next (after Prolog)
		*************************************************************************************/
		public void startDocument() throws SAXException
		{
			Params.traceLnOut("");

			Params.printMsg("************************* Start of Prep processing *************************",12) ;

			Params.traceLnOut(locStr()+" Start of Prep");

			ainCounter = 0;
			aboCounting = false;
			// The mask keeps bits 2 to 4, so the test holds exactly when bit 4 is set: ainPrint
			// 0x14 gives 0x14 (20, true), and 0x0c gives 12 (false).
			aboWriteOut = (Params.ainPrint & 0x1c) >= 16 ;

			ajWDBMemb = null;
		} 	// startDocument()


		/**
		 * Scratch fields shared by fillAddresses and endDocument.
		 */
		WDBmark qjBmParent;
		WDElem qjWDElem;

		/**
		 * Replaces the placeholder parent fragment made in startElement, which carries only a
		 * bookmark key and a fragment index, with the real WDFrag of the parent bookmark. It then
		 * locates the element's embedding result element inside that fragment's root. An element
		 * whose placeholder has no key is treated as structural and loses both references.
		 */
		void fillAddresses(WDElem pjWDElem)
					throws SAXException
		{
			try
			{
				if (pjWDElem.ajPaFrag != null)
				{
					if (pjWDElem.ajPaFrag.astBMKey == null)
					{                                 // Structural TAG
						pjWDElem.ajPaFrag = null;
						pjWDElem.ajResElem = null;      // no embedding Result Element.
					}
					else
					{   // address of embedding Parent Fragment
						// The parent bookmark must already be registered in the Result; since this
						// runs at endDocument, the parent may stand anywhere in the file.
						qjBmParent = ajResult.getBmarkWX(pjWDElem.ajPaFrag.astBMKey);
						if (qjBmParent == null)
							throw new DOCExc("Programming error - missing parent bookmark : " + pjWDElem.ajPaFrag.astBMKey, "", null);
						// The PFIX index read in startElement selects which of the parent's
						// fragments embeds this element.
						pjWDElem.ajPaFrag = qjBmParent.aajWDFrags[pjWDElem.ajPaFrag.ainFragIx];

						if (pjWDElem.ajERPos != null)
						{
							try
							{
								// A WDField that reaches this point with ajERPos set is reported
								// as an error.
								if (pjWDElem instanceof WDField)
									throw new DOCExc("Programming error - pijWDElem.ajERPos should be null (Prep.endDocument.fillAddresses): " + pjWDElem.astWDName, "", null);

								// address of embedding Result Element.
								pjWDElem.ajResElem = pjWDElem.ajERPos.searchNode(pjWDElem.ajPaFrag.ajFragRoot);

							}
							catch( DOCExc e)
							{
								// This SAXException is caught again by the outer catch of
								// Exception below, so the final message carries both prefixes.
								throw new SAXException("Error at the endDocument eventhandler (fillAddresses): "+pjWDElem.astWDName+" - "+e.getMessage());
							}
						}

					}
				}	// if (pjWDElem.ajPaFrag != null)
			}
			catch(	DOCExc e)
			{
				throw new SAXException("Error at endDocument.fillAddresses: "+e.getMessage());
			}
			catch(	Exception e)
			{
				throw new SAXException("Error at endDocument.fillAddresses: "+e);
			}
		}	// fillAddresses(WDElem pjWDElem)

		WDBmark qjBmark;
		WDField qjField;
		String qstKey;

		/**
		 * Runs after the whole file has been read, so every key lookup can find objects that were
		 * defined later in the file than the element that refers to them.
		 */
		public void endDocument()    throws SAXException
		{
			try
			{
				Iterator qiIterResultAll;	// iterator for all objects of DOC
				// Visits every element registered in the Result, both bookmarks and directly
				// embedded fields.
				qiIterResultAll = ajResult.getIterator();

				// ---------------------------------------------------------
				// Setting addresses of parents and related WDField objects
				while (qiIterResultAll.hasNext())
				{
					qjWDElem = (WDElem) qiIterResultAll.next();	// next element from hash
					// The parent fragment is resolved first because the text lookup below needs
					// ajPaFrag.ajFragRoot.
					fillAddresses(qjWDElem);
					if (qjWDElem instanceof WDField)
					{
						if (qjWDElem.ajPaFrag != null)
							// TEXT address of field's tx.
							((WDField)qjWDElem).ajTxNode = ((WDField)qjWDElem).ajTxRPos.searchNode(qjWDElem.ajPaFrag.ajFragRoot);
						else
							throw new SAXException("Missing ajPaFrag value : "+qjWDElem.astWDName);

						// Referenced fields were added only to the leader's ajcolRef in
						// startElement, so they are reached and resolved here through their
						// leader.
						Iterator qiIterFldRef = ((WDField)qjWDElem).ajcolRef.iterator();	// iterator for referenced fields
						while (qiIterFldRef.hasNext())
						{
							WDField qjField2;
							qjField2 = (WDField) qiIterFldRef.next();	// this is a referenced field
							fillAddresses(qjField2);
							// TEXT address of field's tx.
							qjField2.ajTxNode = qjField2.ajTxRPos.searchNode(qjField2.ajPaFrag.ajFragRoot);
						}	// while (qiIterFldRef.hasNext())
					}
					else if (qjWDElem instanceof WDBmark)
					{
						qjBmark = (WDBmark)qjWDElem;
						// A separator bookmark is linked to its parent, whose key
						// Params.MakeParentBMName derives from the separator's own key.
						if (qjBmark.ainBMType == WDBmark.cinBMTsep)
						{
							/*      Find end BMs:  set bookmark separators   */
							qjBmParent = ajResult.getBmarkWX(Params.MakeParentBMName(qjWDElem.astKey));
							// If no parent is found, this line throws and the exception is wrapped
							// by the catch of Exception below.
							qjBmParent.ajBMSep = qjBmark;
						}
						else
						{
							// Link Field objects with BM -- where reset is by rpu, group or _full
							Iterator qjFieldIter;
							// The keys that the reset-list elements inside this bookmark collected
							// during parsing.
							qjFieldIter = qjBmark.ajResFiKeys.iterator();
							while (qjFieldIter.hasNext())
							{
								qstKey = (String)qjFieldIter.next();
								qjField = ajResult.getRVDField(qstKey);
								if (qjField == null)
									throw new DOCExc("Prep file value error -- missing Field by key -- RPU=\""+qjBmark.astWDName+"\"  wrong field-key=\""+qstKey+"\"", "Prep", ajPrepfile==null ? null : ajPrepfile.getAbsolutePath());
								// A leader field qualifies when it has a nonzero op code and names
								// this bookmark as its reset RPU. Otherwise its referenced fields
								// are searched, and the first match not yet added is added: the key
								// stands once for each field of that name that names this bookmark.
								if (qjField.ainOpCode != WDField.cinOpNone && qjField.astWDNameResetRPU != null && qjField.astWDNameResetRPU.equals(qjBmark.astWDName) && !qjBmark.ajResetFields.contains(qjField))
									qjBmark.ajResetFields.add(qjField);
								else    // search referenced field -- for this BM
								{
									// Example: key K has a leader that resets another RPU and
									// references R1 and R2 that both name this bookmark. The first
									// listing of K adds R1, the second adds R2, and a third throws
									// because both are already present. If the leader has no
									// references, nothing is added and nothing is thrown.
									Iterator qiIterFldRef = qjField.ajcolRef.iterator();	// iterator for referenced fields
									while (qiIterFldRef.hasNext()){
										WDField qjField2;
										qjField2 = (WDField) qiIterFldRef.next();	// this is a referenced field

										if (qjField2.ainOpCode != WDField.cinOpNone && qjField2.astWDNameResetRPU != null && qjField2.astWDNameResetRPU.equals(qjBmark.astWDName) && !qjBmark.ajResetFields.contains(qjField2))
										{
											qjBmark.ajResetFields.add(qjField2);
											break;
										}
										else if (! qiIterFldRef.hasNext())
											throw new DOCExc("Prep file value error -- missing Field by RPUname -- RPU=\""+qjBmark.astWDName+"\"  field-key=\""+qstKey+"\"", "Prep", ajPrepfile==null ? null : ajPrepfile.getAbsolutePath());
									}	// while (qiIterFldRef.hasNext())
								}
							}	// while (qjFieldIter.hasNext())
						}
					}	// else if (qjWDElem instanceof WDBmark)
				} // while (qiIterResultAll.hasNext())
			}
			catch(	DOCExc e)
			{
				throw new SAXException("Error at the endDocument eventhandler: "+e.getMessage());
			}
			catch(	Exception e)
			{
				throw new SAXException("Error at the endDocument eventhandler: "+e);
			}

			// Ends the line that the carriage-return counter in startElement keeps rewriting.
			if (aboCounting) System.out.println("");
			if (aboWriteOut) Params.traceLnOut(locStr()+" End of DOC");

			Params.printMsg("************************** End of Prep processing **************************",12);
			Params.traceLnOut("");
		}


		/*************************************************************************************
		   Namespace Prefix processing - awkward Java/SAX handling
		*************************************************************************************/
		public void startPrefixMapping(String prefix,  String uri  )
		{
			if( aboWriteOut) Params.traceLnOut(locStr()+" start NameSpace Prefix: >>"+prefix+"<< -- URI: "+uri);
			// This flag is cleared again at the end of each startElement.
			aboNewNSdecl = true;

			// The prefix is declared in the current NamespaceSupport context, read by the next
			// normal element's startElement, and then reset.
			ajNSsupport.declarePrefix(prefix, uri);

		} 	// startPrefixMapping()


		public void endPrefixMapping(String prefix  )
		{
			if( aboWriteOut) Params.traceLnOut(locStr()+" end NameSpace Prefix: >>"+prefix+"<<");
		}	// endPrefixMapping()


		/*************************************************************************************
		   Start Element event handler
		*************************************************************************************/
		private WDBmark qjStartBM;
		private WDField qjStartField;
		private Attr qjAttr;
		private int qinStartANum , qinStartAix;
		private int qinEType;
		private String qstPrefix;
		private int qinEFragType;
		private WDField qjEndField;
		private Text qjText;

		public void startElement(String pstURI, String pstName, String pstRaw, Attributes pagAtt) throws SAXException
		{
			// The CHECKSUM element stores the value of its first attribute and returns before the
			// flag updates and the namespace reset at the end of this method.
			if ("CHECKSUM".equals(pstRaw))	// the sum
			{
				Params.asCheckSum = pagAtt.getValue(0);
				return;
			}

			if(aboWriteOut)
				dispTraceLinum("START ", pstRaw, null, "\" cur BM: "+ajWDBMemb) ;

			// The SAMPREP element also returns early, so no flags change and no namespace reset
			// happens for it.
			if (pstRaw.equals("SAMPREP"))	// No tree building needed in this step
				return;

			try
			{
				// Clearing here means that only text arriving after the latest start tag can be
				// attached at the next end tag.
				asbCurText.setLength(0);

				// The tag name is matched against the castTypeName table to choose the element
				// type; any name not in the table is a normal element or a fragment level.
				if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETHyperLink]))
					qinEType = WDElem.cinETHyperLink;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETHyperLinkMRef]))
					qinEType = WDElem.cinETHyperLinkMRef;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETFldSimple]))
					qinEType = WDElem.cinETFldSimple;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETFldMRefSimple]))
					qinEType = WDElem.cinETFldMRefSimple;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETFldComplex]))
					qinEType = WDElem.cinETFldComplex;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETFldMRefComplex]))
					qinEType = WDElem.cinETFldMRefComplex;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETBMStart]))
					qinEType = WDElem.cinETBMStart;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETFldResetList]))
					qinEType = WDElem.cinETFldResetList;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETProlog]))
					qinEType = WDElem.cinETProlog;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETEpilogue]))
					qinEType = WDElem.cinETEpilogue;
				else
				{
					qinEType = WDElem.cinETNormal;
					// cinMaxLNONE means an ordinary element copied into the result tree; any other
					// value is a fragment level index. qinEFragType is set only on this branch and
					// read only in the cinETNormal case.
					qinEFragType = WDFrag.convLevelName(pstRaw);
				}

				// Process element (Tag)
				switch (qinEType)
				{
					case WDElem.cinETNormal:
						if (qinEFragType == WDFrag.cinMaxLNONE)
						{   // normal element processing, no separate fragment root needed
							// Normal elements must appear inside a bookmark, prolog or epilogue,
							// whose holder supplies the build parent.
							if (ajWDBMemb == null)
								throw new DOCExc("Prep file structure error (Normal) - ajWDBMemb == null.", "Prep", ajPrepfile==null ? null : ajPrepfile.getAbsolutePath());

							ajCurNode = ajResDOM.createElementNS(pstURI, pstRaw);

							// first the namespace declarations --
							//  as the new elements are putted after the len of them in getLength return value
							for (Enumeration qenEnumeration = ajNSsupport.getDeclaredPrefixes();
									qenEnumeration.hasMoreElements(); )
							{
								qstPrefix = (String)qenEnumeration.nextElement();
								// The predeclared xml and xmlns prefixes are skipped, and the
								// empty default prefix gives a plain xmlns attribute: prefix w
								// with URI u gives xmlns:w="u".
								if (!qstPrefix.equals("xml") && !qstPrefix.equals("xmlns"))
								{
									((Element)ajCurNode).setAttribute(
										"xmlns" + (qstPrefix.equals("") ? "" : ":" + qstPrefix),
										ajNSsupport.getURI(qstPrefix));
									dispTraceLinum("STARTELEMENT NSDECL ", pstRaw, null,
										" num of attr="+ajCurNode.getAttributes().getLength()+" attrname=\"xmlns"+(qstPrefix.equals("") ? "" :":"+qstPrefix)+"\" -- value=\""+ajNSsupport.getURI(qstPrefix)+"\"");
								}
							}	// for (Enumeration qenEnumeration = ajNSsupport.getDeclaredPrefixes();

							// ----------- then regular attributes can be considered, ns. decl or xml: are handled in diff. mode.
							qinStartANum = pagAtt.getLength();
							// Names beginning with xml: are put under NamespaceSupport.XMLNS and
							// names beginning with xmlns: under NSDECL; all others use the URI the
							// parser reports, for example xml:space under XMLNS.
							for( qinStartAix=0; qinStartAix < qinStartANum; qinStartAix++)
							{
								if (pagAtt.getQName(qinStartAix).startsWith("xml:"))	{
									((Element)ajCurNode).setAttributeNS(ajNSsupport.XMLNS,
										pagAtt.getQName(qinStartAix), pagAtt.getValue(qinStartAix));
								}
								else if (pagAtt.getQName(qinStartAix).startsWith("xmlns:"))	{
									((Element)ajCurNode).setAttributeNS(ajNSsupport.NSDECL,
										pagAtt.getQName(qinStartAix), pagAtt.getValue(qinStartAix));
								}
								else    // normal attribute processing
									((Element)ajCurNode).setAttributeNS(
										pagAtt.getURI(qinStartAix),
										pagAtt.getQName(qinStartAix),
										pagAtt.getValue(qinStartAix));
							}	// for( qinStartAix=0; qinStartAix < qinStartANum; qinStartAix++)

							// The new element is appended under the current build parent and then
							// becomes the parent of nested elements; endElement moves the parent
							// back up.
							ajWDBMemb.ajBuPaNode.appendChild(ajCurNode);
							ajWDBMemb.ajBuPaNode = ajCurNode;
						}
						else
						{   // fragment processing
							// A fragment-level tag creates a new fragment in this bookmark's slot
							// for that level, replacing any earlier fragment there, and the
							// following normal elements are built under its root.
							ajWDBMemb.aajWDFrags[qinEFragType] = new WDFrag(qinEFragType, ajWDBMemb, ajResDOM);
							ajWDBMemb.ajBuPaFrag = ajWDBMemb.aajWDFrags[qinEFragType];
							ajWDBMemb.ajBuPaNode = ajWDBMemb.ajBuPaFrag.ajFragRoot;
							dispTraceLinum("STARTELEMENT Normal Elem create frag", pstRaw, null,
								" ajWDBMemb.astXPID="+ajWDBMemb.astXPID);
						}
						break;

					case WDElem.cinETFldSimple:       // the normal types of fields
					case WDElem.cinETFldComplex:
					case WDElem.cinETFldMRefSimple:
					case WDElem.cinETFldMRefComplex:
					case WDElem.cinETHyperLink:
					case WDElem.cinETHyperLinkMRef:

						// The plain and referring (MRef) variants of each field kind share one
						// WDField shape and differ only in where the field is stored below.
						qjStartField = new WDField();
						// The referring (mr) variants store the type of their base field.
						if (qinEType == WDElem.cinETHyperLink || qinEType == WDElem.cinETHyperLinkMRef)
							qjStartField.ainType = WDElem.cinETHyperLink;
						else if (qinEType == WDElem.cinETFldSimple || qinEType == WDElem.cinETFldMRefSimple)
							qjStartField.ainType = WDElem.cinETFldSimple;
						else
							qjStartField.ainType = WDElem.cinETFldComplex;

						// Attributes are read under their short names; a missing or non-numeric
						// value makes Integer.parseInt throw, and the catch at the end of this
						// method wraps that exception.
						qjStartField.astWDName = pagAtt.getValue("na");
						qjStartField.astKey = pagAtt.getValue("ky");
						qjStartField.ajERPos = DOMPos.convFromString(pagAtt.getValue("ep"),
							"Error when trying to convert DOM Pos string from PREP SAMPLE >>WDField.ep<< attribute.");
						qjStartField.ajTxRPos = DOMPos.convFromString(pagAtt.getValue("tp"),
								"Error when trying to convert DOM Pos string from PREP SAMPLE >>WDField.tp<< attribute.");
						qjStartField.ajResElem = null;

						String qstBMKey;
						qstBMKey = pagAtt.getValue("PFBM");
						// The literal string "null" marks a field without a parent fragment; an
						// absent attribute gives a null value and makes equals throw.
						if (qstBMKey.equals("null"))
						{
							qjStartField.ajPaFrag = null;
							qjStartField.ajResElem = null;      // no embedding Result Element.
						}
						else
						{
							// A placeholder holding only the key and the index; fillAddresses
							// replaces it with the real fragment in endDocument.
							qjStartField.ajPaFrag = new WDFrag();
							qjStartField.ajPaFrag.astBMKey = qstBMKey;
							qjStartField.ajPaFrag.ainFragIx =
								Integer.parseInt(pagAtt.getValue("PFIX"));
						}

						qjStartField.ainOpCode =
							Integer.parseInt(pagAtt.getValue("oc"));
						qjStartField.astWDNameResetRPU = pagAtt.getValue("rrpn");
						qjStartField.ainIfCode =
							Integer.parseInt(pagAtt.getValue("ic"));
						qjStartField.astIfValue = pagAtt.getValue("iv");
						qjStartField.ainThenCode =
							Integer.parseInt(pagAtt.getValue("itc"));
						qjStartField.astThenValue = pagAtt.getValue("itv");
						qjStartField.ainElseCode =
							Integer.parseInt(pagAtt.getValue("iec"));
						qjStartField.astElseValue = pagAtt.getValue("iev");

						// ******************************* FieldFormat elements
						String qstFF_Type;
						qstFF_Type = pagAtt.getValue("FldF.ty");
						// The string "null" marks a field without a format, and any other value is
						// parsed as the format type.
						if (qstFF_Type.equals("null"))  // the fieldformat is not set
							qjStartField.ajFldFormat = null;
						else
						{
							qjStartField.ajFldFormat = new FldFormat();
							qjStartField.ajFldFormat.ainFFType = Integer.parseInt(qstFF_Type);

							qjStartField.ajFldFormat.astFDType = pagAtt.getValue("FldF.dt");
							qjStartField.ajFldFormat.aboSetTotal = pagAtt.getValue("FldF.tob").equals("true");
							qjStartField.ajFldFormat.ainNumTotal = Integer.parseInt(pagAtt.getValue("FldF.ton"));
							qjStartField.ajFldFormat.aboDECNeedGrouping = pagAtt.getValue("FldF.dgrb").equals("true");
							qjStartField.ajFldFormat.aboINTNeedGrouping= pagAtt.getValue("FldF.igrb").equals("true");
							// charAt(0) keeps only the first character of each value, and an empty
							// value throws.
							qjStartField.ajFldFormat.achGrouping = pagAtt.getValue("FldF.grc").charAt(0);
							qjStartField.ajFldFormat.achFilling = pagAtt.getValue("FldF.fi").charAt(0);
							qjStartField.ajFldFormat.achSign = pagAtt.getValue("FldF.si").charAt(0);
							qjStartField.ajFldFormat.achDecimal = pagAtt.getValue("FldF.dp").charAt(0);
							qjStartField.ajFldFormat.aboNeedRounding = pagAtt.getValue("FldF.ro").equals("true");
							qjStartField.ajFldFormat.aboNegParsis = pagAtt.getValue("FldF.nep").equals("true");
							qjStartField.ajFldFormat.aboNegRed = pagAtt.getValue("FldF.ner").equals("true");
							qjStartField.ajFldFormat.aboSignDBCR = pagAtt.getValue("FldF.ned").equals("true");
							qjStartField.ajFldFormat.ainRoundFract = Integer.parseInt(pagAtt.getValue("FldF.rf"));
							qjStartField.ajFldFormat.aboVoidIfNull = pagAtt.getValue("FldF.vin").equals("true");
							qjStartField.ajFldFormat.aboCurLocal = pagAtt.getValue("FldF.cl").equals("true");
							qjStartField.ajFldFormat.astCurLocal = pagAtt.getValue("FldF.clc");
							qjStartField.ajFldFormat.aboCur2nd = pagAtt.getValue("FldF.c2").equals("true");
							qjStartField.ajFldFormat.astNumVOIDname = pagAtt.getValue("FldF.nvn");

							qjStartField.ajFldFormat.astDATmask = pagAtt.getValue("FldF.dam");
							qjStartField.ajFldFormat.astDATmaskTx = pagAtt.getValue("FldF.damt");
							qjStartField.ajFldFormat.aboTextual = pagAtt.getValue("FldF.datx").equals("true");
							qjStartField.ajFldFormat.aboShort = pagAtt.getValue("FldF.dash").equals("true");
							qjStartField.ajFldFormat.astDATVOIDname = pagAtt.getValue("FldF.davn");

							qjStartField.ajFldFormat.astTIMmaskttt = pagAtt.getValue("FldF.timt");
							qjStartField.ajFldFormat.astTIMmaskss = pagAtt.getValue("FldF.tims");
							qjStartField.ajFldFormat.astTIMmaskmm = pagAtt.getValue("FldF.timm");
							qjStartField.ajFldFormat.astTIMmasktttam = pagAtt.getValue("FldF.timta");
							qjStartField.ajFldFormat.astTIMmaskssam = pagAtt.getValue("FldF.timsa");
							qjStartField.ajFldFormat.astTIMmaskmmam = pagAtt.getValue("FldF.timma");
							qjStartField.ajFldFormat.aboTIMsecs = pagAtt.getValue("FldF.tise").equals("true");
							qjStartField.ajFldFormat.aboTIMthous = pagAtt.getValue("FldF.tith").equals("true");
							qjStartField.ajFldFormat.aboTIMuniv = pagAtt.getValue("FldF.tiun").equals("true");
							qjStartField.ajFldFormat.astTIMVOIDname = pagAtt.getValue("FldF.tivn");

							qjStartField.ajFldFormat.astYESname = pagAtt.getValue("FldF.boy");
							qjStartField.ajFldFormat.astNOname = pagAtt.getValue("FldF.bon");
							qjStartField.ajFldFormat.astBOOLVOIDname = pagAtt.getValue("FldF.bovn");

							qjStartField.ajFldFormat.ainLang = Integer.parseInt(pagAtt.getValue("FldF.lg"));
							qjStartField.ajFldFormat.ainCur2 = Integer.parseInt(pagAtt.getValue("FldF.cur2"));
							qjStartField.ajFldFormat.adeXchr = Double.parseDouble(pagAtt.getValue("FldF.xchr"));
						}
						// END OF FIELDFORMAT

						if (qinEType != WDElem.cinETFldMRefComplex && qinEType != WDElem.cinETFldMRefSimple && qinEType != WDElem.cinETHyperLinkMRef)   // This field is embedded directly into BM
							ajResult.putField(qjStartField.astKey, qjStartField);       // insert this new field in Hashtable.
						else    // this is a referenced field directly into SAMPLEFIELD
						{
							WDField qjFirstReferenced;
							qjFirstReferenced = ajResult.getRVDField(qjStartField.astKey);
							if (qjFirstReferenced == null)
								throw new DOCExc("Prep file structure error -- missing leader field in case of multiple field-reference. Key=\""+qjStartField.astKey+"\"", "Prep", ajPrepfile==null ? null : ajPrepfile.getAbsolutePath());
							qjFirstReferenced.ajcolRef.add(qjStartField);
						}
						break;

					case WDElem.cinETBMStart:            // if element is a Bookmark

						qjStartBM = new WDBmark();

						qjStartBM.ainType = qinEType;
						qjStartBM.astWDName = pagAtt.getValue("na");
						qjStartBM.astKey = pagAtt.getValue("ky");
						qjStartBM.astXPID = pagAtt.getValue("XI");
						qjStartBM.ajERPos = DOMPos.convFromString(pagAtt.getValue("ep"),
							"Error when trying to convert DOM Pos string from PREP SAMPLE >>WDBmark.ep<< attribute.");
						qjStartBM.ainID = Integer.parseInt(pagAtt.getValue("id"));
						// The type read here drives endDocument: a separator is linked to its
						// parent, and the other types resolve reset fields.
						qjStartBM.ainBMType = WDBmark.getBMType(pagAtt.getValue("ty"));

						qstBMKey = pagAtt.getValue("PFBM");     // 'null' -- string from the Prep file
						if (qstBMKey.equals("null"))    // parent bookmark 'null' in case of structure BM
						{
							qjStartBM.ajPaFrag = null;
							qjStartBM.ajResElem = null;      // no embedding Result Element.
						}
						else
						{
							qjStartBM.ajPaFrag = new WDFrag();
							qjStartBM.ajPaFrag.astBMKey = qstBMKey;
							qjStartBM.ajPaFrag.ainFragIx =
								Integer.parseInt(pagAtt.getValue("PFIX"));
							dispTraceLinum("STARTELEMENT BM create frag", pstRaw, null,
								" qjStartBM.ajPaFrag.astBMKey="+qjStartBM.ajPaFrag.astBMKey) ;
						}

						qjStartBM.ainStartLevel =
							Integer.parseInt(pagAtt.getValue("sl"));
						qjStartBM.ainMaxLevel =
							Integer.parseInt(pagAtt.getValue("ml"));
						qjStartBM.ainEndLevel =
							Integer.parseInt(pagAtt.getValue("el"));
						qjStartBM.ainStartAbsLevel =
							Integer.parseInt(pagAtt.getValue("sal"));
						qjStartBM.ainEndAbsLevel =
							Integer.parseInt(pagAtt.getValue("eal"));

						// The bookmark becomes current and stays current until another bookmark,
						// prolog or epilogue starts, because endElement does nothing for bookmark
						// tags.
						ajResult.putBmark(qjStartBM.astKey, qjStartBM);
						ajWDBMemb = qjStartBM;
						break;

					case WDElem.cinETFldResetList:
						// A reset-list key is added to the current bookmark and resolved into a
						// field in endDocument.
						if (ajWDBMemb == null)
							throw new DOCExc("Prep file structure error (cinETFldResetList) - ajWDBMemb == null.", "Prep", ajPrepfile==null ? null : ajPrepfile.getAbsolutePath());
						else
							ajWDBMemb.ajResFiKeys.add(pagAtt.getValue("ky"));
						break;

					case WDElem.cinETProlog:
						// The prolog's content is built into a DocumentFragment stored in
						// ajResult.ajProlog, and its end tag clears the holder again.
						ajWDBMemb = new WDBmark();              // it has no embedding elements, so it's a virtual BM element
						ajResult.ajProlog = ajResDOM.createDocumentFragment();
						ajWDBMemb.ajBuPaNode = ajResult.ajProlog;
						break;

					case WDElem.cinETEpilogue:
						ajWDBMemb = new WDBmark();              // it has no embedding elements, so it's a virtual BM element
						ajResult.ajEpilogue = ajResDOM.createDocumentFragment();
						ajWDBMemb.ajBuPaNode = ajResult.ajEpilogue;
						break;

					default:    // do nothing -- no element
						break ;

				} 	// switch (qinEType)

			}	// try

			catch(	DOCExc e)
			{
				throw new SAXException("Error in startElement eventhandler: "+e.getMessage()+" "+(ajWDBMemb==null ? "" : ajWDBMemb.astWDName)+" <"+pstRaw+">");
			}
			catch(	Exception e)
			{
				throw new SAXException("Error in startElement eventhandler: "+e+" "+(ajWDBMemb==null ? "" : ajWDBMemb.astWDName)+" <"+pstRaw+">");
			}

			// Debug tools
			if (aboCounting) {
				System.out.print("\r");
				System.out.print("                              Number of start-tag    : ");
				System.out.print(++ainCounter);
			}

			// Marks a start tag as the latest event, so text that follows is buffered until the
			// next end tag.
			aboPrevStart = true;
			aboPrevText  = false;
			aboPrevEnd   = false ;
			aboNewNSdecl = false ;
			// Clears the collected prefixes so that they are applied only to the element just
			// processed; SAX reports the next element's prefixes before its startElement.
			ajNSsupport.reset() ;

		} 	// startElement() END

		/*****************************************************************************************
		   End Element event handler
		*****************************************************************************************/

		public void endElement(String pstURI, String pstName, String pstRaw) throws SAXException
		{
			// CHECKSUM returns before the flag updates, just as it does in startElement.
			if ("CHECKSUM".equals(pstRaw))   // the sum
				return;

			try
			{
				if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETHyperLink]))
					qinEType = WDElem.cinETHyperLink;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETHyperLinkMRef]))
					qinEType = WDElem.cinETHyperLinkMRef;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETFldSimple]))
					qinEType = WDElem.cinETFldSimple;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETFldComplex]))
					qinEType = WDElem.cinETFldComplex;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETFldMRefSimple]))
					qinEType = WDElem.cinETFldMRefSimple;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETFldMRefComplex]))
					qinEType = WDElem.cinETFldMRefComplex;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETBMStart]))
					qinEType = WDElem.cinETBMStart;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETFldResetList]))
					qinEType = WDElem.cinETFldResetList;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETProlog]))
					qinEType = WDElem.cinETProlog;
				else if (pstRaw.equals(WDElem.castTypeName[WDElem.cinETEpilogue]))
					qinEType = WDElem.cinETEpilogue;
				else
				{
					qinEType = WDElem.cinETNormal;
					qinEFragType = WDFrag.convLevelName(pstRaw);
				}

				// Process element (Tag)
				switch (qinEType)
				{
					case WDElem.cinETNormal:
						// Only text of elements with no child elements is kept: for <a>hi</a> a
						// text node "hi" goes under a, while <a>x<b/>y</a> keeps neither x nor y.
						if (aboPrevText) {
							qjText = ajResDOM.createTextNode(asbCurText.toString());
							ajCurNode.appendChild(qjText);
						}
						if (qinEFragType == WDFrag.cinMaxLNONE)                // step back from the element to its parent
						{
							// Steps back to the parent, which for a top element of a fragment is
							// the fragment root, and keeps the bookmark's build parent in step.
							ajCurNode = ajCurNode.getParentNode() ;
							ajWDBMemb.ajBuPaNode = ajCurNode ;            // the same
						}
						break;

					case WDElem.cinETProlog:
					case WDElem.cinETEpilogue:
						// After this, a normal element outside any new bookmark throws the
						// ajWDBMemb == null error.
						ajWDBMemb = null;                   // release the prolog/epilogue holder
						break;

					default:               // do nothing -- no element
						break ;
				} 	// switch (qinEType)
			}	// try
			catch(	Exception e)
			{
				throw new SAXException("Error in endElement eventhandler: "+e+" "+(ajWDBMemb==null ? "" : ajWDBMemb.astWDName)+" <"+pstRaw+">");
			}

			aboPrevStart = false;
			aboPrevText  = false;
			aboPrevEnd   = true;

		} 	// endElement() END

		/*****************************************************************************************
		   Characters event handler - here BUFFER and wait for next event
		*****************************************************************************************/
		public void	characters	(	char	[]	pachChars,
									int 		pinStart,
									int 		pinLength
								)    throws SAXException
		{
			// A parser may split one text run into several calls, so each piece is appended to the
			// buffer while the flags still show an open start tag.
			aboPrevText  = aboPrevStart && !aboPrevEnd;
			if (aboPrevText)
				asbCurText.append(pachChars, pinStart, pinLength);

		} 	// characters() END


		/*****************************************************************************************
		   ProcessingInstruction event handler
		*****************************************************************************************/
		private ProcessingInstruction qjPI ;

		public void processingInstruction(String pstTarget, String pstData)    throws SAXException
		{
			// The instruction is appended under the current build parent, keeping its place among
			// the elements built so far.
			qjPI = ajResDOM.createProcessingInstruction(pstTarget, pstData);
			ajWDBMemb.ajBuPaNode.appendChild(qjPI);
		} 	// processingInstruction


		/*****************************************************************************************
		      OWN UTILITIES ONLY FOR DISPLAY ETC.
		*****************************************************************************************/
		void dispTraceLinum(String pstM1, String pstM2, StringBuffer pjSB, String pstM3)
		{
			// The bracket shows T, S and E for the text, start and end flags of the latest events,
			// followed by the element name and the whitespace-converted buffer text.
			Params.traceLnOut(locStr()+" ["+(aboPrevText ? 'T':'-')+(aboPrevStart ? 'S':'-')+(aboPrevEnd ? "E]":"-]")+pstM1+" "+
				((pstM2 != "") ? ("<" + pstM2 + "> ") : "")+(pjSB != null ?  (">"+Params.whspConv(pjSB.toString())+"< ") : "")+" "+pstM3);
		}
		void dispTraceLn(String pstM1)
		{
			Params.traceLnOut(cstIndent + pstM1);
		}
		void pushTraceLn(String pstM1)
		{
			Params.traceLnOut(cstPushIndent + pstM1);
		}
		void popTraceLn(String pstM1)
		{
			Params.traceLnOut(cstPopIndent + pstM1);
		}

		StringBuffer asbTemp = new StringBuffer(32);
		String linumFormatter(int pLineno)
		{
			asbTemp.setLength(0);
			asbTemp.append(ajLinumFormatter.format(pLineno));
			// Example: 1234 formats as "1,234" (5 characters) and is followed by "." and
			// ainLNMax-5 blanks; the formatted number must fit within the field width.
			return asbTemp + "." + astLinumField.substring(0, ainLNMax - asbTemp.length());
		}	// linumFormatter(int pLineno)

		String colnumFormatter(int pColno)
		{
			// Shares asbTemp with linumFormatter; each call clears it first, and the returned
			// String is built anew, so later calls do not change it.
			asbTemp.setLength(0);
			asbTemp.append(ajColnumFormatter.format(pColno));
			return asbTemp + "." + astColnumField.substring(0, ainCNMax - asbTemp.length());
		}	// colnumFormatter(int pColno)


		// Returns a string containing the location of the current parsing event
		public String locStr()
		{
			// A column number of zero or less, which a Locator gives when the column is unknown,
			// is shown as "-".
			return "row "
					+ linumFormatter(ajLocator.getLineNumber())
					+ (ajLocator.getColumnNumber() <= 0 ? " col -" :
										" col " + colnumFormatter(ajLocator.getColumnNumber()));
		}	// locStr()

		/*****************************************************************************************
		    Locator event handler
		*****************************************************************************************/
		public void setDocumentLocator(Locator pjLocator)
		{
			// The parser calls this before startDocument, so locStr has a Locator from the first
			// traced event on.
			ajLocator = pjLocator;

			if (aboWriteOut)
				Params.traceLnOut(locStr()+" Locator");
		}


		/*****************************************************************************************
		    Ignorable WhiteSpace eventhandler
		*****************************************************************************************/
		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
		{
			String bfs =  new String(ch, start, length);
			if(aboWriteOut)
				Params.traceLnOut(locStr()+" ign. whsp : >>"+bfs+"<<");

		} 	// ignorableWhitespace


		public void skippedEntity(String pstName) throws SAXException
		{
			if(aboWriteOut)
				Params.traceLnOut(locStr()+" Skipped Entity Name >>"+pstName+"<<");
		} 	// skippedEntity


		/*****************************************************************************************
		    ERROR handling routines
		*****************************************************************************************/
		public void warning(SAXParseException e) throws SAXException
		{
			// Each of these three calls is passed to ErrorHandlers, which decides whether parsing
			// stops.
			ajErrHdl.warning(e);
		}

		public void error(SAXParseException e) throws SAXException
		{
			ajErrHdl.error(e);
		}


		public void fatalError(SAXParseException e) throws SAXException
		{
			ajErrHdl.fatalError(e);
		}

		/**
		 * load calls this before parse so that error reports can name the file.
		 */
		public void setFilePath(String pstPath) {
			ajErrHdl.setFilePath(pstPath);
		}

	}	// PrepSAXHandlers

}	// public class Prep
