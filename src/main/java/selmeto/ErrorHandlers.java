/*
 * Prints SAX parse problems through Params and decides whether the parse goes on. Errors and fatal
 * errors also print the public id, system id and stored file path, each only when it is not null,
 * and are then rethrown as a SAXException built from the same text. The file path is whatever
 * setFilePath last stored; it is null until then and is left out of the messages.
 */
package selmeto;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

class ErrorHandlers implements ErrorHandler {

	private String astFilePath = null;

/**
* warning() only reports the parser's warning and lets the parse go on.
* A call of an error() or fatalError() callback throws a SAXException and the parse is cancelled.
*/

	public void warning(SAXParseException ajSAXPExc) throws SAXException
		{
			Params.warningMsg("Warning: " + errorStr(ajSAXPExc));
			if ( ajSAXPExc.getPublicId() != null )
				{ Params.warningMsg("PUBLIC id: " + ajSAXPExc.getPublicId(), false); }
			if ( ajSAXPExc.getSystemId() != null )
				{ Params.warningMsg("SYSTEM id: " + ajSAXPExc.getSystemId(), false); }

			if ( astFilePath != null ) {
				Params.warningMsg("File path: " + astFilePath, false);
			}
		}

	public void error(SAXParseException ajSAXPExc) throws SAXException
		{
			Params.errorMsg("Error: " + errorStr(ajSAXPExc));
			fileIDs(ajSAXPExc);
			throw new SAXException("Error: " + errorStr(ajSAXPExc));
		}

	public void fatalError(SAXParseException ajSAXPExc) throws SAXException
		{
			Params.errorMsg("Fatal error " + errorStr(ajSAXPExc));
			fileIDs(ajSAXPExc);
			// A fatal error also prints the method-call stack of the parser's exception.
			Params.errorMsg("METHOD-CALL stack: ", false, ajSAXPExc);
			throw new SAXException("Fatal error " + errorStr(ajSAXPExc));
		}

	private String errorStr(SAXParseException ajSAXPExc)
		{
			return "-- line: " + ajSAXPExc.getLineNumber()
				+ (ajSAXPExc.getColumnNumber() == -1 ? " -- " : "  "
				+ "col: " + ajSAXPExc.getColumnNumber() + " --")
				+ ajSAXPExc.getMessage();
		}

	private void fileIDs(SAXParseException ajSAXPExc)
		{
			if ( ajSAXPExc.getPublicId() != null ) { Params.errorMsg("PUBLIC id: " + ajSAXPExc.getPublicId(), false, null); }
			if ( ajSAXPExc.getSystemId() != null ) { Params.errorMsg("SYSTEM id: " + ajSAXPExc.getSystemId(), false, null); }
			if ( astFilePath != null ) { Params.errorMsg("File path: " + astFilePath, false, null); }
		}



	/**
	 * Call before parsing so that later messages name the file; passing null removes the path from
	 * them again.
	 */
	public void setFilePath(String astFilePathPar) { astFilePath = astFilePathPar; }



}  // end of class ErrorHandlers
