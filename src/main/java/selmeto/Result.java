/*
 * Writes a merged XML result to a file and keeps the registry of bookmarks and fields that drive
 * the merge. The constructor opens a buffered writer in the chosen charset. The prolog methods,
 * writeSubTree, writeRootElem and the epilogue methods then append text through one recursive
 * serializer, _writeSubTree, which escapes text and attributes itself and tracks a pending line
 * break in aboNeedNewLine; close() must follow for the buffered text to reach the file. Bookmarks
 * and fields share one HashMap keyed by name or "bookmark/field". calcDOMPos records each entry's
 * position inside its template fragment, so copyWDFrags and initFrag can find the same nodes in
 * deep clones. insertCopiedFrags then places those clones, and separators found through the shared
 * ajInsParent and ajInsChild, into the result tree, and writeOutPrep dumps the whole registry as a
 * prepared sample file.
 */
package selmeto;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

class Result {

    /**
     * Target file; its absolute path goes into the DOCExc raised by the write methods and into the
     * DOM error handler.
     */
    private File                ajResultFile    = null;            
    /**
     * Buffered writer over the file. close() sets it to null so a second close does nothing, and
     * every write method uses it directly, so they must all run before close().
     */
    private BufferedWriter      ajWriter        = null;
    /**
     * Charset name put into the XML declaration, read back from the writer actually created and
     * passed through Params.CodeSetNameConv, so the declaration names the encoding of the bytes
     * written.
     */
    private String              astEncoding;
    /**
     * Standalone value for the declaration; an empty string leaves the standalone attribute out.
     */
    private String              astStandalone;

    private DocumentBuilder     ajDOMBuilder;                      
    /**
     * Result DOM tree, created empty by makeDOMTree; insertCopiedFrags imports separator fragments
     * into it, so it must exist before any copies are inserted.
     */
    public  Document            ajDOM;
    /**
     * Nodes written before the root element by writeXMLPrologFromFrag; nothing in this class
     * assigns it, and a null or empty fragment writes nothing.
     */
    DocumentFragment ajProlog;
    /**
     * Nodes written after the root element by writeXMLEpilogueFromFrag; as with ajProlog, null or
     * empty writes nothing.
     */
    DocumentFragment ajEpilogue;
    
    /**
     * True when the next element or processing instruction should start on a new indented line;
     * text output clears it so no whitespace is added inside mixed content.
     */
    private boolean             aboNeedNewLine;
    /**
     * One map for both bookmarks and fields: a bookmark under its plain name, a field under
     * "bookmark/field", the keys that toBmarkKey and toFieldKey build.
     */
    private HashMap<String,WDElem> ajWDEColl;

    /**
     * Starts false, so BPLsubtree and BPLsep elements are written like any other until some code
     * sets it.
     */
    public static boolean aboResultWrite = false;
    
    /**
     * When set and the op mode is not 3, text nodes pass through Params.whspConv before escaping;
     * each writeSubTree and writeRootElem call sets it anew.
     */
    boolean aboNeedWHSPconvert;
    /**
     * Output of searchParentDown and searchParentUp: the container found and the child to insert
     * before. insertCopiedFrags reads them right after each search, so another search in between
     * would overwrite them.
     */
    Node ajInsParent, ajInsChild;


    /**
     * Opens the result file at once, so an existing file is truncated. The charset comes from
     * Params.astResultCharSet: "EXTERN" uses the platform default, "EQSAMPLE" uses asSampCharSet,
     * and any other value is taken as a charset name.
     */
    public Result(String filename, String asSampCharSet, String pasStandalone) throws DOCExc {
        OutputStreamWriter lWriter;
        FileOutputStream lOut = null;
        try {
            ajResultFile = new File(filename); 
            if (Params.astResultCharSet.equalsIgnoreCase("EXTERN")) {
                lWriter = new OutputStreamWriter(lOut = new FileOutputStream(ajResultFile));
            } else if (Params.astResultCharSet.equalsIgnoreCase("EQSAMPLE")) {
                lWriter = new OutputStreamWriter(lOut = new FileOutputStream(ajResultFile), asSampCharSet);
            } else {
                lWriter = new OutputStreamWriter(lOut = new FileOutputStream(ajResultFile), Params.astResultCharSet);
            }
            astEncoding = Params.CodeSetNameConv(lWriter.getEncoding());
            astStandalone = pasStandalone;
            ajWriter = new BufferedWriter(lWriter, Params.ainResultBufSize);
        }
        catch (Exception e) {
            // No writer was made (an unknown charset or buffer size), so the file stream is closed.
            try { if (lOut != null) lOut.close(); } catch (IOException eClose) {}
            throw new DOCExc("Error when creating RESULT file: "  + e
                                                   , "RESULT", ajResultFile == null ? null : ajResultFile.getAbsolutePath());
        }
        
        try {
            ajWDEColl = new HashMap<String,WDElem>();
        }
        catch (Exception e) {
            throw new DOCExc("Init error when allocating storage for WORD elements: " 
                                 + (e)
                                 , "RESULT", null);
        }    
    }
    
    /**
     * Builds the DOM builder and the empty result document; it must run before insertCopiedFrags,
     * which imports into ajDOM. The error handler is given the result file path, so its messages
     * name this file.
     */
    void makeDOMTree(DocumentBuilderFactory pjFactory) throws DOCExc {
        try {
            ajDOMBuilder = pjFactory.newDocumentBuilder();
            ErrorHandlers pjEH = new ErrorHandlers();
            pjEH.setFilePath(ajResultFile.getAbsolutePath());
            ajDOMBuilder.setErrorHandler(pjEH); 
            ajDOM = ajDOMBuilder.newDocument();
        }
        catch (Exception e) {
            throw new DOCExc("Error when trying to get RESULT DOM parser and creating new DOM tree: " 
                                 + (e)
                                 , "", null);
        }    
    }



    String getAbsolutePath() {
        return ajResultFile.getAbsolutePath();
    }   

    Document getDOMDocNode() {
        return ajDOM;
    }

    /**
     * Looks up a field by bookmark and field name joined with "/", the same key toFieldKey builds;
     * "Orders" and "Total" give "Orders/Total". Returns null when the key is absent or holds a
     * bookmark.
     */
    WDField getRVDField(String pasBmName, String pasFldName) {
        WDElem pjWDE = ajWDEColl.get(pasBmName + "/" + pasFldName);
        if (pjWDE != null && pjWDE instanceof WDField) 
            return (WDField) pjWDE;
        else 
            return null;
    }

    /**
     * Same lookup with a key already joined, such as one from toFieldKey.
     */
    WDField getRVDField(String pasFullFldName) {
        WDElem pjWDE = ajWDEColl.get(pasFullFldName);
        if (pjWDE != null && pjWDE instanceof WDField) 
            return (WDField) pjWDE;
        else 
            return null;
    }

    /**
     * Returns null when the name is absent or maps to a field.
     */
    WDBmark getBmark(String pasBmName) {
        WDElem pjWDE = ajWDEColl.get(pasBmName);
        if (pjWDE != null && pjWDE instanceof WDBmark) 
            return (WDBmark) pjWDE;
        else 
            return null;
    }

    /**
     * Like getBmark, but a missing bookmark, or a field under that key, raises DOCExc naming the
     * key.
     */
    WDBmark getBmarkWX(String astBookName) throws DOCExc {
        WDElem pjWDE = ajWDEColl.get(astBookName);
        if (pjWDE != null && pjWDE instanceof WDBmark) 
            return (WDBmark) pjWDE;
        else 
            throw new DOCExc("Missing WORD Bookmark: \"" + astBookName + "\"", "", null);
    }

    /**
     * True for a bookmark or a field under the key, since both kinds share the map.
     */
    boolean ElemExists(String pasBMKey) {
        return ajWDEColl.containsKey(pasBMKey);
    }

    /**
     * HashMap.put replaces any earlier entry under the same key, whichever kind it was.
     */
    void putBmark(String pasKey, WDBmark pjWDBm) {
        ajWDEColl.put(pasKey, pjWDBm);
    }

    void putField(String pasKey, WDField pjWDFl) {
        ajWDEColl.put(pasKey, pjWDFl);
    }

    /**
     * Bookmark keys are plain names, so a bookmark named "a/b" has the same key as field "b" of
     * bookmark "a".
     */
    static String toFieldKey(String pasBmName, String pasFldName) {
        return pasBmName + "/" + pasFldName;
    }

    static String toBmarkKey(String pasBmName) {
        return pasBmName;
    }


    /**
     * Raw iterator over both kinds. HashMap defines no order, so trace and prepared-sample output
     * do not follow insertion order.
     */
    Iterator getIterator() {
        return ajWDEColl.values().iterator();
    }

    /**
     * Closing the BufferedWriter flushes it and closes the file stream beneath it. Failures are
     * only reported through Params.errorMsg and never thrown.
     */
    void close() {
        try {
            if (ajWriter != null) {
                ajWriter.close();
                ajWriter = null;
            } 
        }
        catch (Exception e) {   
            Params.errorMsg("Error when closing RESULT file: "  + e 
                                + " RESULT path: "
                                + (ajResultFile == null ? null : ajResultFile.getAbsolutePath()));
        }    
    }

    /**
     * Writes the XML declaration, a timestamp comment, an optional sample-file comment and then
     * the nodes held in ajProlog. For encoding "UTF-8" and standalone "yes" the first line is
     * <?xml version="1.0" encoding="UTF-8" standalone="yes"?>.
     */
    void writeXMLPrologFromFrag(String pasSampFileName) throws DOCExc {
        NodeList Siroty;

        try {
            ajWriter.write("<?xml version=\"1.0\" encoding=\"" + astEncoding + "\"");
            if (!"".equals(astStandalone))
                ajWriter.write(" standalone=\"" + astStandalone + "\"?>");
            else
                ajWriter.write("?>");

            ajWriter.newLine();
            ajWriter.write("<!-- " + Params.getTimeStamp(0L) + 
                               " - Made by selmeto.DOCmerge.java " + DOCmerge.castVer + " -->");
            ajWriter.newLine(); 
            // An empty pasSampFileName omits this comment line.
            if (!pasSampFileName.equals("")) {
                ajWriter.write("<!-- PREPARED SAMPLE FILE = " + pasSampFileName + " -->");
                ajWriter.newLine();
            }

            // No line break is pending after the header, so the first prolog node follows the last
            // newLine directly.
            aboNeedNewLine = false; 
            int i, inSiroLen;

            if (ajProlog != null) {
                if (ajProlog.hasChildNodes()) {
                    Siroty = ajProlog.getChildNodes();
                    inSiroLen = Siroty.getLength();
  
                    for (i = 0; i < inSiroLen; i++) {
                        // Position comments are switched off for each prolog node and the previous
                        // flag is restored after it, so later body output keeps its own setting.
                        boolean aboWDP0 = Params.aboWDP;
                        Params.aboWDP = false;
                        _writeSubTree(Siroty.item(i),
                                          "",
                                          Params.aboResultIndented, null, true);
                        Params.aboWDP = aboWDP0;
                    }
                }
            }
        }
        catch (Exception e) {
            throw new DOCExc("Error when writing XML prolog into RESULT file: " 
                                 + (e)
                                 , "RESULT", ajResultFile == null ? null : ajResultFile.getAbsolutePath());
        }    
    }
    
    /**
     * Same header as writeXMLPrologFromFrag, but the prolog comes from the sample document itself:
     * the top-level children that precede its document element.
     */
    void writeXMLPrologFromSample(Document p, String pasSampFileName) throws DOCExc {
        NodeList Siroty;
        Element SampleDth;

        try {
            ajWriter.write("<?xml version=\"1.0\" encoding=\"" + astEncoding + "\"");
            if (!"".equals(astStandalone))
                ajWriter.write(" standalone=\"" + astStandalone + "\"?>");
            else
                ajWriter.write("?>");

            ajWriter.newLine();
            ajWriter.write("<!-- " + Params.getTimeStamp(0L) + 
                               " - Made by selmeto.DOCmerge.java " + DOCmerge.castVer + " -->");
            ajWriter.newLine(); 
            if (!pasSampFileName.equals("")) {
                ajWriter.write("<!-- PREPARED SAMPLE FILE = " + pasSampFileName + " -->");
                ajWriter.newLine();
            }

            aboNeedNewLine = false; 
            int i, inSiroLen;

            if (p.hasChildNodes()) {
                boolean lboEpilogue = false;
                SampleDth = p.getDocumentElement();

                Siroty = p.getChildNodes();
                inSiroLen = Siroty.getLength();
  
                for (i = 0; i < inSiroLen; i++) {
                    // Reaching the document element sets lboEpilogue, so the root and everything
                    // after it are skipped here; writeXMLEpilogueFromSample writes the nodes after
                    // it. A DOCTYPE among them writes nothing, and a top-level comment makes
                    // _writeSubTree throw.
                    if (Siroty.item(i) == SampleDth) {
                        lboEpilogue = true;
                    } else if (!lboEpilogue) {
                        boolean aboWDP0 = Params.aboWDP;
                        Params.aboWDP = false;
                        _writeSubTree(Siroty.item(i),
                                          "",
                                          Params.aboResultIndented, null, true);
                        Params.aboWDP = aboWDP0;
                    }
                }
            }
        }
        catch (Exception e) {
            throw new DOCExc("Error when writing XML prolog into RESULT file: " 
                                 + (e)
                                 , "RESULT",
                                 ajResultFile == null ? null : ajResultFile.getAbsolutePath());
        }    
    }

    /**
     * Writes the nodes of ajEpilogue, then a closing timestamp comment on its own line, and clears
     * the pending line break.
     */
    void writeXMLEpilogueFromFrag() throws DOCExc {
        try {
            int j;
            if (ajEpilogue != null) {
                if (ajEpilogue.hasChildNodes()) {
                    NodeList Siroty = ajEpilogue.getChildNodes();
                    int inSiroLen = Siroty.getLength();
  
                    for (j = 0; j < inSiroLen; j++) {
                        boolean aboWDP1 = Params.aboWDP;
                        Params.aboWDP = false;
                        _writeSubTree(Siroty.item(j),
                                          "",
                                          Params.aboResultIndented, null, true);
                        Params.aboWDP = aboWDP1;
                    }
                }
            }

            // A pending break means the last output was markup, so the end comment starts on a new
            // line; after text it follows directly.
            if (aboNeedNewLine) ajWriter.newLine();
            ajWriter.write("<!-- " + Params.getTimeStamp(0L) + 
                               " - End of processing by selmeto.DOCmerge.java " + DOCmerge.castVer + " -->");
            ajWriter.newLine();
            aboNeedNewLine = false;
        }
        catch (Exception e) {   
            throw new DOCExc("Error when writing XML epilogue into RESULT file: " 
                                 + (e)
                                 , "RESULT",
                                 ajResultFile == null ? null : ajResultFile.getAbsolutePath());
        }    
    }

    /**
     * Writes the sample document's top-level nodes that follow its document element, then the same
     * closing comment as writeXMLEpilogueFromFrag.
     */
    void writeXMLEpilogueFromSample(Document p) throws DOCExc {
        try {
            if (p.hasChildNodes()) {
                Element SampleDth;
                boolean aboWDP0;
                boolean lboEpilogue = false;

                SampleDth = p.getDocumentElement();

                NodeList Siroty = p.getChildNodes();
                int inSiroLen = Siroty.getLength();
                for (int j = 0; j < inSiroLen; j++) {
                    if (Siroty.item(j) == SampleDth) {
                        lboEpilogue = true;
                    } else if (lboEpilogue) {
                        aboWDP0 = Params.aboWDP;
                        Params.aboWDP = false;
                        _writeSubTree(Siroty.item(j),
                                          "",
                                          Params.aboResultIndented, null, true);
                        Params.aboWDP = aboWDP0;
                    }
                }
            }

            if (aboNeedNewLine) ajWriter.newLine();
            ajWriter.write("<!-- " + Params.getTimeStamp(0L) + 
                               " - End of processing by selmeto.DOCmerge.java " + DOCmerge.castVer + " -->");
            ajWriter.newLine();
            aboNeedNewLine = false;
        }
        catch (Exception e) {
            throw new DOCExc("Error when writing XML epilogue into RESULT file: " 
                                 + (e)
                                 , "RESULT",
                                 ajResultFile == null ? null : ajResultFile.getAbsolutePath());
        }    
    }

    /**
     * Writes a subtree with no whitespace conversion and with a line break pending, so when
     * indenting is on, the first element starts on a new indented line. pjFragRoot is the base for
     * the position comments written while Params.aboWDP is set.
     */
    void writeSubTree(Node p, String pasIndent, Node pjFragRoot) throws DOCExc {
        aboNeedWHSPconvert = false;
        aboNeedNewLine     = true;
        _writeSubTree(p, 
                          pasIndent,
                          Params.aboResultIndented,
                          pjFragRoot,
                          true);
    }

    /**
     * As above, but the caller chooses whether text passes through Params.whspConv.
     */
    void writeSubTree(Node p, 
								String pasIndent, 
								Node pjFragRoot,
								boolean poboNeedWHSPconvert) 
    throws DOCExc {
        aboNeedWHSPconvert = poboNeedWHSPconvert;
        aboNeedNewLine     = true;
        _writeSubTree(p, 
                          pasIndent, 
                          Params.aboResultIndented,
                          pjFragRoot,
                          true);
    }

    /**
     * Writes the root element with no indent and leaves aboNeedNewLine as the last write left it;
     * after a header with no prolog nodes the flag is clear, so the root follows the header line
     * directly.
     */
    void writeRootElem(Element p, Node pjFragRoot) throws DOCExc {
        aboNeedWHSPconvert = false;
        _writeSubTree(p, 
                          "", 
                          Params.aboResultIndented,
                          pjFragRoot,
                          true); 
    }

    /**
     * Recursive serializer behind every write method. Elements, processing instructions, fragment
     * contents and text are written and escaped here; doctype, notation and entity nodes are
     * skipped, and attribute, comment, document, entity-reference, CDATA and unknown nodes end the
     * write with DOCExc. pasIndent grows by four spaces per element level and is used only when
     * poboIndented is set.
     */
    private void _writeSubTree(Node p, String pasIndent, boolean poboIndented, 
                                   Node pjFragRoot, boolean alboKeepWhitespace) throws DOCExc {
        // aboResultWrite is static, so setting it affects every Result. When it is set, the
        // BPLsubtree and BPLsep markers are dropped.
        if (aboResultWrite && ("BPLsubtree".equals(p.getNodeName()) || "BPLsep".equals(p.getNodeName()))) 
            return;

        short ainNodeType = p.getNodeType();
        NodeList NodeColl;
        int NodeCollLen;
        int i;
        String asAttrVal;

        try {
            switch (ainNodeType) {
              case Node.ATTRIBUTE_NODE: {
                  throw new DOCExc("Unexpected attribute reached.",
                                           "RESULT",
                                           ajResultFile == null ? null : ajResultFile.getAbsolutePath());
              }
              case Node.ELEMENT_NODE: {
                  // With indenting on, a start tag goes on a new line unless text came just before
                  // it, so no whitespace enters mixed content.
                  if (poboIndented && aboNeedNewLine) {
                      ajWriter.newLine();
                      ajWriter.write(pasIndent);
                  }
                  ajWriter.write("<"); 
                  // The qualified name is written as the node holds it, prefix included.
                  ajWriter.write(p.getNodeName());
                  
                  if (p.hasAttributes()) {
                      NamedNodeMap pjNNM = p.getAttributes();
                      // Attributes follow the NamedNodeMap order, which the DOM does not tie to
                      // their order in the source.
                      int inNNMLen = pjNNM.getLength();
                      for (i = 0; i < inNNMLen; i++) {
                          ajWriter.write(" ");
                          ajWriter.write(pjNNM.item(i).getNodeName());
                          ajWriter.write("=\"");
                          // & must be replaced first, or the & of the other entities would be
                          // escaped again; the double quote delimits the value.
                          ajWriter.write(pjNNM.item(i).getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"));
                          ajWriter.write("\"");
                      }
                  }

                  // Set before the children so that a first child element starts on its own line.
                  aboNeedNewLine = true;

                  if (p.hasChildNodes()) {
                      ajWriter.write(">");
                      // With Params.aboWDP set, a comment holding the element's position relative
                      // to pjFragRoot follows the start tag.
                      if(Params.aboWDP){
                          ajWriter.write("<!-- ");
                          ajWriter.write(DOMPos.getDOMPos(p, pjFragRoot).toString());
                          ajWriter.write(" -->");
                      }
                      NodeColl = p.getChildNodes();
                      NodeCollLen = NodeColl.getLength();  

                      // Outside op mode 3 the scan below is skipped, and the value then has no
                      // effect because the text branch reads it only in op mode 3.
                      boolean al = true;

                      // whitespace is kept only if all children are text-like nodes
                      if ((Params.ainOpMode == 3) ) {
                          // Stops at the first child that is not text-like; children text, w:r,
                          // text give false, so both whitespace-only texts are dropped.
                          for (i = 0; al && (i < NodeCollLen); i++) {
                              short inNodeTp = NodeColl.item(i).getNodeType();
                              al = al && ((inNodeTp == Node.TEXT_NODE) || 
                                          (inNodeTp == Node.CDATA_SECTION_NODE) || 
                                          (inNodeTp == Node.ENTITY_REFERENCE_NODE));
                          }
                      }

                      for (i = 0; i < NodeCollLen; i++) {
                          // Each child gets four more spaces of indent and the whitespace rule
                          // computed above.
                          _writeSubTree(NodeColl.item(i), pasIndent + "    ", poboIndented, pjFragRoot, al);
                          // The break flag follows the child just written: none after text, a new
                          // line after anything else. For <a><b/>x</a> the end tag follows x
                          // directly.
                          aboNeedNewLine = NodeColl.item(i).getNodeType() != Node.TEXT_NODE;
                      }

                      if (poboIndented && aboNeedNewLine) {
                          ajWriter.newLine();
                          ajWriter.write(pasIndent);
                      }
                      ajWriter.write("</");
                      ajWriter.write(p.getNodeName());
                      ajWriter.write(">");
                  } else {
                      // An element with no children is written in short form, such as <x/>.
                      ajWriter.write("/>");    
                      if (Params.aboWDP) {
                          ajWriter.write("<!-- ");
                          ajWriter.write(DOMPos.getDOMPos(p, pjFragRoot).toString());
                          ajWriter.write(" -->");
                      }
                  }
                  // Whatever follows an element starts on a new line when indenting is on.
                  aboNeedNewLine = true;
                  break;
              }
              // This serializer cannot write comments, including comments found in a sample prolog
              // or epilogue.
              case Node.COMMENT_NODE: {
                  throw new DOCExc("Unexpected COMMENT reached.",
                                           "RESULT",
                                           ajResultFile == null ? null : ajResultFile.getAbsolutePath());
              }
              case Node.PROCESSING_INSTRUCTION_NODE: {
                  // Processing instructions use the same line-break rule as elements; a space
                  // always follows the target, even when the data is empty.
                  if (poboIndented && aboNeedNewLine) {
                      ajWriter.newLine();
                      ajWriter.write(pasIndent);
                  }
                  ajWriter.write("<?");
                  ajWriter.write(((ProcessingInstruction) p).getTarget());
                  ajWriter.write(" ");

                  asAttrVal = ((ProcessingInstruction) p).getData();
                  // & is replaced before > so the new entity is not escaped again; data "a>b"
                  // comes out as "a&gt;b".
                  asAttrVal = asAttrVal.replace("&", "&amp;");
                  asAttrVal = asAttrVal.replace(">", "&gt;");
                  ajWriter.write(asAttrVal);

                  ajWriter.write("?>");
                  if(Params.aboWDP){
                      ajWriter.write("<!-- ");
                      ajWriter.write(DOMPos.getDOMPos(p,pjFragRoot).toString());
                      ajWriter.write(" -->");
                  }
                  aboNeedNewLine = true;
                  break;
              }
              case Node.DOCUMENT_NODE: { 
                  throw new DOCExc("Unexpected DOCUMENT node reached.",
                                           "RESULT",
                                           ajResultFile == null ? null : ajResultFile.getAbsolutePath());
              }
              case Node.ENTITY_REFERENCE_NODE: {
                  throw new DOCExc("Unexpected ENTITY REFERENCE reached.",
                                           "RESULT",
                                           ajResultFile == null ? null : ajResultFile.getAbsolutePath());
              }
              // Fragment contents are written at the caller's indent with no tags of their own,
              // and whitespace is always kept for the fragment's direct children.
              case Node.DOCUMENT_FRAGMENT_NODE: {
                  if (p.hasChildNodes()) {
                      NodeColl = p.getChildNodes();
                      NodeCollLen = NodeColl.getLength();
                      for (i = 0; i < NodeCollLen; i++) {
                          _writeSubTree(NodeColl.item(i), pasIndent, poboIndented, pjFragRoot,true);
                          aboNeedNewLine = NodeColl.item(i).getNodeType() != Node.TEXT_NODE;
                      }
                  }
                  break;
              }
              // These nodes produce no output, so a DOCTYPE from the sample is not copied to the
              // result.
              case Node.DOCUMENT_TYPE_NODE:
              case Node.NOTATION_NODE:
              case Node.ENTITY_NODE: {
                  break;
              }

              case Node.CDATA_SECTION_NODE: {
                  throw new DOCExc("Unexpected CDATA section reached.",
                                           "RESULT",
                                           ajResultFile == null ? null : ajResultFile.getAbsolutePath());
              }
              case Node.TEXT_NODE: {
                  // In op mode 3, whitespace-only text is dropped unless all of the parent's
                  // children are text-like.
                  if (Params.ainOpMode == 3) {
                      // For example, "\n  " between two elements is dropped, while the same text
                      // inside an element whose children are all text is kept.
                      if ((p.getNodeValue().trim().length() != 0) || alboKeepWhitespace) {
                          ajWriter.write(p.getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                      }
                  } else {
                      // Conversion runs before escaping, so the entities added by the escaping are
                      // never passed to Params.whspConv.
                      if (aboNeedWHSPconvert) {
                          asAttrVal = Params.whspConv(p.getNodeValue());
                          // & must be replaced first, or the & of &lt; would be escaped again:
                          // "a<b&c" becomes "a&lt;b&amp;c".
                          asAttrVal = asAttrVal.replace("&", "&amp;");
                          asAttrVal = asAttrVal.replace("<", "&lt;");
                          asAttrVal = asAttrVal.replace(">", "&gt;");
                          ajWriter.write(asAttrVal);
                      } else {
                          asAttrVal = p.getNodeValue();
                          asAttrVal = asAttrVal.replace("&", "&amp;");
                          asAttrVal = asAttrVal.replace("<", "&lt;");
                          asAttrVal = asAttrVal.replace(">", "&gt;");
                          ajWriter.write(asAttrVal);
                      }
                  }
                  // Clears the pending break so the next element or end tag follows the text
                  // directly.
                  aboNeedNewLine = false;
                  break;
              }
              default: { 
                  throw new DOCExc("Error during reading SAMPLE DOM tree : UNKNOWN NODE TYPE.",
                                           "RESULT",
                                           ajResultFile == null ? null : ajResultFile.getAbsolutePath());
              }
            }

        }
        catch (Exception e) {
            throw new DOCExc("Error when writing XML subtree into RESULT file: " 
                                 + (e)
                                 , "RESULT",
                                                                   ajResultFile == null ? null : ajResultFile.getAbsolutePath());
        }    
    }
    
    
    /**
     * Moves every entry whose parent fragment is poParentFrag, compared by identity, to
     * poNewParentFrag. Only the map values are visited; fields held in an ajcolRef list are not
     * walked.
     */
    void convPaFrag(WDFrag poParentFrag, WDFrag poNewParentFrag) throws DOCExc {
        try {
            Iterator ljI = ajWDEColl.values().iterator();
            while (ljI.hasNext()) {
                WDElem ljJ = (WDElem) ljI.next();
                if (ljJ.ajPaFrag == poParentFrag) {
                    ljJ.ajPaFrag = poNewParentFrag;
                }
            } 
        }
        catch (Exception e) {
            throw new DOCExc("convPaFrag error : "  + e, "", null);
        }
    }

    /**
     * Records for each element its position relative to the root of its parent fragment, so
     * initFrag can find the matching node in a clone of that fragment. Fields must have no result
     * element but must have a text node. Repeating units and field groups, other than "_full",
     * must have a result element. Any failure ends the whole pass.
     */
    void calcDOMPos() throws DOCExc {
        try {
            Iterator ljI = ajWDEColl.values().iterator();
            while (ljI.hasNext()) {
                WDElem ljJ = (WDElem) ljI.next();
                if (ljJ.ajResElem==null) {
                    if(ljJ instanceof WDField) {
                        if (((WDField)ljJ).ajTxNode==null) {
                            throw new DOCExc("Programming error - address of TEXT node is null: "
                                                 + ljJ.astWDName
                                                 , "", null);
                        }
                        ((WDField)ljJ).ajTxRPos = DOMPos.getDOMPos(((WDField)ljJ).ajTxNode,
                                                                       ljJ.ajPaFrag.ajFragRoot);
                        // Referring fields get text positions relative to their own parent
                        // fragment root and never an element position.
                        Iterator ljInnI = ((WDField)ljJ).ajcolRef.iterator();
                        while (ljInnI.hasNext()) {
                            WDField ljInnJ = (WDField) ljInnI.next();

                            ljInnJ.ajTxRPos = DOMPos.getDOMPos(ljInnJ.ajTxNode, 
                                                                   ljInnJ.ajPaFrag.ajFragRoot);
                            ljInnJ.ajERPos  = null;
                        } 
                    }
                    else {
                        if (ljJ instanceof WDBmark) {
                            WDBmark pjBM = (WDBmark)ljJ;
                            if ((pjBM.ainBMType == WDBmark.cinBMTrpu
                                     || pjBM.ainBMType == WDBmark.cinBMTfgr)
                                    && (! ljJ.astWDName.equals("_full"))) {
                                throw new DOCExc("Programming error - element-address is null: " + ljJ.astWDName
                                                     , "", null);
                            }
                        }
                    }

                    // An entry without a result element has no element position, so initFrag
                    // leaves its ajCoResElem unchanged.
                    ljJ.ajERPos     = null;

                } else {
                    // A null ajPaFrag or fragment root fails here and is reported as a calcDOMPos
                    // error.
                    ljJ.ajERPos = DOMPos.getDOMPos (ljJ.ajResElem,
                                                        ljJ.ajPaFrag.ajFragRoot);

                    if (ljJ instanceof WDField) {
                        throw new DOCExc("Programming error - WDField.ajResElem should be null (Result.calcDOMPos): " + ljJ.astWDName
                                             , "", null);
                    }
                }
            }
        }
        catch (Exception e) {
            throw new DOCExc("calcDOMPos error when initializating of the RESULT DOM tree: "  + e, "", null);
        }
    }

    /**
     * Adds pjFld to the reset list of the first bookmark, in map order, whose astWDName (not its
     * key) equals the field's astWDNameResetRPU. When no bookmark matches, DOCExc carries
     * pasErrMess and the wanted name.
     */
    void setResetRPU(WDField pjFld, String pasErrMess) throws DOCExc {
        boolean fnd = false;
        Iterator ljI = ajWDEColl.values().iterator();
        while (ljI.hasNext()) {
            WDElem ljJ = (WDElem) ljI.next();
            if ((ljJ instanceof WDBmark) && (ljJ.astWDName.equals(pjFld.astWDNameResetRPU))) {
                ((WDBmark)ljJ).ajResetFields.add(pjFld);
                fnd = true;
                break;
            }
        } 
        if (!fnd) {
            throw new DOCExc(pasErrMess + " -- " + "Name of the RPU=\"" + pjFld.astWDNameResetRPU + "\"", "", null);
        }
    }

    /**
     * Registers every field that has an operation and a reset name with its reset bookmark, then
     * does the same for each field in its ajcolRef. Bookmarks are looked up in the map, so a
     * bookmark added after this pass is not found. Message (1) marks a field from the map and (2)
     * one from a referring list.
     */
    void calcReset() throws DOCExc {
        try {
            Iterator ljI = ajWDEColl.values().iterator();
            Iterator ljJ;
            while (ljI.hasNext()) {
                WDElem ljK = (WDElem) ljI.next();
                if (ljK instanceof WDField) {
                    WDField pjFld = (WDField)ljK;
                    if ((pjFld.ainOpCode != WDField.cinOpNone) && (pjFld.astWDNameResetRPU != null)) {
                        setResetRPU(pjFld, "SAMPLE DOC error (1) - wrong name of a REPORTING UNIT in case of "
                                               + WDField.castOpCode[pjFld.ainOpCode]
                                               + ". Field=" + ljK.astWDName);
                    }

                    ljJ = ((WDField)ljK).ajcolRef.iterator();
                    while (ljJ.hasNext()) {
                        WDField ljL = (WDField) ljJ.next();
                        if ((ljL.ainOpCode != WDField.cinOpNone) && (ljL.astWDNameResetRPU != null)) {
                            setResetRPU(ljL, "SAMPLE DOC error (2) - wrong name of a REPORTING UNIT in case of "
                                                 + WDField.castOpCode[ljL.ainOpCode]
                                                 + ". Field=" + ljL.astWDName);
                        }
                    }
                }
            }
        }
        catch (Exception e) {   
            throw new DOCExc("calcReset error: " + e, "", null);
        }
    }

    // Descends along the last children down to the container of the given level,
    // creating missing paragraph, cell or row elements on the way.
    boolean searchParentDown(Node pjStartNode, int pinLev) {
        ajInsParent = pjStartNode;
        // The namespace bound to prefix "w" at the start node is used for every element created
        // below, so new w:p, w:tc and w:tr elements join that namespace.
        final String EDNS = ajInsParent.lookupNamespaceURI("w");

        // Levels: Run finds a w:p; Para and Table find a w:tc, w:body, wx:sect or wx:sub-section;
        // Cell finds a w:tr; Row finds a w:tbl. On true, ajInsParent is the node found and
        // ajInsChild its last child, possibly null. False means the last-child chain ran out, and
        // any other level returns false at once.
        switch (pinLev) {
          // Example: from a w:tbl whose last w:tr has a w:tc with no w:p, the loop goes w:tbl,
          // w:tr, w:tc, appends a new w:p, enters it and returns true with ajInsChild null.
          case WDFrag.cinMaxLRun: {

              while (ajInsParent != null) {
                  ajInsChild = ajInsParent.getLastChild();
                  if (ajInsParent.getNodeName().equals("w:p")) {
                      return true;
                  }
                  // A node matches when its name occurs within this comma-separated string.
                  if ("w:tc,w:body,wx:sect,wx:sub-section".indexOf(ajInsParent.getNodeName()) != -1) {
                      // Walks back from the last child to the last w:p, skipping text and other
                      // elements, and appends an empty w:p when there is none; the search then
                      // continues inside it.
                      while (ajInsChild != null 
                                 && (ajInsChild.getNodeType() != Node.ELEMENT_NODE
                                         || !ajInsChild.getNodeName().equals("w:p"))) {
                          ajInsChild = ajInsChild.getPreviousSibling();
                      }
                      if (ajInsChild == null) {
                          ajInsChild = ajInsParent.appendChild(ajInsParent.getOwnerDocument().createElementNS(EDNS, "w:p"));
                      }
                  }

                  else if (ajInsParent.getNodeName().equals("w:tr")) {
                      while (ajInsChild != null 
                                 && (ajInsChild.getNodeType() != Node.ELEMENT_NODE
                                         || !ajInsChild.getNodeName().equals("w:tc"))) {
                          ajInsChild = ajInsChild.getPreviousSibling();
                      }
                      if (ajInsChild == null) {
                          ajInsChild = ajInsParent.appendChild(ajInsParent.getOwnerDocument().createElementNS(EDNS, "w:tc"));
                      }
                  }
                  else if (ajInsParent.getNodeName().equals("w:tbl")) {
                      while (ajInsChild != null 
                                 && (ajInsChild.getNodeType() != Node.ELEMENT_NODE
                                         || !ajInsChild.getNodeName().equals("w:tr"))) {
                          ajInsChild = ajInsChild.getPreviousSibling();
                      }
                      if (ajInsChild == null) {
                          ajInsChild = ajInsParent.appendChild(ajInsParent.getOwnerDocument().createElementNS(EDNS, "w:tr"));
                      }
                  }
                  // Any other node, such as a run, is entered through its last child; a null child
                  // ends the loop with false.
                  ajInsParent = ajInsChild;

              }
              break;
          }

          // Stops at the first container; rows and tables passed on the way get a w:tc or w:tr
          // appended when they have none.
          case WDFrag.cinMaxLPara: {
              while (ajInsParent != null) {
                  ajInsChild = ajInsParent.getLastChild();


                  if ("w:tc,w:body,wx:sect,wx:sub-section".indexOf(ajInsParent.getNodeName()) != -1) {
                      return true;
                  }


                  else if (ajInsParent.getNodeName().equals("w:tr")) {
                      while (ajInsChild != null 
                                 && (ajInsChild.getNodeType() != Node.ELEMENT_NODE
                                         || !ajInsChild.getNodeName().equals("w:tc"))) {
                          ajInsChild = ajInsChild.getPreviousSibling();
                      }

                      if (ajInsChild == null) {
                          ajInsChild = ajInsParent.appendChild(ajInsParent.getOwnerDocument().createElementNS(EDNS, "w:tc"));
                      }
                  }

                  else if (ajInsParent.getNodeName().equals("w:tbl")) {
                      while (ajInsChild != null 
                                 && (ajInsChild.getNodeType() != Node.ELEMENT_NODE
                                         || !ajInsChild.getNodeName().equals("w:tr"))) {
                          ajInsChild = ajInsChild.getPreviousSibling();
                      }

                      if (ajInsChild == null) {
                          ajInsChild = ajInsParent.appendChild(ajInsParent.getOwnerDocument().createElementNS(EDNS, "w:tr"));
                      }
                  }
                  ajInsParent = ajInsChild;
              }
              break;
          }
          // Stops at w:tr; a table with no row gets one appended on the way.
          case WDFrag.cinMaxLCell: {
              while (ajInsParent != null) {
                  ajInsChild = ajInsParent.getLastChild();
                  if (ajInsParent.getNodeName().equals("w:tr")) {
                      return true;
                  }
                  else if (ajInsParent.getNodeName().equals("w:tbl")) {
                      while (ajInsChild != null 
                                 && (ajInsChild.getNodeType() != Node.ELEMENT_NODE
                                         || !ajInsChild.getNodeName().equals("w:tr"))) {
                          ajInsChild = ajInsChild.getPreviousSibling();
                      }

                      if (ajInsChild == null) {
                          ajInsChild = ajInsParent.appendChild(ajInsParent.getOwnerDocument().createElementNS(EDNS, "w:tr"));
                      }
                  }
                  ajInsParent = ajInsChild;
              }
              break;
          }
          // The Row and Table levels never create elements; they only follow last children.
          case WDFrag.cinMaxLRow: {
              while (ajInsParent != null) {
                  ajInsChild = ajInsParent.getLastChild();
                  if (ajInsParent.getNodeName().equals("w:tbl")) {
                      return true;
                  }
                  ajInsParent = ajInsChild;
              }

              break;
          }
          case WDFrag.cinMaxLTable: {
              while (ajInsParent != null) {
                  ajInsChild = ajInsParent.getLastChild();
                  if ("w:body,wx:sect,wx:sub-section,w:tc".indexOf(ajInsParent.getNodeName()) != -1) {
                      return true;
                  }

                  ajInsParent = ajInsChild;
              }
              break;
          }
        }
        return false;
    }

    /**
     * Climbs from pjStartNode to the nearest ancestor that fits the level. On true, ajInsParent is
     * that ancestor and ajInsChild its child on the path, so inserting before ajInsChild puts
     * content just ahead of the branch holding the start node. The start node itself is never
     * tested, and a null start or unknown level gives false.
     */
    boolean searchParentUp(Node pjStartNode, int pinLev) {
        if (pjStartNode == null) {
            return false;
        }

        ajInsChild = pjStartNode;
        ajInsParent = ajInsChild.getParentNode();

        switch (pinLev) {
          case WDFrag.cinMaxLRun: {
              while (ajInsParent != null) {
                  if (ajInsParent.getNodeName().equals("w:p")) {
                      return true;
                  }
                  else {
                      ajInsChild = ajInsParent;
                      ajInsParent = ajInsChild.getParentNode();
                  }
              }

              return false;

          }

          // Example: from a w:r in a w:p in a w:body, this level returns the w:body, with
          // ajInsChild the w:p.
          case WDFrag.cinMaxLPara: {
              while (ajInsParent != null) {
                  if ("w:tc,w:body,wx:sect,wx:sub-section".indexOf(ajInsParent.getNodeName()) != -1) {
                      return true;
                  }
                  else {
                      ajInsChild = ajInsParent;
                      ajInsParent = ajInsChild.getParentNode();
                  }
              }

              return false;

          }
          case WDFrag.cinMaxLCell: {
              while (ajInsParent != null) {
                  if (ajInsParent.getNodeName().equals("w:tr")) {
                      return true;
                  }
                  else {
                      ajInsChild = ajInsParent;
                      ajInsParent = ajInsChild.getParentNode();
                  }
              }
              return false;

          }
          case WDFrag.cinMaxLRow: {
              while (ajInsParent != null) {
                  if (ajInsParent.getNodeName().equals("w:tbl")) {
                      return true;
                  }
                  else {
                      ajInsChild = ajInsParent;
                      ajInsParent = ajInsChild.getParentNode();
                  }
              }
              return false;

          }
          case WDFrag.cinMaxLTable: {
              while (ajInsParent != null) {
                  if ("w:body,wx:sect,wx:sub-section,w:tc".indexOf(ajInsParent.getNodeName()) != -1) {
                      return true;
                  }
                  else {
                      ajInsChild = ajInsParent;
                      ajInsParent = ajInsChild.getParentNode();
                  }
              }
              return false;

          }
        }

        return false;
    }

    /**
     * Places the current copies of a repeating bookmark's fragments into the result tree just
     * before its anchor ajCoResElem, with a separator ahead of every copy but the first. The
     * copies from copyWDFrags are inserted as fragments, which moves their children, so each copy
     * set is inserted once.
     */
    void insertCopiedFrags(WDBmark pjBmark) throws DOCExc {
        boolean lboModifTree;
        int lj;
        Node pjParentRootElem;

        try {
            if (pjBmark.ajCoResElem==null) {
                throw new DOCExc("Programming error in insertCopiedFrags - pjBmark.ajCoResElem is null. " + pjBmark, "", null);
            }
            pjParentRootElem = pjBmark.ajCoResElem.getParentNode();

            if (pjParentRootElem==null) {
                throw new DOCExc("Structure error in insertCopiedFrags - Parent of CopiedResElem is null." + pjBmark, "", null);
            }

            // separators are inserted before every copy except the first
            if (pjBmark.ainCopyCou++ != 0) {
                if (pjBmark.ajBMSep!=null) {
                    for (lj=0; lj < WDFrag.cinMaxLFull; lj++) {
                        if (pjBmark.ajBMSep.aajWDFrags[lj]!=null) {
                            // Below the bookmark's start level the separator goes at the end of
                            // the matching container, found by searching down from the node just
                            // before the anchor, where the previous copy ended; otherwise it goes
                            // ahead of the branch holding the anchor.
                            if (pjBmark.ainStartLevel > lj) {
                                lboModifTree = searchParentDown(
                                                                pjBmark.ajCoResElem.getPreviousSibling(),
                                                                lj);
                                if ((lboModifTree) && (ajInsChild != null)) {
                                    // ajInsChild is the last child of ajInsParent here, so its
                                    // next sibling is null and insertBefore appends the separator
                                    // at the end of that container.
                                    ajInsChild = ajInsChild.getNextSibling();
                                }
                            } else {
                                lboModifTree = searchParentUp(pjBmark.ajCoResElem, lj);
                            }
                            if (lboModifTree) {
                                // The separator template is imported deep into ajDOM, so the
                                // template keeps its nodes for the next copy; inserting the
                                // imported fragment adds its children.
                                if (pjBmark.ajBMSep.aajWDFrags[lj].ajFragRoot.hasChildNodes()) {
                                    ajInsParent.insertBefore(
                                                                   ajDOM.importNode(pjBmark.ajBMSep.aajWDFrags[lj].ajFragRoot, true),
                                                                   ajInsChild
                                                                   );
                                }
                            }
                        }
                    }
                }
            }

            // Copies go in level order before the anchor, so successive calls stack their copies
            // ahead of it in call order.
            for (lj=0; lj < WDFrag.cinMaxLArraySize; lj++) {
                if (pjBmark.aajCoWDFrags[lj] != null) {
                    pjParentRootElem.insertBefore(
                                                  pjBmark.aajCoWDFrags[lj].ajFragRoot,
                                                  pjBmark.ajCoResElem);
                }
            }
        }
        catch (DOCExc rdcE) {
            throw new DOCExc("Error during insertCopiedFrags: " + rdcE.getMessage(), "", null);
        }
        catch (Exception e) {
            throw new DOCExc("Error during insertCopiedFrags: " + e, "", null);
        }





    }

    /**
     * Resolves the positions stored by calcDOMPos inside the clone pjDocF, so the Co* references
     * point into the copy instead of the template. Only entries whose parent fragment is
     * pjTemplFrag are touched. Referring fields are matched on their own parent fragment, not their
     * owner's. Filled flags and copy counters restart for the copy.
     */
    void initFrag(DocumentFragment pjDocF, WDFrag pjTemplFrag) throws DOCExc {
        try {
            Iterator ljI = ajWDEColl.values().iterator();
            while (ljI.hasNext()) {
                WDElem ljJ = (WDElem) ljI.next();

                if (ljJ.ajPaFrag == pjTemplFrag) {
                    if (ljJ.ajERPos != null) {
                        ljJ.ajCoResElem  = ljJ.ajERPos.searchNode(pjDocF);
                    }
                    // Fields get their text node in the copy and count as unfilled. A bookmark's
                    // copy count restarts at 0, so in insertCopiedFrags its first copy inside this
                    // clone gets no separator.
                    if (ljJ instanceof WDField) {
                        ((WDField)ljJ).ajCoTxNode = ((WDField)ljJ).ajTxRPos.searchNode(pjDocF);
                        ((WDField)ljJ).aboFilled = false;
                    } else if (ljJ instanceof WDBmark) {
                        ((WDBmark)ljJ).ainCopyCou = 0;
                    }
                }

                // Referring fields are matched for every field in the map, even when their owner
                // belongs to another fragment.
                if (ljJ instanceof WDField) {
                    Iterator ljKK = ((WDField)ljJ).ajcolRef.iterator();
                    while (ljKK.hasNext()) {
                        WDField ljKKj = (WDField) ljKK.next();
                        if (ljKKj.ajPaFrag == pjTemplFrag) {
                            if (ljKKj.ajERPos != null) {
                                ljKKj.ajCoResElem  = ljKKj.ajERPos.searchNode(pjDocF);
                            }
                            if (ljKKj.ajTxRPos == null) {
                                throw new DOCExc("Address of the text node is NOT-AVAILABLE in a multiple referring field (ajTxRPos==null). ljMRef.astWDName="
                                                     + ljKKj.astWDName, "", null);
                            }
                            ljKKj.ajCoTxNode = ljKKj.ajTxRPos.searchNode(pjDocF);
                            ljKKj.aboFilled = false;
                        }
                    }
                }
            }
        }
        catch (DOCExc rdcE) {
            throw new DOCExc("Error during initFrag: " + rdcE.getMessage(), "", null);
        }
        catch (Exception e) {
            throw new DOCExc("Error during initFrag: " + e, "", null);
        }
    }

    /**
     * Makes a fresh deep clone of every filled fragment slot of pjBMsrc into aajCoWDFrags, keeping
     * index and owner, and empties copy slots whose template is null. initFrag then points the Co*
     * references of that template's elements at the clone. The bookmark's reset fields have
     * counters and sums cleared and aboReset set once per filled slot, which leaves the same
     * values each time.
     */
    void copyWDFrags(WDBmark pjBMsrc) throws DOCExc {
        try {
            for (int j = 0; j < WDFrag.cinMaxLArraySize; j++) {
                if (pjBMsrc.aajWDFrags[j]==null) {
                    pjBMsrc.aajCoWDFrags[j] = null;
                }
                else {
                    pjBMsrc.aajCoWDFrags[j] = new WDFrag(
                                                                    pjBMsrc.aajWDFrags[j].ainFragIx,
                                                                    pjBMsrc.aajWDFrags[j].ajOwner);
                    // The template itself stays untouched and can be cloned again for the next
                    // repetition.
                    pjBMsrc.aajCoWDFrags[j].ajFragRoot = (DocumentFragment)pjBMsrc.aajWDFrags[j].ajFragRoot.cloneNode(true);
                    initFrag(pjBMsrc.aajCoWDFrags[j].ajFragRoot, pjBMsrc.aajWDFrags[j]);
                       
                    Iterator ljI = pjBMsrc.ajResetFields.iterator();
                    while (ljI.hasNext()) {
                        WDField ljFld = (WDField) ljI.next();
                        ljFld.ainCounter = 0;
                        ljFld.adeSum = 0.0;
                        ljFld.asbSum.setLength(0);
                        ljFld.aboReset = true;
                    }
                }
            }
        }
        catch (DOCExc rdcE) {
            throw new DOCExc("Error during copyWDFrags: " + rdcE.getMessage(), "", null);
        }
        catch (Exception e) {
            throw new DOCExc("Error during copyWDFrags: " + e, "", null);
        }
    }


    /**
     * Prints the registry as trace lines at piLevel, with pasInd before each entry and an optional
     * first line pasA.
     */
    void traceFieldCollection(String pasA, int piLevel, String pasInd) throws DOCExc {
        // Returns at once when Params.ainPrint masked with 0x1c is below piLevel; ainPrint 0x0C
        // masks to 12, so level 16 prints nothing and level 8 prints.
        if ((Params.ainPrint & 0x1c) < piLevel) {
            return;
        }
        if (!pasA.equals("")) {
            Params.traceLnOut(pasA, piLevel);
        }

        Params.traceLnOut("############ Contents of WORD-ELEM Collection -- Result.traceFieldCollection ###########", piLevel);

        Iterator ljI = getIterator();

        while (ljI.hasNext()) {
            WDElem ljJ = (WDElem) ljI.next();
            // Field types are cast to WDField and bookmark starts to WDBmark; other types are
            // skipped.
            switch (ljJ.ainType) {
              case WDElem.cinETFldSimple:
              case WDElem.cinETFldComplex:
              case WDElem.cinETHyperLink:
                  WDField ljK = (WDField) ljJ;
                  // Fields show their names and stored positions, and on the next lines their
                  // template and copy nodes, parent fragment and format.
                  Params.traceLnOut(pasInd + "### astWDName=\"" +  
                                                         ljK.astWDName + "\""
                                                         + " astKey=\"" + ljK.astKey + "\""
                                                         + " ajERPos=" + ljK.ajERPos + " ajTxRPos=" + ljK.ajTxRPos
                                                         , piLevel);

                  Params.traceLnOut(
                                                         new StringBuilder().append(pasInd)
                                                         .append("    Elem: ").append(Params.strProps(ljK.ajResElem))
                                                         .append(" TxNode: ").append(Params.strProps(ljK.ajTxNode))
                                                         .append(" CoTxNode: ").append(Params.strProps(ljK.ajCoTxNode))
                                                         .append(" ajPaFrag: [[")
                                                         .append(ljK.ajPaFrag == null ? "null" : ljK.ajPaFrag.toString())
                                                         .append("]]")
                                                         .append(" ajCoResElem: ").append(Params.strProps(ljK.ajCoResElem))
                                                         .toString()
                                                         , piLevel);
                  Params.traceLnOut(pasInd + "    Format: " + ((ljK.ajFldFormat==null) ? "null" : ljK.ajFldFormat.toString())
                                                         , piLevel);
                  break;

              case WDElem.cinETBMStart:
                  WDBmark ljL = (WDBmark)ljJ;
                  Params.traceLnOut(pasInd + ">>> " + "\"" + ljL.astWDName + "\"" + " ID=" + ljL.ainID + " "
                                                         + ljL.ajERPos
                                                         + " Sep BM: " + ((ljL.ajBMSep==null) ? "null" : ("\"" + ljL.ajBMSep.astWDName + "\""))
                                                         , piLevel);

                  // Bookmark details come from WDBmark.traceDetails, four spaces deeper.
                  ljL.traceDetails(pasInd + "    ", piLevel);
                  break;

              default: {
                  break;
              }
            }
        }
    }

    /**
     * Same trace with no indent.
     */
    void traceFieldCollection(String pasA, int piLevel) throws DOCExc {
        traceFieldCollection(pasA, piLevel, "");
    }

    /**
     * Same trace with no extra first line and no indent.
     */
    void traceFieldCollection(int piLevel) throws DOCExc {
        traceFieldCollection("", piLevel, "");
    }
    
    /**
     * Writes the prepared sample file: a header, then a SAMPREP element holding an optional
     * CHECKSUM, the sample's PROLOG and EPILOGUE nodes, and one element per registry entry in map
     * order. Fields carry their attributes and format; bookmark starts carry names, positions,
     * levels, reset-field keys and their template fragments. Nothing here flushes the writer, so
     * close() must follow.
     */
    void writeOutPrep(Document p, String pasSampFileName, String pasNSdecl) throws DOCExc {
        try {
            ajWriter.write("<?xml version=\"1.0\" encoding=\"" + astEncoding + "\"");
            if (!"".equals(astStandalone))
                ajWriter.write(" standalone=\"" + astStandalone + "\"?>");
            else
                ajWriter.write("?>");
            ajWriter.newLine();
            ajWriter.write("<!-- " + Params.getTimeStamp(0L) + 
                               " - START OF PREPARED SAMPLE FILE - Made by selmeto.DOCmerge.java " + DOCmerge.castVer + " -->");
            ajWriter.newLine();
            ajWriter.write("<!-- ORIGINAL SAMPLE FILE = " + Params.asSample + " -->");
            ajWriter.newLine();
            ajWriter.write("<SAMPREP>");
            // No break is pending, so the first PROLOG node follows the tags directly.
            aboNeedNewLine = false; 
            int i;

            // Only op mode 4 adds a checksum, computed by Params.createCheckSum from
            // Params.asSample.
            if (Params.ainOpMode == 4) {
                ajWriter.write("<CHECKSUM value=\"" 
                                   + Params.createCheckSum(Params.asSample)
                                   + "\"/>");
            }

            Element SampleDth = null;
            int inSiroLen, j;
            boolean lboEpilogue = false;

            SampleDth = p.getDocumentElement();
            NodeList Siroty = p.getChildNodes();
            inSiroLen = Siroty.getLength();

            ajWriter.write("<PROLOG>");
            // Top-level nodes before the document element go into PROLOG and those after it into
            // EPILOGUE, each written with position comments off.
            if (p.hasChildNodes()) {
                for (i = 0; i < inSiroLen; i++) {
                    if (Siroty.item(i) == SampleDth) {
                        lboEpilogue = true;
                    } else if (!lboEpilogue) {
                        boolean aboWDP0 = Params.aboWDP;
                        Params.aboWDP = false;
                        _writeSubTree(Siroty.item(i),
                                          "",
                                          Params.aboResultIndented, null, true);
                        Params.aboWDP = aboWDP0;
                    }
                }
            }
            ajWriter.write("</PROLOG>");

            ajWriter.write("<EPILOGUE>");
            if (p.hasChildNodes()) {
                // Reset so the second pass skips everything up to and including the document
                // element.
                lboEpilogue = false;

                for (i = 0; i < inSiroLen; i++) {
                    if (Siroty.item(i) == SampleDth) {
                        lboEpilogue = true;
                    } else if (lboEpilogue) {
                        boolean aboWDP0 = Params.aboWDP;
                        Params.aboWDP = false;
                        _writeSubTree(Siroty.item(i),
                                          "",
                                          Params.aboResultIndented, null, true);
                        Params.aboWDP = aboWDP0;
                    }
                }
            }
            ajWriter.write("</EPILOGUE>");

                
            Iterator ljIi = getIterator();
            while (ljIi.hasNext()) {
                WDElem ljJj = (WDElem) ljIi.next();
                // Entry types other than fields, hyperlinks and bookmark starts write nothing.
                switch (ljJj.ainType) {
                  case WDElem.cinETFldSimple:
                  case WDElem.cinETFldComplex:
                  case WDElem.cinETHyperLink:
                      WDField ljK = (WDField) ljJj;
                      ajWriter.write("<" + ljK.getEPrepName()
                                         + ljK.toXMLattrs()
												 + FldFormat.toXMLattrs(ljK.ajFldFormat)
                                         + ">");
                      // Each referring field becomes an empty element nested inside its owner's
                      // element.
                      if (ljK.ajcolRef != null) {
                          Iterator ljKK = ljK.ajcolRef.iterator();
                          while (ljKK.hasNext()) {
                            
                              WDField ljL = (WDField) ljKK.next();
                              ajWriter.write("<" + ljL.getEPrepMRefName()
                                                 + ljL.toXMLattrs()
                                                 + FldFormat.toXMLattrs(ljL.ajFldFormat)
                                                 + "/>");
                          }
                      }

                      ajWriter.write("</" + ljK.getEPrepName() + ">");
                      break;

                  case WDElem.cinETBMStart:
                      WDBmark ljM = (WDBmark)ljJj;
                      // ep is the element position from calcDOMPos, or "null"; PFBM and PFIX give
                      // the parent fragment's bookmark key and index.
                      ajWriter.write("<" + ljM.getEPrepName() 
                                         + " na=" + "\"" + ljM.astWDName + "\""
                                         + " ky=" + "\"" + ljM.astKey + "\""
                                         + " XI="  + "\"" + ljM.astXPID + "\""
                                         + " ep=" + "\"" + (ljM.ajERPos==null?"null":ljM.ajERPos.toString()) + "\""
                                         + " id=" + "\"" + ljM.ainID + "\""
                                         + " ty=" + "\"" + ljM.getBMTName() + "\""
                                         + " PFBM=" + "\"" + (ljM.ajPaFrag==null?"null":ljM.ajPaFrag.astBMKey) + "\""
                                         + " PFIX=" + "\"" + (ljM.ajPaFrag==null?"null":ljM.ajPaFrag.ainFragIx) + "\""
                                         + " sl=" + "\"" + ljM.ainStartLevel + "\""
                                         + " ml=" + "\"" + ljM.ainMaxLevel + "\""
                                         + " el=" + "\"" + ljM.ainEndLevel + "\""
                                         + " sal=" + "\"" + ljM.ainStartAbsLevel + "\""
                                         + " eal=" + "\"" + ljM.ainEndAbsLevel + "\""
                                         + ">");
                      // Each reset field is listed by its key only.
                      for (WDField ljN : ljM.ajResetFields) {
                              
                          ajWriter.write("<" + WDField.castTypeName[WDField.cinETFldResetList] 
                                             + " ky=" + "\"" + ljN.astKey + "\""
                                             + "/>");
                      }

                      for (j = 0; j < WDFrag.cinMaxLArraySize; j++) {
                              
                          if (ljM.aajWDFrags[j] != null) {
                              // Every bookmark but "_full" gets the pasNSdecl text added inside
                              // its level tag.
                              ajWriter.write("<" 
                                                 + WDFrag.getLevelName(j) 
                                                 + (ljM.astWDName.equals("_full") ? "" : pasNSdecl)
                                                 + ">");
                              Params.aboWDP = false;

                              // Fragments are written without indenting, so no line breaks are
                              // added, and Params.aboWDP is off so no position comments enter
                              // them.
                              _writeSubTree(ljM.aajWDFrags[j].ajFragRoot, "", false, null, false);
                              ajWriter.write("</" + WDFrag.getLevelName(j) + ">");
                          }
                      }

                      ajWriter.write("</" + ljM.getEPrepName() + ">");

                      break;

                  default: {
                      break;
                  }
                }
            }
            // The end comment closes the file content without a trailing line break.
            ajWriter.write("</SAMPREP>");
            ajWriter.write("<!-- " + Params.getTimeStamp(0L) + 
                               " - END OF PREPARED SAMPLE FILE - Made by selmeto.DOCmerge.java " +
                               DOCmerge.castVer + " -->");
        }
        catch (Exception e) {
            throw new DOCExc("Error when writing into the PREPARED SAMPLE file: " + (e), "PREP",
                                 ajResultFile == null ? null : ajResultFile.getAbsolutePath());
        }    
    }

}
