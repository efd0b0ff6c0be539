package selmeto;

import java.util.ArrayList;

import org.w3c.dom.Node;

class WDField extends WDElem
{

  //=================== DOM navigation & transfer =====================================
  DOMPos ajTxRPos;
  Node ajTxNode;
  Node ajCoTxNode;
  FldFormat ajFldFormat;
  //=================== Referenced fields inside a field instruction =====================================
  ArrayList<WDField> ajcolRef = new ArrayList<WDField>(); 
  
  
  //-------------------------------Op Codes ----------------------------------
 static final String castOpCode[] = {"none", "opfirst", "oplast", "opmin", "opmax", "opsum", "opavg", "opcou"};
 static final char cchAtPrefix = '@';  // backreferenced field
 static final int cinOpNone    = 0;
 static final int cinOpFirst   = 1;
 static final int cinOpLast    = 2;
 static final int cinOpMin     = 3;
 static final int cinOpMax     = 4;
 static final int cinOpSum     = 5;
 static final int cinOpAvg     = 6;
 static final int cinOpCou     = 7;
 int ainOpCode = cinOpNone; 
 String astWDNameResetRPU; // name of the field that resets the aggregates
 boolean aboFilled; // set when taken by filling process
 boolean aboReset = true;    // set when the aggregating resets, and before the first value
 int ainCounter;
 double adeLim;
 String astLim; 
 double adeSum;
 StringBuilder asbSum = new StringBuilder(256);
 
//-------------------------------IF Codes ----------------------------------
 static final String castIfCode[] = {"none", "if=", "if(case)=", "if<", "if>", "if<=", "if>=", "ifvoid"};
 static final int cinIfNone    = 0;
 static final int cinIfEQ      = 1;
 static final int cinIfEQCase  = 2;
 static final int cinIfLT      = 3;
 static final int cinIfGT      = 4;
 static final int cinIfLE      = 5;
 static final int cinIfGE      = 6;
 static final int cinIfVoid    = 7;
 int ainIfCode = cinIfNone; 
 String astIfValue;
 
 //-------------------------------Res Codes ----------------------------------
 static final String castResCode[] = {"none", "fix=", "field=", "doc=", "pic="};
 static final int cinResNone   = 0;
 static final int cinResFix    = 1;
 static final int cinResField  = 2;
 static final int cinResDoc    = 3;
 static final int cinResPic    = 4;
 int ainThenCode;
 int ainElseCode;
 String astThenValue;
 String astElseValue;
 
    /**
   * Generates the XML descriptor image of a WDField
   */
  String toXMLattrs()
  {
    StringBuilder lsb = new StringBuilder();
  
    // StringBuilder writes a null String field, such as astIfValue or astWDNameResetRPU, as the
    // text "null". This matches the explicit "null" written for absent positions and fragments.
    lsb
    .append(" na=\"")  .append(astWDName) .append("\"")
    .append(" ky=\"")  .append(astKey)    .append("\"")
    .append(" ep=\"")  .append(ajERPos == null ? "null" : ajERPos.toString())  .append("\"") // ERPos
    .append(" tp=\"")  .append(ajTxRPos == null ? "null" : ajTxRPos.toString())  .append("\"") // TxPos
    .append(" PFBM=\"") .append(ajPaFrag == null ? "null" : ajPaFrag.astBMKey).append("\"")
    .append(" PFIX=\"") .append(ajPaFrag == null ? "null" : ajPaFrag.ainFragIx).append("\"")
    .append(" oc=\"")  .append(ainOpCode)  .append("\"")
    .append(" rrpn=\"") .append(astWDNameResetRPU).append("\"")
    .append(" ic=\"")  .append(ainIfCode)  .append("\"")
    .append(" iv=\"")  .append(attr(astIfValue)) .append("\"")
    .append(" itc=\"").append(ainThenCode) .append("\"")
    .append(" itv=\"") .append(attr(astThenValue)).append("\"")
    .append(" iec=\"") .append(ainElseCode).append("\"")
    .append(" iev=\"") .append(attr(astElseValue)).append("\"")
    ;

    return lsb.toString();
  }

  // The if, then and else values come from the document, so &, < and " are written as entities.
  private static String attr(String pst)
  {
    return String.valueOf(pst).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

}
