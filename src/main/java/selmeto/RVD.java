package selmeto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Stack;

import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** selmeto RVD class. Implements functionality of RVD file processing */
@SuppressWarnings("unchecked")
class RVD {
    private SAXParserFactory ajSAXParserFactory; // Factory class of the default SAX parser
    private File ajRVDfile = null; // RVD file
    private Result ajResult; // the result of the merge Documents are stored in this object
    private Document ajResDOMDoc; // the DOM document of the actual resulting DOCX

    // For settings of RVD charSet="READFROM"
    StringBuffer asbOwnEncoding = new StringBuffer(256);   // found encoding
    private StringBuffer asbOwnStandalone = new StringBuffer(256);   // found standalone
    private StringBuffer asbBOM      = new StringBuffer(256); // BOM (Byte-order mark) found

    // Line numbering variables
    static DecimalFormat ajLinumFormatter   = new DecimalFormat("###,###,###");
    static       String      astLinumField      = "           ";
    static final int            ainLNMax           =
           astLinumField.length();

    // Column numbering variables
    static DecimalFormat ajColnumFormatter  = new DecimalFormat("###,###,###,###");
    static       String      astColnumField     = "                          ";
    static final int            ainCNMax           =
           astColnumField.length();

    static final String cstIndent      = "                          ";
    static final String cstPushIndent  = " -->                      ";
    static final String cstPopIndent   = "<--                       ";

    /** Constructor */
    public RVD(String fileName, Result ajResultPar // Result called by reference! It will be changed!
        )
        throws DOCExc
    {
        try {
            ajRVDfile =
                Params.getFile("RVD", fileName,
                    Params.astRVDCharSet.equalsIgnoreCase("READFROM"),
                    asbOwnEncoding, asbOwnStandalone, asbBOM, 12);
        } catch (Exception eix) {
            // ajRVDfile is still null when getFile fails, so no path is reported.
            throw new DOCExc(
                  "Error during searching RVD file: "+eix,
                  "RVD",
                  (ajRVDfile==null? null : ajRVDfile.getAbsolutePath())
            );
        }

        // The Result is shared, not copied: parsing writes into its DOM document.
        ajResult=ajResultPar; // Result
        ajResDOMDoc = ajResult.getDOMDocNode(); // DOM Document of the actual resulting document
    }
    /** Get the absolute path of RVD file */
    String getAbsolutePath() {
        return ajRVDfile.getAbsolutePath();
    }
    // ----------------------------------------------------------------------------
    // Parse of RVD file, and record of the merged data in the resulting document.
    // ----------------------------------------------------------------------------
    void process() throws DOCExc {
        BufferedReader arRVDReader = null; // Buffered Reader for the RVD file
        try {
            InputStreamReader arFromStream; // Input Stream Reader connected with the RVD file
            // "EXTERN" uses the platform default charset and "READFROM" the encoding held in
            // asbOwnEncoding. Any other setting is taken as a charset name; an unsupported name
            // fails when the reader is created.
            if        (Params.astRVDCharSet.equalsIgnoreCase   ("EXTERN")) {
                arFromStream = new InputStreamReader(new FileInputStream(ajRVDfile)  );
            } else if (Params.astRVDCharSet.equalsIgnoreCase("READFROM")) {
                arFromStream = new InputStreamReader(new FileInputStream(ajRVDfile),
                                                           asbOwnEncoding.toString());
            } else {
                arFromStream = new InputStreamReader(new FileInputStream(ajRVDfile),
                                                     Params.astRVDCharSet            );
            }
            arRVDReader = new BufferedReader(arFromStream, Params.ainRVDBufSize);
            // A character stream is given to SAX, so the decoding chosen above applies and an
            // encoding in the XML declaration is not used.
            InputSource arRVDFileIS  = new InputSource(arRVDReader); // Input Source for the RVD file

            RVD                       .RVDSAXHandlers     ajRVDHandlers = 
                     new RVDSAXHandlers(                                 );
            // Supplementing the frags and coWDFrags of the _full bmark
            WDBmark ajReport;
            // "_full" must exist. Its seven fragment slots are shared with the co-fragments and
            // initialised before parsing.
            ajReport = ajResult.getBmarkWX("_full");
            for (int ain = 0; ain < WDFrag.cinMaxLArraySize; ain++) {
                ajReport.aajCoWDFrags[ain] =
                ajReport.aajWDFrags[  ain];
                if (ajReport.aajCoWDFrags[ain] != null) {
                    ajResult.initFrag        (ajReport.aajCoWDFrags[ain].ajFragRoot, ajReport.aajWDFrags[ain]);
                }
            }

            ajRVDHandlers.setFilePath(ajRVDfile.getAbsolutePath());

            Params.getSAXParser().parse(arRVDFileIS, ajRVDHandlers);

            // Appending the actual frags of the coWDFrags of the _full bmark to the DOM of result
            for (int ain = 0; ain < WDFrag.cinMaxLArraySize; ain++) {
                if (ajReport.aajCoWDFrags[ain] != null) { // Appending actual frag
                    ajResult.getDOMDocNode().appendChild(ajReport.aajCoWDFrags[ain].ajFragRoot);
                }
            }
        } catch (Exception eix) {
            throw new DOCExc(
                  "Error during RVD file parsing: "+eix,
                  "RVD",
                  (ajRVDfile==null? null : ajRVDfile.getAbsolutePath())
            );
        } finally {
            try {
                if (arRVDReader != null) {
                    arRVDReader.close();
                }
            } catch (Exception eix_cl) {
                // Thrown from finally, so it replaces any exception already leaving the try block.
                throw new DOCExc(
                  "Error when RVD file closing: "+eix_cl,
                  "RVD",
                  (ajRVDfile==null? null : ajRVDfile.getAbsolutePath())
                );
            }
        }
    }

    // RVD event handler inner class
    // -----------------------------
    class RVDSAXHandlers extends DefaultHandler {
        private boolean aboHasRight = true;         // ri (rights) value in the current field
        ErrorHandlers            ajErrHdl = new
        ErrorHandlers(                          ); // The SAX parser's error handler
        private Locator ajLocator; // Current position in the source file for error and information message handling

        private int ainCounter      ; // For starttag counting
        private boolean              aboPrevStart = false;// Sign indicates that the previous event was start-tag (of Field, BoC or BoV).
        private boolean              aboPrevText  = false;// Sign indicates that the previous event was text (of Field).
        private StringBuilder        asbCurText     =// Accumulator for the text of the field as content of the element.
                                     new StringBuilder(1024);
        private StringBuilder        asbPure        =// The "raw" value or the text content, used by the MIN, MAX, SUM and AVER operations
                                     new StringBuilder(1024);
        private boolean              aboPrevEnd   = false;// Sign indicates that the previous event was end-tag (of Field, EoC or EoV).
        private boolean              aboRAWattr   = false;// Sign indicates there is raw attribute in the BPL field start tag.
        private StringBuffer         asbRAWvalue  =
                                     new StringBuffer(1024);// Accumulator for the value of "raw" attribute in the field start tag, normally for numeric values.
        private boolean              aboFVattr    = false;  // Similar to aboRAWattr, but for "fv" attribute. Only one can be selected even if both are available.
        private StringBuffer         asbFVvalue   =
                                     new StringBuffer(1024);// Accumulator for the value of "fv" attribute in the field start tag, normally for numeric values.
        private boolean              aboBTattr    = false;  // Sign indicates there is BT attribute in the BPL field start tag.
        private StringBuffer         asbBTvalue   =
                                     new StringBuffer(16);  // Accumulator for the value of "bt" (data type) attribute in the field start tag.
        private boolean              aboTARGETattr = false; // Sign indicates there is TARGET attribute in the BPL field start tag.
        private StringBuffer         asbTARGETvalue =
                                     new StringBuffer(16);  // Accumulator for the value of "target" attribute in the LINK start tag.
        private StringBuffer         asbXPID      =  // Accumulator for the element path. Only the actual level of the hierarchy is in it. The higher level elements removed.
                                     new StringBuffer(1024);
        private WDBmark      ajRep        ; // The actual BmarkWX
        private Stack        ajBMStack    = // stack for the saved (PUSH/POP) BmarkWX's
                                     new Stack();
    private StringBuffer         asbCurParent =  // The parent of the current active element.
                                     new StringBuffer(32);
        private Stack        ajPaStack   =  // stack for saving the parent of current element. Used in nested RPU or FGR elements.
                                     new Stack();
    private StringBuffer         asbLastPotPar =  // The potential parent of the actual element. This will be the parent after a start-tag and the last child after the end-tag.
                                     new StringBuffer(32);

        private boolean                 aboCounting    ; // Sign indicates that counting is needed.
        private boolean                 aboWriteOut    ; // Sign indicates whether needed to trace the processing steps.
        private boolean                 aboRPUinhibit  ; // Sign indicates that merge inhibited by actual RPU elements.
    private String               astRPUinhibit  ; // The element name of the actual inhibitor RPU
        private boolean                 aboQVoid=false ; // Sign indicates  "w"  void (null) qualifier

        private WDBmark        qjStartBmark  ; // Start of qualified BPL object to process, normally start of fragment (RPU, FGR)
        private String                  qstQNlower      ; // String for the qualified local  lower case name
        private String                  qstPath         ; // String for the qualified full path,lower case
        private String                  qstQNameLower   ; // String for the qualified lower case end element name
        private String                  qstNSURI        ; // String for the namespace URI

        String                          astBTLower    ; // String for converting / holding "bt" attr value to lower case
        int                             ainTypeIx     ;
        private WDField                 qjStartField  ; // Tag  field object of actual start tag; name
        private Element                 qjNewElem     ; // Newly created Element in DOCX.xml
        private Element                 qjwt          ; // Element <w:t> of previously created field
    private Node                    qjParent      ; // Parent node of <w:t>
    private Node                    qjNextSibling ;
        private int                     qinNextLTpos;
        private int                     qinLastLTpos  ;
        private int                     qinSepPos     ;
        private boolean                 qboReplace    ;

        // Initialization of the handler state at the start of the document.
        @Override
        public void startDocument() throws SAXException {
            Params.traceLnOut(
                ""
            );
            Params.printMsg(
                "************************* Start of RVD processing *************************"
               ,12
            );
            Params.traceLnOut(
                locStr()+" Start of DOC"
            );
                                        // The order of the assignments are irrelevant
            ainCounter   = 0 ;          // Counter for the starttags
            aboCounting  = false;       // No count displaying needed.
            aboWriteOut  = true;        // Trace displaying needed.
            asbCurParent.setLength(0);  // Empty parent name
            asbLastPotPar.setLength(0); // Empty last Potencial Parent name
            // null is the document-level bookmark; bookmark pushes and pops restore it.
            ajRep         = null;       // Bmark element of resulting structure. Empty initialization because of the recursive nature of the resulting structure.
            aboRPUinhibit = false;
        }

        @Override
        public void endDocument() throws SAXException {
            if        (aboCounting) {
                System.out.println("");
            }
            if        (aboWriteOut) {
                Params.traceLnOut(
                    locStr()+" End of DOC"
                );
            }
            Params.printMsg(
                "************************** End of RVD processing **************************"
               ,12
            );
            Params.traceLnOut(
                ""
            );
        }
        // ---------------------------------------------------------------------------
        // -------------------------- xml event procedures ---------------------------
        // ---------------------------------------------------------------------------
        @Override
        public void startElement(
                      String uri,
                      String localName,
                      String qName,
                      Attributes attributes
        ) throws SAXException {
            if (aboRPUinhibit) {
                if (aboWriteOut) {
                    dispTraceLinum("START ", qName, null, "");
                }
                return;
            }
            // Two start tags in a row mean the previous element has children, so it becomes the
            // current parent. The old parent is pushed as a String copy because asbCurParent is
            // reused and pushing the buffer itself would alias it. endElement pops it when this
            // container closes after its last child.
            if  (aboPrevStart  ) { // previou was startel too, so the last startel is parent -- this is the first potential parent, since the previous did not have any tag among his children
                  ajPaStack.push(asbCurParent.toString());
                asbCurParent.setLength(0); // Initialisation before appending.
                asbCurParent.append(asbLastPotPar); // update parent just now
            }
            qstQNlower = qName.toLowerCase();
            asbLastPotPar.setLength(0); // The current element becomes the last potential parent
            asbLastPotPar.append(qstQNlower); // update last Potencial Parent until valid parent just now because ...
            // The path is lower case and restarts at "_full" on a report element; every other
            // element appends "/name", e.g. "_full/order/f_sum".
            if (qstQNlower.equals("report")) { // report element is for distinguish the _FULL
                asbXPID .setLength(0); //  _full is the xml_id
                asbXPID .append("_full");
            } else {
                asbXPID .append("/"+qstQNlower);
            }
            try {
                { // Finding corresponding field or bookmark for the start element
                    // Cleared on every start tag, so only text between a leaf's own start and end
                    // tag reaches the field. Whitespace between elements is dropped.
                    asbCurText.setLength(0); // Empty text content accumulator for every new element.
                    if        (localName.toLowerCase().startsWith("f_")) {
                        qjStartField = ajResult.getRVDField(asbXPID.toString()); // Field            searching
                        qjStartBmark =                  null                   ; // BookMark         emptying
                        if (qjStartField != null) { // Field found. "ri" and "fv" attributes handled here
                            { // Handle "ri" attribute
                                int attIx = attributes.getIndex("ri"); // get index of the "ri" attribute
                                if (attIx == -1) { // "ri" attribute missing
                                    aboHasRight = true;//  default
                                } else { // found "ri" attribute
                                    // The "raw" handling below always runs after this, so
                                    // aboRAWattr and asbRAWvalue end up reflecting only the "raw"
                                    // attribute.
                                    aboRAWattr = true;
                                    asbRAWvalue.setLength(0          );
                                    asbRAWvalue.append(attributes.getValue(attIx));
                                    { // Determine "ri" settings
                                        if (attributes.getValue("ri") != null) {
                                            aboHasRight = Params.containRI(attributes.getValue("ri"));
                                        }
                                    }
                                }
                            }

                            aboQVoid     = (attributes.getIndex("w") > -1);
                            { // Handle "raw" attribute
                                int attIx = attributes.getIndex("raw"); // get index of the "raw" attribute
                                if (attIx == -1) { // "raw" attribute missing
                                    aboRAWattr = false;
                                } else { // found "raw" attribute
                                    aboRAWattr = true;
                                    asbRAWvalue.setLength(0);
                                    asbRAWvalue.append(attributes.getValue(attIx));
                                }
                            }
                            { // Handle "fv" attribute
                                int attIx = attributes.getIndex("fv"); // get index of the "fv" attribute
                                if (attIx == -1) { // "fv" attribute missing
                                    aboFVattr  = false;
                                } else { // found "fv" attribute
                                    aboFVattr  = true;
                                    asbFVvalue.setLength(0);
                                    asbFVvalue.append(attributes.getValue(attIx));
                                }
                            }
                            { // Handle "bt" attribute
                                int attIx = attributes.getIndex("bt"); // get index of the "bt" attribute
                                if (attIx == -1) { // "bt" attribute missing
                                    // Without "bt", ainTypeIx keeps the previous element's value,
                                    // and selectCurText rejects the field once a value is to be
                                    // written.
                                    aboBTattr  = false;
                                } else { // found "bt" attribute
                                    aboBTattr  = true;
                                    asbBTvalue.setLength(0);
                                    asbBTvalue.append(attributes.getValue(attIx));
                                    astBTLower = asbBTvalue.toString().toLowerCase();
                                    // ainTypeIx selects numeric (0, 1), character (5 to 7) or
                                    // other handling in textProcessing. It is shared by this field
                                    // and all fields referencing it.
                                    ainTypeIx = Params.getDTix(astBTLower, "(RVD.selectCurText) \"bt\" attr of "+asbXPID.toString()+" -- ");
                                }
                            }
                        }
                    } else if (localName.toLowerCase().startsWith("l_")) { // LINK tags
                        qjStartField = ajResult.getRVDField(asbXPID.toString()); // Field searching
                        qjStartBmark =                  null                   ; // BookMark emptying
                        if (qjStartField != null) { // Field found. "w", "ri" and "fv" attributes ignored
                            aboHasRight = true; // no "ri" attribute for LINK
                            aboQVoid   = false; // no "w"  attribute for LINK
                            aboRAWattr = false; // no "raw" attribute for LINK
                            aboFVattr  = false; // no "fv"  attribute for LINK
                            { // Handle "bt" attribute
                                int attIx = attributes.getIndex("bt"); // get index of the "bt" attribute
                                if (attIx == -1) { // "bt" attribute missing -- exception: It must be "chr" for LINK
                                    throw new DOCExc(
                                        "Error during processing LINK eventhandler: \"bt\" attribute is missing! <" +
                                        qName + ">"
                                       ,""
                                       ,null
                                    );
                                } else { // found "bt" attribute
                                    aboBTattr  = true;
                                    asbBTvalue.setLength(0);
                                    asbBTvalue.append(attributes.getValue(attIx));
                                    astBTLower = asbBTvalue.toString().toLowerCase();
                                    ainTypeIx = Params.getDTix(astBTLower, "(RVD.selectCurText) \"bt\" attr of "+asbXPID.toString()+" -- ");
                                    if (!("chr".equals(astBTLower))) { // only character field expected for LINK
                                        throw new DOCExc(
                                            "Error during processing LINK eventhandler: Wrong \"bt\" attribute value! <" +
                                            qName + ">"
                                           ,""
                                           ,null
                                        );
                                    }
                                }
                            }
                            { // Handle "target" attribute named asbTARGETvalue
                                int attIx = attributes.getIndex("target"); // get index of the "target" attribute
                                // aboTARGETattr is set even without "target"; the destination is
                                // then empty.
                                aboTARGETattr = true;
                                asbTARGETvalue.setLength(0);
                                if (attIx == -1) { // "target" attribute missing
                                      //  empty value remains
                                } else { // found "target" attribute the real value setted
                                    asbTARGETvalue.append(attributes.getValue(attIx));
                                }
                            }
                        }
                    } else { // Other tag is not a field, may be bookmark (fragment)
                        qjStartField = null;
                        qjStartBmark = ajResult.getBmark(Result.toBmarkKey(asbXPID.toString()));
                        if (qjStartBmark != null) { // Bookmark object found
                            // switch action by kind of bookmark
                            if      ( // repeating units, field groups and the _full root
                                qjStartBmark.ainBMType == WDBmark.cinBMTrpu ||
                                qjStartBmark.ainBMType == WDBmark.cinBMTfgr ||
                                qjStartBmark.ainBMType == WDBmark.cinBMTfull
                              ) {
                                if (aboWriteOut) {
                                    pushTraceLn(
                                        "!!! copy & PUSH. new BM: "+qjStartBmark
                                    );
                                }
                                // The first bookmark pushes null, the document-level value, so the
                                // matching pop restores null. These types become the active
                                // bookmark; their fragments are copied now and inserted when the
                                // element closes.
                                ajBMStack.push(ajRep); // Save BmarkWX
                                ajRep = qjStartBmark; // Actualize BmarkWX
                                ajResult.copyWDFrags( ajRep);
                            }
                        } else if (qstQNlower.startsWith("r_")) {
                        }
                    }
                }
            } catch (DOCExc eix_start) { // Unexpected
                throw new SAXException(
                 "Error in START eventhandler: "+eix_start.getMessage()+" "+
                      (ajRep==null ? "" : ajRep.astWDName)+" <"+                qName+">");
            } catch (Exception eix_start) { // Unexpected
                throw new SAXException(
                 "Error in START eventhandler: "+eix_start           +" "+
                      (ajRep==null ? "" : ajRep.astWDName)+" <"+                qName+">");
            }
            if (aboCounting  ) {                                  // Counting for start-tag
                System.out.print("\r");
                System.out.print(
                           "                              Number of start-tag    : "
                );
                System.out.print(++ainCounter);                   // Counter increment with display.
                
            }
            aboPrevStart = true ;
            aboPrevText  = false;
            aboPrevEnd   = false;
            if (aboWriteOut) {
                dispTraceLinum("START ", qName, null,
                               " AFTER. own XPID: >>"         + asbXPID.toString()  +"<< cur Parent=\""
                                                              + asbCurParent        +"\""
                                                              + " last Pot Parent=\""
                                                              + asbLastPotPar        +"\" cur BM: "+ajRep
                );
            }
        }

        @Override
        public void endElement(
                      String uri,
                      String localName,
                      String qName
        ) throws SAXException {
            qstQNameLower = qName.toLowerCase();
            qstPath = asbXPID.toString();
            // The lowercase end-tag name must be the last part of asbXPID. Example: path
            // "_full/order/f_sum" and tag "F_SUM" give lastIndexOf 12 and 17 - 5 = 12. For the
            // report element the path is "_full", which does not contain "report", so both sides
            // are -1 and the check passes too.
            if (qstPath.lastIndexOf(qstQNameLower) !=
                     qstPath.length() -
                     qName  .length()
            ) { // unexpected path
                throw new SAXException("Unexpected closing bookmark-tag. Expected=\"" +
                                                               qstPath+"\" Found: \""+ qName                 +"\"");
            }
            try {                                                  // Path cutting
                // Example: "_full/order/f_sum" becomes "_full/order". Only "_full" has no
                // separator, so closing the report element empties the path.
                qinSepPos = qstPath.lastIndexOf("/");
                if (qinSepPos == -1) { // separator character missed -- path cutting impossible
                    asbXPID.setLength(0); // empty
                } else {
                    asbXPID.delete(qinSepPos, asbXPID.length());
                    if (aboWriteOut) {
                        Params.traceLnOut(
                                    locStr()+" END element parent's XPID: >>" + asbXPID.toString()  +    "<<"
                        );
                    }
                }
            } catch (Exception eix_cPa) {  // Unexpected
                throw new SAXException(
                "Error when cutting the XPath variable in the endElement eventhandler");
            }
            if (aboRPUinhibit) { // Inhibit from RPU is in effect.
                if (astRPUinhibit.equals(qstQNameLower)) { // end of inhibition
                                                   aboRPUinhibit = false;
                    dispTraceLinum("END   ", qName, null,
                                     " end of INHIBITION."
                                   + "  cur Parent=\"" + asbCurParent+"\""
                                   + " last Pot Parent=\"" + asbLastPotPar+"\" cur BM: "+ajRep);
                } else {
                    if (aboWriteOut) {
                        dispTraceLinum("END   ", qName, null, "");
                    }
                }
                return;
            } else { // No RPU inhibition
                // End right after end: a container with child elements closes.
                if        ( aboPrevStart  == false &&
                             aboPrevEnd    == true         ) { // The previous event was an end-tag: a container element is closed
                    try {
                        // Only reached when the closing element had child elements. The _full
                        // root is excluded from insertion and popping. The key is compared with
                        // qstPath, the full path of the closing element taken before it was cut.
                        if (
                         (     ajRep                    != null) &&
                         (     ajRep.ainBMType          != WDBmark.cinBMTfull) &&                                       // the _full root excluded
                         (     ajRep.astKey          .equals(qstPath)         ) // BmarkWX      is an instance of the actual element
                        ) { // The closing tag contains a BmarkWX key
                            if (aboWriteOut) {
                                dispTraceLn(
                                "!!! insertCopiedFrags END tag=" + qName + " -- BM: "+ajRep
                                );
                            }
                            ajResult.insertCopiedFrags(ajRep); // Wash-over. The valid frags belong to ajRep will be inserted into the DOM
                            if (ajBMStack.empty()) {
                                if (aboWriteOut) {
                                    popTraceLn(
                                     "!!! EMPTY STACK. valid Parent=\""+ asbCurParent +
                                            "\" BM before it becomes null="+ajRep
                                    );
                                }
                                ajRep = null; // This is the BmarkWX of the document.
                            } else { // Not empty Stack
                                ajRep           = (WDBmark)ajBMStack.pop(); // Correct BmarkWX gained
                                if (aboWriteOut) {
                                    popTraceLn(
                                    "!!! POP. valid ParentName=\""+ asbCurParent +"\" Restored BM: " + ajRep
                                    );
                                }
                            }
                        } // end if  this element had bookmark and now in BMStack is the old parent again
                        asbLastPotPar.setLength(0); //  Before Popping potencial parent saved to the last pot parent
                        asbLastPotPar.append(
                               asbCurParent );
                        asbCurParent .setLength(0);
                        // Balances the push made when this container's first child started. An
                        // empty stack raises EmptyStackException, which is reported as a
                        // SAXException below.
                        asbCurParent .append(   // Restored parent name
                        (String)ajPaStack.pop()
                        );                                         // The endel was a RPU element the POP is needed
                    } catch (DOCExc eix_RPU_FGR) { // Unexpected
                        throw new SAXException(
                        "Error during processing RPU or FGR in END eventhandler: "+eix_RPU_FGR.getMessage()+" "+
                            (ajRep==null ? "" : ajRep.astWDName)+" <"+                    qName+">");
                    } catch (Exception eix_RPU_FGR) { // Unexpected
                        throw new SAXException(
                        "Error during processing RPU or FGR in END eventhandler: "+eix_RPU_FGR           +" "+
                            (ajRep==null ? "" : ajRep.astWDName)+" <"+                    qName+">");
                    }
                                                                   // -------------------------  start-end    -------------------------
                } else if (aboPrevStart == true  &&
                             aboPrevEnd   == false        ) {        // Direct content of startTag is end tag.
                    try {
                        // asbCurParent is empty only while the outermost element is open, so an
                        // outermost element without children is rejected here.
                        if (asbCurParent.length() != 0) { // Valid parent kept in the variable. A word (field) found (eg: <w:t> in docx)
                            if (qjStartField != null) { // Valid Field. text method. no need command start
                                { 
                                    if (aboWriteOut) {
                                        dispTraceLn(
                                         "!!! txt proc textvalue=>"+asbCurText.toString() +"<  "+ // Dumping text
                                                " Found: "+ (qjStartField==null ? "null"        :
                                                                           qjStartField.toString() )
                                        );
                                    }
                                }
                                // asbPure feeds min, max, sum and average: it holds the "raw"
                                // attribute if present, otherwise the element text.
                                if (aboRAWattr) {                  // Wash over the content with the "raw" value.
                                    asbPure.setLength(0);          // Clearing if needed
                                    asbPure.append   (asbRAWvalue);
                                } else {
                                    asbPure.setLength(0);          // Clearing if needed
                                    asbPure.append   (asbCurText);
                                }
                                textProcessing(qjStartField, qName);
                                                                   // Process all referencing fields
                                    for (WDField ajColRef4 : qjStartField.ajcolRef) {
                                        textProcessing(ajColRef4, qName);
                                    }
                            } else if (ajRep != null && ajRep.ainBMType != WDBmark.cinBMTfull && ajRep.astKey.equals(qstPath)) {
                                // A bookmark element without child elements gives no copy, but
                                // its push at the start tag is undone.
                                ajRep = ajBMStack.empty() ? null : (WDBmark)ajBMStack.pop();
                            } // end of Field processing
                        } else {  // No valid parent kept in the variable
                            throw new DOCExc(
                              "Missing Parent of a BPL FIELD: "+qName
                             ,""
                             ,null
                            );
                        }
                    } catch (DOCExc eix_txProc) {  // Unexpected
                        throw new SAXException("Error during text processing in END eventhandler: "+
                                                               eix_txProc.getMessage()         +
                            " -- Embedder Unit="+
                            (ajRep==null ? "" : ajRep.astWDName)+" RVD elem=<"+
                                               qName+">");
                    } catch (Exception eix_txProc) {  // Unexpected
                        throw new SAXException("Error during text processing in END eventhandler: "+
                                                               eix_txProc           +" "+
                            (ajRep==null ? "" : ajRep.astWDName)+" <"+
                                               qName+">");
                    }
                }
            }
            // Skipped while inhibited because of the return above.
            aboPrevStart = false;
            aboPrevText  = false;
            aboPrevEnd   = true ;
            asbCurText.setLength(0);                  // Emty text content accumulator after every closing tag.
            if (aboWriteOut) {
                dispTraceLinum("END   ", qName, null,
                           "AFTER.  cur Parent=\"" + asbCurParent+"\""
                         + " last Pot Parent=\"" + asbLastPotPar+"\" cur BM: "+ajRep);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length)
                throws SAXException {
            if (aboRPUinhibit) { // merge inhibited by an RPU, the text is skipped
                if (aboWriteOut) {
                    dispTraceLinum("TEXT  ", "", null, "");
                }
                return;
            }

            asbCurText.append(ch, start, length); // Actual values added to the accumulator
            if (aboWriteOut) {
                dispTraceLinumCurText("TEXT  ", "", asbCurText , "");
            }
            // SAX may split one text run over several calls, so the text is accumulated.
            // aboPrevText marks text directly inside an open element.
            aboPrevText = aboPrevStart && !aboPrevEnd;
        }

        /** Handling what to copy to field node on RVD for a numeric or text (character, boolean) field.
         *
         * @param ajField - the field to fill
         * @param xmlElemname - RVD element name
         */
        void textProcessing(WDField ajField, String xmlElemname) throws DOCExc,
            SAXException
        {
            // astWDName must not be empty, or charAt(0) throws.
            boolean skipDollarName = ajField.astWDName.charAt(0) == '$';
            StringBuilder arToCopy =      // To what to copy, can be changed according to the operation code
                new StringBuilder(1024);// Accumulator for the intermediate result.
            arToCopy.setLength(0);                    // Emptying
            arToCopy.append  (asbCurText);            //Copy as default.
            // Average and counting change only this copy, so the bt-derived ainTypeIx stays the
            // same for the next field in ajcolRef, which is processed with the same value.
            int ainTypeIx1 = ainTypeIx;
            switch (ajField.ainOpCode) {
            // A field without an operation allows one value; a second occurrence is rejected
            // because aboFilled is already set.
            case WDField.cinOpNone:
                if  (ajField.aboFilled) {    // Repeated occurrence of the field -- error
                    throw new DOCExc(
                      "SAMPLE DOC file error : Multiple values for the same FIELD: value=\"" +
                      asbCurText.toString() +
                                                          "\" RVD elem=<" +
                                              xmlElemname +
                                                      "> to field=\"" +
            ajField.astWDName +
                                                              "\""
                     ,""
                     ,null
                    );
                } else {
                    qboReplace =                true;
                }
                break;
            case WDField.cinOpFirst:
                // OPFIRST writes only when aboReset is set. The reset flag is cleared after every
                // value, so the first value after each reset is kept.
                qboReplace = ajField.aboReset;
                break;
            case WDField.cinOpLast:
                // OPLAST always writes, so the last value wins.
                qboReplace =                true;
                break;
            case WDField.cinOpMin: // Minimum
            case WDField.cinOpMax: // Maximum
                switch (ainTypeIx) {
                case 0:
                case 1:
                    // Types 0 and 1 compare as doubles. A non-numeric asbPure makes parseDouble
                    // throw, and endElement turns that into a SAXException.
                    double adeVar = Double.parseDouble(asbPure.toString());
                    // The first value after a reset is always taken and becomes the new limit.
                    if (ajField.aboReset) {
                        qboReplace = true;
                    } else {
                        qboReplace = (ajField.ainOpCode == WDField.cinOpMin) ?
                            adeVar < ajField.adeLim
                          :
                            adeVar > ajField.adeLim
                        ;
                    }
                    if (qboReplace) {
                        ajField.adeLim   = adeVar;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (ajField.aboReset) {
                        qboReplace = true;
                    } else {
                        // Other types compare as strings, lexicographically: "10" is less than
                        // "9". Dates or times order correctly only if their text sorts the same
                        // way.
                        qboReplace = (ajField.ainOpCode == WDField.cinOpMin) ?
                                    asbPure.toString().compareTo(ajField.astLim) <  0
                                  :
                                    asbPure.toString().compareTo(ajField.astLim) >  0
                        ;
                    }
                    if (qboReplace) {
                        ajField.astLim   = asbPure.toString();
                    }
                    break;
                default:
                }
                break;
            case WDField.cinOpSum: // Sum
            case WDField.cinOpAvg: // Average
                qboReplace =   true;
                switch (ainTypeIx) {
                case 0:
                case 1:
                    double da_var = Double.parseDouble(asbPure.toString());
                    ajField.adeSum   += da_var;
                    arToCopy.setLength(0);
                    if (ajField.ainOpCode == WDField.cinOpSum) {
                        arToCopy.append(
                                            BigDecimal.valueOf(ajField.adeSum).toPlainString()
                        );
                    } else {                                   // AVERAGE
                        ainTypeIx1 = 1;                        // Average is always a decimal value
                        // ainCounter counts the values averaged so far. Example: values 2, 3 and 7
                        // give "2.0", "2.5" and "4.0".
                        ajField.ainCounter++;
                        arToCopy.append(
                                            BigDecimal.valueOf(ajField.adeSum   /
                                                            ajField.ainCounter).toPlainString()
                        );
                    }
                    break;
                case 5:
                case 6:
                case 7: // character types
                    // Sum over character types is rejected.
                    if (ajField.ainOpCode == WDField.cinOpSum) { // SUM operation for character values is illegal
                        throw new DOCExc(
                          "SAMPLE DOC file error : "+WDField.castOpCode[WDField.cinOpAvg]+" operation is illegal in a STRING FIELD. RVD elem=<"+
                                                xmlElemname+
                         "> to field=\""   +ajField.astWDName +
                         "\""
                         ,""
                         ,null);
                    }
                    // Average over character types concatenates the values in arrival order: "a"
                    // then "b" gives "ab".
                    ajField.asbSum.append (asbPure);
                    // A copy, so that formatting in selectCurText leaves the concatenation as it is.
                    arToCopy = new StringBuilder(ajField.asbSum);
                    break;
                default:
                    // All other type indexes are rejected for sum and average.
                    throw new DOCExc( 
                      "SAMPLE DOC file error : "+WDField.castOpCode[WDField.cinOpSum]+" or "+
                        WDField.castOpCode[WDField.cinOpAvg]+
                      " operation is illegal for BOOL, DAT, TIM, TST, FID data types. RVD elem=<"+xmlElemname+
                      "> to field=\""   +ajField.astWDName +"\""
                     ,""
                     ,null);
                }
                break;
            case WDField.cinOpCou: // Counting
                qboReplace =   true;
                ajField.ainCounter++;
                arToCopy.setLength(0);
                arToCopy.append(ajField.ainCounter);
                // The count is written as an integer, whatever the field's data type.
                ainTypeIx1 = 0;
                break;
            default: 
                throw new DOCExc(
                  "SAMPLE DOC file error : unknown operation code: code="+ajField.ainOpCode+
                  " -- value=\""    +asbCurText.toString()+
                  "\" elem=<"       +xmlElemname  +
                  "> to field=\""   +ajField.astWDName +"\""
                 ,""
                 ,null);
            }
            // Cleared after every value, whether or not it was written, so only the first value
            // after a reset is treated as such.
            ajField.aboReset= false;
            if (qboReplace) {
                selectCurText(ajField, arToCopy, ainTypeIx1); //Value recalculated according to format.
                String sCopy;
                if (!aboHasRight) {
                    // Without the right, the field shows "***" instead of the value, on a single
                    // line with no <w:br> elements.
                    sCopy = "***";
                } else {
                    sCopy = (      arToCopy.toString().
                                          replaceAll("\r\n", "\n"). // replace all CR-LF with LF
                                          replaceAll("\r"  , "\n"  )// replace all resting CR to lf
                    );
                }
                qinNextLTpos =  sCopy.indexOf('\n');
                { // test and maybe early clean filled field
                    // Undoes the split of the previous value: the extra <w:t> and all <w:br>
                    // elements of the run are removed, so the new value starts again from a single
                    // <w:t>. ajCoTxNode must not be null here.
                    if (ajField.aboFilled) { // previous values present: the extra <w:t> and <w:br> elements are removed
                        Node jwt      = ajField.ajCoTxNode.getParentNode(); // <w:t>
                        Element wr       = (Element) jwt               .getParentNode() ; // <w:r>
                        NodeList ajNListTexs = wr.getElementsByTagName("w:t");  // die 1-te ist der text, alle andere kommen raus genau so wie die w:br
                        // getElementsByTagName returns a live list, so removal runs from the last
                        // index down to keep the remaining indexes valid. The kept <w:t> is the
                        // one holding ajCoTxNode, which after makeNewLines is the <w:t> of the
                        // last line. removeChild on wr requires these elements to be direct
                        // children of the <w:r>.
                        for (int jadu = ajNListTexs.getLength() -1; jadu >= 0 ; jadu--) {
                                 if (ajNListTexs.item( jadu).getFirstChild() != ajField.ajCoTxNode) {
                                     wr   .removeChild(ajNListTexs.item(jadu));
                                 }
                        }
                        NodeList ajNListBRs = wr.getElementsByTagName("w:br");
                        for (int jadu = ajNListBRs.getLength()-1; jadu >= 0 ; jadu--)
                              wr   .removeChild(ajNListBRs.item( jadu));
                    }
                }
                // WD field name beginning with dollar: value stored in the Embedded Dollars map
                if (skipDollarName) {
                	// The key is the name without "$", in lower case: "$Total" gives "total". The
                	// stored text is sCopy, so it holds "***" when the right is missing and
                	// ignores the "w" void qualifier.
                	DOCmerge.EmbeddedDollars.put(ajField.astWDName.substring(1).toLowerCase(), sCopy);
                }
                // Link fields (cinETHyperLink, after a link tag was seen) keep line terminators in one
                // text node. The target goes into "w:dest" on the element three levels above the
                // text node: text, <w:t>, <w:r>, then that run's parent.
                if ((aboTARGETattr   ) &&
                     ajField.ainType == WDElem.cinETHyperLink) {
                    ajField.ajCoTxNode.setNodeValue(aboQVoid ? "" : sCopy); // Setting the text content.
                    ((Element) ajField.ajCoTxNode.
                                                       getParentNode().
                                                       getParentNode().
                                                       getParentNode()
                    ).setAttribute("w:dest", asbTARGETvalue.toString());
                } else { // plain text
                    if (qinNextLTpos == -1 || aboQVoid) { // Single line, or emptied by the void qualifier.
                        // Fields without a bound text node are skipped; makeNewLines makes the
                        // same check.
                        if (ajField.ajCoTxNode != null) // sometimes null coRef comes
                            ajField.ajCoTxNode.setNodeValue(aboQVoid ? "" : sCopy); // Setting the text content.
                    } else {
                        makeNewLines(sCopy, qinNextLTpos, ajField);
                    }
                }
            }
            // Set even when the value was not written. A field without an operation then rejects
            // any further value, and the next written value first removes the extra line nodes.
            ajField.aboFilled = true;
        }
        /** Chooses the actual (correct) result value.
         *  Depending on the format of the field, the value of the "fv" or "raw" attribute,
         *  the formatted value or the original char-data (text) is passed back.
         *  The "bt" attribute must exist.
         */
        void selectCurText(
                                WDField ajField,    // Field object
                                StringBuilder arToCopy, // To what to copy, can be changed according to the operation code
                                int             ainTypeIx   // Kind of field, if it is valid otherwise ignored
        )   throws DOCExc {
            FldFormat ajFFormat;
            int       ainFLang1;            // 0 = neutral, otherwise the user given
            // A sum, average or count is computed here: "raw" and "fv" of the element do not replace it.
            boolean   aboRAW = aboRAWattr && ajField.ainOpCode < WDField.cinOpSum;
            boolean   aboFV  = aboFVattr  && ajField.ainOpCode < WDField.cinOpSum;
            // Checked before any format lookup, so even a field without a format needs "bt"
            // whenever a value is written.
            if (! aboBTattr) { // "bt" attribute have to (MUST) exist
                throw new DOCExc
                (   "(RVD.selectCurText) Missing \"bt\" attr: "+asbXPID.toString()
                ,   ""
                ,   null );
            }
            // Format lookup order: the field's own format if it has a type, then the default for
            // the data type, then the field's language, then the general language, otherwise none.
            if (ajField.ajFldFormat == null) {                             // Field has no own format
                if (ainTypeIx != -1 && Params.ajFTDef[ainTypeIx] != null) {// get def from field type.
                    ajFFormat = Params.ajFTDef[ainTypeIx];               // type of field is the reference here
                    // The shared default format object from Params is changed in place, so the
                    // currency settings stay on it for every later field of that type.
                    if (Params.ainFCur2         != 0) {
                        ajFFormat.ainCur2  = Params.ainFCur2;
                        ajFFormat.adeXchr  = Params.adeFXchr;
                    }
                    ainFLang1 = Params.ainFLang;                       // this can be 0
                } else {
                    if (Params.ainFLang         != FldFormat.cinFFLNONE) {                // format by the general language
                        ajFFormat = Params.ajFFLangDef[Params.ainFLang];
                        ajFFormat.astFDType = Params.castDType[ainTypeIx];
                        if (Params.ainFCur2         != 0) {
                            ajFFormat.ainCur2  = Params.ainFCur2;
                            ajFFormat.adeXchr  = Params.adeFXchr;
                        }
                    } else { // no format
                        ajFFormat         = null;
                    }
                    ainFLang1 = Params.ainFLang;
                }
            } else {                                                       // Field has own format
                if (ajField.ajFldFormat.ainFFType != FldFormat.cinFFNONE) {            // we have format from the field
                    ajFFormat = ajField.ajFldFormat;
                    // Without FCUR2 or FXCHR of its own the field takes the run's second currency
                    // or rate, as the defaults below do.
                    if (ajFFormat.ainCur2 == 0)    ajFFormat.ainCur2 = Params.ainFCur2;
                    if (ajFFormat.adeXchr <  0.0D) ajFFormat.adeXchr = Params.adeFXchr;
                } else if (ainTypeIx != -1 && Params.ajFTDef[ainTypeIx] != null) {// get def from field type.
                    ajFFormat = Params.ajFTDef[ainTypeIx];               // type of field is the reference here
                    if (Params.ainFCur2      != 0) {
                        ajFFormat.ainCur2 = Params.ainFCur2;
                        ajFFormat.adeXchr = Params.adeFXchr;
                    }
                } else {
                    if (ajField.ajFldFormat.ainLang != FldFormat.cinFFLNONE) { // format by the language of the field
                        ajFFormat         = Params.ajFFLangDef[ajField.ajFldFormat.ainLang];
                        ajFFormat.astFDType = Params.castDType[ainTypeIx];
                        if (Params.ainFCur2         != 0) {
                            ajFFormat.ainCur2  =  Params.ainFCur2;
                            ajFFormat.adeXchr  =  Params.adeFXchr;
                        }
                    } else if (Params.ainFLang         != FldFormat.cinFFLNONE) { // format by the general language
                        ajFFormat = Params.ajFFLangDef[Params.ainFLang];
                        ajFFormat.astFDType = Params.castDType[ainTypeIx];
                        if (Params.ainFCur2         != 0) {
                            ajFFormat.ainCur2  = Params.ainFCur2;
                            ajFFormat.adeXchr  = Params.adeFXchr;
                        }
                    } else { // no format
                        ajFFormat     = null;
                    }
                }
                // The language of the field or, if 0, the general language
                ainFLang1 = (ajField.ajFldFormat.ainLang != FldFormat.cinFFLNONE) ? ajField.ajFldFormat.ainLang : Params.ainFLang;
            }

            if (ajFFormat != null) {                               // Format object exists
                // RAW keeps the computed text unless "raw" is given. FV prefers "fv", then "raw".
                // A format code formats the "raw" value, or the computed one, by language when a
                // language is set; otherwise it behaves like FV. Any other type is an error.
                switch (ajFFormat.ainFFType) {
                    case FldFormat.cinFFraw:
                        break;
                    case FldFormat.cinFFcode:
                        if (aboRAW) {
                            arToCopy.setLength(0);
                            arToCopy.append(    asbRAWvalue);
                        }
                        if (ainFLang1 != FldFormat.cinFFLNONE) {                          // formatting by language
                            ajFFormat.formatValue(  arToCopy, ainFLang1);
                            return;
                        }
                        // falls through: no language
                    case FldFormat.cinFFfv:
                        if (aboFV) { // pure content for real time formatting
                            arToCopy.setLength(0);
                            arToCopy.append(    asbFVvalue);
                            return;
                        }
                        break;
                    default: 
                        throw new DOCExc
                    (   "Illegal format control code (RVD.selectCurText): "+ajFFormat.ainFFType
                    ,   ""
                    ,   null );
                }
                // "raw" replaces the text after RAW, or after FV or a format code without "fv".
                if (aboRAW) {
                    arToCopy.setLength(0);
                    arToCopy.append(    asbRAWvalue);
                }
            } else {                               // No format
                // Without a format, "fv" wins over "raw". With neither, the computed or text value
                // stays.
                if (aboFV) { // pure content for real time formatting
                    arToCopy.setLength(0);
                    arToCopy.append(    asbFVvalue);
                } else if (aboRAW) { // pure content for real time formatting
                    arToCopy.setLength(0);
                    arToCopy.append(    asbRAWvalue);
                }
            }
        }

        // Splits the text at the line terminators into <w:t> elements separated by <w:br> elements.
        void makeNewLines(String sCopy,
                                  int    ainNextLTpos,
                                  WDField ajField)
            throws SAXException{
            qinLastLTpos  = -1; // Initialize with impossible value
            if (ajField.ajCoTxNode == null) // null coRef in Field case, nothing to do here
                    return;
            qjwt          = (Element)ajField   .ajCoTxNode.getParentNode(); // <w:t> parent of text
            qjParent      =          qjwt               .getParentNode() ;
            // New nodes are always inserted before this fixed sibling, so they keep the order in
            // which they are created. When the <w:t> was the last child, the null sibling makes
            // insertBefore append.
            qjNextSibling =          qjwt                .getNextSibling();
            // The new <w:br> and <w:t> elements get the namespace that the existing <w:t> binds to
            // the "w" prefix.
            qstNSURI      =          qjwt               .lookupNamespaceURI("w");
            // Worked example "a\nb\n": "a" goes into the current text node and a <w:br> follows. A
            // new empty <w:t> is added and gets "b", then a second <w:br>. The final LF ends the
            // loop and nothing is left for the last piece. For "a\nb" the loop ends after the
            // first <w:br>, and the tail step writes "b".
            while (ainNextLTpos != -1)     {
                    ajField.ajCoTxNode.setNodeValue(sCopy.substring(qinLastLTpos + 1, ainNextLTpos)); // actual line
                    qjNewElem     = ajResDOMDoc.createElementNS(qstNSURI, "w:br");
                                           qjParent       .insertBefore(qjNewElem, qjNextSibling);
                    if (ainNextLTpos == sCopy.length() - 1) {  // last character is lineterminator, no need more content
                            qinLastLTpos = ainNextLTpos;
                            ainNextLTpos         = -1;
                            continue;
                    } else {
                            qjNewElem     = ajResDOMDoc.createElementNS(qstNSURI, "w:t");
                            // From here ajCoTxNode points to the new line's text node, so after
                            // the method returns the field stays bound to its last line.
                            ajField.ajCoTxNode  = ajResDOMDoc.createTextNode("");
                                                   qjParent       .insertBefore(qjNewElem, qjNextSibling);
                                                   qjNewElem           .appendChild (ajField.ajCoTxNode);
                    }
                    qinLastLTpos = ainNextLTpos;
                    ainNextLTpos = sCopy.indexOf('\n', qinLastLTpos + 1);  // next lineterminator
            } //while there is a next lineterminator
            if (qinLastLTpos <  sCopy.length() - 1) { // last piece must take holder in current <w:t> node
                    ajField.ajCoTxNode.setNodeValue(sCopy.substring(qinLastLTpos  + 1));
            }
        }

       
        // ---------------------- Counting, WriteOut, messaging ---------------------
        void dispTraceLinum(String asOutstr,            // XML op type symbolic name
                                    String asOutstr2,  // XML element name to handle
                                    StringBuffer asOutstr3,// the character field content, if not null
                                    String asOutstr4) {// to  display after
            // The flags show the previous event: T for text, S for start, E for end.
            Params.traceLnOut(
                                                                    locStr()+
                    (aboRPUinhibit ? " INHIBITED by <"+ astRPUinhibit + "> " :
                                                               " ["   +
                    (aboPrevText             ? 'T'    : '-')          +
                    (aboPrevStart            ? 'S'    : '-')          +
                    (aboPrevEnd              ? 'E' + "]" : '-' + "]")
                     )                                             +
                                                        asOutstr+" "+
              (asOutstr2 != "" ? "<" + asOutstr2 + "> " : "") +
            (asOutstr3 != null
                                 ?   ">"+(Params.whspConv(
                                               asOutstr3.toString()    )
                                                                             )+"< " : "") +
            " "                                                     +
                                                        asOutstr4
            );
        }
        void dispTraceLinumCurText(String asOutstr,
                                 String asOutstr2,
                                                   StringBuilder asCurText,
            String asOutstr4) {
            dispTraceLinum    (asOutstr ,
                                         asOutstr2,
                                         new StringBuffer(asCurText.toString()),
                                         asOutstr4);
        }
        void dispTraceLn       (String asOutstr4) {
            Params.traceLnOut(
                                      cstIndent+
                                                        asOutstr4);
        }
        void pushTraceLn       (String asOutstr4) {
            Params.traceLnOut(
                                      cstPushIndent    +
                                                        asOutstr4);
        }
        void popTraceLn        (String asOutstr4) {
            Params.traceLnOut(
                                      cstPopIndent     +
                                                        asOutstr4);
        }
        // ----------  SAX line and column locator and counter transformations ---------
                     StringBuffer         asbTemp        =     // temporal to formatting
                                 new StringBuffer(32);
        String linumFormatter(int ainLinum                    ) {
                    asbTemp.setLength(0);
                    asbTemp                                .append(ajLinumFormatter.format(ainLinum));
            // Pads the formatted number with spaces to ainLNMax (11) characters after the dot.
            // Example: 1234 gives "1,234." plus 6 spaces in an English locale; the grouping
            // separator follows the default locale. Numbers over 999,999,999 are longer than 11
            // characters and make substring fail.
            return (asbTemp                                                                    + "."   +
                           astLinumField   .substring       (0, ainLNMax   - asbTemp.length())
            );
        }
        String colnumFormatter(int ainColnum                    ) {
                    asbTemp.setLength(0);
                    asbTemp                                   .append(ajColnumFormatter.format(ainColnum));
            // Same padding, to 26 characters; every int fits.
            return (asbTemp                                                                    + "."   +
                           astColnumField  .substring       (0,ainCNMax   - asbTemp.length())
            );
        }
        public String locStr() {// ------- Current positional  artifacts -------
            // A column of 0 or less, which a Locator reports when unknown, is shown as "col -".
            // ajLocator must be set, which SAX does through setDocumentLocator before
            // startDocument.
            return("row " +                    linumFormatter(ajLocator.getLineNumber()  )                             +
                                     (ajLocator.getColumnNumber() <=  0  ? " col -" :
                     " col " +       colnumFormatter(ajLocator.getColumnNumber()))
            );
        }
        @Override
        public void setDocumentLocator(Locator ajLocator) {
            this.ajLocator = ajLocator;
            // On a new handler this runs before startDocument sets aboWriteOut, so this trace line
            // is normally not written.
            if        (aboWriteOut) {
                Params.traceLnOut(
                    locStr()+" Locator"
                );
            }
        }

        @Override
        public void processingInstruction(String target, String data)
                throws SAXException {
            if        (aboWriteOut) {
                Params.traceLnOut(locStr()+" PI" +
                          " Target: >>" +target+"<< -- Data: >>"+
                                                         data  +
                                                                  "<< "
                );
            }
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) {
            if        (aboWriteOut) {
                Params.traceLnOut(locStr()+" start NameSpace Prefix: >>"+
                                           prefix +"<< -- URI: "+
                                                           uri
                );
            }
        }

        @Override
        public void endPrefixMapping(String prefix) {
            if        (aboWriteOut) {
                Params.traceLnOut(locStr()+" end NameSpace Prefix: >>"+
                                           prefix +"<<"
                );
            }
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException {
            String ajWord =new String(ch   ,      start,
                                                  length);
            if        (aboWriteOut) {
                Params.traceLnOut(locStr()+" ign. whsp : >>"+
                                                      ajWord+"<<"
                );
            }
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
            if        (aboWriteOut) {
                Params.traceLnOut(locStr()+" Skipped Entity"+
                " Name >>"+ name                             +
                                     "<<"
                );
            }
        }
  
        // ----------------------------------------------------------------------------------------
        // ---------------------------- error Handlers ------------------------------
        // ----------------------------------------------------------------------------------------
        @Override
        public void warning(SAXParseException eix) throws SAXException {
            ajErrHdl.warning(eix);
        }
        @Override
        public void error(SAXParseException eix) throws SAXException {
            ajErrHdl.error(eix);
        }
        @Override
        public void fatalError(SAXParseException eix) throws SAXException {
            ajErrHdl.fatalError(eix);
        }

        // Passes the file path to the error handler
        public void setFilePath(String asFullPath) {
            ajErrHdl.setFilePath(asFullPath);
        }
    }
}
