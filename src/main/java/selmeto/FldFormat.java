/*
 * Holds one field's output-format settings and turns raw field text into display text for
 * decimals, integers, dates, times and yes/no values. setFormat parses an option of the form
 * ft<type>=<control> and passes the control part to one of the per-type parsers, which fill this
 * object's flags, widths, masks and void names. formatValue reads those settings to rewrite a
 * StringBuilder in place. Per-language separators, masks, month names and fallback void texts live
 * in one default FldFormat per entry of Params.castLang; the static initializer builds these
 * through setLangDefault. Before each run, formatValue copies the chosen language's values into
 * this object through setRegional, and toString and toXMLattrs dump every setting for tracing.
 */
package selmeto;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FldFormat{

  /**
   * Format kinds for ainFFType. The control words "raw" and "fv" select the first two, and both
   * make formatValue return the text untouched; only cinFFcode formats.
   */
  static final int cinFFNONE = 0 , cinFFraw = 1 , cinFFfv = 2 , cinFFcode = 3;

  static final int cinFFLNONE = 0;

  /**
   * One of the cinFF constants, 0 (cinFFNONE) on a new object; formatValue acts only on cinFFcode.
   */
  int ainFFType;
  /**
   * Base type code cut from between "ft" and "=", such as dec, int, dat, tim or bool. It stays "!"
   * until setFormat runs, and formatValue echoes input for that value like any unknown type.
   */
  String astFDType = "!";

  /**
   * Stored by the int constructor and reported by toString and toXMLattrs; formatValue takes its
   * language index as a parameter instead.
   */
  int ainLang = 0;

  /**
   * Output width from the T code, used only while aboSetTotal is true.
   */
  int   ainNumTotal;
  /**
   * aboVoidIfNull is the V option, which gives blank output for empty or zero values and is also
   * set by the TIM parser. aboSetTotal marks that T was given, and the two grouping flags come
   * from G for dec and int formats.
   */
  boolean  aboVoidIfNull = false, aboSetTotal = false , aboDECNeedGrouping
   , aboINTNeedGrouping;

  /**
   * Separator characters, '!' until setRegional copies them from the language default.
   */
  char  achGrouping = '!' , achDecimal = '!';
  boolean  aboNeedRounding = false , aboNegParsis = false , aboNegRed = false
  , aboSignDBCR = false;
  /**
   * Fraction digits from the F code; formatValue also uses it to pad the fraction part with zeros.
   */
  int   ainRoundFract;
  /**
   * C option: local currency, put before the number when aboCurLocBef is true. D option: second
   * currency at Params index ainCur2, with the value multiplied by adeXchr.
   */
  boolean  aboCurLocal = false , aboCurLocBef = true , aboCur2nd = false;
  String astCurLocal = "!";
  int   ainCur2 = 0;
  /**
   * Multiplier applied to the parsed value when D is set.
   */
  double    adeXchr = -1.0d;

  /**
   * Null means no /name was given, so formatValue falls back to astRSNumVOIDname, the language's
   * text for an empty value.
   */
  String    astNumVOIDname = null, astRSNumVOIDname = "?";

  /**
   * '-' means no filling was chosen; B sets ' ', N sets '0' and '*' sets '*'. With T, '-' and ' '
   * both pad with spaces.
   */
  char  achFilling = '-';
  /**
   * Every padding is a prefix of one of these constants, so no padding may be longer than they
   * are; setFormatControlNum checks T against that length.
   */
  static final String  astSpaces =
"                                                                                                                       ";
  static final String  astZeros =
"00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
  static final String  astStars =
"***********************************************************************************************************************";
  /**
   * Sign style: '-' by default, 's' for a space before non-negative values, '+' for a forced plus,
   * ')' for parentheses around negatives. 'p' behaves like '-' in formatValue.
   */
  char  achSign = '-';

  /**
   * Numeric date mask with yyyy, mm and dd placeholders; the textual mask below uses nnnn for the
   * month name.
   */
  String    astDATmask = "!";
  String    astDATmaskTx = "!";
  /**
   * A null date void name means an empty date prints the language text astRSDATVOIDname.
   */
  String    astDATVOIDname = null, astRSDATVOIDname = "";
  /**
   * L clears both flags, S sets aboShort for a two-digit year, and X sets aboTextual while leaving
   * aboShort as it was.
   */
  boolean  aboTextual = false , aboShort = false;

  /**
   * Month names indexed 0 to 11. setRegional stores the language default's array reference itself,
   * not a copy.
   */
  String[] aastMNames;

  /**
   * Time masks by precision: ttt keeps thousandths, ss keeps seconds and mm keeps minutes only.
   * The am variants carry an am marker used for 12-hour output.
   */
  String    astTIMmasktttam = "!";
  String    astTIMmaskssam = "!";
  String    astTIMmaskmmam = "!";
  String    astTIMmaskttt = "!";
  String    astTIMmaskss = "!";
  String    astTIMmaskmm = "!";
  String    astTIMVOIDname = null, astRSTIMVOIDname = "";
  /**
   * Precision and clock flags from the TIM code; aboTIMuniv true means 24-hour output.
   */
  boolean  aboTIMsecs = false , aboTIMthous = false , aboTIMuniv = true;

  /**
   * The printed yes and no names come only from the BOOL control text. The RS variants are
   * language defaults, and setRegional copies only those.
   */
  String    astYESname = "!";
  String    astNOname = "!";
  /**
   * Null means no void name was given, so an empty bool value prints astRSBOOLVOIDname.
   */
  String    astBOOLVOIDname = null;
  String    astRSYESname = "yes";
  String    astRSNOname = "no";
  String    astRSBOOLVOIDname = "?";

  static {
    // Builds one default format per language code in the same order as Params.castLang, so an
    // index from getLangInt addresses both arrays.
    try {
      for (int jjj = 0; jjj < Params.castLang.length; jjj++) {
        Params.ajFFLangDef[jjj] = new FldFormat();
        Params.ajFFLangDef[jjj].ainFFType = cinFFcode;
        setLangDefault(Params.castLang[jjj] , jjj);
      }
    } catch (Exception aoe) {
      // A failure is only recorded. Params.staticError is set and the loop stops, so later
      // language slots get no default built here.
      Params.staticError = true;
      Params.errorMsg("ERROR in FldFormat Static Initializer : " + aoe);
      // For document exceptions, the document type and path are logged as well.
      if (aoe instanceof DOCExc && ((DOCExc)aoe).getDOCPath() != null)
        Params.errorMsg(((DOCExc)aoe).getDOCType() + " DOC path: " +
         ((DOCExc)aoe).getDOCPath(),false,null);
      Params.errorCallStack(aoe);
    }
  }

  //-------------------------------------------------------------------------------------
  @Override
  public String toString(){
  //-------------------------------------------------------------------------------------
    return "FormatType=" + ainFFType + " DataType=" + astFDType
     + " Total=" + aboSetTotal + " (" + ainNumTotal + ")"
     + " DECGrouping=" + aboDECNeedGrouping + " (" + achGrouping + ")"
     + " INTGrouping=" + aboINTNeedGrouping + " (" + achGrouping + ")"
     + " Filling=\"" + achFilling + "\"" + " Sign=\"" + achSign
     + "\"" + " Decimal=\"" + achDecimal + "\"" + " Rounding="
     + aboNeedRounding + " Negative=" + aboNegParsis + " (Red="
     + aboNegRed + " DBCR=" + aboSignDBCR + ")" + " Roundfract=" + ainRoundFract
     + " VOIDifNull=" + aboVoidIfNull + " Cur Local=" + aboCurLocal + " ("
     + aboCurLocBef + " " + astCurLocal + ")" + " Cur 2nd=" + aboCur2nd
     + " NumVOIDname=\"" + (astNumVOIDname == null?"null":astNumVOIDname) + "\""
     + " DATmask=\"" + astDATmask + "\"" + " DATmaskTx=\""
     + astDATmaskTx + "\"" + " DATtx=\"" + aboTextual + "\""
     + " DATsh=\"" + aboShort + "\"" + " DATVOIDname=\""
     + (astDATVOIDname == null?"null":astDATVOIDname) + "\"" + " TIMmaskttt=\""
     + astTIMmaskttt + "\"" + " TIMmaskss=\"" + astTIMmaskss
     + "\"" + " TIMmaskmm=\"" + astTIMmaskmm + "\"" + " TIMmasktttam=\""
     + astTIMmasktttam + "\"" + " TIMmaskssam=\""
     + astTIMmaskssam + "\"" + " TIMmaskmmam=\"" + astTIMmaskmmam
     + "\"" + " TIMsecs=\"" + aboTIMsecs + "\"" + " TIMthous=\""
     + aboTIMthous + "\"" + " TIMuniv=\"" + aboTIMuniv + "\"" + " TIMVOIDname=\""
     + (astTIMVOIDname == null?"null":astTIMVOIDname) + "\"" + " YESname=\"" + astYESname
     + "\"" + " NOname=\"" + astNOname + "\"" + " BOOLVOIDname=\""
     + (astBOOLVOIDname == null?"null":astBOOLVOIDname) + "\"" + " Lang=\"" + ainLang
     + "\"" + " Cur2=\"" + ainCur2 + "\"" + " Xchr=\"" + adeXchr + "\"";
  }

  //-------------------------------------------------------------------------------------------------------------------------
  public static String toXMLattrs(FldFormat pJ){
  //-------------------------------------------------------------------------------------------------------------------------
    if (pJ == null)
     return " FldF.ty=\"null\"";
    // Each setting is written under a short FldF. attribute name with its value as it stands; void
    // names are left out while null.
    return " FldF.ty=\"" + pJ.ainFFType
     + "\"" + " FldF.dt=\"" + pJ.astFDType + "\"" + " FldF.tob=\""
     + pJ.aboSetTotal + "\"" + " FldF.ton=\"" + pJ.ainNumTotal
     + "\"" + " FldF.dgrb=\"" + pJ.aboDECNeedGrouping + "\"" + " FldF.igrb=\""
     + pJ.aboINTNeedGrouping + "\"" + " FldF.grc=\"" + pJ.achGrouping
     + "\"" + " FldF.fi=\"" + pJ.achFilling + "\"" + " FldF.si=\""
     + pJ.achSign + "\"" + " FldF.dp=\"" + pJ.achDecimal + "\""
     + " FldF.ro=\"" + pJ.aboNeedRounding + "\"" + " FldF.nep=\""
     + pJ.aboNegParsis + "\"" + " FldF.ner=\"" + pJ.aboNegRed + "\""
     + " FldF.ned=\"" + pJ.aboSignDBCR + "\"" + " FldF.rf=\""
     + pJ.ainRoundFract + "\"" + " FldF.vin=\"" + pJ.aboVoidIfNull
     + "\"" + " FldF.cl=\"" + pJ.aboCurLocal + "\"" + " FldF.clb=\""
     + pJ.aboCurLocBef + "\"" + " FldF.clc=\"" + pJ.astCurLocal + "\""
     + " FldF.c2=\"" + pJ.aboCur2nd + "\"" + (pJ.astNumVOIDname == null?
     "":" FldF.nvn=\"" + pJ.astNumVOIDname + "\"") + " FldF.dam=\""
     + pJ.astDATmask + "\"" + " FldF.damt=\"" + pJ.astDATmaskTx
     + "\"" + " FldF.datx=\"" + pJ.aboTextual + "\"" + " FldF.dash=\""
     + pJ.aboShort + "\"" + (pJ.astDATVOIDname == null?"":" FldF.davn=\"" + pJ.astDATVOIDname + "\"")
     + " FldF.timt=\"" + pJ.astTIMmaskttt + "\"" + " FldF.tims=\"" + pJ.astTIMmaskss
     + "\"" + " FldF.timm=\"" + pJ.astTIMmaskmm + "\"" + " FldF.timta=\""
     + pJ.astTIMmasktttam + "\"" + " FldF.timsa=\""
     + pJ.astTIMmaskssam + "\"" + " FldF.timma=\"" + pJ.astTIMmaskmmam
     + "\"" + " FldF.tise=\"" + pJ.aboTIMsecs + "\"" + " FldF.tith=\""
     + pJ.aboTIMthous + "\"" + " FldF.tiun=\"" + pJ.aboTIMuniv + "\""
     + (pJ.astTIMVOIDname == null?"":" FldF.tivn=\"" + pJ.astTIMVOIDname + "\"") + " FldF.boy=\""
     + pJ.astYESname + "\"" + " FldF.bon=\"" + pJ.astNOname + "\""
     + (pJ.astBOOLVOIDname == null?"":" FldF.bovn=\""
     + pJ.astBOOLVOIDname + "\"") + " FldF.lg=\"" + pJ.ainLang
     + "\"" + " FldF.cur2=\"" + pJ.ainCur2 + "\"" + " FldF.xchr=\""
     + pJ.adeXchr + "\"";
  }

  //-------------------------------------------------------------------------------------
  static void setLangDefault(String lang ,  int jPar) throws DOCExc{
  //-------------------------------------------------------------------------------------
    Params.ajFFLangDef[jPar].astCurLocal = Params.castCur[jPar];
    // Currency text and its before/after placement come from Params at the same index for every
    // language; only the branches below differ.
    Params.ajFFLangDef[jPar].aboCurLocBef = Params.caboCurBef[jPar];
    // The empty code, us, uk and euen share English names and '.' decimals, differing only in date
    // masks. de and hu switch to ',' decimals and local names.
    if (lang.equals(""))
    //-------------------------------------
    {
      Params.ajFFLangDef[jPar].aboDECNeedGrouping = true;
      Params.ajFFLangDef[jPar].aboINTNeedGrouping = false;
      Params.ajFFLangDef[jPar].achGrouping = ',';
      Params.ajFFLangDef[jPar].achDecimal = '.';
      Params.ajFFLangDef[jPar].astRSNumVOIDname = "?";

      Params.ajFFLangDef[jPar].astDATmask = "yyyy-mm-dd";
      Params.ajFFLangDef[jPar].astDATmaskTx = "yyyy nnnn dd";
      // Blank void texts; formatValue pads or cuts them to the mask width anyway.
      Params.ajFFLangDef[jPar].astRSDATVOIDname = "          ";

      Params.ajFFLangDef[jPar].astTIMmaskttt = "hh:mm:ss.ttt";
      Params.ajFFLangDef[jPar].astTIMmaskss = "hh:mm:ss";
      Params.ajFFLangDef[jPar].astTIMmaskmm = "hh:mm";
      Params.ajFFLangDef[jPar].astTIMmasktttam = "hh:mm:ss.ttt am";
      Params.ajFFLangDef[jPar].astTIMmaskssam = "hh:mm:ss am";
      Params.ajFFLangDef[jPar].astTIMmaskmmam = "hh:mm am";
      Params.ajFFLangDef[jPar].astRSTIMVOIDname = "        ";

      Params.ajFFLangDef[jPar].astYESname = "yes";
      Params.ajFFLangDef[jPar].astRSYESname = "yes";
      Params.ajFFLangDef[jPar].astNOname = "no";
      Params.ajFFLangDef[jPar].astRSNOname = "no";
      Params.ajFFLangDef[jPar].astRSBOOLVOIDname = "?";

      Params.ajFFLangDef[jPar].aastMNames = new String[] { "January" , "February" , "March" , "April" , "May" , "June" , "July" , "August" , "September" , "October" , "November" , "December" };
    }

    else if (lang.equals("us"))
    //--------------------------------------
    {
      Params.ajFFLangDef[jPar].aboDECNeedGrouping = true;
      Params.ajFFLangDef[jPar].aboINTNeedGrouping = false;
      Params.ajFFLangDef[jPar].achGrouping = ',';
      Params.ajFFLangDef[jPar].achDecimal = '.';
      Params.ajFFLangDef[jPar].astRSNumVOIDname = "?";

      // Month-first numeric date.
      Params.ajFFLangDef[jPar].astDATmask = "mm/dd/yyyy";
      Params.ajFFLangDef[jPar].astDATmaskTx = "nnnn dd, yyyy";
      Params.ajFFLangDef[jPar].astRSDATVOIDname = "          ";

      Params.ajFFLangDef[jPar].astTIMmaskttt = "hh:mm:ss.ttt";
      Params.ajFFLangDef[jPar].astTIMmaskss = "hh:mm:ss";
      Params.ajFFLangDef[jPar].astTIMmaskmm = "hh:mm";
      Params.ajFFLangDef[jPar].astTIMmasktttam = "hh:mm:ss.ttt am";
      Params.ajFFLangDef[jPar].astTIMmaskssam = "hh:mm:ss am";
      Params.ajFFLangDef[jPar].astTIMmaskmmam = "hh:mm am";
      Params.ajFFLangDef[jPar].astRSTIMVOIDname = "        ";

      Params.ajFFLangDef[jPar].astYESname = "yes";
      Params.ajFFLangDef[jPar].astRSYESname = "yes";
      Params.ajFFLangDef[jPar].astNOname = "no";
      Params.ajFFLangDef[jPar].astRSNOname = "no";
      Params.ajFFLangDef[jPar].astRSBOOLVOIDname = "?";

      Params.ajFFLangDef[jPar].aastMNames = new String[] { "January" , "February" , "March" , "April" , "May" , "June" , "July" , "August" , "September" , "October" , "November" , "December" };
    }

    else if (lang.equals("uk"))
    //--------------------------------------
    {
      Params.ajFFLangDef[jPar].aboDECNeedGrouping = true;
      Params.ajFFLangDef[jPar].aboINTNeedGrouping = false;
      Params.ajFFLangDef[jPar].achGrouping = ',';
      Params.ajFFLangDef[jPar].achDecimal = '.';
      Params.ajFFLangDef[jPar].astRSNumVOIDname = "?";

      // Day-first dotted date with the English textual form.
      Params.ajFFLangDef[jPar].astDATmask = "dd.mm.yyyy";
      Params.ajFFLangDef[jPar].astDATmaskTx = "nnnn dd, yyyy";
      Params.ajFFLangDef[jPar].astRSDATVOIDname = "          ";

      Params.ajFFLangDef[jPar].astTIMmaskttt = "hh:mm:ss.ttt";
      Params.ajFFLangDef[jPar].astTIMmaskss = "hh:mm:ss";
      Params.ajFFLangDef[jPar].astTIMmaskmm = "hh:mm";
      Params.ajFFLangDef[jPar].astTIMmasktttam = "hh:mm:ss.ttt am";
      Params.ajFFLangDef[jPar].astTIMmaskssam = "hh:mm:ss am";
      Params.ajFFLangDef[jPar].astTIMmaskmmam = "hh:mm am";
      Params.ajFFLangDef[jPar].astRSTIMVOIDname = "        ";

      Params.ajFFLangDef[jPar].astYESname = "yes";
      Params.ajFFLangDef[jPar].astRSYESname = "yes";
      Params.ajFFLangDef[jPar].astNOname = "no";
      Params.ajFFLangDef[jPar].astRSNOname = "no";
      Params.ajFFLangDef[jPar].astRSBOOLVOIDname = "?";

      Params.ajFFLangDef[jPar].aastMNames = new String[] { "January" , "February" , "March" , "April" , "May" , "June" , "July" , "August" , "September" , "October" , "November" , "December" };
    }

    else if (lang.equals("de"))
    //--------------------------------------
    {
      Params.ajFFLangDef[jPar].aboDECNeedGrouping = true;
      Params.ajFFLangDef[jPar].aboINTNeedGrouping = false;
      // Separators swap roles, so a grouped value reads 1.234.567,5.
      Params.ajFFLangDef[jPar].achGrouping = '.';
      Params.ajFFLangDef[jPar].achDecimal = ',';
      Params.ajFFLangDef[jPar].astRSNumVOIDname = "?";

      Params.ajFFLangDef[jPar].astDATmask = "dd.mm.yyyy";
      Params.ajFFLangDef[jPar].astDATmaskTx = "dd. nnnn yyyy";
      Params.ajFFLangDef[jPar].astRSDATVOIDname = "          ";

      Params.ajFFLangDef[jPar].astTIMmaskttt = "hh:mm:ss.ttt";
      Params.ajFFLangDef[jPar].astTIMmaskss = "hh:mm:ss";
      Params.ajFFLangDef[jPar].astTIMmaskmm = "hh:mm";
      Params.ajFFLangDef[jPar].astTIMmasktttam = "hh:mm:ss.ttt am";
      Params.ajFFLangDef[jPar].astTIMmaskssam = "hh:mm:ss am";
      Params.ajFFLangDef[jPar].astTIMmaskmmam = "hh:mm am";
      Params.ajFFLangDef[jPar].astRSTIMVOIDname = "        ";

      Params.ajFFLangDef[jPar].astYESname = "ja";
      Params.ajFFLangDef[jPar].astRSYESname = "ja";
      Params.ajFFLangDef[jPar].astNOname = "nein";
      Params.ajFFLangDef[jPar].astRSNOname = "nein";
      Params.ajFFLangDef[jPar].astRSBOOLVOIDname = "?";

      Params.ajFFLangDef[jPar].aastMNames = new String[] { "Januar" , "Februar" , "M\u00e4rz" , "April" , "Mai" , "Juni" , "Juli" , "August" , "September" , "Oktober" , "November" , "Dezember" };
    }

    else if (lang.equals("hu"))
    //--------------------------------------
    {
      Params.ajFFLangDef[jPar].aboDECNeedGrouping = true;
      Params.ajFFLangDef[jPar].aboINTNeedGrouping = false;
      // Space grouping, giving 1 234 567,5.
      Params.ajFFLangDef[jPar].achGrouping = ' ';
      Params.ajFFLangDef[jPar].achDecimal = ',';
      Params.ajFFLangDef[jPar].astRSNumVOIDname = "?";

      // Year-first date ending in a dot.
      Params.ajFFLangDef[jPar].astDATmask = "yyyy.mm.dd.";
      Params.ajFFLangDef[jPar].astDATmaskTx = "yyyy. nnnn dd.";
      Params.ajFFLangDef[jPar].astRSDATVOIDname = "          ";

      Params.ajFFLangDef[jPar].astTIMmaskttt = "hh:mm:ss.ttt";
      Params.ajFFLangDef[jPar].astTIMmaskss = "hh:mm:ss";
      Params.ajFFLangDef[jPar].astTIMmaskmm = "hh:mm";
      Params.ajFFLangDef[jPar].astTIMmasktttam = "hh:mm:ss.ttt am";
      Params.ajFFLangDef[jPar].astTIMmaskssam = "hh:mm:ss am";
      Params.ajFFLangDef[jPar].astTIMmaskmmam = "hh:mm am";
      Params.ajFFLangDef[jPar].astRSTIMVOIDname = "        ";

      Params.ajFFLangDef[jPar].astYESname = "igen";
      Params.ajFFLangDef[jPar].astRSYESname = "igen";
      Params.ajFFLangDef[jPar].astNOname = "nem";
      Params.ajFFLangDef[jPar].astRSNOname = "nem";
      Params.ajFFLangDef[jPar].astRSBOOLVOIDname = "?";

      Params.ajFFLangDef[jPar].aastMNames = new String[] { "janu\u00e1r" , "febru\u00e1r" , "m\u00e1rcius" , "\u00e1prilis" , "m\u00e1jus" , "j\u00fanius" , "j\u00falius" , "augusztus" , "szeptember" , "okt\u00f3ber" , "november" , "december" };
    }

    else if (lang.equals("euen"))
    //--------------------------------------
    {
      Params.ajFFLangDef[jPar].aboDECNeedGrouping = true;
      Params.ajFFLangDef[jPar].aboINTNeedGrouping = false;
      Params.ajFFLangDef[jPar].achGrouping = ',';
      Params.ajFFLangDef[jPar].achDecimal = '.';
      Params.ajFFLangDef[jPar].astRSNumVOIDname = "?";

      // Day-first dotted date with English names and separators.
      Params.ajFFLangDef[jPar].astDATmask = "dd.mm.yyyy";
      Params.ajFFLangDef[jPar].astDATmaskTx = "nnnn dd, yyyy";
      Params.ajFFLangDef[jPar].astRSDATVOIDname = "          ";

      Params.ajFFLangDef[jPar].astTIMmaskttt = "hh:mm:ss.ttt";
      Params.ajFFLangDef[jPar].astTIMmaskss = "hh:mm:ss";
      Params.ajFFLangDef[jPar].astTIMmaskmm = "hh:mm";
      Params.ajFFLangDef[jPar].astTIMmasktttam = "hh:mm:ss.ttt am";
      Params.ajFFLangDef[jPar].astTIMmaskssam = "hh:mm:ss am";
      Params.ajFFLangDef[jPar].astTIMmaskmmam = "hh:mm am";
      Params.ajFFLangDef[jPar].astRSTIMVOIDname = "        ";

      Params.ajFFLangDef[jPar].astYESname = "yes";
      Params.ajFFLangDef[jPar].astRSYESname = "yes";
      Params.ajFFLangDef[jPar].astNOname = "no";
      Params.ajFFLangDef[jPar].astRSNOname = "no";
      Params.ajFFLangDef[jPar].astRSBOOLVOIDname = "?";

      Params.ajFFLangDef[jPar].aastMNames = new String[] { "January" , "February" , "March" , "April" , "May" , "June" , "July" , "August" , "September" , "October" , "November" , "December" };
    }
    else
      throw new DOCExc("Illegal language code in FldFormat.SetLangDefault" + " =>" + lang + "<" , "" , null);
  }

  /**
   * Linear search for a language code; the index fits both Params.castLang and Params.ajFFLangDef.
   * An unknown code throws with pContext in front, and the match is case-sensitive because equals
   * is used.
   */
  static int getLangInt(String pSt , String pContext) throws DOCExc{
    for (int jPar = 0; jPar < Params.castLang.length; jPar++)
      if (pSt.equals(Params.castLang[jPar]))
       return jPar;
    throw new DOCExc(pContext + "Illegal language code" + " =>" + pSt + "<" , "" , null);
  }

  /**
   * Overwrites this object's separators, currency, masks, month names and fallback void texts with
   * those of language jPar. It does not touch the grouping flags, the parsed yes/no names or any
   * /name void texts, so options from setFormat survive while fallbacks follow the language.
   */
  void setRegional(int jPar){
    achGrouping = Params.ajFFLangDef[jPar].achGrouping;
    achDecimal = Params.ajFFLangDef[jPar].achDecimal;
    astCurLocal = Params.ajFFLangDef[jPar].astCurLocal;
    aboCurLocBef = Params.ajFFLangDef[jPar].aboCurLocBef;
    astRSNumVOIDname = Params.ajFFLangDef[jPar].astRSNumVOIDname;
    astDATmask = Params.ajFFLangDef[jPar].astDATmask;
    astDATmaskTx = Params.ajFFLangDef[jPar].astDATmaskTx;
    astRSDATVOIDname = Params.ajFFLangDef[jPar].astRSDATVOIDname;
    astTIMmaskttt = Params.ajFFLangDef[jPar].astTIMmaskttt;
    astTIMmaskss = Params.ajFFLangDef[jPar].astTIMmaskss;
    astTIMmaskmm = Params.ajFFLangDef[jPar].astTIMmaskmm;
    astTIMmasktttam = Params.ajFFLangDef[jPar].astTIMmasktttam;
    astTIMmaskssam = Params.ajFFLangDef[jPar].astTIMmaskssam;
    astTIMmaskmmam = Params.ajFFLangDef[jPar].astTIMmaskmmam;
    astRSTIMVOIDname = Params.ajFFLangDef[jPar].astRSTIMVOIDname;
    astRSYESname = Params.ajFFLangDef[jPar].astRSYESname;
    astRSNOname = Params.ajFFLangDef[jPar].astRSNOname;
    astRSBOOLVOIDname = Params.ajFFLangDef[jPar].astRSBOOLVOIDname;
    aastMNames = Params.ajFFLangDef[jPar].aastMNames;
  }

  //-----------------------------------------------------------------------------------

  public void setFormat(String pRS , String pFT , String pContext) throws DOCExc{
  //***********************************************************************************************
    if (!pFT.startsWith("ft"))
     throw new DOCExc(pContext + " -- Illegal code for field format control (has to be started with FT)" + " =>" + pRS + "<" , "" , null);

    // The same index also cuts pRS below, so pRS and pFT must have the '=' in the same place.
    // astFieldData keeps pRS's own spelling and supplies void and yes/no names, while
    // astCreatedFormat is the text that gets parsed.
    int    jPar = pFT.indexOf("=");
    if (jPar == -1)
     throw new DOCExc(pContext + " -- Missing = mark in FTttt option" + ": " + pRS , "" , null);

    // Example: for ftdec=t12f2g the type is "dec" and the control is "t12f2g".
    astFDType = pFT.substring(2 , jPar);
    String astFieldData = pRS.substring(++jPar);
    String astCreatedFormat = pFT.substring(jPar);

    // raw and fv are accepted for any type. chr and the other listed types are rejected below with
    // any other control.
    if (astCreatedFormat.equals("raw"))
      ainFFType = cinFFraw;
    else if (astCreatedFormat.equals("fv"))
      ainFFType = cinFFfv;
    else if (astFDType.equals("dec")){//Formatted numeric type
      // Grouping is preset for dec, and setFormatControlNum resets it only if parsing reaches the
      // G position, so ftdec=t12f2 still groups.
      ainFFType = cinFFcode; aboDECNeedGrouping = true;
      setFormatControlNum(astFieldData , astCreatedFormat , true);
    }
    else if (astFDType.equals("int")){//Formatted numeric type
      // aboDECNeedGrouping has no effect on int output; int grouping depends only on
      // aboINTNeedGrouping.
      ainFFType = cinFFcode; aboDECNeedGrouping = false;
      setFormatControlNum(astFieldData , astCreatedFormat , false);
    }
    else if (astFDType.equals("dat")){//Formatted date type
      ainFFType = cinFFcode;
      setFormatControlDAT(astFieldData , astCreatedFormat);
    }
    else if (astFDType.equals("tim")){//Formatted time type
      ainFFType = cinFFcode;
      setFormatControlTIM(astFieldData , astCreatedFormat);
    }
    else if (astFDType.equals("tst")){//Formatted time stamp type
      throw new DOCExc(pContext + " -- FTTST is under development. You can not give FTTST option yet." + " =>" + astFDType + "<" + "  in: " + pRS , "" , null);
    }
    else if (astFDType.equals("bool")){//Formatted logical type
      ainFFType = cinFFcode;
      setFormatControlBOOL(astFieldData);
    }
    else if ("chr,lchr,vlchr,fid,enum,".indexOf(astFDType+",") != -1)
      throw new DOCExc(pContext + " -- this BASE TYPE in FT option has to be assigned to RAW or FV value" + "=>" + astFDType + "<" + "  in: " + pRS , "" , null);
    else
      throw new DOCExc(pContext + " -- Illegal BASE TYPE code in FT option" + " =>" + astFDType + "<" + "  in: " + pRS , "" , null);
  }

  //-----------------------------------------------------------------------------------
  public FldFormat(int jArg) throws DOCExc{
  //-----------------------------------------------------------------------------------
    ainLang = jArg;
  }

  //-----------------------------------------------------------------------------------
  public FldFormat(){
  //-----------------------------------------------------------------------------------
  }

  //-----------------------------------------------------------------------------------
  private int getNumFromCode(String astFormatControlNum , int jPar , String pCodeName , int[] pCodeLen) throws DOCExc{
    // Reads a run of decimal digits starting at jPar and returns its value. The digit count goes
    // back through pCodeLen[0] so the caller can step past the digits.
    int ninNum = 0 , jLoop;
    int jOri = jPar;
    //***********************************************************************************************
    if (astFormatControlNum.length() <= jPar)
     throw new DOCExc("Error in format control code (FldFormat.setFormatControlNum) - unexpected end after " + pCodeName + ": " + astFormatControlNum , "" , null);
    // Stops at the first non-digit or at the end; for "12g" from index 0 the result is 12 and the
    // length 2.
    for (; astFormatControlNum.length() > jPar; jPar++){
      jLoop = astFormatControlNum.charAt(jPar);
      if (jLoop < '0' || jLoop > '9')
       break;
      ninNum = ninNum * 10 + Character.getNumericValue(jLoop);
    }
    pCodeLen[0] = jPar - jOri;
    // A letter with no digits after it, as in "tg", is an error rather than a zero.
    if (pCodeLen[0] == 0)
     throw new DOCExc("Error in format control code (FldFormat.setFormatControlNum) - missing number of " + pCodeName + ": " + astFormatControlNum , "" , null);
    return ninNum;
  }

  //-----------------------------------------------------------------------------------
  private boolean noNextChar(
  //-----------------------------------------------------------------------------------
    String astFieldData ,//String to check
    String astFormatControlNum ,//DEC,INT,DAT or TIM format control number
    String pPossibleNext , int jPar) throws DOCExc{
  //***********************************************************************************************
    if (jPar >= astFieldData.length())
     return true;
    // True means the control text is used up and the caller returns. False means the character at
    // jPar is in pPossibleNext and may be consumed. The end test uses astFieldData's length while
    // the character comes from astFormatControlNum, so both texts must have the same length.
    if (pPossibleNext.indexOf(astFormatControlNum.charAt(jPar)) == -1)
     throw new DOCExc("Error in format control code - Unexpected char (FldFormat.setFormatControl...)" + ": \"" + astFieldData.charAt(jPar) + "\" from \"" + astFieldData + "\". Possible: \"" + pPossibleNext.toUpperCase() + "\"" , "" , null);
    return false;
  }

  //-----------------------------------------------------------------------------------
  private void setFormatControlNum(
  //-----------------------------------------------------------------------------------
    String    astFieldData ,//String to check
    String    astFormatControlNum ,//DEC or INT format control number
    boolean  aboDECNeedGrouping2) throws DOCExc{
  //-----------------------------------------------------------------------------------
    int[] ainJpar = new int[1];
    // Options are read in a fixed order: T, F (dec only), G, B, N, *, S, +, ), P, V, C or D, then
    // /name. Before each step the next character is checked against everything that may still
    // follow, so letters out of order throw.
    int jPar = 0;
    //***********************************************************************************************
    if (astFormatControlNum.charAt(jPar) == 't'){
      aboSetTotal = true;
      ainNumTotal = getNumFromCode(astFormatControlNum , ++jPar , "T (=total length) code" , ainJpar);
      // Skips the digits; for "t12g" jPar moves from 1 to 3.
      jPar = jPar + ainJpar[0];
      // Bounded by the padding constants, which every later padding slices.
      if (ainNumTotal > astSpaces.length())
       throw new DOCExc("Error in DEC/INT format control code in case of 'T' - Too big total number of digits (FldFormat.setFormatControlNum) in >" + astFieldData + "<" , "" , null);
    }
    else aboSetTotal = false;
    // F is allowed only for dec; int control text with F at this point fails.
    if (aboDECNeedGrouping2){
      // Returning here ends the parse. Fields for later options keep whatever they held, the
      // declared defaults on a new object, and astNumVOIDname stays null, so empty values print
      // the language fallback.
      if (noNextChar(astFieldData , astFormatControlNum , "fgbn*s+)pvcd/" , jPar))
       return;
    }
    else{
      if (noNextChar(astFieldData , astFormatControlNum , "gbn*s+)pvcd/" , jPar))
       return;
    }
    if (aboDECNeedGrouping2){
      if (astFormatControlNum.charAt(jPar) == 'f'){
        aboNeedRounding = true;
        ainRoundFract = getNumFromCode(astFormatControlNum , ++jPar , "F (=fractions) code" , ainJpar);
        jPar = jPar + ainJpar[0];
      }
      else aboNeedRounding = false;
      if (noNextChar(astFieldData , astFormatControlNum , "gbn*s+)pvcd/" , jPar))
       return;
      // With no G at this point, dec grouping is switched off; an earlier return leaves the value
      // preset by setFormat.
      if (astFormatControlNum.charAt(jPar) == 'g'){aboDECNeedGrouping = true; jPar++;}else aboDECNeedGrouping = false;
    }
    else{
      if (astFormatControlNum.charAt(jPar) == 'g'){aboINTNeedGrouping = true; jPar++;}else aboINTNeedGrouping = false;
    }
    if (noNextChar(astFieldData , astFormatControlNum , "bn*s+)pvcd/" , jPar))
     return;
    // The filling is reset before B, N and *. N and * each require it still unset, so the three
    // exclude one another.
    achFilling = '-';
    if (astFormatControlNum.charAt(jPar) == 'b'){achFilling = ' '; jPar++;} // Blank filling
    if (noNextChar(astFieldData , astFormatControlNum , "n*s+)pvcd/" , jPar))
     return;
    if (astFormatControlNum.charAt(jPar) == 'n'){
      if (achFilling != '-')
       throw new DOCExc("Error in DEC/INT format control code in case of 'N' - Filling char has already been set (FldFormat.setFormatControlNum) in >" + astFieldData + "<" , "" , null);
      achFilling = '0';
      jPar++;
    } // Zero filling
    if (noNextChar(astFieldData , astFormatControlNum , "*s+)pvcd/" , jPar))
     return;
    if (astFormatControlNum.charAt(jPar) == '*'){
      if (achFilling != '-')
       throw new DOCExc("Error in DEC/INT format control code in case of '*' - Filling char has already been set (FldFormat.setFormatControlNum) in >" + astFieldData + "<" , "" , null);
      achFilling = '*';
      jPar++;
    } // Check Protection
    if (noNextChar(astFieldData , astFormatControlNum , "s+)pvcd/" , jPar))
     return;
    // The sign works the same way: S, + , ) and P exclude one another because each later one
    // requires the default '-' still in place.
    achSign = '-';
    if (astFormatControlNum.charAt(jPar) == 's'){achSign = 's'; jPar++;} // Blank when non negative
    if (noNextChar(astFieldData , astFormatControlNum , "+)pvcd/" , jPar))
     return;
    if (astFormatControlNum.charAt(jPar) == '+'){
      if (achSign != '-')
       throw new DOCExc("Error in DEC/INT format control code in case of '+' - Sign char has already been set (FldFormat.setFormatControlNum) in >" + astFieldData + "<" , "" , null);
      achSign = '+';
      jPar++;
    } // '+' when non negative, '-' when negative
    if (noNextChar(astFieldData , astFormatControlNum , ")pvcd/" , jPar))
     return;
    if (astFormatControlNum.charAt(jPar) == ')'){
      if (achSign != '-')
       throw new DOCExc("Error in DEC/INT format control code in case of ')' - Sign char has already been set (FldFormat.setFormatControlNum) in >" + astFieldData + "<" , "" , null);
      achSign = ')';
      jPar++;
    } // Parentheses only if negative
    if (noNextChar(astFieldData , astFormatControlNum , "pvcd/" , jPar))
     return;
    if (astFormatControlNum.charAt(jPar) == 'p'){
      if (achSign != '-')
       throw new DOCExc("Error in DEC/INT format control code in case of 'P' - Sign char has already been set (FldFormat.setFormatControlNum) in >" + astFieldData + "<" , "" , null);
      achSign = 'p';
      jPar++;
    }
    if (noNextChar(astFieldData , astFormatControlNum , "vcd/" , jPar))
     return;
    // V and /name exclude each other; the check happens at the slash.
    if (astFormatControlNum.charAt(jPar) == 'v'){
      aboVoidIfNull = true; jPar++;
    } // Void if value is equal to zero
    else
      aboVoidIfNull = false;

    if (noNextChar(astFieldData , astFormatControlNum , "cd/" , jPar))
     return;
    // After C only a /name may follow, so C and D are never both set.
    if (astFormatControlNum.charAt(jPar) == 'c'){
      aboCurLocal = true; jPar++;
      if (noNextChar(astFieldData , astFormatControlNum , "/" , jPar))
       return;
    } // Local currency format
    else{
      aboCurLocal = false;
      if (noNextChar(astFieldData , astFormatControlNum , "d/" , jPar))
       return;
    }
    if (astFormatControlNum.charAt(jPar) == 'd'){
      aboCur2nd = true; jPar++;
    } // currency exchanging
    else
      aboCur2nd = false;
    // Once this returns false, the next character is a slash, since nothing else is allowed at
    // this point.
    if (noNextChar(astFieldData , astFormatControlNum , "/" , jPar))
     return;
    if (astFormatControlNum.charAt(jPar) == '/'){
      if (aboVoidIfNull)
       throw new DOCExc("Error in DEC/INT format control code in case of '/' - /vname can not be given beside V control char (FldFormat.setFormatControlNum) in >" + astFieldData + "<" , "" , null);
      jPar++;
      // The void name is the rest of the original text, with %20 turned into spaces, so it may
      // contain option letters. A bare trailing slash gives an empty name, which prints nothing
      // instead of the language fallback.
      astNumVOIDname = astFieldData.substring(jPar).replaceAll("%20"," ");
    } // name of VOID
    else{
      astNumVOIDname = "";
      if (noNextChar(astFieldData , astFormatControlNum , "" , jPar))
       return;
    }
  }

  //-----------------------------------------------------------------------------------
  private void setFormatControlDAT(
  //-----------------------------------------------------------------------------------
    String    astFieldData ,//String to check
    String    astFormatControlNum//DAT format control number
  ) throws DOCExc{
  //***********************************************************************************************
    if (astFormatControlNum.startsWith("l")){aboTextual = false; aboShort = false;} // Long
    else if (astFormatControlNum.startsWith("s")){aboTextual = false; aboShort = true;} // Short year
    else if (astFormatControlNum.startsWith("x")){aboTextual = true;} // Textual month name
     else
      throw new DOCExc("Illegal DAT format control code - has to be started with L or S or X: " + astFieldData , "" , null);
    // Anything after the letter must start with a slash, and the rest of the original text becomes
    // the void name: l/none%20given gives "none given".
    if (astFormatControlNum.length() > 1){
      if (astFormatControlNum.charAt(1) != '/')
       throw new DOCExc("Illegal DAT format control code - the 2nd char has to be / : " + astFieldData , "" , null);
      astDATVOIDname = astFieldData.substring(2).replaceAll("%20"," ");
    }
  }

  //-----------------------------------------------------------------------------------
  private void setFormatControlTIM(
  //-----------------------------------------------------------------------------------
    String    astFieldData ,//String to check
    String    astFormatControlTim) throws DOCExc{
  //***********************************************************************************************
    int jPar;
    // Longer prefixes are tested first because "hmst" also starts with "hms" and "hm"; jPar
    // becomes the number of letters consumed.
    if (astFormatControlTim.startsWith("hmst")){
      jPar = 4;
      aboTIMsecs = true;
      aboTIMthous = true;
    }
    else if (astFormatControlTim.startsWith("hms")){
      jPar = 3;
      aboTIMsecs = true;
      aboTIMthous = false;
    }
    else if (astFormatControlTim.startsWith("hm")){
      jPar = 2;
      aboTIMsecs = false;
      aboTIMthous = false;
    }
    else
      throw new DOCExc("Illegal TIM format control code - it has to be started with HM in : " + astFieldData , "" , null);
    // An optional A switches to 12-hour output and the am masks.
    if (astFormatControlTim.length() > jPar && astFormatControlTim.charAt(jPar) == 'a'){
      jPar++;
      aboTIMuniv = false;
    } // Anglo-saxon 12 hours format (am/pm)
    else
      aboTIMuniv = true;
    // At most one more part may follow: V, which must come last, or a /name that takes the rest of
    // the original text.
    if (astFormatControlTim.length() > jPar){
      if (astFormatControlTim.charAt(jPar) == 'v'){
        aboVoidIfNull = true;
        if (astFormatControlTim.length() > jPar + 1)
         throw new DOCExc("Illegal TIM format control code - it should be ended after V in : " + astFieldData , "" , null);
      }
      else if (astFormatControlTim.charAt(jPar) == '/'){
        astTIMVOIDname = astFieldData.substring(++jPar).replaceAll("%20"," ");
      }
      else
        throw new DOCExc("Illegal TIM format control code - unexpected or illegal char after HH:MM[:SS[.TTT]][A] in : " + astFieldData , "" , null);
    } // name of VOID
  }

  //-----------------------------------------------------------------------------------
  int getSingleSlashPos(String source , int few){
  //-----------------------------------------------------------------------------------
    // a doubled slash is an escaped slash and is skipped
    while (true){
      // few starts one before the search start, so -1 searches from index 0.
      few++;
      few = source.indexOf("/" , few);
      if (few == -1)
       return few;
      // few now points past the slash, and the next loop increment steps over a second slash. In
      // a//b/c the pair at 1 is skipped and 4 is returned.
      few++;
      // a slash at the end is a single one
      if (few == source.length() || source.charAt(few) != '/')
       return --few;
    }
  }

  //-----------------------------------------------------------------------------------
  private void setFormatControlBOOL(
  //-----------------------------------------------------------------------------------
    String    astFieldData) throws DOCExc{
  //***********************************************************************************************
    int jYesEnd = getSingleSlashPos(astFieldData , -1);
    // The format is yes/no[/void], and text with no single slash throws.
    if (jYesEnd == -1)
     throw new DOCExc("Illegal BOOL format control code - missing / mark from  : " + astFieldData , "" , null);
    // Escaped slashes and %20 are decoded in both names. For Y//N/No/- the yes name is Y/N, the no
    // name is No and the void name is -.
    astYESname = astFieldData.substring(0 , jYesEnd).replaceAll("//","/").replaceAll("%20"," ");
    int jNoEnd = getSingleSlashPos(astFieldData , jYesEnd);
    // Without a second single slash, the rest is the no name and no void name is kept.
    if (jNoEnd == -1){
      astNOname = astFieldData.substring(jYesEnd + 1).replaceAll("//","/").replaceAll("%20"," ");
      astBOOLVOIDname = null;
    }
    else{
      astNOname = astFieldData.substring(jYesEnd + 1 , jNoEnd).replaceAll("//","/").replaceAll("%20"," ");
      // The void name takes the rest, further slashes included, and only %20 is decoded there.
      astBOOLVOIDname = astFieldData.substring(jNoEnd + 1).replaceAll("%20"," ");
    }
  }

  //-----------------------------------------------------------------------------------
  String  getMonthName(String a){
  //-----------------------------------------------------------------------------------
    int jPar = Integer.parseInt(a);
    // from "01" to index 0
    return aastMNames[jPar - 1];
  }

  //-----------------------------------------------------------------------------------
  void setResLength(StringBuilder pSb , int jArg){
  //-----------------------------------------------------------------------------------
    if (jArg > pSb.length()){
      // Pads with spaces, or cuts the text, to exactly jArg characters; date, time and bool
      // outputs use this to keep a fixed width.
      pSb.append(astSpaces.substring(0 , jArg - pSb.length()));
    }
    else{
      pSb.setLength(jArg);
    }
  }

  //-----------------------------------------------------------------------------------
  void formatValue(
  //-----------------------------------------------------------------------------------
    StringBuilder pSb ,//Original String
    int        jArg // language code
  ) throws DOCExc{
  //***********************************************************************************************
    int        ainChar=0;
    String     jParVal;
    String    exp="";
    // The input is saved in jParVal before pSb is emptied below, and from then on pSb holds only
    // the output.
    jParVal = pSb.toString();
    // Returns before the buffer is cleared, so raw and fv leave the content as it was.
    if (ainFFType != cinFFcode) return; // returns with no changes
    // Overwrites this object's regional fields on every call, so a shared format follows the
    // language of its latest call.
    setRegional(jArg);
    // These flags pick the dec or int rule wherever the two differ: fraction padding and which
    // grouping flag applies.
    boolean aboDec = astFDType.equals("dec");
    boolean aboInt = astFDType.equals("int");
    while (pSb.length() > 0) pSb.deleteCharAt(pSb.length() - 1);
    //-------------------------------
    if (astFDType.equals("dat")){ //-------------
    //-------------------------------
      if (jParVal.trim().length() == 0){
        // An all-blank date prints the /name text or the language fallback, fitted to the mask
        // width. Short years use the mask length minus 2, because yyyy becomes yy.
        if (astDATVOIDname == null)
          pSb.append(astRSDATVOIDname);
        else
          pSb.append(astDATVOIDname);
        if (aboShort) setResLength(pSb , astDATmask.length() - 2);
        else setResLength(pSb , astDATmask.length());
      }
      else if (aboTextual){
        // The input is read by position: year at 0-4, month at 5-7 and day at 8-10, so any
        // separators at 4 and 7 are accepted. The month digits select the name through
        // getMonthName.
        pSb.append(astDATmaskTx.replaceAll("yyyy",jParVal.substring(0,4))
                   .replaceAll("nnnn",getMonthName(jParVal.substring (5,7)))
                   .replaceAll("dd",jParVal.substring(8,10)));
      }
      else if (aboShort){
        // yyyy is first shrunk to yy so the two-digit year fills a single placeholder. A
        // yyyy-mm-dd mask thus yields yy-mm-dd with the year's last two digits.
        pSb.append(astDATmask.replaceAll("yyyy","yy")
                 .replaceAll("yy",jParVal.substring(2,4))
                 .replaceAll("mm",jParVal.substring(5,7))
                 .replaceAll("dd",jParVal.substring(8,10)));
      }
      else{
        pSb.append(astDATmask.replaceAll("yyyy",jParVal.substring(0,4))
                 .replaceAll("mm",jParVal.substring(5,7))
                 .replaceAll("dd",jParVal.substring(8,10)));
      }
    }
    //-------------------------------
    else if (aboDec || aboInt){ //------------
    //-------------------------------
      if (jParVal.trim().length() == 0){
        // Empty input prints the void name unless V is set, in which case the output stays empty.
        // With T, the result is then right-aligned in spaces or cut to the width.
        if (!aboVoidIfNull){
          if (astNumVOIDname == null)
           pSb.append(astRSNumVOIDname);
          else
           pSb.append(astNumVOIDname);
        }
        if (aboSetTotal){
          if (ainNumTotal > pSb.length()) pSb.insert(0 , astSpaces.substring(0 , ainNumTotal - pSb.length()));
          else if (ainNumTotal < pSb.length()) pSb.setLength(ainNumTotal);
        }
      }
      else{
        if (aboVoidIfNull){
          // With V, a value made only of zeros, points and minus signs counts as zero. "-0.00"
          // maps to all spaces and trims to nothing, while "0.01" keeps the 1 and is printed.
          if (jParVal.replace('.','0').replace('-','0').replace('0',' ').trim().length() == 0){
            // Only T gives the blank output a width; without T the output is empty.
            if (aboSetTotal) pSb.append(astSpaces.substring(0, ainNumTotal));
            return;
          }
        }
        // A minus anywhere in the input marks the value negative. This is decided before
        // exchanging or rounding can change the text.
        boolean aboIsNegative = (jParVal.indexOf("-") != -1);
        pSb.setLength(0);
        pSb.append(jParVal); // strip leading whitespace
        // Only leading whitespace is removed. The Double and BigDecimal parsing below throws
        // NumberFormatException unless the rest is a plain number.
        for (int jPar = 0; jPar < pSb.length(); ){
          if (pSb.charAt(jPar) == ' ' || pSb.charAt(jPar) == '\t' || pSb.charAt(jPar) == '\n' || pSb.charAt(jPar) == '\r'){pSb.deleteCharAt(jPar); continue;}
          break;
        }
        // The value is multiplied in double arithmetic and rebuilt from Double.toString, so
        // BigDecimal gets the shortest decimal form. toPlainString then removes exponents: "1.0E7"
        // becomes "10000000".
        if (aboCur2nd){
          BigDecimal aceBigDecExchanged =
                      new BigDecimal(Double.toString(
                       Double.parseDouble(pSb.toString()) * adeXchr));
          pSb.setLength(0);
          pSb.append(aceBigDecExchanged.toPlainString());
        }
        if (aboNeedRounding){
          // Rounded to F fraction digits, HALF_UP: "1234.5678" and "0.5678" with F2 give 1234.57
          // and 0.57.
          BigDecimal aceRoundBigDecrounded = new BigDecimal(pSb.toString()).setScale(ainRoundFract, RoundingMode.HALF_UP);
          pSb.setLength(0);
          pSb.append(aceRoundBigDecrounded.toPlainString());
        }
        // find a decimal point
        int jPar = pSb.lastIndexOf(".");
        // Without a point, the grouping anchor is the end of the text. For dec with fraction
        // digits wanted, a separator and zeros are appended, and the anchor becomes that
        // separator.
        if (jPar == -1){ // no decimal point
          if (aboInt || ainRoundFract <= 0)
           jPar = pSb.length();
          else{
            // With ainRoundFract 2 under de, "1234" becomes "1234,00" and the anchor is 7 - 2 - 1
            // = 4.
            pSb.append(achDecimal).append(astZeros.substring(0 , ainRoundFract)); // append zeroes for fractions
            jPar = pSb.length() - ainRoundFract - 1;
          }
        }
        else{ // A decimal point alredy exists
          // The point is swapped in place for the language separator, and jPar stays the anchor.
          // Short fractions are then zero-padded: with ainRoundFract 2, "12.5" gets 2 - 4 + 2 + 1
          // = 1 zero, giving "12.50".
          pSb.setCharAt(jPar, achDecimal);
          // set number of fraction digits
          if (pSb.length() - jPar - 1 < ainRoundFract)
            pSb.append(astZeros.substring(0, ainRoundFract - pSb.length() + jPar + 1));
        }
        // Each type has its own grouping flag, so a G parsed for one type never affects the other.
        if ((aboDec && aboDECNeedGrouping) || (aboInt && aboINTNeedGrouping)){
          // Separators go in every three digits, starting at the decimal position and moving left.
          // Working right to left keeps the positions still to be used valid. The lower bound of 1
          // for a leading sign keeps a separator from landing right after the '-' or '+'. Example:
          // "1234567.00" gets separators at 4 and 1, giving "1,234,567.00".
          for (jPar = jPar - 3; jPar > ("+-".indexOf(pSb.charAt(0)) != -1 ? 1 : 0); jPar = jPar - 3) pSb.insert(jPar, achGrouping);
        }
        // Runs after grouping and edits only the first character; aboIsNegative, not the current
        // text, picks the case.
        switch (achSign){
          case ')':
            if (aboIsNegative){
              // The minus is taken to be the first character, which holds after the whitespace
              // stripping above.
              pSb.deleteCharAt(0); pSb.insert(0, '(').append(')');
            } break; // -123.45 -> (123.45)
          case '+': if (!aboIsNegative){
              if (pSb.charAt(0) != '+') pSb.insert(0, '+'); // 123.45 -> +123.45
            } break;
          // 'p' shares the default behaviour: negatives keep their minus, and other values lose a
          // leading plus or space.
          case '-':case 'p': if (!aboIsNegative){
              if (pSb.charAt(0) == '+' || pSb.charAt(0) == ' ') pSb.deleteCharAt(0); // +123.45 -> 123.45
            } break;
          // In the S, + and default cases, negative values keep their minus.
          case 's':if (!aboIsNegative){
              if (pSb.charAt(0) != ' ')
               pSb.insert(0 , ' ');
            } break; // 123.45 -> " 123.45"
          default:
            throw new DOCExc("Illegal SIGN control code in NUMERIC format" + " : \"" + achSign , "\"" , null);
          }
        // C uses this object's language currency. A prefix goes inside a leading parenthesis, so
        // (1,234.50) with prefix currency X reads (X1,234.50).
        if (aboCurLocal){
          if (aboCurLocBef){
            pSb.insert((pSb.charAt(0) == '(' ? 1 : 0), astCurLocal);
          }
          else
            pSb.append(astCurLocal);
        }
        else if (aboCur2nd){
          // For D, the currency and its placement come from the Params arrays at ainCur2, not from
          // the language default.
          if (Params.caboCurBef[ainCur2])
           pSb.insert((pSb.charAt(0) == '(' ? 1 : 0), Params.castCur[ainCur2]);
          else
           pSb.append(Params.castCur[ainCur2]);
        }
        // T only pads; a result already wider than ainNumTotal is left as it is.
        if (aboSetTotal){
          switch (achFilling){
            case '-':case ' ':if (ainNumTotal > pSb.length()) pSb.insert(0 , astSpaces.substring(0 , ainNumTotal - pSb.length())); // Fills blanks from left
              break;
            // Check protection puts one star on each side, then fills stars on the left up to the
            // width: "12.50" with T10 gives "****12.50*".
            case '*':pSb.insert(0 , "*").append("*");
              if (ainNumTotal > pSb.length()) pSb.insert(0 , astStars.substring(0 , ainNumTotal - pSb.length())); // stars from left, *val*
              break;
            // Zeros go before the first digit or decimal separator, after any sign, parenthesis or
            // prefix currency: "-12.50" with T8N gives "-0012.50". If there is no such character,
            // they go in front.
            case '0':if (ainNumTotal > pSb.length()){
                for (ainChar = 0; ainChar < pSb.length()
                 && (pSb.charAt(ainChar) < '0' || pSb.charAt(ainChar) > '9')
                 && pSb.charAt(ainChar) != achDecimal; ainChar++);
                  pSb.insert((ainChar < pSb.length() ? ainChar : 0) ,
              astZeros.substring(0 , ainNumTotal - pSb.length())); // set leading zeroes
              }
              break;
            default: throw
             new DOCExc("Illegal Filling char in NUMERIC format" + " : \"" + achFilling , "\"" , null);
            }
          }
        else if (achFilling == '*'){
          // Without T, star filling wraps three stars on each side.
          pSb.insert(0 , "***").append("***"); // ***val***
          }
      }
    }
    //-------------------------------
    else if (astFDType.equals("bool")){ //----------
    //-------------------------------
      if (jParVal.trim().length() == 0){
        // An empty value prints the void name or the language fallback; exactly "yes" prints the
        // yes name, and any other text prints the no name.
        if (astBOOLVOIDname == null)
          pSb.append(astRSBOOLVOIDname);
        else
          pSb.append(astBOOLVOIDname);
        }
      else if (jParVal.equals("yes")){
        pSb.append(astYESname);
      }
      else{
        pSb.append(astNOname);
      }
      // Every output, the void text included, is fitted to the longer of the two names. A control
      // text of Y/Nein makes each result four characters wide, so Y prints as "Y   ".
      if (astYESname.length() > astNOname.length())
        setResLength(pSb , astYESname.length());
      else
        setResLength(pSb , astNOname.length());
    }
    //-------------------------------
    else if (astFDType.equals("tim")){
    //-------------------------------
      String astFormatMask = "!";
      // Thousandths imply seconds, so the mask is chosen from the most precise flag down, in
      // 24-hour or am form.
      if (aboTIMthous)
        if (aboTIMuniv) astFormatMask = astTIMmaskttt;
        else astFormatMask = astTIMmasktttam;
      else if (aboTIMsecs)
        if (aboTIMuniv) astFormatMask = astTIMmaskss;
        else astFormatMask = astTIMmaskssam;
      else
        if (aboTIMuniv) astFormatMask = astTIMmaskmm;
        else astFormatMask = astTIMmaskmmam;
      if (jParVal.trim().length() == 0){
        // The void rule matches the numeric one: V leaves the text empty, and the result is then
        // padded to the mask width.
        if (!aboVoidIfNull){
          if (astTIMVOIDname == null)
           pSb.append(astRSTIMVOIDname);
          else
           pSb.append(astTIMVOIDname);
        }
        setResLength(pSb , astFormatMask.length());
      }
      else{
        // The input is read by position: hours 0-2, minutes 3-5, seconds 6-8, thousandths 9-12.
        // Each placeholder is replaced by text of the same length, so positions found in the mask
        // stay valid in pSb.
        ainChar = astFormatMask.indexOf("hh");
        // Second hour digit, rewritten during 12-hour conversion.
        int jFhour = ainChar + 1;
        exp = jParVal.substring(0,2);
        pSb.append(astFormatMask.replaceAll("hh", exp).replaceAll("mm",jParVal.substring(3,5)));
        int jusec = astFormatMask.indexOf("ss");
        if (aboTIMsecs){
          // Short input gets "00" seconds. Thousandths default to "000".
          if (jParVal.length() >= 8)
          pSb.replace(jusec, jusec + "ss".length(), jParVal.substring(6,8));
          else
           pSb.replace(jusec, jusec + "ss".length(), "00");
          int jThous = astFormatMask.indexOf("ttt");
            if (aboTIMthous){
              if (jParVal.length() >= 12)
               pSb.replace(jThous, jThous + "ttt".length(), jParVal.substring(9,12));
              else
               pSb.replace(jThous, jThous + "ttt".length(), "000");
            }
        }
        // 12-hour conversion runs only when the mask has an am marker. It rewrites the two hour
        // digits in place and replaces am with AM or PM.
        if (!aboTIMuniv){
          int jAm = astFormatMask.indexOf("am");
          if (jAm != -1){
            // 00 becomes 12 AM, and 01 to 09 lose the leading zero, leaving a space.
            if (exp.charAt(0) == '0'){
              if (exp.charAt(1) == '0'){
                pSb.setCharAt(ainChar, '1');
                pSb.setCharAt(jFhour, '2'); // 00 -> 12 AM
              }
              else
                pSb.setCharAt(ainChar, ' '); // 01..09 -> 1..9 AM
              pSb.replace(jAm, jAm + "am".length(), "AM");
            }
            else if (exp.charAt(0) == '1' ){
              // 10 and 11 stay AM, and 12 becomes PM unchanged. For 13 to 19, lowering the second
              // digit by 2 and blanking the first subtracts 12, so 17 gives " 5 PM".
              if (exp.charAt(1) == '0' || exp.charAt(1) == '1'){
                pSb.replace(jAm, jAm + "am".length(), "AM");
              }
              else{
                if (exp.charAt(1) == '2'){
                  pSb.replace(jAm, jAm + "am".length(), "PM"); // hh = 12
                }
                else{
                  pSb.replace(jAm, jAm + "am".length(), "PM");
                  pSb.setCharAt(ainChar, ' ');
                  pSb.setCharAt(jFhour, (char)(exp.charAt(1) - 2));
                }
              }
            }
            else{
              // Hours from 20 are PM. 20 and 21 become 8 and 9 after a blank; 22 and 23 keep a 1
              // and lower the second digit by 2, giving 10 and 11.
              pSb.replace(jAm, jAm + "am".length(), "PM");
              if (exp.charAt(1) == '0'){
                pSb.setCharAt(ainChar, ' ');
                pSb.setCharAt(jFhour, '8'); // hh = 20 -> 8 PM
              }
              else
              if (exp.charAt(1) == '1'){
                pSb.setCharAt(ainChar, ' ');
                pSb.setCharAt(jFhour, '9'); // hh = 21 -> 9 PM
              }
              else{
                pSb.setCharAt(ainChar, '1');
                pSb.setCharAt(jFhour, (char)(exp.charAt(1) - 2));
              }
            }
          }
        }
      }
    }
    else{
      // Any other type code, such as the "!" a language default holds, echoes the input.
      pSb.append(jParVal);
    }
  }

}
