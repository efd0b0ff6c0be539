package selmeto;

import org.xml.sax.helpers.AttributesImpl;

/**
* Contains the data stored for an XML element with text content:
* name of the element (!!! not the full name including prefix),
* prefix + element name (full element name with prefix),
* URI-reference to namespace,
* the attributes, the text value.
*/

class ParamElem {

	/**
	 * Built from qualified names, so the same element under a different prefix gives a different
	 * path, e.g. "a:x/a:y".
	 */
	String astPath;  // XPath of the element: qualified names of the ancestors and the element, separated by '/'
	String astLocalName;  // value of startElement's att 'localName' (element name without any prefix!)
	String astQualName;  // value of startElement's att 'qName' (element name with prefix)
	String astNameSpaceURI;  // value of startElement's att 'uri' (namespace URI)
	String astValue;  // trimmed text content of element
	/**
	 * Holds its own copy, because the handler's shared attribute buffer is cleared after each
	 * store.
	 */
	AttributesImpl ajAtts;  // element atts of 'Attributes' type returned of a startElement() event

} // end of class ParamElem
