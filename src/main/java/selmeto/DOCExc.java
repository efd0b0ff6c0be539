package selmeto;

/**
* Derived from Exception, it contains two additional informations:
* DOC type and DOC-Path. This information will be displayed and thus help in localisation of error.
*/

class DOCExc extends java.lang.Exception {
	/**
	 * Both fields are set only by the constructor and have no setters, so they keep the values
	 * given at throw time.
	 */
	private String astDOCType;
	private String astDOCPath;

	// Empty string and null are allowed values to indicate that no DOC type and/or path is used.

	public DOCExc(String astExcStr, String astDOCType, String astDOCPath)
		{ super(astExcStr);  this.astDOCType = astDOCType;  this.astDOCPath = astDOCPath; }

	public String getDOCType() { return astDOCType; }
	public String getDOCPath() { return astDOCPath; }

} // end of class DOCExc
