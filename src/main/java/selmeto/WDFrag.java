package selmeto;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * <p>Bounding nodes: w:r / w:p / w:tc / w:tr / w:tbl / w:body / w:wordDocument</p>
 */

class WDFrag
{


  //=============================================================================================================
  // Defines the Type of fragments that was recognized from the WORD markers (<w:r> pair etc.)
  //=============================================================================================================
  static final int cinMaxLNONE = -1;    // no level
  /**
   * These levels double as indexes into castMaxLNames and run from 0 to 6, so cinMaxLArraySize (7)
   * equals the name count.
   */
  static final int cinMaxLRun  = 0;    // <w:r> ... </w:r>
  static final int cinMaxLPara = 1;    // <w:p> ... </w:p>
  static final int cinMaxLCell = 2;    // <w:tc> ... </w:tc>
  static final int cinMaxLRow  = 3;    //  <w:tr> ... </w:tr>
  static final int cinMaxLTable = 4;    // <w:tbl> ... </w:tbl>
  static final int cinMaxLFull  = 5;  // <w:wordDocument> ... </w:wordDocument>
  static final int cinMaxLEndRun = 6; // </w:r>
  static final int cinMaxLArraySize = 7;  
  private static final String[] castMaxLNames  = {"Run", "Para", "Cell", "Row", "Table", "Full", "EndRun"};
  /**
   * Any index other than -1 outside 0..6 yields the placeholder text instead of throwing.
   */
  static String getLevelName(int inIx) {return inIx == cinMaxLNONE ? "NONE     " : (inIx >= cinMaxLRun && inIx < castMaxLNames.length) ? castMaxLNames[inIx] : "??? unknown Level";}
  static int convLevelName(String pstName) // converts a string to int level  "Para" => cinMaxLPara, "Row" => cinMaxLRow
  {
    // Returns -1 (cinMaxLNONE) when nothing matches, including for null, since equals(null) is
    // false.
    for (int inIx= 0; inIx < cinMaxLArraySize; inIx++)
    {
      if (castMaxLNames[inIx].equals(pstName)) return inIx;
    }
    return cinMaxLNONE;
  }
  
 
  
  private static final String cstMaxLWordElemNames = "w:r,w:p,w:tc,w:tr,w:tbl,w:body,w:wordDocument";
  /**
   * Starts at the parent, never the node itself, and returns null when no bounding ancestor
   * exists. A name counts only as a whole entry of the list, so w:t is not taken for w:tc.
   */
  static Node getRelevantParent(Node pjNodeParam)
  {
    Node ljNode = pjNodeParam;
    while (ljNode != null)
    {
      ljNode = ljNode.getParentNode();
      if (ljNode == null) break;
      if (("," + cstMaxLWordElemNames + ",").indexOf("," + ljNode.getNodeName() + ",") != -1) break;
    }
    return ljNode;
  }


  /**
   * retrieves the aggregating level of a bookmark or other WORD field
   * @param pjNodeParam Bookmark node or other WORD field (markup XML element) 
   */
  static int getBMLevel(Node pjNodeParam)
  {
    if (pjNodeParam == null) return cinMaxLNONE;
    Node ljNode = pjNodeParam.getParentNode();
    while (ljNode != null)
    {
      // position of the parent's name inside cstMaxLWordElemNames
      int linIx = cstMaxLWordElemNames.indexOf(ljNode.getNodeName());
      // The case labels are character offsets in cstMaxLWordElemNames. For example, "w:tc" starts
      // at 8 after "w:r,w:p,". Editing the list shifts every label.
      switch (linIx)
      {
      // A node inside a run has no aggregating level of its own.
      case 0: /* w:r   */ 
      {
        return cinMaxLNONE;  
      }
      // The result is one level below the parent: a bookmark directly in w:p aggregates runs, one
      // in w:tr aggregates cells.
      case 4: /* w:p   */ return cinMaxLRun; 
      case 8: /* w:tc  */ return cinMaxLPara;
      case 13: /* w:tr  */ return cinMaxLCell;
      case 18: /* w:tbl */ return cinMaxLRow;
      case 24: /* w:body */ return cinMaxLPara; // a field inside a body is for insertions of the Para class
      case 31: /* wordDocument */  return cinMaxLPara; // a field inside a wordDocument is also for insertions of the Para class
      // Unlisted names give -1 or a non-label offset, so the walk moves up. Reaching the root
      // gives cinMaxLNONE.
      default:
        ljNode = ljNode.getParentNode();
        continue;
      }
    }
    return cinMaxLNONE;
  }


  /**
   * retrieves a int code representing the aggregating level of an XML node of a WORD field  
   * @param pjNodeParam XML node representing the WORD field
   */
  static int getLevelCode(Node pjNodeParam)
  {
    if (pjNodeParam == null)
    {
      return cinMaxLNONE;    
    }
    String lstName = pjNodeParam.getNodeName();
    if (lstName.equals("w:r"))
    {
      return cinMaxLRun;
    }
    if (lstName.equals("w:p"))
    {
      return cinMaxLPara;
    }
    if (lstName.equals("w:tc"))
    {
      return cinMaxLCell;
    }
    if (lstName.equals("w:tr"))
    {
      return cinMaxLRow;
    }
    if (lstName.equals("w:tbl"))
    {
      return cinMaxLTable;
    }
    if (lstName.equals("w:wordDocument"))
    {
      return cinMaxLFull;
    }
    // w:body and unlisted names have no level here.
    return cinMaxLNONE;

  }



  int ainFragIx = cinMaxLNONE;  // fragment type

  WDBmark ajOwner; // owning bookmark
  String astBMKey;
  DocumentFragment ajFragRoot; // fragment
  //------------------------- Ctor ---------------------------------

  public WDFrag(
    int pinFragIx,
    WDBmark pjOwner,
    Document pjDOM) throws DOCExc
    {
    ainFragIx = pinFragIx;
    // Only cinMaxLNONE is rejected here.
    if (ainFragIx == cinMaxLNONE)
    {
      throw new DOCExc("Programming error - Undefined type of WORD doc fragment: " + ainFragIx, "", null);
    }
    ajOwner = pjOwner;
    if (ajOwner == null)
    {
      throw new DOCExc("Programming error - Missing registry reference (pjOwner).", "", null);
    }
    // The key is read after the null check, so a missing owner raises DOCExc rather than
    // NullPointerException.
    astBMKey = ajOwner.astKey;
    if (pjDOM == null)
    {
      throw new DOCExc("Programming error - Missing DOM reference (pjDOM).", "", null);
    }
    ajFragRoot = pjDOM.createDocumentFragment();
  }
  
  /**
   * This form creates no fragment, so ajFragRoot stays null.
   */
  public WDFrag(
      int pinFragIx,
      WDBmark pjOwner) throws DOCExc
      {
      ainFragIx = pinFragIx;
      if (ainFragIx == cinMaxLNONE)
      {
        throw new DOCExc("Programming error - Undefined type of WORD doc fragment: " + ainFragIx, "", null);
      }
      ajOwner = pjOwner;
      if (ajOwner == null)
      {
        throw new DOCExc("Programming error - Missing registry reference (pjOwner).", "", null);
      }
      astBMKey = ajOwner.astKey;
      }
  
/**
 * Leaves ainFragIx at cinMaxLNONE and ajOwner null; toString handles the null owner.
 */
public WDFrag() throws DOCExc { }
//------------------------- ToString ---------------------------------
  public String toString()
  {
    String lstReturn =
        "Type=" + getLevelName(ainFragIx)
        + " Frag=" + Params.strProps(ajFragRoot)
        + " Owner=" + (ajOwner == null ? "null" : "\"" + ajOwner.astWDName + "\"")
        ;
    return lstReturn;
  }
}
