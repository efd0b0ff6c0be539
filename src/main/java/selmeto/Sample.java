/*
 * Loads a Word 2003 XML sample document and rebuilds it as fragments of a result DOM, registering
 * merge fields and special bookmarks with a Result along the way. The constructor locates the file
 * and gets a DOM parser, load parses the file, and prepare then creates the root "_full" bookmark
 * and walks the whole tree with the recursive buildFragments. The walk copies nodes into the build
 * parent of the current bookmark, opens a new fragment at each g_, r_ or s_ bookmark START-tag and
 * returns to the outer bookmark at its END-tag. Merge fields found in simple fields, complex
 * fields and hyperlinks are parsed by DigestMergeField, and their visible text is merged by
 * copyCollectedText or getTagValue. These methods share their working state through fields
 * (current bookmark ajRep, bookmark stack, copy flag, sibling cursor qjbfSib, field-code buffers),
 * so load has to run before prepare, and the helpers depend on state that the walk has set.
 */
package selmeto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.InputSource;

/**
 * Holds one sample file from lookup through parsing to fragment building; the instance keeps the
 * walk state between the recursive calls of buildFragments, so one instance serves one prepare
 * run.
 */
class Sample
{
    /**
     * These three buffers are handed to Params.getFile by the constructor; getOwnEncoding and
     * getOwnStandalone return the first two as strings, and load uses the encoding text as the
     * charset name when the READFROM setting is chosen.
     */
    private StringBuffer asbOwnEncoding = new StringBuffer(256);
    private StringBuffer asbOwnStandalone = new StringBuffer(256);
    private StringBuffer asbBOM = new StringBuffer(256);

    /**
     * The parsed sample document and its root element, both set by load; prepare, buildFragments
     * and getNSdecl read them afterwards.
     */
    private Document ajSamDOM;
    private Element ajSamRoot;
    /**
     * Set by prepare; ajResDOM is the result's own document, taken once so that every importNode
     * and createProcessingInstruction call targets the document the copies must belong to.
     */
    private Result ajResult;
    private Document ajResDOM; // only used for fast access
    private DocumentBuilder ajDOMBuilder;
    /**
     * Stays null if Params.getFile fails, which is why every error path tests it before asking for
     * the path.
     */
    private File ajSampleFile=null;

    /**
     * Length of the field code still being parsed by DigestMergeField; after the MERGEFIELD
     * keyword is cut off it is the number of valid characters in qachDMFStr.
     */
    private int qinDMFStrLast;

    // -------------  Interface ----------------

    public Sample(String FileName) throws DOCExc
    {
        // ***************************************************************
        //    locate the sample file and prepare ajSampleFile
        // ***************************************************************
        try
        {
            // Locates the sample file through Params.getFile under the "SAMPLE" category and
            // passes the three buffers in, so their content is available once the constructor
            // returns.
            ajSampleFile=Params.getFile("SAMPLE", FileName, true, asbOwnEncoding, asbOwnStandalone, asbBOM, 12);
        }
        catch(Exception e)
        {
            // Any lookup failure is turned into a DOCExc of type SAMPLE; the path part is null
            // here when no File was obtained.
            throw new DOCExc("Error during searching and creating files: "+e, "SAMPLE", ajSampleFile==null? null: ajSampleFile.getAbsolutePath());
        }

        // ***************************************************************
        //    prepare ajDOMBuilder
        // ***************************************************************

        try
        {
            // The builder comes from the shared factory in Params, so parser settings are decided
            // there; load later only swaps its error handler.
            ajDOMBuilder=Params.getDOMBuilderFactory().newDocumentBuilder();
        }
        catch(Exception e)
        {
            throw new DOCExc("Error when trying to get and setup DOM parser: "+e, "SAMPLE", ajSampleFile==null? null: ajSampleFile.getAbsolutePath());
        }

    } // constructor


    String getOwnEncoding()
    {
        return asbOwnEncoding.toString();
    } // getOwnEncoding

    String getOwnStandalone()
    {
        return asbOwnStandalone.toString();
    } // getOwnStandalone

    /**
     * Canonical path followed by the file's modification time as formatted by Params.getTimeStamp,
     * used as a descriptive label; IOException from getCanonicalPath passes straight to the
     * caller.
     */
    String getFullPath() throws IOException
    {
        return ajSampleFile.getCanonicalPath()+
               " - - Last Modified: "+Params.getTimeStamp(ajSampleFile.lastModified());
    } // getFullPath

    /**
     * Parses the sample file into ajSamDOM and ajSamRoot; it must be called before prepare, which
     * reads ajSamRoot, and each call replaces the earlier tree.
     */
    void load() throws DOCExc
    {
        InputStreamReader jinSMP=null;
        BufferedReader jinBuf=null;
        // Kept separately from the reader so the finally block can still close the raw stream when
        // the reader could not be built.
        FileInputStream jinFile=null;

        try
        {
            // Chooses the charset by Params.astSampleCharSet: EXTERN uses the platform default,
            // READFROM uses the encoding text gathered by the constructor, and any other value is
            // used as a charset name. jinFile is assigned before the reader constructor runs, so
            // it is set even when that constructor throws for an unknown charset.
            if(Params.astSampleCharSet.equalsIgnoreCase("EXTERN"))
                jinSMP=new InputStreamReader(jinFile=new FileInputStream(ajSampleFile)); // Java default platform encoding
            else if(Params.astSampleCharSet.equalsIgnoreCase("READFROM"))
                jinSMP=new InputStreamReader(jinFile=new FileInputStream(ajSampleFile), asbOwnEncoding.toString()); // Encoding from XML
            else
                jinSMP=new InputStreamReader(jinFile=new FileInputStream(ajSampleFile), Params.astSampleCharSet); // Encoding from parameters

            // Buffer size comes from Params.ainSampleBufSize.
            jinBuf=new BufferedReader(jinSMP, Params.ainSampleBufSize);

            // Handing the parser a character source means the chosen charset above decides
            // decoding, not the XML declaration.
            InputSource jinSamSrc=new InputSource(jinBuf);

            // The handler is given the file path and then set on the shared builder, replacing the
            // handler of any earlier parse.
            ErrorHandlers jajEH=new ErrorHandlers(); // created for every file
            jajEH.setFilePath(ajSampleFile.getAbsolutePath());
            ajDOMBuilder.setErrorHandler(jajEH);

            ajSamDOM = ajDOMBuilder.parse(jinSamSrc);

            // ajSamRoot is what prepare checks and walks, and getNSdecl reads its attributes.
            ajSamRoot = ajSamDOM.getDocumentElement();
        }
        catch (Exception e)
        {
            // Every parse or I/O failure, including an unsupported charset name, leaves as a
            // DOCExc of type SAMPLE carrying the exception text.
            throw new DOCExc("Error during SAMPLE file loading: "+e, "SAMPLE", ajSampleFile==null? null: ajSampleFile.getAbsolutePath());
        }
        finally
        {
            // Without a reader (an unknown charset) the file stream is closed by itself.
            try{ if (jinBuf!=null) jinBuf.close(); else if (jinFile!=null) jinFile.close(); }
            catch (Exception e)
            {
                // A failure to close is reported as a DOCExc too; thrown from finally, it replaces
                // any exception already leaving the try block.
                throw new DOCExc("Error when SAMPLE file closing: "+e, "SAMPLE", ajSampleFile==null? null: ajSampleFile.getAbsolutePath());
            }
        } // finally
    } // load

    String getAbsolutePath()
    {
        return(ajSampleFile.getAbsolutePath());
    } // getAbsolutePath

    Document getDOMDocNode()
    {
        return ajSamDOM;
    } // getDOMDocNode


    /**
     * Dumps the sample DOM through Params.traceNodeOut, but only when the print setting masked
     * with 0x1c is at least ainTR; otherwise it returns at once.
     */
    void traceDOMTreeOut(int ainTR)
    {
        if ((Params.ainPrint&0x1c)<ainTR) return;

        Params.traceLnOut("############ DOM tree of SAMPLE DOC ###########",ainTR);
        Params.traceNodeOut(ajSamDOM, "    ",ainTR);
    } // traceDOMTreeOut

    // **********************************
    // *   Methods of DigestMergeField  *
    // **********************************
    String getResetRPUName() throws DOCExc
    {
        // A token equal to the operation code has no name after it. A longer token must continue
        // with '@', and the rest after '@' is returned as written, as the bookmark name is.
        if(qsbDMFformatLower.length()==WDField.castOpCode[qjDMFfield.ainOpCode].length())
            return null;

        // Reached only when the option token is longer than or as long as the code; a shorter
        // token is rejected with the original field name in the message.
        if(qsbDMFformatLower.length() < WDField.castOpCode[qjDMFfield.ainOpCode].length())
            throw new DOCExc("Operation code is too short (getResetRPUName). WORD FIELD =>"+qsbbfNOrig+"<","", null);

        // Example: with an operation code <op>, the token "<op>@r_lines" passes this check and
        // yields "r_lines", while "<op>x" is rejected here.
        if(qsbDMFformatLower.charAt(WDField.castOpCode[qjDMFfield.ainOpCode].length())!='@')
            throw new DOCExc("Illegal separator character after the operation code (getResetRPUName). WORD FIELD =>"+qsbbfNOrig+"<","", null);

        // The name is cut from qsbDMFformat, not the lowercased copy, so its case stays as
        // written; it reads qjDMFfield.ainOpCode, so the caller must set the op code first.
        return(qsbDMFformat.substring(WDField.castOpCode[qjDMFfield.ainOpCode].length()+1));
    } // getResetRPUName


    /**
     * Holds the code after MERGEFIELD. A longer code makes getChars in DigestMergeField throw, and
     * that surfaces as a DigestMergeField DOCExc.
     */
    private char[] qachDMFStr=new char[1024];
    /**
     * Scratch state of DigestMergeField held in fields: qinDMFFirstCh and qinDMFCou are scan
     * positions in qachDMFStr, and qinDMFsepPos is the first slash of a qualified name.
     */
    private int qinDMFFirstCh;
    private int qinDMFCou;
    private int qinDMFsepPos;
    private int qinDMFatPos;
    private String qstDMFname;
    private String qstDMFfgr;
    private String qstDMFfld;
    private FldFormat qjDMFformat;
    /**
     * qsbDMFformat holds the current option token as written, qsbDMFformatLower and
     * qstDMFformatLower its lowercase form used for prefix tests.
     */
    private StringBuilder qsbDMFformat=new StringBuilder(32);
    private StringBuilder qsbDMFformatLower=new StringBuilder(32);
    private String qstDMFformatLower;
    /**
     * Copy of the whole code after MERGEFIELD, searched for the \# switch and quoted in error
     * messages.
     */
    private StringBuilder qsbDMFfield=new StringBuilder(128);

    /**
     * qboDMFcur2 and qboDMFxchr record that FCUR2 and FXCHR were seen, for the duplicate checks
     * and the closing pairing check; qboRecip records whether the FXCHR value was given as 1/x.
     */
    private boolean qboDMFcur2, qboDMFxchr, qboRecip;
    private WDField qjDMFoldField;
    /**
     * The field being built; buildFragments reads it right after a true return to set its type,
     * parent fragment and text node.
     */
    private WDField qjDMFfield;


    /**
     * Parses the field code in qsbbfFieldCode; returns false when it is not a MERGEFIELD or its
     * name starts with '_', else builds a WDField with name, options and key, registers it with
     * the Result and returns true. The name is also left in qsbbfNOrig and qsbbfNLower and the key
     * in qsbbfNkey for the caller's messages.
     */
    boolean DigestMergeField() throws DOCExc
    {
        try
        {
            // Codes shorter than the ten-letter keyword, or starting with anything else in any
            // letter case, are not merge fields.
            qinDMFStrLast=qsbbfFieldCode.length();
            if(qinDMFStrLast<10 || !qsbbfFieldCode.substring(0,10).equalsIgnoreCase("MERGEFIELD"))
                return false;

            // Copies everything after the keyword into qachDMFStr and rebases positions to it;
            // qinDMFStrLast becomes the count of copied characters.
            qsbbfFieldCode.getChars(10, qinDMFStrLast, qachDMFStr, 0);
            qinDMFFirstCh=0;
            qinDMFStrLast-=10;

            // Any character up to and including space counts as whitespace here and in every scan
            // below.
            while(qinDMFFirstCh<qinDMFStrLast && qachDMFStr[qinDMFFirstCh]<=' ')
                ++qinDMFFirstCh;

            // A quoted name may contain spaces; the scan stops on the closing quote, which must
            // exist within the code.
            if(qachDMFStr[qinDMFFirstCh]=='"')
            {
                // The name starts after the opening quote and qinDMFCou ends on the closing quote,
                // so the later search for \# begins behind the name.
                for(qinDMFCou=++qinDMFFirstCh; qinDMFCou<qinDMFStrLast && qachDMFStr[qinDMFCou]!='"'; ++qinDMFCou);
                if (qinDMFCou>=qinDMFStrLast)
                    throw new DOCExc("Missing closing quote in MERGEFIELD: "+new String(qachDMFStr, 0, qinDMFStrLast), "", null);
            }
            else
            {
                // Unquoted names run to the next whitespace or the end; example: for "MERGEFIELD
                // g_a/f_b \# x" the name is "g_a/f_b".
                for(qinDMFCou=qinDMFFirstCh+1; qinDMFCou<qinDMFStrLast && qachDMFStr[qinDMFCou]>' '; ++qinDMFCou);
            }

            // qsbbfNOrig keeps the name as written for messages and the WDField; qsbbfNLower is
            // used for every prefix and key decision.
            qsbbfNOrig.setLength(0); qsbbfNOrig.append(qachDMFStr, qinDMFFirstCh, qinDMFCou-qinDMFFirstCh);
            qsbbfNLower.setLength(0); qsbbfNLower.append(qsbbfNOrig.toString().toLowerCase());

            qsbDMFfield.setLength(0); qsbDMFfield.append(qachDMFStr, 0, qinDMFStrLast);

            // A fresh WDField per call, named with the original-case name; it has no result
            // element yet.
            qjDMFfield=new WDField(); qjDMFfield.astWDName=qsbbfNOrig.toString();
            qjDMFfield.ajResElem=null;

            // Only text after the name is searched, so a \# inside a quoted name is not taken as
            // the switch.
            qinDMFCou=qsbDMFfield.toString().indexOf("\\#",qinDMFCou);
            qjDMFformat=null;

            if(qinDMFCou!=-1)
            {
                // Skips the two characters of \# so the token loop starts right after the switch.
                ++qinDMFCou; ++qinDMFCou;
                qboDMFcur2=qboDMFxchr=false;

                do
                {
				    // Each pass skips whitespace, then takes one token up to the next whitespace;
				    // the loop ends when a token reaches the end of the code.
				    qinDMFFirstCh=qinDMFCou;
				    while(qinDMFFirstCh<qinDMFStrLast && qachDMFStr[qinDMFFirstCh]<=' ')
				        ++qinDMFFirstCh;

				    // A \# with nothing after it, or trailing whitespace after an option, ends in
				    // this error.
				    if(qinDMFFirstCh>=qinDMFStrLast)
				        throw new DOCExc("Missing control code from MERGEFIELD: "+new String(qachDMFStr, 0, qinDMFStrLast), "", null);

				    qinDMFCou=qinDMFFirstCh;
				    while(qinDMFCou<qinDMFStrLast && qachDMFStr[qinDMFCou]>' ') ++qinDMFCou;
				    qsbDMFformat.setLength(0); qsbDMFformat.append(qachDMFStr, qinDMFFirstCh, qinDMFCou-qinDMFFirstCh);
				    qsbDMFformatLower.setLength(0); qsbDMFformatLower.append(qsbDMFformat.toString().toLowerCase());
				    qstDMFformatLower=qsbDMFformatLower.toString();

				    // Options are tested in this order, so a token is taken by the first prefix it
				    // matches; every option except \* must be one of these.
				    if(qstDMFformatLower.startsWith("flang="))
				    {
				        if(qjDMFformat!=null)
				        {
					         // FLANG may be given once; an existing format object is reused when
					         // an earlier option created it.
					         if(qjDMFformat.ainLang!=FldFormat.cinFFLNONE)
					             throw new DOCExc("Multiplicated value for FLANG option: "+qsbDMFformat.toString(), "", null);

					         // The text after "flang=" is turned into a language code by
					         // FldFormat.getLangInt, which gets a message prefix for its own
					         // errors.
					         qjDMFformat.ainLang=FldFormat.getLangInt(qsbDMFformatLower.substring(6), "FLANG option of WORD FIELD =>"+qsbbfNOrig+"< -- ");
				        }
				        else qjDMFformat=new FldFormat(FldFormat.getLangInt(qsbDMFformatLower.substring(6), "FLANG option of WORD FIELD =>"+qsbbfNOrig+"< -- "));
				    }
				    else if(qstDMFformatLower.startsWith("fcur2="))
				    {
				        // FCUR2 may also come first, in which case an empty FldFormat is created
				        // to hold it.
				        if(qjDMFformat!=null)
				        {
				            if(qboDMFcur2)
				                throw new DOCExc("Multiplicated value for FCUR2 option of WORD FIELD =>"+qsbbfNOrig+"<", "", null);
				        }
				        else qjDMFformat=new FldFormat();

				        // The FCUR2 value is parsed with the same getLangInt call as FLANG.
				        qjDMFformat.ainCur2=FldFormat.getLangInt(qsbDMFformatLower.substring(6), "FCUR2 option of WORD FIELD =>"+qsbbfNOrig+"<");
				        qboDMFcur2=true;
				    }
				    else if(qstDMFformatLower.startsWith("fxchr="))
				    {
				        if(qjDMFformat!=null)
				        {
				            if(qboDMFxchr)
				                throw new DOCExc("Multiplicated value for FXCHR option of WORD FIELD =>"+qsbbfNOrig+"<", "", null);
				        }
				        else qjDMFformat=new FldFormat();

				        qboDMFxchr=true;
				        // Decides between a plain factor and a reciprocal: "fxchr=1" (length 7)
				        // parses to 1.0, "fxchr=2.5" to 2.5, and only a token with "1/" at
				        // positions 6 and 7 is read as a reciprocal.
				        if(qsbDMFformatLower.length()<=7 || !qsbDMFformatLower.substring(6, 8).equals("1/"))
				        {
				            qboRecip=false;
				            // A value Double.parseDouble cannot read throws NumberFormatException,
				            // which the outer catch turns into a DigestMergeField DOCExc.
				            qjDMFformat.adeXchr=Double.parseDouble(qsbDMFformatLower.substring(6));
				        }
				        else
				        {
				            qboRecip=true;
				            // Example: "fxchr=1/4" parses "4" here and stores 0.25 below;
				            // "fxchr=1/0" is rejected before the division.
				            qjDMFformat.adeXchr=Double.parseDouble(qsbDMFformatLower.substring(8));
				            if(qjDMFformat.adeXchr==0)
				                throw new DOCExc("Value in FXCHR option can not be ZERO =>"+qsbbfNOrig+"<", "", null);
							qjDMFformat.adeXchr=1/qjDMFformat.adeXchr;
				        }
				        // Checked after the reciprocal, so "fxchr=1/-4" fails here with -0.25.
				        if(qjDMFformat.adeXchr<0)
				            throw new DOCExc("Value in FXCHR option can not be negative =>"+qsbbfNOrig+"<", "", null);
				    }
				    else if(qstDMFformatLower.startsWith("ft"))
				    {
				        // Any token starting with "ft" is a format option; only one is allowed per
				        // field.
				        if(qjDMFformat!=null)
				        {
					         if(qjDMFformat.ainFFType!=FldFormat.cinFFNONE)
					             throw new DOCExc("Multiplicated value for FTttt option: "
					                 +"\""+qsbDMFformat+"\" in WORD FIELD =>"+qsbbfNOrig+"< -- ", "", null);
				        }
				        else
				        {
				            qjDMFformat=new FldFormat();
				        }

				        // FldFormat.setFormat receives both the written and the lowercase token
				        // and reports its own errors with the prefix given.
				        qjDMFformat.setFormat(qsbDMFformat.toString(), qsbDMFformatLower.toString(), "Error in -FTttt option of WORD FIELD =>"+qsbbfNOrig+"< -- ");
				    }
				    else if(qstDMFformatLower.startsWith(WDField.castOpCode[WDField.cinOpFirst]))
				    {
				        // Each operation-code branch stores the code before getResetRPUName runs,
				        // since that method reads the stored code to know where the optional @name
				        // starts; a later operation token overwrites an earlier one.
				        qjDMFfield.ainOpCode=WDField.cinOpFirst;
				        qjDMFfield.astWDNameResetRPU=getResetRPUName();
				    }
				    else if(qstDMFformatLower.startsWith(WDField.castOpCode[WDField.cinOpLast]))
				    {
				        qjDMFfield.ainOpCode=WDField.cinOpLast;
				        qjDMFfield.astWDNameResetRPU=getResetRPUName();
				    }
				    else if(qstDMFformatLower.startsWith(WDField.castOpCode[WDField.cinOpMin]))
				    {
				        qjDMFfield.ainOpCode=WDField.cinOpMin;
				        qjDMFfield.astWDNameResetRPU=getResetRPUName();
				    }
				    else if(qstDMFformatLower.startsWith(WDField.castOpCode[WDField.cinOpMax]))
				    {
				        qjDMFfield.ainOpCode=WDField.cinOpMax;
				        qjDMFfield.astWDNameResetRPU=getResetRPUName();
				    }
				    else if(qstDMFformatLower.startsWith(WDField.castOpCode[WDField.cinOpSum]))
				    {
				        qjDMFfield.ainOpCode=WDField.cinOpSum;
				        qjDMFfield.astWDNameResetRPU=getResetRPUName();
				    }
				    else if(qstDMFformatLower.startsWith(WDField.castOpCode[WDField.cinOpAvg]))
				    {
				        qjDMFfield.ainOpCode=WDField.cinOpAvg;
				        qjDMFfield.astWDNameResetRPU=getResetRPUName();
				    }
				    else if(qstDMFformatLower.startsWith(WDField.castOpCode[WDField.cinOpCou]))
				    {
				        qjDMFfield.ainOpCode=WDField.cinOpCou;
				        qjDMFfield.astWDNameResetRPU=getResetRPUName();
				    }
				    else if (qstDMFformatLower.startsWith("\\*")) break;
				    else
				        throw new DOCExc("Illegal option in \\# : "+qsbDMFformat+" in WORD FIELD =>"+qsbbfNOrig+"<", "", null);

                } while(qinDMFCou<qinDMFStrLast);

                // FCUR2 and FXCHR must come as a pair: exactly one of them set throws, both or
                // neither passes.
                if((qboDMFcur2 && !qboDMFxchr) || (!qboDMFcur2 && qboDMFxchr))
                    throw new DOCExc("FCUR2 and FXCHR option can be given together only =>"+qsbDMFfield+"< ", "", null);
            }

		    // Names starting with '_' are left to the caller as non-merge fields; the WDField
		    // built above is not registered.
		    if(qsbbfNLower.charAt(0)=='_')
		        return false;

		    // A '$' name is an absolute path from the "_full" root, checked segment by segment
		    // from its last slash backwards.
		    if(qsbbfNLower.charAt(0)=='$')
		    {
				// ---------- Absolute-Backward-Qualified field
				int i_slashPos, i_slashPosPrev, i_level;

				// Starts past the last character, so the first lastIndexOf finds the slash before
				// the field name.
				i_slashPos=qsbbfNLower.length();
				i_level=0;
				do
				{
					// Example: "$r_a/g_x/f_y" gives "f_y" at level 0, "g_x" at level 1, then, with
					// no slash left, "r_a" at level 2, where the substring starts at 1 to skip the
					// '$'.
					i_slashPosPrev=i_slashPos; i_slashPos=qsbbfNLower.lastIndexOf("/", i_slashPos-1);
					qstDMFname=qsbbfNLower.substring((i_slashPos==-1 ? 1 : i_slashPos+1), i_slashPosPrev );
					if (i_level==0)
					{
						if (qstDMFname.startsWith("f_") || qstDMFname.startsWith("l_"))
						{
						}
						else throw new DOCExc("SAMPLE DOC error DMF ABS -- Field-name has to be started with f_"
							+"or l_ prefix -- Illegal field-name: "+qsbbfNOrig, "", null);
					}
					else if (i_level==1)
					{
						// The group segment must either occur within the text "stup,tech,head" or
						// start with g_; every segment above it must start with r_.
						if ("stup,tech,head".indexOf(qstDMFname)!=-1 || qstDMFname.startsWith("g_"))
						{
						}
						else throw new DOCExc("SAMPLE DOC error DMF ABS -- Fieldgroup-name can be stup,tech,head or has to be"
							+" started with g_ prefix -- Illegal field-name: "+qsbbfNOrig, "", null);
					}
					else
					{
						if (qstDMFname.startsWith("r_"))
						{
						}
						else throw new DOCExc("SAMPLE DOC error DMF ABS -- Repunit-name has to be started with r_"
							+" prefix -- Illegal field-name: "+qsbbfNOrig, "", null);
					}
					++i_level;
				} while (i_slashPos>=0);

                // The key is built from "_full" and the path without '$', through
                // Result.toFieldKey.
                qsbbfNkey.setLength(0);
                qsbbfNkey.append(Result.toFieldKey("_full",qsbbfNLower.substring(1)));
		    }
		    else
		    {
				{
					// Only the first slash splits: "g_a/f_b" gives group "g_a" and field "f_b",
					// while "a/b/c" gives group "a" and field "b/c".
					qinDMFsepPos=qsbbfNLower.indexOf("/");

                    // An unqualified name takes its group from the enclosing bookmark, which must
                    // be a g_ field-group bookmark.
                    if (qinDMFsepPos==-1)
				    {   // no fieldgroup qualification provided

					    // check if we're inside a fieldgroup bookmark
					    if(ajRep!=null && ajRep.ainBMType==WDBmark.cinBMTfgr)
					    {
						    // The bookmark's Word name, lowercased, is checked as the group name
						    // and its key forms the field key.
						    qstDMFfgr=ajRep.astWDName.toLowerCase();
						    qstDMFfld=qsbbfNLower.toString();
						    if ("stup,tech,head".indexOf(qstDMFfgr)!=-1 || qstDMFfgr.startsWith("g_"))
						    {
						    }
						    else throw new DOCExc("SAMPLE DOC error DMF1 -- Fieldgroup-name can be stup,tech,head"
							    +" or has to be started with g_ prefix -- Illegal field-name: "+qsbbfNOrig, "", null);

						    if (qstDMFfld.startsWith("f_") || qstDMFfld.startsWith("l_"))
						    {
						    }
						    else throw new DOCExc("SAMPLE DOC error DMF1 -- Field-name has to be started with f_"
							    +"or l_ prefix -- Illegal field-name: "+qsbbfNOrig, "", null);

                            qsbbfNkey.setLength(0);
                            qsbbfNkey.append(Result.toFieldKey(ajRep.astKey,qstDMFfld));
					    }
					    else
						    throw new DOCExc("SAMPLE DOC file error -- Missing fieldgroup-bookmark and missing"
							    +" fieldgroup qualifying name. Field-name: "+qsbbfNOrig, "", null);
					}
					else
					{   // fieldgroup-qualified fieldname provided
						// Explicit group and field, checked with the same prefix rules as above.
						qstDMFfgr=qsbbfNLower.toString().substring(0,qinDMFsepPos);
						qstDMFfld=qsbbfNLower.toString().substring(qinDMFsepPos+1);
						// ajRep is the current bookmark during the walk; buildFragments throws
						// before any field when it is null.
						if (ajRep==null)
						{   // top level
                            if ("stup,tech,head".indexOf(qstDMFfgr)==-1 && !qstDMFfgr.startsWith("g_"))
						        throw new DOCExc("SAMPLE DOC error DMF2 -- Fieldgroup-name can be stup,tech,head"
							        +" or has to be started with g_ prefix -- Illegal field-name: "+qsbbfNOrig, "", null);

						    if (qstDMFfld.startsWith("f_") || qstDMFfld.startsWith("l_"))
						    {
						    }
						    else throw new DOCExc("SAMPLE DOC error DMF2 -- Field-name has to be started with f_"
							    +"or l_ prefix -- Illegal field-name: "+qsbbfNOrig, "", null);

                            qsbbfNkey.setLength(0);
                            qsbbfNkey.append(Result.toFieldKey(qstDMFfgr,qstDMFfld));
						}
						else
						{   // inside Bookmark
							// cinBMTrpu is set for r_ bookmarks in buildFragments, and cinBMTfull
							// is the "_full" root.
							if (ajRep.ainBMType==WDBmark.cinBMTrpu || ajRep.ainBMType==WDBmark.cinBMTfull)
							{
                                if ("stup,tech,head".indexOf(qstDMFfgr)!=-1 || qstDMFfgr.startsWith("g_"))
                                {
                                }
                                else throw new DOCExc("SAMPLE DOC error DMF3 -- Fieldgroup-name can be stup,tech,head"
                                    +" or has to be started with g_ prefix -- Illegal field-name: "+qsbbfNOrig, "", null);

                                if (qstDMFfld.startsWith("f_") || qstDMFfld.startsWith("l_"))
                                {
                                }
                                else throw new DOCExc("SAMPLE DOC error DMF2 -- Field-name has to be started with f_"
                                    +"or l_ prefix -- Illegal field-name: "+qsbbfNOrig, "", null);

                                qsbbfNkey.setLength(0);
                                // Inside an r_ unit or the root, the key is the bookmark key
                                // followed by "/" and the group, so the same group name gets a
                                // distinct key in each unit.
                                qsbbfNkey.append(Result.toFieldKey(ajRep.astKey+"/"+qstDMFfgr,qstDMFfld));
							}
							else throw new DOCExc("SAMPLE DOC file error -- Qualified fieldname can be embedded into"
								+" a r_... REPORTING UNIT only. Field-name: "+qsbbfNOrig+"  - wrong embedder : "+ajRep.astWDName, "", null);
						}
					}
				}
		    }

            // The key decides whether this is the first occurrence of the field.
            qjDMFfield.astKey=qsbbfNkey.toString();

            // A field already registered under this key keeps its entry, and each further
            // occurrence is appended to its ajcolRef list instead of replacing it.
            qjDMFoldField=ajResult.getRVDField(qjDMFfield.astKey);

            if(qjDMFoldField==null)
                ajResult.putField(qjDMFfield.astKey, qjDMFfield);
            else
                qjDMFoldField.ajcolRef.add(qjDMFfield);

            // The format is attached after registration; it stays null when no format option was
            // given.
            qjDMFfield.ajFldFormat=qjDMFformat;

            return true;
        }
        catch (DOCExc e)
        {
            // Errors keep their message with a method prefix but lose their type and path;
            // buildFragments adds position details when it catches them.
            throw new DOCExc("DigestMergeField - "+e.getMessage(), "", null);
        }
        catch (Exception e)
        {
            // Other failures, such as a field code longer than qachDMFStr or a bad number, are
            // wrapped with their toString text.
            throw new DOCExc("DigestMergeField - "+e.toString(), "", null);
        }
    } // DigestMergeField



    /**
     * Scratch state of getTagValue kept in fields: qsbgtvVal1 is the text of the current run,
     * qjgtvFirstText the text node in the first cloned run.
     */
    private StringBuffer qsbgtvVal1=new StringBuffer(128);

    private String qstgtvName;
    private int qingtvLen;
    private NodeList qjgtvList;
    private int qingtvNOE;
    private Node qjgtvText;
    private Node qjgtvFirstText;
    private Element qjgtvNewRun;

    /**
     * Walks the siblings starting at the shared cursor qjbfSib, which the caller must set,
     * gathering the text of the astTag element of each w:r into asbVal until a run whose w:fldChar
     * type appears in astEndTypes. It returns with qjbfSib on that closing run and throws when the
     * siblings run out first. With aboTextReplacing the first text-bearing run is cloned into the
     * build parent and its text node, returned, gets the merged value; otherwise null is returned.
     */
    Node getTagValue(String astTag, String astEndTypes, StringBuffer asbVal,
                     boolean aboTextReplacing, String astIndent) throws DOCExc
    {
        try
        {
                // Reset per call so that a text node from an earlier field cannot be reused.
                qjgtvFirstText=null;

            asbVal.setLength(0);

            while(qjbfSib!=null)
            {
                qstgtvName=qjbfSib.getNodeName();

                // Only element runs take part in text collection; other siblings go to the copying
                // branch below.
                if(qjbfSib instanceof Element && qstgtvName.equals("w:r"))
                {
				    qjgtvList=((Element) qjbfSib).getElementsByTagName("w:fldChar");
				    // The fldChar type test is a substring search in the comma list, e.g.
				    // "separate,end" matches a run with "separate" or "end".
				    if(qjgtvList.getLength()==1)
				    {
				        // The closing run itself is neither copied nor read; the loop leaves with
				        // qjbfSib on it.
				        if(astEndTypes.indexOf(((Element) qjgtvList.item(0)).getAttribute("w:fldCharType"))
				            !=-1) // "separate", "end"
				            break;
				    }
				    else if(qjgtvList.getLength()>1)
				        throw new DOCExc("XML structure error: more than one <w:fldChar ... /> element"
				            +" in one WORD RUN element.", "", null);

				    // Runs with no such tag add nothing, and more than one per run is an error.
				    qjgtvList=((Element) qjbfSib).getElementsByTagName(astTag);
				    qingtvNOE=qjgtvList.getLength();
				    if(qingtvNOE==1)
				    {
				        // The tag must hold a text node as its first child; an empty tag throws.
				        qjgtvText=qjgtvList.item(0).getFirstChild();
				        if(qjgtvText==null || qjgtvText.getNodeType()!=Document.TEXT_NODE)
				            throw new DOCExc("XML structure error - Missing TEXT Node in <"+astTag+"> element.", "", null);

                        // Only the first run that carries text is cloned. Its text node receives
                        // the combined value after the walk, and the other runs are not copied.
                        if(aboTextReplacing)
                        {
					         qsbgtvVal1.setLength(0);
					         qsbgtvVal1.append(qjgtvText.getNodeValue());
					         qingtvLen=qsbgtvVal1.length();

                             // A run whose text is just a lone « or » contributes nothing and is
                             // not cloned; any other non-empty text counts.
                             if(qingtvLen>1 || (qingtvLen==1 && qsbgtvVal1.charAt(0)!='\u00ab' && qsbgtvVal1.charAt(0)!='\u00bb'))
                             {
                                 if(qjgtvFirstText==null)
                                 {
                                     // Deep import of the whole run, so its formatting is kept for
                                     // the merged text.
                                     ajRep.ajBuPaNode.appendChild(qjgtvNewRun=(Element) ajResDOM.importNode(qjbfSib, true));
                                     if(aboTRFull)
                                         Params.traceLnOut(astIndent+"    >>> <w:r> ELEM of CX FIELD="+Params.getNodeStr(qjgtvNewRun, 100)
                                         +" -  cloning to bp="+getBPStr());

                                     // Taken from the clone, so later changes go to the result
                                     // document and not to the sample.
                                     qjgtvFirstText=qjgtvNewRun.getElementsByTagName("w:t").item(0).getFirstChild();
                                 }

                                 // qingtvLen becomes the last index, used to test for a closing
                                 // marker.
                                 --qingtvLen;
                                 // Strips one leading « and one trailing »: "«Name»" gives "Name",
                                 // "«Na" gives "Na", "me»" gives "me".
                                 if(qsbgtvVal1.charAt(0)=='\u00ab')
                                     if(qsbgtvVal1.charAt(qingtvLen)=='\u00bb')
                                         asbVal.append(qsbgtvVal1.substring(1, qingtvLen));
                                     else
                                         asbVal.append(qsbgtvVal1.substring(1));
                                 else
                                     if(qsbgtvVal1.charAt(qingtvLen)=='\u00bb')
                                         asbVal.append(qsbgtvVal1.substring(0, qingtvLen));
                                     else
                                         asbVal.append(qsbgtvVal1);
                             }
                        } // if(aboTextReplacing)
                        else
                        {
                            // Without text replacing, as for the instruction text of a complex
                            // field, the text is appended unchanged.
                            asbVal.append(qjgtvText.getNodeValue());
                        }
				    } // if(qingtvNOE==1)
				    else if(qingtvNOE>1) throw new DOCExc("XML structure error: more than one <"+astTag+"> element"
                                +" in one WORD RUN element.", "", null);
                } // if w:r ELEM
                else
                {
                    // A w:fldSimple whose w:instr contains DOCPROPERTY in any case is dropped,
                    // like proof-error markers.
                    boolean jboDocProp=false;
                    if (qstgtvName.equals("w:fldSimple") &&
                        ((Element)qjbfSib).getAttribute("w:instr").toUpperCase().contains("DOCPROPERTY"))
                            jboDocProp=true;
                    // not w:r && not w:fldSimple but insides of W:FLDCHAR -- bookmarks will stay
                    if (!qstgtvName.equals("w:proofErr") && jboDocProp==false)
                    {
                        // Every other non-run sibling between the markers, such as a bookmark tag,
                        // is deep-copied so it stays in the result.
                        ajRep.ajBuPaNode.appendChild(ajResDOM.importNode(qjbfSib, true));
                        if(aboTRFull)
                            Params.traceLnOut(astIndent+"    >>> NON-RUN ELEM of CX FIELD="+Params.strProps(qjbfSib)+" - cloning to bp="+getBPStr());
                    }
                } // else not w:r && not w:fldSimple but insides of W:FLDCHAR -- bookmarks will stay

                // The shared cursor moves on; when this reaches null the closing run was not
                // found.
                qjbfSib=qjbfSib.getNextSibling();
            } // while(qjbfSib!=null)

            // The loop leaves only through the break or with qjbfSib null, so null here means no
            // closing fldChar.
            if (qjbfSib==null)
				throw new DOCExc("XML structure error: missing <w:fldChar> element with fldCharType=\""+astEndTypes+"\" value.", "", null);

            // The merged value is written once after the walk, replacing the clone's original
            // text.
            if(aboTextReplacing) if(qjgtvFirstText!=null)
            {
                qjgtvFirstText.setNodeValue(asbVal.toString());

                if(aboTRFull)
                    Params.traceLnOut(astIndent+"    >>> CX FIELD REPLACING TEXT VALUE="+asbVal.toString());
            }

            // Null when no run carried text or text replacing was off; the caller stores it as the
            // field's text node.
            return qjgtvFirstText;
        }
        catch (DOCExc e)
        {
            throw new DOCExc("getTagValue - "+e.getMessage(), "", null);
        }
        catch (Exception e)
        {
            throw new DOCExc(e.toString(), "", null);
        }
    } // getTagValue

    // -----------------------------------------------------------
    // copyCollectedText
    // copy every <w:r> elem with filtering out the \u00ab and \u00bb
    // markers, construct the concatenated text value and store it in
    // the qjcctFirstText node, we suppose, that this node comes from
    // <w:r> element -- used for simple fields
    // -----------------------------------------------------------

    private StringBuffer qsbcctVal1=new StringBuffer(128);
    /**
     * qsbcctRes collects the merged text; qsbcctVal1 is the text of the current run.
     */
    private StringBuffer qsbcctRes=new StringBuffer(128);
    private int qincctLen;

    private NodeList qjcctList;
    private int qincctNOE;
    private Node qjcctText;
    private Node qjcctFirstText;
    private Element qjcctNewRun;


    /**
     * Copies the siblings from ajSib to the end of their parent into the build parent: non-run
     * elements are deep-copied, and the first text-bearing run is cloned and receives the
     * marker-stripped text of all runs. Runs after that first one are read but not copied. Returns
     * the clone's text node, or null when no run had text.
     */
    Node copyCollectedText(Node ajSib, String astIndent) throws DOCExc
    {
        try
        {
                // Reset per call so a previous field's node is never written to.
                qjcctFirstText=null;
            qsbcctRes.setLength(0);

            while(ajSib!=null)
            {
			    // ************************************************************************
			    // This Node can be a <w:r> item or e.g. a <w:proofErr .../> item
			    // ************************************************************************

                if(ajSib instanceof Element && ((Element) ajSib).getTagName().equals("w:r"))
                {
                    // Unlike getTagValue, every run here must have exactly one w:t; none and
                    // several both throw.
                    qjcctList=((Element) ajSib).getElementsByTagName("w:t");

	                qincctNOE=qjcctList.getLength();
	                if(qincctNOE==0) throw new DOCExc("XML structure error - Missing <w:t> element for a WORD FIELD.", "", null);
	                if (qincctNOE!=1) throw new DOCExc("XML structure error: more than one <w:t> element"
                                +" in the same WORD RUN element.", "", null);

                    qjcctText=qjcctList.item(0).getFirstChild();

                    if(qjcctText==null || qjcctText.getNodeType()!=Document.TEXT_NODE)
                        throw new DOCExc("XML structure error - Missing TEXT Node in <w:t> element.", "", null);

                    qsbcctVal1.setLength(0);
                    qsbcctVal1.append(qjcctText.getNodeValue());
                    qincctLen=qsbcctVal1.length();

                     // Same test as in getTagValue: a lone « or » is ignored.
                     if(qincctLen>1 || (qincctLen==1 && qsbcctVal1.charAt(0)!='\u00ab' && qsbcctVal1.charAt(0)!='\u00bb'))
                     {
                         if(qjcctFirstText==null)
                         {
                             // The first qualifying run is deep-imported and appended, keeping its
                             // formatting for the merged value.
                             qjcctNewRun=(Element) ajResDOM.importNode(ajSib, true);
                             ajRep.ajBuPaNode.appendChild(qjcctNewRun);
                             if(aboTRFull)
                                 Params.traceLnOut(astIndent+"    >>> <w:r> ELEM of FIELD="+Params.getNodeStr(qjcctNewRun, 100)
                                 +" - cloning to bp="+getBPStr());

                             qjcctFirstText=qjcctNewRun.getElementsByTagName("w:t").item(0).getFirstChild();
                         }

                         // Example: runs "«", "Name", "»" merge into "Name", and the clone of the
                         // "Name" run carries it.
                         if(qincctLen>1)
                         {
                             --qincctLen;
                             if(qsbcctVal1.charAt(0)=='\u00ab')
                                 if(qsbcctVal1.charAt(qincctLen)=='\u00bb')
                                     qsbcctRes.append(qsbcctVal1.substring(1, qincctLen));
                                 else
                                     qsbcctRes.append(qsbcctVal1.substring(1));
                             else
                                 if(qsbcctVal1.charAt(qincctLen)=='\u00bb')
                                     qsbcctRes.append(qsbcctVal1.substring(0, qincctLen));
                                 else
                                     qsbcctRes.append(qsbcctVal1);
                         }
                     }
                }
                else
                {
                    // Non-run siblings are kept in order in the result.
                    Node jFieldNode = ajResDOM.importNode(ajSib, true);
                    ajRep.ajBuPaNode.appendChild(jFieldNode);
                    if(aboTRFull)
                        Params.traceLnOut(astIndent+"    >>> NON-RUN ELEM of FIELD="+Params.strProps(ajSib)+" -- cloning to bp="+getBPStr());
                    // A hyperlink is copied whole and the method returns at once, with the text
                    // node in the first run's last child of the copy; the merge step at the end is
                    // skipped in that case.
                    if ("w:hlink".equals(ajSib.getNodeName()))
                        return ((Element)jFieldNode).getElementsByTagName("w:r").item(0).getLastChild().getFirstChild();
                }

                ajSib=ajSib.getNextSibling();
            }

            // Writes the merged value into the clone, replacing its own text.
            if(qjcctFirstText!=null)
            {
                qjcctFirstText.setNodeValue(qsbcctRes.toString());

                if(aboTRFull)
                    Params.traceLnOut(astIndent+"    >>> FIELD REPLACING TEXT VALUE="+qsbcctRes.toString());
            }

            return qjcctFirstText;
        }
        catch (DOCExc e)
        {
            throw new DOCExc("copyCollectedText - "+e.getMessage(), "", null);
        }
        catch (Exception e)
        {
            throw new DOCExc(e.toString(), "", null);
        }
    } // copyCollectedText

    /**
     * True when n's parent is a w:p with no w:r anywhere below it, i.e. a bookmark tag sitting in
     * a paragraph without text runs; false for a null node. The parent is cast to Element.
     */
    boolean ParentIsEmptyPara(Node n)
    {
        if (n==null) return(false);
        Element jE=(Element)n.getParentNode();
        if (jE.getNodeName().equals("w:p") && jE.getElementsByTagName("w:r").getLength()==0)
            return(true);
        else
            return(false);
    } // ParentIsEmptyPara

    /**
     * Depth of n counted from the document node, skipping wx: elements so wrapper elements do not
     * shift levels; example: a w:p directly in w:body under the root element gets 3, and the root
     * element gets 1.
     */
    int absLevel(Node n)
    {
        // Starts at -1 because the loop also counts n itself.
        int i=-1;
        while (n!=null)
        {
            if(!n.getNodeName().startsWith("wx:"))
                ++i;
            n=n.getParentNode();
        }

        return(i);
    } // absLevel

    // -------------------------------------------------------------
    // set ajResDOM
    // create root frag
    // build the fragments of the sample DOM tree
    // link separator bookmarks to their parent bookmarks
    // -------------------------------------------------------------

    void prepare(Result ajResult, int ainTR) throws DOCExc
    {
        // Position tracker used for the trace lines and debug messages of the walk.
        DOMPos jDOMPos=new DOMPos();

        this.ajResult=ajResult; ajResDOM=ajResult.getDOMDocNode();

        // -------------------------------------------------
        // create global WDBM
        // -------------------------------------------------
        WDBmark jRoot=new WDBmark();
        // The root bookmark stands for the whole document; it has no ID in the Word sense, so -1
        // is used for both forms of the ID.
        jRoot.ainType=WDElem.cinETBMStart;
        jRoot.ainBMType=WDBmark.cinBMTfull;
        jRoot.astWDName="_full";
        jRoot.astKey="_full";

        jRoot.ajResElem=null;

        jRoot.ajPaFrag=null;

        // The root starts at the full level and at absolute level 1, the level absLevel gives the
        // root element.
        jRoot.ainStartLevel=WDFrag.cinMaxLFull;
        jRoot.ainStartAbsLevel=jRoot.ainEndAbsLevel=1;

        jRoot.astID="-1"; jRoot.ainID=-1;
        jRoot.astXPID="_full";

        // The root's only fragment is the full-level one, created in the result document.
        jRoot.aajWDFrags[WDFrag.cinMaxLFull]=new WDFrag(WDFrag.cinMaxLFull, jRoot, ajResDOM);

        // Registered first, so it is found under "_full" like any other bookmark.
        ajResult.putBmark(jRoot.astKey, jRoot);

        // The root becomes the current bookmark, and its build parent is its fragment root, where
        // the copy of the sample tree starts.
        ajRep=jRoot;
        ajRep.ajBuPaFrag=jRoot.aajWDFrags[WDFrag.cinMaxLFull];
        ajRep.ajBuPaNode=jRoot.aajWDFrags[WDFrag.cinMaxLFull].ajFragRoot;
        ajRep.ainMaxLevel=WDFrag.cinMaxLFull;

        // Copying is on at the start of the walk; buildFragments switches it off inside runs.
        aboCopy=true;

        // Full tracing is on when the print setting masked with 0x1c reaches 16; this flag guards
        // every trace line of the walk.
        aboTRFull=(Params.ainPrint&0x1c)>=16;

        // check root of ajSamRoot
        if (!ajSamRoot.hasChildNodes())
            throw new DOCExc("Irregular WORD XML: the root-element of the SAMPLE file is empty.", "", null);
        // The root's first child must not be text.
        if (ajSamRoot.getFirstChild().getNodeType()==Node.TEXT_NODE)
            throw new DOCExc("Irregular WORD XML: the root-element of the SAMPLE file contains a TEXT NODE.", "", null);
        // A sample saved as a flat package is rejected; only the single-file Word 2003 XML form is
        // handled.
        if ("pkg:package".equals(ajSamRoot.getNodeName()))
            throw new DOCExc("Wrong Word XML format: the XML format of the sample file should be Word 2003 XML Document.", "", null);

        Params.traceLnOut("######### Preparing the SAMPLE DOM tree #########");

        // Walks the whole sample tree from the root element, filling the fragments of the root and
        // of every special bookmark.
        buildFragments(ajSamRoot, "    ", jDOMPos);

        // -------------------------------------------------
        // final steps of bookmark processing
        // -------------------------------------------------
        try
        {
            // Runs after the whole walk, when every bookmark is registered. Each s_ bookmark
            // (cinBMTsep) is attached to its parent bookmark.
            Iterator jit=ajResult.getIterator(); WDElem jElem;
            // Walks every element registered with the Result, after the fragment build has
            // registered them all.
            while(jit.hasNext())
            {
                jElem=(WDElem)jit.next();
                // For each separator bookmark, the parent key comes from Params.MakeParentBMName
                // on its own key, and the parent's ajBMSep is set to it; a parent holds only the
                // last separator found.
                if(jElem instanceof WDBmark)
                    if(((WDBmark)jElem).ainBMType==WDBmark.cinBMTsep)
                        ajResult.getBmarkWX(Params.MakeParentBMName(jElem.astKey)).ajBMSep=(WDBmark)jElem;
            } // while(jit.hasNext()) if(jElem instanceof WDBMark)
        } // try
        catch (DOCExc e)
        {
            throw new DOCExc("Error in processing separator bookmarks - "+e.getMessage(), "", null);
        }
    } // prepare

    // **************************************************************************
    // ************ BUILD FRAGMENTS FUNCTION *******************
    // **************************************************************************
    private Stack<WDBmark> ajRepStack=new Stack<WDBmark>();
    private Stack ajCFStack = new Stack();
    /**
     * aboCopy decides whether nodes are copied while they are visited (see buildFragments);
     * aboLevOflow is set when a fragment could not be raised further and makes the next element
     * that is not a bookmark END-tag throw.
     */
    private boolean aboTRFull, aboCopy=true, aboLevOflow;
    // bookmark keys indexed by the WORD bookmark-ID
    private final static int cinBMNameSize=1000;
    /**
     * Maps a Word bookmark ID (aml:id) to the key of the special bookmark with that ID, so
     * END-tags can be matched; IDs of 1000 or more are rejected.
     */
    private String[] aastBMName = new String[cinBMNameSize];

    /**
     * Field code currently being parsed; filled by buildFragments from w:instr, w:dest or
     * instruction text, then read by DigestMergeField.
     */
    private StringBuffer qsbbfFieldCode=new StringBuffer(1024);

    private Node qjbfBeginR;
    /**
     * Sibling cursor shared by buildFragments and getTagValue while a complex field is read.
     */
    private Node qjbfSib;
    private Node qjbfSearch;
    private Node qjbfText;
    private Node qjbfNewNode;
    private Element qjbfNewRun;
    private WDBmark qjbfPrevBMemb;

    /**
     * The special bookmark whose fragment is being built; its ajBuPaNode is the node new copies
     * are appended to.
     */
    private WDBmark ajRep;

    /**
     * Name of the last parsed field as written, in lowercase, and its key; set by DigestMergeField
     * and used in messages.
     */
    private StringBuffer qsbbfNOrig=new StringBuffer(256);
    private StringBuffer qsbbfNLower=new StringBuffer(256);
    private StringBuffer qsbbfNkey=new StringBuffer(256);
    private StringBuffer qsbbfTemp=new StringBuffer(64);

    /**
     * qjbfNextBPar is the parent the build parent moves to when stepping up; qjbfNewE the shallow
     * copy of the current element.
     */
    private Node qjbfNextBPar = null;
    private Element qjbfNewE = null;

    /**
     * Working nodes of createHigherNode: the outer bookmark from the stack, the node before the
     * bookmark's PI, and that PI's parent and grandparent.
     */
    private WDBmark qjchnOuterBM;
    private Node qjchnPrevToBMstart;
    private Node qjchnParOfBM;
    private Node qjchnGrandParOfBM;

    /**
     * Copies ajLoc and its subtree into the build parent of the current bookmark ajRep, switching
     * ajRep at special bookmark tags and raising fragment levels when deeper structure appears.
     * Returns null when the caller should go on with the next sibling; otherwise it returns a
     * node, and the caller continues after it if it is one of its own children, else passes it
     * further up. Merge fields use this to jump over their whole range.
     */
    Node buildFragments(Node ajLoc, String astIndent, DOMPos ajDOMP) throws DOCExc
    {
        // Returning the footnote itself makes the caller continue after it, so nothing of the
        // footnote reaches the result.
        String jstr = ajLoc.getNodeName();
        // footnotes are not processed
        if ("w:footnote".equals(jstr))
            return ajLoc;
        int jntype=0, jlev;

        // Counts how many levels the build parent must climb after this node; each shallow copy
        // adds one, and a bookmark END-tag sets it to its level difference.
        int ainWSC=0;

        // Collects position details that are added to a DOCExc message when one is caught.
        StringBuffer jsbDebugInfo=new StringBuffer(256);

        try
        {
            // check ajRep for existence
            if( ajRep==null )
                throw new DOCExc("Programming error - ajRep is null. Current","",null);

            if(aboTRFull)
                Params.traceLnOut(astIndent+"XXX "+Params.strProps(ajLoc)+" - "+ajDOMP.toString()
                    +" - emb BM=\""+ajRep.astWDName+"\""
                    +" - cy="+aboCopy
                    +" - BMEmb StartAbsLev="+ajRep.ainStartAbsLevel
                    +" - BMEmb EndAbsLev="+ajRep.ainEndAbsLevel
                    +" - BMEmb StartLev="+WDFrag.getLevelName(ajRep.ainStartLevel)
                    +" - BMEmb MaxLev="+WDFrag.getLevelName(ajRep.ainMaxLevel)
                    +(ajRep.ajBuPaNode==null ? " - bp=null"
                          : " - bp="+getBPStr()) );

            // check ajRep.ajBuPaNode for null
            if( ajRep.ajBuPaNode==null )
                throw new DOCExc("XML structure error - ajBuPaNode is null at entry.","",null);
            // copy the digit after %CPNUM in the Category property into the Keywords property
            if ("o:DocumentProperties".equals(ajLoc.getNodeName()))
            {
                // jNewValues is the Category element, jOldValues the Keywords element of the
                // properties.
                Node jNewValues=null;
                Node jOldValues=null;
                for (int i=0; i<ajLoc.getChildNodes().getLength(); i++)
                {
                    Node jTmp=ajLoc.getChildNodes().item(i);
                    if ("o:Category".equals(jTmp.getNodeName()))
                        jNewValues=jTmp;
                    if ("o:Keywords".equals(jTmp.getNodeName()))
                        jOldValues=jTmp;
                }
                // A Keywords element is created in the sample document when missing, so it is
                // copied with the properties.
                if (jOldValues==null && jNewValues!=null)
                {
                    jOldValues=ajSamDOM.createElement("o:Keywords");
                    jNewValues.getParentNode().appendChild(jOldValues);
                }
                if (jNewValues!=null)
                {
                    String jstr2 = jNewValues.getTextContent();
                    if (jstr2!=null)
                    {
                        // Example: a Category of "Report %CPNUM1" writes "1" into Keywords; only 0
                        // or 1 are accepted.
                        int i=jstr2.indexOf("%CPNUM");
                        if (i>=0 && jOldValues!=null)
                        {
                            int j=i+"%CPNUM".length();
                            // Exactly one character after the marker is taken; when the marker
                            // ends the text, substring throws and the outer catch reports it.
                            String jstr3 = jstr2.substring(j,j+1);
                            int jAutoCount = 0;
                            try
                            {
                                 jAutoCount = Integer.parseInt(jstr3);

                            }
                            catch (Exception e1)
                                {
                                    throw new DOCExc("Wrong Category property! ("+jstr2+")", "SAMPLE",
                                        ajSampleFile==null? null : ajSampleFile.getAbsolutePath());
                                }
                            if(jAutoCount<0 || jAutoCount>1)
                                throw new DOCExc("Wrong Category property! ("+jstr2+")", "SAMPLE",
                                        ajSampleFile==null? null : ajSampleFile.getAbsolutePath());
                            jOldValues.setTextContent(jstr3);
                        }
                    }
                }
            }

	        // Elements go through level handling and copying; all other nodes are copied at the
	        // end of this block.
	        if (ajLoc.getNodeType()==Node.ELEMENT_NODE)
	        {
		        boolean aboGoInside=true;

		        jntype = WDElem.cinETNormal;
		        // Level elements keep the type NORMAL; only elements without a level get their
		        // type from WDElem.getEType.
		        jlev = WDFrag.getLevelCode(ajLoc);

		        // aboCopy false stops the shallow copy of NORMAL tags for everything under a
		        // level-0 element. The whole element is deep-copied after its children instead,
		        // unless a digested field has set aboCopy back to true, which stops that copy.
		        if(jlev==WDFrag.cinMaxLRun) aboCopy=false;
                else if(jlev==WDFrag.cinMaxLNONE)
                {
                    // **************************************************
                    // non-level TAGs: the element type decides
                    // **************************************************
                    jntype = WDElem.getEType((Element)ajLoc);
                    // Proof-error elements are not descended into.
                    if (jntype==WDElem.cinETProofErr) aboGoInside=false;
                } // else if

				// An element is handled at its own level only when the current fragment can hold
				// it, else the fragment is raised first.
				if(ajRep.ainMaxLevel==WDFrag.cinMaxLNONE)
					throw new DOCExc("Programming error - ajRep.ainMaxLevel == cinMaxLNONE.","",null);
				if(aboTRFull) Params.traceLnOut(astIndent+"    ??? check level, fraglevel(ainMaxLevel)="
		            +WDFrag.getLevelName(ajRep.ainMaxLevel)+" elemlevel(winELevel)="+WDFrag.getLevelName(jlev)+" elemtype="+jntype
		            +" -- emb BM=\""+ajRep.astWDName+"\" ID="+ajRep.astID
		            +" - StartLev="+WDFrag.getLevelName(ajRep.ainStartLevel)
		            +" - MaxLev="+WDFrag.getLevelName(ajRep.ainMaxLevel)
		            +(ajRep.ajBuPaNode==null?" -- bp=null" : " -- bp="+getBPStr())
		            );

				// Once a table appears in a paragraph-level fragment, the bookmark is marked
				// super-para and its paragraph level accepts all deeper elements without raising.
				if (ajRep.ainMaxLevel==WDFrag.cinMaxLPara && jlev==WDFrag.cinMaxLTable)
					ajRep.aboSuperPara=true;
				// After an overflow, only a bookmark END-tag may pass, and it clears the flag; any
				// other element at an acceptable level throws.
				if(ajRep.ainMaxLevel >= jlev || (ajRep.aboSuperPara && ajRep.ainMaxLevel>=WDFrag.cinMaxLPara) )
				{
					if(jntype==WDElem.cinETBMEnd) aboLevOflow=false;
					else if(aboLevOflow) throw new DOCExc("SAMPLE doc : XML Structure error - Parent of ajBuPaNode was null at previous exit."
						,"",null);
                } // if(ajRep.ainMaxLevel >= jlev || (ajRep.aboSuperPara && ajRep.ainMaxLevel>=WDFrag.cinMaxLPara) )

				else
				{
					// A raise resets the overflow flag.
					aboLevOflow=false;

					int nLev=ajRep.ainMaxLevel;
                    switch(jlev)
					{
                        // A paragraph can only be added to a run-level fragment, which gets a new
                        // paragraph fragment that becomes the build parent.
                        case WDFrag.cinMaxLPara:
						    if(ajRep.ainMaxLevel==WDFrag.cinMaxLRun)
                            {
                                // A second paragraph fragment for one bookmark is a structure
                                // error.
                                if(ajRep.aajWDFrags[WDFrag.cinMaxLPara]!=null) throw new DOCExc("XML structure error - FirstParaFragment is not null.", "", null);
							    else { if(aboTRFull) Params.traceLnOut("UUU "
								    +astIndent+" LEVEL INCREMENT elemlevel="+jlev+" elemtype="+jntype
								    +" -- emb BM=\""+ajRep.astWDName+"\" ID="+ajRep.astID
								    +" - StartLev="+WDFrag.getLevelName(ajRep.ainStartLevel)
								    +" - old MaxLev="+WDFrag.getLevelName(nLev)
								    +" - new MaxLev="+WDFrag.getLevelName(WDFrag.cinMaxLPara)
								    +(ajRep.ajBuPaNode==null?" -- bp=null" : " -- bp="+getBPStr())
								    );

								    ajRep.ainMaxLevel=WDFrag.cinMaxLPara;
								    ajRep.aajWDFrags[WDFrag.cinMaxLPara]=new WDFrag(WDFrag.cinMaxLPara, ajRep, ajResDOM);
								    ajRep.ajBuPaFrag=ajRep.aajWDFrags[WDFrag.cinMaxLPara];
								    ajRep.ajBuPaNode=ajRep.aajWDFrags[WDFrag.cinMaxLPara].ajFragRoot;
                                }
                            }
                            else throw new DOCExc("XML structure error - illegal pair of levels."
                                +" -- WDBMfl="+ajRep.ainMaxLevel+" -- eleml="+jlev,"",null);
                            break;
                        // Cells, rows and tables raise the fragment one step each via
                        // createHigherNode, wrapping the lower fragment in w:tc, w:tr or w:tbl.
                        case WDFrag.cinMaxLCell:
						    createHigherNode(astIndent, ajLoc, WDFrag.cinMaxLPara, WDFrag.cinMaxLCell, "w:tc","w:tcPr","");
                            break;
                        case WDFrag.cinMaxLRow:
						    createHigherNode(astIndent, ajLoc, WDFrag.cinMaxLCell, WDFrag.cinMaxLRow, "w:tr","w:trPr","");
                            break;
                        case WDFrag.cinMaxLTable:
						    createHigherNode(astIndent, ajLoc, WDFrag.cinMaxLRow, WDFrag.cinMaxLTable, "w:tbl","w:tblPr","w:tblGrid");
                            break;
                        // Any other level pair cannot be processed.
                        default:
                            throw new DOCExc("Sorry, this document-structure can not be processed. ("+WDFrag.getLevelName(jlev)+")","",null);
					} // switch...
				} // else


				// Shallow copy of a NORMAL element while copying is on; wx: wrappers are not
				// copied but their children still are.
				if(aboCopy && jntype==WDElem.cinETNormal && !jstr.startsWith("wx:"))
                {   // ---------- NORMAL, NONWORDRUN TAG  ----------
                    // Without children: each child is visited and copied on its own.
                    qjbfNewE=(Element)ajResDOM.importNode(ajLoc, false);
                    ajRep.ajBuPaNode.appendChild(qjbfNewE);

                    if(aboTRFull)
                    {
                        Params.traceLnOut(astIndent+"    >>> "+Params.strProps(ajLoc)+" non-<w:r> ELEM "+ajDOMP.toString()+" cloning to bp="+getBPStr());
                    }
                    // The copy becomes the build parent for the children, and the counter makes
                    // the stepping-up loop below return to the old parent afterwards.
                    ajRep.ajBuPaNode=qjbfNewE;
                    ainWSC++;

                    if(aboTRFull)
                        Params.traceLnOut(astIndent+"    ... step down, new bp="+getBPStr());
                }

		        // Field, hyperlink and bookmark types get special handling; NORMAL elements go
		        // straight to the children walk.
		        switch(jntype)
		        {
		            case WDElem.cinETFldSimple:
		            {
		                // --------- SIMPLE FIELD ----------------------------
		                String jstrInstr=((Element)ajLoc).getAttribute("w:instr");
                        // The w:instr value, trimmed, is the field code; an empty code throws.
                        qsbbfFieldCode.setLength(0);
                        qsbbfFieldCode.append(jstrInstr.trim());
                        if(qsbbfFieldCode.length()==0)
                            throw new DOCExc("XML structure error - Missing attribute in <w:instr>.", "", null);
                        // A merge field ends this call: its content is copied through
                        // copyCollectedText and the children are not visited.
                        if(DigestMergeField())
                        {
                            // Separator bookmarks may not contain merge fields.
                            if(ajRep.ainBMType==WDBmark.cinBMTsep)
                                throw new DOCExc("Mergefields can not be embedded in Separator Bookmark range. Bookmark=\""+ajRep.astWDName+"\""
                                    +" simple Mergefield=\""+qsbbfNOrig.toString()+"\"", "", null);

                            qjDMFfield.ainType=WDElem.cinETFldSimple;
                            qjDMFfield.ajPaFrag=ajRep.ajBuPaFrag;
                            // The children of the simple field are copied and their merged text
                            // node is kept on the field.
                            qjDMFfield.ajTxNode=copyCollectedText(ajLoc.getFirstChild(),astIndent);

                            if(aboTRFull)
                                Params.traceLnOut("<<< "+astIndent+"    SMFLD JUMP OUT from ("+qjDMFfield.astKey+") "+ajDOMP.toString()
                                            +" bp="+Params.strProps(ajRep.ajBuPaNode));
                            aboCopy=true;
                            // Returning ajLoc makes the caller continue with the next sibling; the
                            // stepping-up loop is not needed since no shallow copy was made.
                            return ajLoc;
                        }

                        // not a mergefield: copy it as it is
                        ajRep.ajBuPaNode.appendChild(ajResDOM.importNode(ajLoc, true));
                        // Non-merge simple fields, including ones whose name starts with '_', are
                        // deep-copied whole and not walked.
                        aboGoInside=false;
                        if(aboTRFull)
                            Params.traceLnOut(astIndent+"    >>> "+Params.strProps(ajLoc)+" NON-MERGE simple field "
                                +ajDOMP.toString()+" cloning to bp="+getBPStr());
                        break;
		            }
		            // The bookmark name is lowercased for the prefix test and the path.
		            case WDElem.cinETBMStart:
					    // --------- BM START --------------------------------
					    String jstr2=((Element)ajLoc).getAttribute("w:name").toLowerCase();
					    int jBMType;

					    // The name prefix decides the type: g_ gives a field group, r_ a repeating
					    // unit, s_ a separator, and any other name a normal bookmark that is copied
					    // as it is.
					    if(jstr2.startsWith("g_"))
					    	jBMType=WDBmark.cinBMTfgr;
					    else if(jstr2.startsWith("r_"))
					    	jBMType=WDBmark.cinBMTrpu;
					    else if(jstr2.startsWith("s_"))
					    	jBMType=WDBmark.cinBMTsep;
					    else
                        {
                            // A name occurring within "stup,tech,head" without prefix is rejected;
                            // any other name is a normal bookmark.
                            if("stup,tech,head".indexOf(jstr2)!=-1)
					            throw new DOCExc("SAMPLE DOC error - bookmark can not be assigned to a"
						            +" non-repeating special fieldgroups: "+((Element)ajLoc).getAttribute("w:name"),"",null);
                            else
					    	    jBMType=WDBmark.cinBMTNormal;
                        }

                        // Level of the START-tag as given by WDFrag.getBMLevel, used for the
                        // empty-range case and as start level of the new bookmark.
                        int jBMlev = WDFrag.getBMLevel(ajLoc);

                        switch(jBMType)
                        {
                            case WDBmark.cinBMTNormal:
					            // Normal bookmark tags are deep-copied and keep their place in the
					            // text.
					            ajRep.ajBuPaNode.appendChild(ajResDOM.importNode(ajLoc, true));

                                aboGoInside=false;
							    if(aboTRFull)
							    {
								    Params.traceLnOut(astIndent+"    >>> "+Params.strProps(ajLoc)+" Normal Bookmark START "+ajDOMP.toString()+" cloning to bp="+getBPStr());
							    }
                                break;
                            case WDBmark.cinBMTfgr:
                            case WDBmark.cinBMTrpu:
                            case WDBmark.cinBMTsep:
					            // Checks whether the next sibling is this bookmark's END-tag.
					            Node jNW=ajLoc.getNextSibling();
                                // An END-tag (cinETBMEnd, the type handled further below) directly
                                // after the START-tag marks a special bookmark with an empty range.
                                if(jNW!=null && jNW instanceof Element && WDElem.getEType((Element)jNW)==WDElem.cinETBMEnd)
                                {
                                    //--- empty bookmark: its END-tag follows the START-tag directly,
                                    //  move the END-tag in front and continue from the node before it
                                    switch (jBMlev)
                                    {
                                        case WDFrag.cinMaxLRun:
                                            // At run level, the START-tag must be alone in a
                                            // paragraph without runs; the END-tag is then moved in
                                            // front of that paragraph.
                                            if (ParentIsEmptyPara(ajLoc))
                                            {   // insert the END-tag before the parent <w:p> item and
                                                // step up a parent-level
                                                ajLoc.getParentNode().getParentNode().insertBefore(jNW, ajLoc.getParentNode());
                                                // step up ajBuPanode
                                                Node jPar=ajRep.ajBuPaNode.getParentNode();
                                                // The paragraph copy already made for this paragraph
                                                // is dropped and the build parent moves to its
                                                // parent; the early return below also skips the
                                                // paragraph call's own step-up, so this takes its
                                                // place.
                                                jPar.removeChild(ajRep.ajBuPaNode);
                                                ajRep.ajBuPaNode=jPar;
                                            }
                                            else
                                                throw new DOCExc("XML Structure error - Unexpected level of the"
                                                    +" STARTING BOOKMARK-TAG: "+WDFrag.getLevelName(jBMlev)
                                                    +" name=\""+jstr2+"\"", "", null);
                                            break;
                                        // At paragraph or row level the END-tag is moved in front
                                        // of the START-tag in the same parent.
                                        case WDFrag.cinMaxLPara:
                                        case WDFrag.cinMaxLRow:
                                            ajLoc.getParentNode().insertBefore(jNW, ajLoc);
                                            break;
                                        default:
                                            throw new DOCExc("XML Structure error - Unexpected level of the"
                                                +" STARTING BOOKMARK-TAG: "+WDFrag.getLevelName(jBMlev)
                                                +" name=\""+jstr2+"\"", "", null);
                                    }

                                    // The walk resumes after the node before the moved END-tag, so
                                    // that END-tag is visited next; if the START-tag was the first
                                    // child there is no such node and this throws.
                                    Node jPrev=jNW.getPreviousSibling();
                                    if(jPrev==null)
                                        throw new DOCExc("XML Structure error - Missing previous sibling for BM END: "+ajRep.astWDName, "", null);
                                    return jPrev;
                                }

						        //-------------- STARTING BOOKMARK -----------
					             WDBmark jBMb=new WDBmark();
				                jBMb.ainType=WDElem.cinETBMStart;
		                        jBMb.ainBMType=jBMType;
				                jBMb.astWDName=((Element)ajLoc).getAttribute("w:name");
                                // The path joins the lowercase names of the enclosing bookmarks
                                // with "/", e.g. "r_a/g_b" for g_b inside r_a; the root's path
                                // "_full" is also prefixed.
                                if(ajRep.astXPID.length()==0)   jBMb.astXPID=jstr2;
                                else jBMb.astXPID=ajRep.astXPID+"/"+jstr2;
                                jBMb.astKey=Result.toBmarkKey(jBMb.astXPID);
				                jBMb.astID=((Element)ajLoc).getAttribute("aml:id");
                                // A non-numeric aml:id throws NumberFormatException, reported by
                                // the outer catch.
                                jBMb.ainID=Integer.parseInt(jBMb.astID);
		                        jBMb.ajPaFrag=ajRep.ajBuPaFrag;

                                // The ID indexes aastBMName, so it must be below cinBMNameSize,
                                // and each ID may be used once.
                                if(jBMb.ainID>=cinBMNameSize)
                                    throw new DOCExc("XML structure error - Too high INT value in WORD starting bookmark-ID:"+jBMb.ainID,"",null);
                                if (aastBMName[jBMb.ainID]!=null)
                                    throw new DOCExc("XML structure error - Duplicated WORD bookmark-ID: "+jBMb.ainID, "", null);
				                else
				                    aastBMName[jBMb.ainID]=jBMb.astKey;

                                // Duplicate names give duplicate keys and are rejected before
                                // registration.
                                if (ajResult.ElemExists(jBMb.astKey))
                                    throw new DOCExc("XML structure error - Duplicated WORD bookmark-name: "+jBMb.astWDName, "", null);
				                ajResult.putBmark(jBMb.astKey,jBMb);

                                if(ajRep!=null)
					            {
					                // The outer bookmark is saved so its END-tag can restore it;
					                // createHigherNode also reads the top of this stack.
					                ajRepStack.push(ajRep);
								    if(aboTRFull)
					                	Params.traceLnOut("-->"+astIndent+" !!! PUSH BM="+"\""+ajRep.astWDName
									    +"\" ID="+ajRep.astID
									    +" astXPID="+ajRep.astXPID);
								}

                                // Levels of the START-tag; the absolute level is later compared
                                // with that of the END-tag.
                                jBMb.ainStartLevel=jBMlev;
                                jBMb.ainStartAbsLevel=absLevel(ajLoc);

					            if (jBMb.ainStartLevel==WDFrag.cinMaxLNONE)
					                throw new DOCExc("XML Structure error - illegal level of bookmark : "+jBMb.astWDName, "", null);
					            else
					            {
						            // A level-0 bookmark alone in a paragraph is treated as
						            // starting at paragraph level. It gets one extra step, so the
						            // climb out of the paragraph copy is absorbed by the stepping-up
						            // loop instead of moving the build parent.
						            if (jBMb.ainStartLevel==WDFrag.cinMaxLRun && ParentIsEmptyPara(ajLoc))
						            {
							            // bookmark is alone in its paragraph
                                        jBMb.ainStartLevel=WDFrag.cinMaxLPara;
                                        jBMb.ainStartAbsLevel--;
                                        jBMb.ainXSteps++;
		  	                            if(aboTRFull)
		  	                                Params.traceLnOut("-->"+astIndent+" ___ increasing extra steps, new ainXSteps="+jBMb.ainXSteps+" - BMEmb StartLev="+WDFrag.getLevelName(jBMb.ainStartLevel)
                                            +" -- emb BM=\""+jBMb.astWDName+"\" ID="+jBMb.astID
                                            );
                                        jBMb.aajWDFrags[jBMb.ainStartLevel]=new WDFrag(jBMb.ainStartLevel, jBMb, ajResDOM);
                                        Node jPar=ajRep.ajBuPaNode.getParentNode();
                                        jBMb.aajWDFrags[jBMb.ainStartLevel].ajFragRoot.appendChild(ajRep.ajBuPaNode);
                                        ajRep.ajBuPaNode=jPar;
						            }
						            else jBMb.aajWDFrags[jBMb.ainStartLevel]=new WDFrag(jBMb.ainStartLevel, jBMb, ajResDOM);
					            }

                                // A processing instruction with the bookmark key marks where the
                                // bookmark stood in the outer fragment; createHigherNode can later
                                // move it.
                                if(jBMType==WDBmark.cinBMTrpu || jBMType==WDBmark.cinBMTfgr)
                                {	// repeating unit: add a BPLsubtree PI to the resulting doc
                                    ProcessingInstruction jPI=ajResDOM.createProcessingInstruction("BPLsubtree",jBMb.astKey);
                                    ajRep.ajBuPaNode.appendChild(jPI); jBMb.ajResElem=jPI;
                                }
                                else // separator bookmark: add a BPLsep PI to the resulting doc
                                {
                                    ProcessingInstruction jPI=ajResDOM.createProcessingInstruction("BPLsep",jBMb.astKey);
                                    ajRep.ajBuPaNode.appendChild(jPI); jBMb.ajResElem=jPI;
                                }

                                // From here on, copies go into the new bookmark's fragment.
                                ajRep=jBMb;

                                ajRep.ajBuPaFrag=ajRep.aajWDFrags[jBMb.ainStartLevel];
                                ajRep.ajBuPaNode=ajRep.aajWDFrags[jBMb.ainStartLevel].ajFragRoot;
                                ajRep.ainMaxLevel=jBMb.ainStartLevel;
                                // The new fragment root is the build parent, and the outer build
                                // parent must not climb when this call returns, so the counter is
                                // reset.
                                ainWSC=0;

                                if (aboTRFull)
                                {
                                    Params.traceLnOut("---"+astIndent+" !!! new Fragment bp="+getBPStr()
						                    +" - StartLev="+WDFrag.getLevelName(ajRep.ainStartLevel)
						                    +" - MaxLev="+WDFrag.getLevelName(ajRep.ainMaxLevel)
						                    );
                                }
                        } // switch(jBMType)
                        break;
                    case WDElem.cinETBMEnd:
                        // A non-numeric aml:id throws, reported by the outer catch.
                        int jBMId=Integer.parseInt(((Element)ajLoc).getAttribute("aml:id"));

                        // An END-tag that does not belong to the current special bookmark is
                        // either a normal Word bookmark (of any ID), which is copied, or an
                        // overlap, which is rejected.
                        if(ajRep.ainID!=jBMId)
                        {
                            // An END-tag with an ID registered for another special bookmark means
                            // the ranges overlap.
                            if(jBMId<cinBMNameSize && aastBMName[jBMId]!=null)
                            {
                                WDBmark jOverlapped=ajResult.getBmarkWX(aastBMName[jBMId]);

                                throw new DOCExc("ENDELEM of an overlapped special bookmark."
                                    +" Expected=\""+ajRep.astWDName+"\""
                                    +"  Found=\""+jOverlapped.astWDName+"\"",
                                    "SAMPLE", ajSampleFile==null? null : ajSampleFile.getAbsolutePath());
                            }

                            // normal WORD bookmark ==> clone && dont step out
                            ajRep.ajBuPaNode.appendChild(ajResDOM.importNode(ajLoc, true));
                            aboGoInside=false;
                            if(aboTRFull)
                            {
                                Params.traceLnOut(astIndent+"    >>> "+Params.strProps(ajLoc)
                                    +" Normal Bookmark END "+ajDOMP.toString()+" cloning to bp="
                                    +getBPStr());
                            }
                            break;
                        }

                        // ---------- here this bookmark is supposed to be of a special type
                        if(ajRepStack.empty())
                            throw new DOCExc("EMPTY STACK. ajRep=>"+ajRep.astWDName+"<", "", null);

		                // ---------- set ainEndLevelCode
                        ajRep.ainEndLevel = WDFrag.getBMLevel(ajLoc);
                        // END-tag levels are stored on the bookmark before it is popped.
                        ajRep.ainEndAbsLevel=absLevel(ajLoc);

                        // Example: a START-tag at absolute level 5 and its END-tag at level 3 give
                        // 2, so the restored outer build parent climbs two levels below.
                        ainWSC=ajRep.ainStartAbsLevel-ajRep.ainEndAbsLevel;

                        if(aboTRFull && ainWSC!=0)
                            Params.traceLnOut(astIndent+"    BM END/START LEVEL DIFF: cur ajRep.EndAbsLevel="+ajRep.ainEndLevel
             						        +" -- StartAbsLevel="+ajRep.ainStartAbsLevel
             						        +" -- winStepUpCounter="+ainWSC
                                            +" endlevel="+WDFrag.getLevelName(ajRep.ainEndLevel)
                                            +" -- StartLevel="+WDFrag.getLevelName(ajRep.ainStartLevel)
                                            );
                        // An END-tag deeper than its START-tag cannot be matched by climbing and
                        // is rejected.
                        if (ainWSC<0)
                            throw new DOCExc("XML structure error : The bookmark STARTELEM is on higher level"
                                +" than the bookmark ENDELEM. BM="+"\""+ajRep.astWDName+"\""+" ID="+ajRep.astID
             				    +" cur EndAbsLevel="+ajRep.ainEndAbsLevel
             				    +" -- StartAbsLevel="+ajRep.ainStartAbsLevel
             				    +" -- winStepUpCounter="+ainWSC
                                +" endlevel="+WDFrag.getLevelName(ajRep.ainEndLevel)
                                +" -- StartLevel="+WDFrag.getLevelName(ajRep.ainStartLevel)
                                , "SAMPLE", ajSampleFile==null? null : ajSampleFile.getAbsolutePath());

                        // The pop happens before the stepping-up loop. That loop therefore
                        // moves the build parent of the restored outer bookmark, which is what
                        // matches the shallower position of the END-tag.
                        ajRep=ajRepStack.pop();
					    if(aboTRFull)
                            Params.traceLnOut("-->"+astIndent+" !!! POP NORMAL. Restored BM="+"\""+ajRep.astWDName
                            +"\" ID="+ajRep.astID
                            +" - StartLev="+WDFrag.getLevelName(ajRep.ainStartLevel)
						    +" - MaxLev="+WDFrag.getLevelName(ajRep.ainMaxLevel)
                            +" - restored bp="+getBPStr());
						break;

                    case WDElem.cinETHyperLink:
                        // The hyperlink target is treated as the field code.
                        qsbbfFieldCode.setLength(0);
                        qsbbfFieldCode.append(((Element)ajLoc).getAttribute("w:dest").trim());
                        // A link without w:dest (to a bookmark) is no merge field either.
                        if(qsbbfFieldCode.length()!=0 && DigestMergeField())
                        {
                            if(ajRep.ainBMType==WDBmark.cinBMTsep)
                                throw new DOCExc("Mergefields can not be embedded in Separator Bookmark range. Bookmark=\""+ajRep.astWDName+"\""
                                    +" simple Mergefield=\""+qsbbfNOrig.toString()+"\"", "", null);
                            else
                            {
                                qjDMFfield.ainType=WDElem.cinETHyperLink;
                                qjDMFfield.ajPaFrag=ajRep.ajBuPaFrag; // ajRep should be instanceof WDBmark (ainType=BMTY*)
                                // copyCollectedText starts at the hyperlink itself, copies it
                                // whole and returns the text node inside the copy.
                                qjDMFfield.ajTxNode=copyCollectedText(ajLoc,astIndent);

			             	           // Copying is switched back on because this call returns
			             	           // before the enclosing run's own call can do it.
			             	           aboCopy=true;
                                if(aboTRFull)
                                    Params.traceLnOut("<<< "+astIndent+"    SMFLD JUMP OUT from ("+qjDMFfield.astKey+") "+ajDOMP.toString()
                                                +" bp="+Params.strProps(ajRep.ajBuPaNode));
                                // The caller continues after the hyperlink.
                                return ajLoc;
                            }
                        }
                        // not a mergefield: copy it as it is
                        ajRep.ajBuPaNode.appendChild(ajResDOM.importNode(ajLoc, true));
                        // Non-merge hyperlinks are deep-copied whole and not walked.
                        aboGoInside=false;
                        break;

                    case WDElem.cinETFldComplex:
                        // The complex field starts at a w:fldChar inside a run, and the next
                        // sibling run must hold the instruction text.
                        qjbfBeginR=ajLoc.getParentNode();
                        if(qjbfBeginR==null || !qjbfBeginR.getNodeName().equals("w:r"))
                              throw new DOCExc("XML structure error - Missing <w:r> of <w:fldChar begin/>"
                                +" element."+ajDOMP.toString(),"",null);
                        qjbfSib=qjbfBeginR.getNextSibling();
                        if(qjbfSib==null || !qjbfSib.getNodeName().equals("w:r"))
                              throw new DOCExc("XML structure error - Missing <w:r> of <w:instrText>"
                                +" element."+ajDOMP.toString(),"",null);

                        // Reads the instruction text up to the separate or end marker; non-run
                        // siblings in between are copied to the build parent.
                        getTagValue("w:instrText", "separate,end", qsbbfTemp, false,astIndent);

                        qsbbfFieldCode.setLength(0);
                        qsbbfFieldCode.append(qsbbfTemp.toString().trim());
                        if(qsbbfFieldCode.length()==0)
                            throw new DOCExc("XML structure error - Missing complexfield code."+ajDOMP.toString(),"",null);

                        // For a merge field, the displayed text after the separator is merged into
                        // one run, and the walk jumps past the end marker.
                        if(DigestMergeField())
                        {   if(ajRep.ainBMType==WDBmark.cinBMTsep)
                                throw new DOCExc("Mergefields can not be embedded in Separator Bookmark range. Bookmark=\""+ajRep.astWDName+"\""
                                    +" Complex Mergefield=\""+qsbbfNOrig.toString()+"\"", "", null);


                            qjDMFfield.ainType=WDElem.cinETFldComplex;
                            qjDMFfield.ajPaFrag=ajRep.ajBuPaFrag; // ajRep should be instanceof WDBmark (ainType=BMTY*)

                            // Steps from the separate run to the first run of the displayed text.
                            qjbfSib=qjbfSib.getNextSibling();
				                // Leaves qjbfSib on the run holding the end marker.
				                qjDMFfield.ajTxNode=getTagValue("w:t", "end", qsbbfTemp, true,astIndent);
					             aboCopy=true;
					             if(aboTRFull) Params.traceLnOut("<<< "+astIndent+"    CXFLD JUMP OUT "
					                +Params.strProps(ajRep.ajBuPaNode)+" "+ajDOMP.toString());
					             // Returning the end run makes the begin run's call pass it up,
					             // since it is not its child; the paragraph then continues after
					             // the end marker, so the field's runs are not walked again.
					             return qjbfSib;
		                }
		                break;

		        } // switch (jntype)


                // Walks the children and acts on their return values as described for this method.
                if(aboGoInside)
                {
                    Node jNW=ajLoc.getFirstChild();
                    int li=0;
		            while(jNW!=null)
		            {
		                // the next sibling is taken before the recursion, which may move nodes
		                Node jNext=jNW.getNextSibling();
				        // Tracks the child index in the position path.
				        ajDOMP.putNextIx(li++);
				        Node jd=buildFragments(jNW, astIndent+"    ", ajDOMP);
				        if (aboTRFull)
					        Params.traceLnOut(astIndent+"    YYY back from child-Buildfragments Node="+Params.strProps(ajLoc)
							    +" - BMEmb StartLev="+WDFrag.getLevelName(ajRep.ainStartLevel)
							    +" - BMEmb MaxLev="+WDFrag.getLevelName(ajRep.ainMaxLevel)
							    +" -- bp="+getBPStr()
                                            +" -- winStepUpCounter="+ainWSC
                                            +" -- emb BM=\""+ajRep.astWDName+"\" ID="+ajRep.astID
						     );

				        // Null means the child was handled normally.
				        if (jd==null)
				        {
	                          jNW=jNext;
					        ajDOMP.removeLastIx();
					        continue;
				        }

				        // A returned node among this element's children means the walk continues
				        // right after it.
				        if(jd.getParentNode()==ajLoc)
				        {
					        jNW=jd.getNextSibling();
					        if(aboTRFull)
					        {
						        if(jNW!=null) ajDOMP.set(DOMPos.getDOMPos(jNW, ajSamRoot));
						        Params.traceLnOut(">>> "+astIndent+"    JUMP INSIDE to="+jNW+" "
								        +ajDOMP.toString()+" JN="
								        +Params.strProps(jd)+" "+DOMPos.getDOMPos(jd, ajSamRoot));
				    			}
	                          // removeLastIx gives back the index, which becomes the running index
	                          // for the next child.
	                          li=ajDOMP.removeLastIx();
					        continue;
				        }
				        else
				        {
    					        if(aboTRFull)
					        Params.traceLnOut("^^^ "+astIndent+"    JUMP OUT to="+Params.strProps(jd)
						        +" from="+ajDOMP.toString());
                                // A node from elsewhere ends this call early and goes up
                                // unchanged; this call's stepping-up loop is skipped.
                                ajDOMP.removeLastIx();
					        return jd;
				        }
			        } // while
                } // if(aboGoInside)

                // A run was walked without copying; unless a field turned copying back on, the
                // whole run is now deep-copied.
                if(!aboCopy)
			    {
				    if(jlev==WDFrag.cinMaxLRun)
				    {
				        aboCopy=true;
	                    ajRep.ajBuPaNode.appendChild(ajResDOM.importNode(ajLoc, true));
				        if(aboTRFull)
				        	Params.traceLnOut(astIndent+"    >>> "+Params.strProps(ajLoc)+" ELEM "+ajDOMP.toString()+" cloning to bp="+getBPStr());
			    	    }
			    }
			} // if (ajLoc.getNodeType()==Node.ELEMENT_NODE)
            else
			if(aboCopy)
			{
			    if(aboTRFull)
				    Params.traceLnOut(astIndent+"    >>> "+Params.strProps(ajLoc)+" NON-ELEM "
				    +ajDOMP.toString()+" cloning to bp="+getBPStr());
			    // Text and other non-element nodes are copied unless copying is off inside a run.
			    ajRep.ajBuPaNode.appendChild(ajResDOM.importNode(ajLoc, false));
		    }

            if(aboTRFull)
                Params.traceLnOut(astIndent+"    BEFORE the STEPPING UP CYCLE - winStepUpCounter="+ainWSC+" -- Node="+Params.strProps(ajLoc) );

            // Climbs the build parent once per step counted for this node.
            while(ainWSC>0)
            {
                // Extra steps of a bookmark started alone in a paragraph are consumed first,
                // without moving the build parent.
                if(ajRep.ainXSteps>0)
				{
                    --ajRep.ainXSteps;
						if(aboTRFull)
                            Params.traceLnOut("-->"+astIndent+" ___ reducing extra steps, new ainXSteps="+ajRep.ainXSteps
                                    +" - BMEmb StartLev="+WDFrag.getLevelName(ajRep.ainStartLevel)
                                    +" - BMEmb MaxLev="+WDFrag.getLevelName(ajRep.ainMaxLevel)
                                    +" -- bp="+getBPStr()
                                    +" -- emb BM=\""+ajRep.astWDName+"\" ID="+ajRep.astID
                                    );
                }
                else
				{
                        if(ajRep.ajBuPaNode==null)
						            throw new DOCExc("Unexpected structure - ajBuPaNode is null at exit.","",null);
					  // Normal case: the build parent moves to its parent.
					  qjbfNextBPar=ajRep.ajBuPaNode.getParentNode();
					  if(qjbfNextBPar!=null)
				    {
                        if(aboTRFull)
						    Params.traceLnOut(astIndent+"    ^^^ ajBuPaNode UP -- Node="+Params.strProps(ajLoc)+" "+ajDOMP.toString()+" -- new bp="
							    +Params.strProps(qjbfNextBPar)
							    +" - StartLev="+WDFrag.getLevelName(ajRep.ainStartLevel)
							    +" - MaxLev="+WDFrag.getLevelName(ajRep.ainMaxLevel)
							    +" -- old bp="+getBPStr()
                                            +" -- BM=\""+ajRep.astWDName+"\" ID="+ajRep.astID
							    );
						  ajRep.ajBuPaNode=qjbfNextBPar;
				    }
					  else // top of the fragment reached: upgrade the fragment level
				    {
						// At the top of a fragment the level is raised, following the same pairs
						// as the level check above. From level 4 the content is wrapped one more
						// time with w:p.
						switch(ajRep.ainMaxLevel)
						{
						    // At a fragment root with no parent, the fragment is raised one level,
						    // so the content after it goes around the former fragment.
						    case WDFrag.cinMaxLPara:
						        createHigherNode(astIndent, ajLoc, WDFrag.cinMaxLPara, WDFrag.cinMaxLCell, "w:tc","w:tcPr","");
						        break;
						    case WDFrag.cinMaxLCell:
						        createHigherNode(astIndent, ajLoc, WDFrag.cinMaxLCell, WDFrag.cinMaxLRow, "w:tr","w:trPr","");
						        break;
						    case WDFrag.cinMaxLRow:
						        createHigherNode(astIndent, ajLoc, WDFrag.cinMaxLRow, WDFrag.cinMaxLTable, "w:tbl","w:tblPr","w:tblGrid");
						        break;
						    case WDFrag.cinMaxLTable:
						        // From table level, the fragment is wrapped in w:p to reach
						        // paragraph level again.
						        createHigherNode(astIndent, ajLoc, WDFrag.cinMaxLTable, WDFrag.cinMaxLPara, "w:p","w:pPr","");
						        break;
						    default:
						        if(aboTRFull)
						            Params.traceLnOut("-->"+astIndent+" 000 extra steps ABOLEVOFLOW TRUE Node="
						                +" - BMEmb StartLev="+WDFrag.getLevelName(ajRep.ainStartLevel)
						                +" - BMEmb MaxLev="+WDFrag.getLevelName(ajRep.ainMaxLevel)
						                +Params.strProps(ajLoc)+" -- "+ajDOMP.toString()
						                +" -- bp="+getBPStr()
						                +" -- emb BM=\""+ajRep.astWDName+"\" ID="+ajRep.astID
						                );
						        // Any other level cannot be raised. aboLevOflow is set so that any
						        // element other than a bookmark END that reaches the level check
						        // throws.
						        if(ajRep.ajBuPaNode.getNodeType()!=Node.DOCUMENT_FRAGMENT_NODE)
						            throw new DOCExc("Unexpected structure - Parent of ajBuPaNode is null at exit and ajBuPaNode is not a Fragment.","",null);
						        // Other levels cannot be raised; the build parent must then be a
						        // fragment node, and the overflow flag is set.
						        aboLevOflow=true;
						        break;
						}
					} // else if(qjbfNextBPar!=null)
				} // else if (ainXSteps>0)
				--ainWSC;
			} // while stepping up

		}  // try
        catch(DOCExc e)
        {
            // Position and bookmark details are added only for exceptions with an empty type, and
            // the bookmark is traced in full.
            if(ajRep!=null && e.getDOCType()=="")
            {
                jsbDebugInfo.append(Params.cstEOL+"*** ");
                jsbDebugInfo.append("node="+Params.strProps(ajLoc)+" -- "+ajDOMP.toString());
                jsbDebugInfo.append(" -- emb BM=\""+ajRep.astWDName+"\" ID="+ajRep.astID);
                jsbDebugInfo.append(" -- bp="+getBPStr()+" - StartLev="+WDFrag.getLevelName(ajRep.ainStartLevel)
                        +" - MaxLev="+WDFrag.getLevelName(ajRep.ainMaxLevel));
                jsbDebugInfo.append(Params.cstEOL+"*** ");
                jsbDebugInfo.append(" -- frun="+ajRep.aajWDFrags[WDFrag.cinMaxLRun]);
                jsbDebugInfo.append(" -- fpara="+ajRep.aajWDFrags[WDFrag.cinMaxLPara]);
                jsbDebugInfo.append(" -- ffull="+ajRep.aajWDFrags[WDFrag.cinMaxLFull]);
                // **** trace full information in case of exception
                ajRep.traceDetails(astIndent,16);
            }
            // Every exception leaves as a DOCExc of type SAMPLE with the file path.
            throw new DOCExc(e.getMessage()+jsbDebugInfo.toString(), "SAMPLE", ajSampleFile==null? null : ajSampleFile.getAbsolutePath());
        }
	    catch(Exception e) { throw new DOCExc(e.toString(), "SAMPLE",
	        ajSampleFile==null? null : ajSampleFile.getAbsolutePath()); }
	    // Normal completion: the caller continues with the next sibling.
	    return null;
    } // buildFragments

    /**
     * Depth-first search for a w:hlink element; prints a marker line and returns true on the first
     * one found, else false.
     */
    public static boolean dbg(Node n, boolean boGotIt)
    {
        if ("w:hlink".equals(n.getNodeName()))
        {
            System.out.println("*********GOTCHA**************");
            return(true);
        }
        NodeList nl=n.getChildNodes();
        for (int i=0; i<nl.getLength(); i++)
        {
            if (dbg(nl.item(i),boGotIt))
                return(true);
        }
        return(false);
    } // dbg

    /**
     * Raises the current bookmark's fragment from level FromL to ToL when its PI starts its
     * parent's content. The parent copy moves from the outer bookmark's tree into a new ToL
     * fragment, the old FromL fragment is moved inside it, and the PI and the outer build parent
     * move up one level. PNode and GNode name the property elements that may precede the PI.
     */
    void createHigherNode(String astIndent, Node ajLoc, int FromL, int ToL, String NNode, String PNode, String GNode) throws DOCExc
    {
        // The target fragment must not exist yet.
        if(ajRep.aajWDFrags[ToL]!=null)
            throw new DOCExc("XML structure error - createHigherNode.Fragment is not null:"
                +WDFrag.getLevelName(ToL),"",null);

        if(aboTRFull)
			    Params.traceLnOut("+++ "+astIndent+"LEVEL INCREMENT elemlevel="+ajRep.ainMaxLevel+" -- emb BM=\""
					+ajRep.astWDName+"\" ID="+ajRep.astID+" - StartLev="+WDFrag.getLevelName(ajRep.ainStartLevel)
					+" - old MaxLev="+WDFrag.getLevelName(ajRep.ainMaxLevel)
					+" - new MaxLev="+WDFrag.getLevelName(ToL)
					+(ajRep.ajBuPaNode==null?" -- bp=null" : " -- bp="+getBPStr())
					);

        //-----------------------------------------------------------------
        // the outer bookmark is needed to update its build-parent node
        //-----------------------------------------------------------------
        if(ajRepStack.empty()) throw new DOCExc("XML structure error - empty stack during stepping up - "
            +WDFrag.getLevelName(ToL),"",null);

        // The upgrade happens only when nothing but property elements precedes the PI, e.g. w:tcPr
        // for a cell; with other content before it the method changes nothing.
        if ((qjchnPrevToBMstart=ajRep.ajResElem.getPreviousSibling())==null ||
             qjchnPrevToBMstart.getNodeName().equals(PNode) ||
             qjchnPrevToBMstart.getNodeName().equals(GNode) )
		    {
            // The parent copy of the PI is the node that moves into the bookmark's new fragment.
            qjchnParOfBM=ajRep.ajResElem.getParentNode();
            qjchnGrandParOfBM=qjchnParOfBM.getParentNode();

            if(qjchnGrandParOfBM==null)
                throw new DOCExc("Unexpected structure - START-ELEM of a bookmark can not be upgraded"
                    +" (qjchnGrandParOfBM==null): "+Params.strProps(ajLoc),"",null);

            // The PI stays in the outer tree, now where its former parent was.
            qjchnGrandParOfBM.insertBefore(ajRep.ajResElem, qjchnParOfBM);

            // The new fragment becomes the build fragment and build parent.
            ajRep.ainMaxLevel=ToL;
		        ajRep.aajWDFrags[ToL]=new WDFrag(ToL, ajRep, ajResDOM);
		        ajRep.ajBuPaFrag=ajRep.aajWDFrags[ToL];
		        ajRep.ajBuPaNode=ajRep.aajWDFrags[ToL].ajFragRoot;

            // The parent copy is moved out of the outer tree into the new fragment.
            ajRep.ajBuPaNode.appendChild(qjchnParOfBM);

            // move the old fragment ajRep.aajWDFrags[FromL] under the new one
            if(ajRep.aajWDFrags[FromL]==null
                || ajRep.aajWDFrags[FromL].ajFragRoot==null)
                throw new DOCExc("Unexpected structure - START-ELEM of a bookmark can not be upgraded"
                    +" because old fragment is null. oldLevel="
                    +WDFrag.getLevelName(FromL)+" - emb BM=\""+ajRep.astWDName+"\" ID="+ajRep.astID,
                    "",null);
            // The old fragment's root is moved inside the parent copy, so the former content keeps
            // its place under the new level.
            qjchnParOfBM.appendChild(ajRep.aajWDFrags[FromL].ajFragRoot);

            qjchnOuterBM=ajRepStack.peek();
		        // The outer bookmark's build parent moves up, since the node it was building into
		        // now belongs to this bookmark.
		        qjchnOuterBM.ajBuPaNode=qjchnGrandParOfBM;

            // The Result is told about the old and new fragment before the old slot is cleared.
            ajResult.convPaFrag(ajRep.aajWDFrags[FromL], ajRep.ajBuPaFrag);

            ajRep.aajWDFrags[FromL]=null;
            // The bookmark now starts one level higher, and its start level follows when it was
            // the raised level.
            ajRep.ainStartAbsLevel--;

            if(ajRep.ainStartLevel==FromL)
                ajRep.ainStartLevel=ToL;
		    }
        } // createHigherNode

    /**
     * Trace text for the build parent: its properties and its position relative to its fragment
     * root.
     */
    String getBPStr() throws DOCExc
    {
        return( Params.strProps(ajRep.ajBuPaNode)
            +" "+DOMPos.getDOMPos(ajRep.ajBuPaNode, ajRep.ajBuPaFrag.ajFragRoot).toString() );
    } // getBPStr

    /**
     * Opens an empty ToL fragment for the current bookmark and makes it the build fragment and
     * build parent, without moving any content; the target level must still be free.
     */
    void startNewWDFRAG(String astIndent, Node ajLoc, int FromL, int ToL) throws DOCExc
    {
        if(ajRep.aajWDFrags[ToL]!=null)
            throw new DOCExc("XML structure error - startNewWDFRAG.Fragment is not null:"
                +WDFrag.getLevelName(ToL),"",null);

        if(aboTRFull)
			    Params.traceLnOut("SSS "+astIndent+"LEVEL INCREMENT -- emb BM=\""
					+ajRep.astWDName+"\" ID="+ajRep.astID+" - StartLev="+WDFrag.getLevelName(ajRep.ainStartLevel)
					+" - old MaxLev="+WDFrag.getLevelName(ajRep.ainMaxLevel)
					+" - new MaxLev="+WDFrag.getLevelName(ToL)
					+(ajRep.ajBuPaNode==null?" -- bp=null" : " -- bp="+getBPStr())
					);

        ajRep.ainMaxLevel=ToL;
        ajRep.aajWDFrags[ToL]=new WDFrag(ToL, ajRep, ajResDOM);
        ajRep.ajBuPaFrag=ajRep.aajWDFrags[ToL];
        ajRep.ajBuPaNode=ajRep.aajWDFrags[ToL].ajFragRoot;
    } // startNewWDFRAG

    /**
     * Collects the xmlns: declarations of the sample root as attribute text, e.g. ' xmlns:w="..."'
     * for each one, each led by a space.
     */
    String getNSdecl()
    {
	    StringBuffer jsb = new StringBuffer(512);
	    jsb.setLength(0);
	    NamedNodeMap jNNM = ajSamRoot.getAttributes();
	    int jml=jNNM.getLength();
	    for(int ji=0;ji<jml;++ji)
		    if(jNNM.item(ji).getNodeName().startsWith("xmlns:"))
			    jsb.append(" "+jNNM.item(ji).getNodeName()+"=\""+jNNM.item(ji).getNodeValue()+"\"");
	    return jsb.toString();
    } // getNSdecl

} // Sample
