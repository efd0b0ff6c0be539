package selmeto;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each non-whitespace text run becomes one ParamElem passed to Params.put(). Elements without text
 * store nothing, and mixed content aborts the parse.
 */
class ParamSAXHandlers extends DefaultHandler {

/**
 * SAX callback routines that store the text elements of a parameter document via Params.put().
 */


	ErrorHandlers ajErrHdl = new ErrorHandlers();

	/**
	 * True from a stored text run until the next end tag. While it is true, a start tag means text
	 * followed by a child element.
	 */
	private boolean aboIsText = false;  // is set to false at each end-tag, set to true in event handler "characters()"
	private StringBuffer asbPrevPath = new StringBuffer(1024);  // variables accessible from more than one event-handler
	private StringBuffer asbPrevLocalName = new StringBuffer(256);
	private StringBuffer asbPrevQualName = new StringBuffer(256);
	private StringBuffer asbPrevNameSpaceURI = new StringBuffer(1024);
	private AttributesImpl ajPrevAtts = new AttributesImpl();
	/**
	 * The element's text so far: the parser may deliver one text run in several chunks, e.g. around
	 * an entity reference. Cleared at each start and end tag.
	 */
	private StringBuffer asbText = new StringBuffer(1024);
	/**
	 * locStr() reads it on every trace, so it must be set before any other callback.
	 */
	private Locator ajLocator;  // set in ContentHandler.setDocumentLocator(Locator locator)

	private ParamElem ajNewElem; // for a fresh element of Parameters object

	/**
	 * A column of -1 means unknown, so only the line is shown.
	 */
	public String locStr()
		{
			return "line " + ajLocator.getLineNumber()
				+ (ajLocator.getColumnNumber() == -1 ? "." : ".  col " + ajLocator.getColumnNumber() + ".");
		}


	// C A L L B A C K   R o u t i n e s   o f   D e f a u l t H a n d l e r .


	public void setDocumentLocator(Locator ajLocatorPar)
		// Keeps the locator for usage in other places. setDocumentLocator() is called ahead of startDocument().
		{
			ajLocator = ajLocatorPar;
			Params.traceLnOut(locStr() + " Locator");
		}

	public void startDocument() throws SAXException
		{
			Params.traceLnOut(locStr() + " Start of DOC");
			// Clears the path and the text flag so another document parsed with this handler starts at
			// the root.
			asbPrevPath.setLength(0);
			aboIsText = false;
		}

	public void endDocument() throws SAXException
		{ Params.traceLnOut(locStr() + " End of DOC"); }


	public void processingInstruction(String astTarget, String astData) throws SAXException
		{
			Params.traceLnOut(locStr() + " PI Target: >>" + astTarget + "<< -- "
				+ "Data: >>" + astData + "<< ");
		}

	public void startPrefixMapping(String astPrefix, String astURI)
		{ Params.traceLnOut(locStr() + " start NameSpace Prefix: >>" + astPrefix + "<< -- URI: " + astURI); }

	public void endPrefixMapping(String astPrefix)
		{ Params.traceLnOut(locStr() + " end NameSpace Prefix: >>" + astPrefix + "<<"); }


	public void startElement(String astNameSpaceURI, String astLocalName,
		String astFullName, Attributes ajAtts) throws SAXException
		// Mixed content (an element starting after text) is rejected.
		{
			// Store element and register path ...
			Params.traceLnOut(locStr() + " START element FullName: <" + astFullName + ">");
			if ( aboIsText )
				{ throw new SAXException("Element-content can not be mixed."); }
			for (int i = 0; i < ajAtts.getLength(); i++) {
				Params.traceLnOut(locStr() + " attr FullName: " + ajAtts.getQName(i)
					+ " -- Value: " + ajAtts.getValue(i));
			}

			// Store parameters of element in variables to put them in the values object in textevent-callback, but ...
			// - if element has no content, no textevent-callback follows and the object is not built at all,
			// - if element has mixed-content, element has children and also no textevent-callback is generated.
			// No value-object is built for this element.

			// fill matching "previous" elem properties with new elem properties
			// for values shared across different callbacks
			// xpath, localname, qualname and nameSpaceURI are stringbuffers containing the previous values
			asbPrevLocalName.setLength(0); asbPrevLocalName.append(astLocalName);
			asbPrevQualName.setLength(0); asbPrevQualName.append(astFullName);
			asbPrevNameSpaceURI.setLength(0); asbPrevNameSpaceURI.append(astNameSpaceURI);
			ajPrevAtts.setAttributes(ajAtts);
			asbText.setLength(0);

			// Append the element's full name to the XPath; it is put into the ParamElem object in the textevent-callback.

			if ( asbPrevPath.length() != 0 ) { asbPrevPath.append("/"); }
			asbPrevPath.append(astFullName);
			Params.traceLnOut(locStr() + " START element own XPath: >>" + asbPrevPath.toString() + "<<");

		}



	public void endElement(String astNameSpaceURI, String astLocalName, String astFullName) throws SAXException
		{
			Params.traceLnOut(locStr() + " END element FullName: <" + astFullName + ">");

			// Text after a child's end tag still carries the child's name in asbPrevQualName. The
			// parent's end tag then does not match, and the mixed content is rejected here.
			if ( aboIsText && !astFullName.equals(asbPrevQualName.toString()) ) {
				throw new SAXException("Mixed content-model is illegal here: " + astFullName + " -- " + asbPrevQualName.toString());
			}
			aboIsText = false;
			asbText.setLength(0);

			try {
				// Cuts the last segment, e.g. "a/b/c" becomes "a/b". The root's path has no '/',
				// so it stays until startDocument clears it.
				int ainIx = asbPrevPath.lastIndexOf("/");
				if ( ainIx != -1 ) {
					asbPrevPath.delete(ainIx, asbPrevPath.length());
					Params.traceLnOut(locStr() + " END element parent's XPath: >>" + asbPrevPath.toString() + "<<");
				}
			}
			catch (Exception ajExc) {
				throw new SAXException("Error when cutting the XPath variable in the endElement eventhandler");
			}
		}




	public void characters(char[] ajChars, int ainStart, int ainLen) throws SAXException
		// Stores the trimmed text together with the properties of the current element; whitespace-only text is ignored.
		{
			String ascChars = new String(ajChars, ainStart, ainLen);
			asbText.append(ascChars);
			String ascTemp = asbText.toString().trim();
			// Whitespace-only runs, such as indentation, are dropped and do not set aboIsText.
			if ( ascTemp.length() == 0 ) { return; }

			Params.traceLnOut(locStr() + " text NOT whsp Value: >>" + ascTemp + "<<");

			// Store new ParamElem object for text element; a further chunk of the same text run
			// stores the same object again with the whole text.
			if ( !aboIsText ) {
				ajNewElem = new ParamElem();
				ajNewElem.astPath = asbPrevPath.toString();
				ajNewElem.astLocalName = asbPrevLocalName.toString();
				ajNewElem.astQualName = asbPrevQualName.toString();
				ajNewElem.astNameSpaceURI = asbPrevNameSpaceURI.toString();
				// Copied because ajPrevAtts is cleared below and refilled by the next start tag.
				ajNewElem.ajAtts = new AttributesImpl(ajPrevAtts);
			}
			ajNewElem.astValue = ascTemp;
			// Any failure in Params.put() ends the parse through a SAXException.
			try { Params.put(ajNewElem); }
			catch (Exception ajExcWrk)
				{ throw new SAXException("TEXT eventhandler : Error when storing the element and XPath of it."); }

			// Now ready for next element
			ajPrevAtts.clear();
			aboIsText = true;
		}


	public void ignorableWhitespace(char[] ajChars, int ainStart, int ainLen) throws SAXException
		{
			String ascChars = new String(ajChars, ainStart, ainLen);
			Params.traceLnOut(locStr() + " whitespaces: >>" + ascChars + "<<");
		}

	public void skippedEntity(String astName) throws SAXException
		{ Params.traceLnOut(locStr() + " Skipped Entity Name >>" + astName + "<<"); }


	/**
	 * Forwarded so that the file path given to setFilePath appears in the reports and errors stop
	 * the parse.
	 */
	public void warning(SAXParseException ajSAXPExc) throws SAXException
		{ ajErrHdl.warning(ajSAXPExc); }
	public void error(SAXParseException ajSAXPExc) throws SAXException
		{ ajErrHdl.error(ajSAXPExc); }
	public void fatalError(SAXParseException ajSAXPExc) throws SAXException
		{ ajErrHdl.fatalError(ajSAXPExc); }



	public void setFilePath(String astFilePathPar) { ajErrHdl.setFilePath(astFilePathPar); }



} // end of class ParamSAXHandlers
