/*
 * Copies a WordML document, parses the copy into a DOM, rewrites it and writes it back over the
 * copy, leaving the input file untouched. FAKEPHASE turns merge fields into markup: an opening R_
 * or G_ field and its closing !R_ or !G_ field become an aml:annotation bookmark start and end
 * with ids counted from 100, F_ complex fields become simple fields, and L_ fields become
 * hyperlinks. BMPHASE then records every bookmark in id-keyed maps and in a document-order
 * sequence, and three repair steps move starts and ends so each pair shares a parent and nests
 * inside the others. CHKPHASE reports pairs that still close out of order. All of this state lives
 * in the instance and is filled by one constructor call, and with check set many reported problems
 * end the process through System.exit(-1).
 */
package selmeto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance performs one complete run from its constructor. The template nodes and
 * FldSimpleNode are static, so they are shared by every instance in the JVM.
 */
public class BookMark {
    
    /**
     * When true, many reported errors and warnings end the JVM with exit status -1; when false
     * they are only printed and processing goes on.
     */
    private boolean               check                   = false;
    /**
     * The traversal modes: FAKEPHASE rewrites fields into bookmarks, simple fields and links,
     * BMPHASE records bookmarks and checks logo image paths, and CHKPHASE verifies that every end
     * closes the most recently opened start.
     */
    private static final int      FAKEPHASE               = 1;
    private static final int      BMPHASE                 = 2;
    private static final int      CHKPHASE                = 3;
    /**
     * Markers stored as the first element of each bookMarks entry; the second element is the
     * bookmark id as text.
     */
    private static final String   STARTBLOCK              = "START";
    private static final String   ENDBLOCK                = "END";
    private Document              ajSamDOM;
    private Element               ajSamRoot;
    private DocumentBuilder       ajDOMBuilder;
    /**
     * Start and end annotations keyed by their numeric aml:id. TreeMap keeps the keys sorted, so
     * the repair loops visit ids in ascending order, or descending through descendingKeySet.
     */
    private TreeMap<Integer,Node> bookMarkStartNodes      = new TreeMap<Integer,Node>();
    private TreeMap<Integer,Node> bookMarkEndNodes        = new TreeMap<Integer,Node>();
    /**
     * Merge tags of units that have been opened but not yet closed, mapped to the bookmark id
     * given to them. A tag present here makes a second opening of it a duplicate, and a closing
     * tag missing here is reported as unmatched.
     */
    private Hashtable<String,Integer> fakeBookmarks    = new Hashtable<String,Integer>();
    /**
     * One entry per open unit, pushed at the opening tag and popped at the closing tag: true for
     * an R_ unit, false for a G_ group. The top tells whether a new opening would land inside a
     * group.
     */
    private Stack<Boolean>        fakeOrder               = new Stack<Boolean>();
    /**
     * Parallel to fakeOrder: 2 when the closing field sits in the opening field's cell, 1 when the
     * start was moved before its table row, 0 when it stayed outside any row. The closing tag
     * compares its own position against the top and then pops it.
     */
    private Stack<Integer>        fakeTable               = new Stack<Integer>();
    /**
     * Template annotation elements reused by getBookmarkNode; they are rebuilt whenever a
     * different Document is passed.
     */
    private static Node           bookmarkStartNode       = null;
    private static Node           bookmarkEndNode         = null;
    private static Node           FldSimpleNode           = null;
    /**
     * Ids of starts still waiting for their end, used as a stack: pushed on a start, the top
     * removed on the matching end, by checkSiblings and by CHKPHASE.
     */
    private Vector<Integer>       bookMarkStarts          = new Vector<Integer>();
    /**
     * Every bookmark start and end in document order as {STARTBLOCK or ENDBLOCK, id};
     * checkSiblings replays it to find ends that close the wrong bookmark.
     */
    private Vector<String[]>      bookMarks               = new Vector<String[]>();
    /**
     * Next id for a generated bookmark. Starting at 100 lets checkParent treat ids of 100 and
     * above as generated ones that must be kept ordered by id.
     */
    private int                   bookmarkCounter         = 100;
    
    /**
     * Checks that the input can be read, copies it to outfile and runs all passes on the copy.
     * Each early failure prints a message and returns, or exits in check mode, so work runs only
     * when a writable copy exists.
     */
    public BookMark (String infile, String outfile, boolean check) {
        
        this.check = check;
        if (! new File (infile).canRead()) {
            
            System.err.println ("ERROR !!! Cannot read file: " + infile + "!\n");
            if (check) System.exit (-1);
            return;
        }
        
        try {
            
            // copy refuses a missing or unreadable source, a directory, a destination equal to the
            // source, and an unwritable destination or directory; its IOException message is
            // dropped here and only the generic line below is printed.
            copy (infile, outfile);
            // Checked after the copy, since an existing read-only destination makes copy throw
            // before this point and a new file is only known to exist afterwards.
            if (! new File (outfile).canWrite()) {
                
                System.err.println ("File: " + outfile + " is read only!\n");
                if (check) System.exit (-1);
                return;
            }
        }
        catch (IOException e) {
            
            System.err.println ("ERROR!!! Cannot create bookmark repaired file: " + outfile + "!\n");
            if (check) System.exit (-1);
            return;
        }
        
        // Reached only when the copy succeeded and is writable; every later change happens on this
        // copy.
        work (outfile);
    }
    
    /**
     * Parses the copy, runs the passes in order, and overwrites the copy. Any exception is printed
     * and ends the run in check mode; otherwise the file is left as copied.
     */
    private void work (String outfile) {
        
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // These three features keep the parser from fetching external entities or an external
            // DTD. setFeature throws ParserConfigurationException for an unsupported feature,
            // which the catch below turns into a printed stack trace and an aborted run.
            factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            ajDOMBuilder = factory.newDocumentBuilder();
            // The copy is parsed, not the input, and the same path is overwritten at the end.
            ajSamDOM = ajDOMBuilder.parse (new File (outfile));
            
            ajSamRoot = ajSamDOM.getDocumentElement();
            // Replace the merge fields with bookmarks and links.
            traverse (ajSamRoot, FAKEPHASE);
            // Collect the bookmark start and end nodes. BMPHASE records every bookmark, the
            // generated ones too, so the sequence that FAKEPHASE recorded is dropped first.
            bookMarks.clear();
            // The maps and the sequence now hold both the bookmarks already in the file and those
            // created by FAKEPHASE, since the generated annotations are in the tree.
            traverse (ajSamRoot, BMPHASE);
            // checkSiblings replays the document-order sequence recorded by BMPHASE, so it has to
            // run before checkParent and checkSameParent move any node.
            checkSiblings();
            // checkParent lifts each start or end to the level of its partner; checkSameParent
            // then handles pairs that are at the same depth but under different parents.
            checkParent();
            checkSameParent();
            // Report the bookmarks that are still wrongly nested.
            traverse (ajSamRoot, CHKPHASE);
            // Write the repaired document back.
            writeXmlFile (ajSamRoot.getOwnerDocument(), outfile);
        }
        catch (Exception e) {
            
            // Any failure, for example an annotation with a non-numeric aml:id, stops the
            // remaining passes, and the file keeps its copied content.
            e.printStackTrace();
            if (check) System.exit (-1);
        }
    }
    
    // The start and end of a bookmark should share a parent; if they don't, both are moved
    // up next to the nearest elements that have a common parent.
    private void checkSameParent() {
        
        Integer bookmarkID;
        Node startNode, endNode, startParent, endParent;
        
        // Ids are visited in ascending order, after checkParent has already brought most pairs to
        // the same depth.
        for (Iterator<Integer> it = bookMarkStartNodes.keySet().iterator(); it.hasNext();) {
            
            bookmarkID = it.next();
            startNode = bookMarkStartNodes.get (bookmarkID);
            endNode = bookMarkEndNodes.get (bookmarkID);
            // A start without an end was reported by checkParent.
            if (endNode == null) continue;
            
            // Climb until the parents match or a paragraph is reached.
            startParent = startNode.getParentNode();
            endParent = endNode.getParentNode();
            // Both sides climb one level per step, so the two parents stay at the same distance
            // from their nodes; the climb stops at a common parent, at the top of the tree, or as
            // soon as either side reaches a w:p paragraph.
            while ((startParent != null) && (endParent != null) && (! startParent.equals (endParent))
                   && (! "w:p".equals (startParent.getNodeName())) && (! "w:p".equals (endParent.getNodeName()))) {
                
                startParent = startParent.getParentNode();
                endParent = endParent.getParentNode();
            }
            
            // The repair is attempted only when the climb ended at two different, non-null
            // ancestors.
            if (((! startNode.getParentNode().equals (startParent)) || (! endNode.getParentNode().equals (endParent)) || (! startParent.equals (endParent)))
                && ((startParent != null) && (endParent != null)) && (! startParent.equals (endParent))) {
                
                // Both sides stopped at paragraphs, so the two paragraphs (or their ancestors) are
                // climbed until they hang on the same parent. Example: start in paragraph P1 of
                // cell C1 and end in paragraph P2 of cell C2 of one row: the loop moves to C1 and
                // C2, whose parent is the row, so the start is placed before C1 and the end after
                // C2.
                if (("w:p".equals (startParent.getNodeName())) && ("w:p".equals (endParent.getNodeName()))) {
                    
                    // Climb until both branches hang on the same parent.
                    while ((startParent.getParentNode() != null)
                           && (endParent.getParentNode() != null)
                           && (! startParent.getParentNode().equals (endParent.getParentNode()))) {
                        
                        startParent = startParent.getParentNode();
                        endParent = endParent.getParentNode();
                    }
        
                    // When the two branches reached have different element names, nothing is moved
                    // and nothing is reported.
                    if ((startParent != null) && (endParent != null) && (startParent.getNodeName().equals (endParent.getNodeName()))) {
                        
                        Node parentstart = startParent.getParentNode();
                        Node parentend = endParent.getParentNode();
                        if (startParent.equals (endParent)) {
                            
                            startNode.getParentNode().removeChild (startNode);
                            endNode.getParentNode().removeChild (endNode);
                            // The start goes directly before its branch and the end directly after
                            // the other branch, so the bookmark encloses both branches whole;
                            // appendChild covers an end branch that is the last child.
                            parentstart.insertBefore (startNode, startParent);
                            if (endParent.getNextSibling() == null) parentend.appendChild (endNode);
                            else parentend.insertBefore (endNode, endParent.getNextSibling());
                        }
                        else if ((parentstart != null) && (parentend != null) && (parentstart.equals (parentend))) {
                            
                            startNode.getParentNode().removeChild (startNode);
                            endNode.getParentNode().removeChild (endNode);
                            parentstart.insertBefore (startNode, startParent);
                            if (endParent.getNextSibling() == null) parentend.appendChild (endNode);
                            else parentend.insertBefore (endNode, endParent.getNextSibling());
                        }
                        else {
                            
                            // The name comes from the start's w:name attribute, which only start
                            // annotations carry.
                            System.err.println ("WARNING!!! Cannot repair repetitive unit: " + startNode.getAttributes().getNamedItem ("w:name").getNodeValue() + "\n");
                            if (check) System.exit (-1);
                        }
                    }
                }
                else {
                    
                    System.err.println ("WARNING!!! Cannot repair repetitive unit: " + startNode.getAttributes().getNamedItem ("w:name").getNodeValue() + "\n");
                    if (check) System.exit (-1);
                }
            }
        }
    }
    
    // Moves bookmark starts and ends out of paragraphs and up to the level of their pair.
    private void checkParent() {
        
        Integer bookmarkID;
        Node startNode, endNode, parent, parentstart, parentend, sibling;
        
        // A bookmark start at the end of a paragraph is moved after the paragraph.
        for (Iterator<Integer> it = bookMarkStartNodes.descendingKeySet().iterator(); it.hasNext();) {
            
            // Descending order keeps the document order when several starts trail one paragraph.
            // Example: paragraph P ends with starts 100 and 101; 101 is moved first and lands just
            // after P, then 100 becomes the last child and lands before P's new next sibling,
            // which is 101, giving P, 100, 101.
            bookmarkID = it.next();
            startNode = bookMarkStartNodes.get (bookmarkID);
            parent = startNode.getParentNode();
            
            if ((startNode.getNextSibling() == null) && ("w:p".equalsIgnoreCase (parent.getNodeName()))) {
                
                parentstart = parent.getParentNode();
                parent.removeChild (startNode);
                // The sibling is read from the paragraph, so inserting before it puts the start
                // right after the paragraph; a paragraph that is the last child gets the start
                // appended to its parent.
                sibling = parent.getNextSibling();
                if (sibling == null) parentstart.appendChild (startNode);
                else parentstart.insertBefore (startNode, sibling);
            }
        }
        
        // A bookmark end at the beginning of a paragraph (after w:pPr at most) is moved before the paragraph.
        for (Iterator<Integer> it = bookMarkEndNodes.descendingKeySet().iterator(); it.hasNext();) {
            
            bookmarkID = it.next();
            endNode = bookMarkEndNodes.get (bookmarkID);
            parent = endNode.getParentNode();
            sibling = endNode.getPreviousSibling();
            // An end is left in place when it has a previous sibling, unless that sibling is a
            // w:pPr that is itself the first child; so only ends at the very start of the
            // paragraph content move.
            if ((sibling != null) && ((sibling.getPreviousSibling() != null) || (! sibling.getNodeName().equalsIgnoreCase ("w:pPr")))) continue;
            
            if (parent.getNodeName().equalsIgnoreCase ("w:p")) {
                
                parentend = parent.getParentNode();
                parent.removeChild (endNode);
                // Each moved end goes directly before the paragraph. Example: a paragraph
                // beginning with ends 101 and 100 has 101 moved first, then 100 inserted before
                // the paragraph too, giving 101, 100, paragraph, the same order as before.
                parentend.insertBefore (endNode, parent);
            }
        }
        
        // Third pass: for each pair, the deeper node is lifted until both share a parent.
        for (Iterator<Integer> it = bookMarkStartNodes.descendingKeySet().iterator(); it.hasNext();) {
            
            bookmarkID = it.next();
            startNode = bookMarkStartNodes.get (bookmarkID);
            endNode = bookMarkEndNodes.get (bookmarkID);

            // The problem is reported only; processing continues with the next pair.
            if ((startNode == null) || (endNode == null)) {
                
                System.err.println ("ERROR!!! WRONG CLOSING TAG OF A REPETITIVE UNIT");
                System.err.println ("  START: " + ((startNode == null) ? "NULL" : startNode.getAttributes().getNamedItem ("w:name").getNodeValue()));
                System.err.println ("  END: " + ((endNode == null) ? "NULL" : endNode.getAttributes().getNamedItem ("w:name").getNodeValue()) + "\n");
                if (check) System.exit (-1);
                continue;
            }
            
            // Only the difference of the two levels matters, so the offset getNodeLevel starts
            // from plays no part.
            int startNodelevel = getNodeLevel (startNode);
            int endNodelevel = getNodeLevel (endNode);
            
            if (startNodelevel != endNodelevel) {
                // If the start is inside a table but the end is not, the end is moved into that table.
                Node startParentTbl = getTableParent (startNode);
                if ((startParentTbl != null) && (! hasTableParent (endNode))) {
                    endNode.getParentNode().removeChild (endNode);
                    // The end becomes the last child of the start's nearest enclosing w:tbl, and
                    // its level is measured again so the comparison below uses the new position.
                    startParentTbl.appendChild (endNode);
                    endNodelevel = getNodeLevel (endNode);
                }
            }
            
            // The deeper node is moved up next to the ancestor that shares the other node's parent.
            if (endNodelevel < startNodelevel) {
                
                parent = startNode.getParentNode();
                parentend = endNode.getParentNode();

                Node nextparent = parent;
                // The wx:sub-section warning is printed each time one is met on the climb, yet the
                // move still goes ahead when the common parent is reached.
                if ("wx:sub-section".equals (nextparent.getNodeName())) {
                    System.err.println("WARNING!!! SUB-SECTION REMOVING NEEDED.");
                    System.err.println("  BOOKMARK (" + startNode.getAttributes().getNamedItem ("w:name").getNodeValue() +
                                       ") START and END do not have a common parent at level " + (endNodelevel - 1) + ".\n");
                }
                int count = startNodelevel - endNodelevel;
                while ((count > 0) && (! nextparent.getParentNode().equals (parentend))) {
                    
                    if ("wx:sub-section".equals (nextparent.getNodeName())) {
                        System.err.println ("WARNING!!! SUB-SECTION REMOVING NEEDED.");
                        System.err.println ("  BOOKMARK (" + startNode.getAttributes().getNamedItem ("w:name").getNodeValue() +
                                            ") START and END do not have a common parent at level " + (endNodelevel - 1) + ".\n");
                    }
                    nextparent = nextparent.getParentNode();
                    count--;
                }
                // The climb ran out of steps or left the shared parent behind; the pair is skipped
                // without changing the tree.
                if (! nextparent.getParentNode().equals (parentend)) {
                    
                    System.err.println ("WARNING!!! MAYBE SUB-SECTION REMOVING NEEDED.");
                    System.err.println ("  BOOKMARK (" + startNode.getAttributes().getNamedItem ("w:name").getNodeValue() +
                                        ") START and END do not have a common parent at level " + (endNodelevel - 1) + ".\n");
                    continue;
                }
                
                parent.removeChild (startNode);
                // For ids of 100 and above the insertion point is moved back past earlier sibling
                // starts with larger ids, so generated starts stay in ascending id order.
                if (bookmarkID >= 100) {
                    
                    // Keep the generated bookmarks ordered by their ids.
                    Node prev = nextparent.getPreviousSibling();
                    while (prev != null) {
                        
                        // The walk stops at the first sibling that is not a bookmark annotation,
                        // or whose id is not greater than this one. Ids are compared as numbers.
                        if ((! prev.getNodeName().equalsIgnoreCase ("aml:annotation")) ||
                             (! prev.getAttributes().getNamedItem ("w:type").getNodeValue().startsWith ("Word.Bookmark")) ||
                             (Integer.parseInt (prev.getAttributes().getNamedItem ("aml:id").getNodeValue()) <= bookmarkID)) break;
                        
                        nextparent = prev;
                        prev = nextparent.getPreviousSibling();
                    }
                }
                // Example: the siblings before X are start 100 and start 102; moving start 101,
                // the walk passes 102 and stops at 100, so the order becomes 100, 101, 102, X.
                nextparent.getParentNode().insertBefore (startNode, nextparent);
            }
            else if (startNodelevel < endNodelevel) {
                
                parentend = endNode.getParentNode();
                parent = startNode.getParentNode();
                
                // The end is deeper: the same climb runs from the end's parent until the node
                // reached is a child of the start's parent.
                Node nextparent = parentend;
                if ("wx:sub-section".equals (nextparent.getNodeName())) {
                    System.err.println ("WARNING!!! SUB-SECTION REMOVING NEEDED.");
                    System.err.println ("  BOOKMARK (" + startNode.getAttributes().getNamedItem ("w:name").getNodeValue() +
                                        ") START and END do not have a common parent at level " + (endNodelevel - 1) + ".\n");
                }
                int count = endNodelevel - startNodelevel;
                while ((count > 0) && (! nextparent.getParentNode().equals (parent))) {
                    
                    if ("wx:sub-section".equals (nextparent.getNodeName())) {
                        System.err.println ("WARNING!!! SUB-SECTION REMOVING NEEDED.");
                        System.err.println ("  BOOKMARK (" + startNode.getAttributes().getNamedItem ("w:name").getNodeValue() +
                                            ") START and END do not have a common parent at level " + (endNodelevel - 1) + ".\n");
                    }
                    nextparent = nextparent.getParentNode();
                    count--;
                }
                if (! nextparent.getParentNode().equals (parent)) {
                    
                    System.err.println ("WARNING!!! MAYBE SUB-SECTION REMOVING NEEDED.");
                    System.err.println ("  BOOKMARK (" + startNode.getAttributes().getNamedItem ("w:name").getNodeValue() +
                                        ") START and END do not have a common parent at level " + (endNodelevel - 1) + ".\n");
                    continue;
                }
                
                parentend.removeChild (endNode);
                // If the ancestor reached is the last child, the end is appended after it.
                if (nextparent.getNextSibling() == null) parent.appendChild (endNode);
                else {
                    
                    if (bookmarkID >= 100) { 
                        
                        // Keep the generated bookmarks ordered by their ids.
                        Node next = nextparent.getNextSibling();
                        while (next != null) {
                            
                            // Mirror of the start case: the end moves past following bookmark
                            // annotations with a larger id, using the same numeric comparison.
                            if ((! next.getNodeName().equalsIgnoreCase ("aml:annotation")) ||
                                 (! next.getAttributes().getNamedItem ("w:type").getNodeValue().startsWith ("Word.Bookmark")) ||
                                 (Integer.parseInt (next.getAttributes().getNamedItem ("aml:id").getNodeValue()) <= bookmarkID)) break;
                            
                            nextparent = next;
                            next = nextparent.getNextSibling();
                        }
                    }
                    // The end goes right after the ancestor, or after the run of larger-id ends
                    // passed by the walk. Example: X is followed by ends 102 and 100; moving end
                    // 101 passes 102, stops at 100, and gives X, 102, 101, 100, so inner bookmarks
                    // close first. If the walk reaches the last sibling, insertBefore with null
                    // appends.
                    parent.insertBefore (endNode, nextparent.getNextSibling());
                }
            }
        }
    }
    
    /**
     * True when any ancestor of the node is a w:tbl element.
     */
    private boolean hasTableParent (Node n) {
        
        Node parent = n.getParentNode();
        while (parent != null) {
            
            if (parent.getNodeName().equals ("w:tbl")) return true;
            parent = parent.getParentNode();
        }
        return false;
    }
    
    /**
     * Returns the nearest w:tbl ancestor, or null when the node is not inside a table.
     */
    private Node getTableParent (Node n) {
        
        Node parent = n.getParentNode();
        while (parent != null) {
            
            if (parent.getNodeName().equals ("w:tbl")) return parent;
            parent = parent.getParentNode();
        }
        return null;
    }
    
    // Repairs bookmark ends that close out of order when a neighbouring node is a bookmark start or end.
    private void checkSiblings() {
        
        Integer bookmarkID;
        Node endNode;
        boolean outter = false;
        boolean inner = false;
        // The stack is rebuilt from empty and filled by replaying the BMPHASE sequence below.
        bookMarkStarts = new Vector<Integer>();
        
        String[] cMapping;
        for (int i = 0; i < bookMarks.size(); i++) {
            
            cMapping = bookMarks.elementAt (i);
            bookmarkID = Integer.parseInt (cMapping[1]);
            // A start is pushed; an end either closes the id on top of the stack or is out of
            // order and handled below.
            if (cMapping[0].equals (STARTBLOCK)) bookMarkStarts.addElement (bookmarkID);
            else {
                
                if (bookMarkStarts.lastElement().equals (bookmarkID)) bookMarkStarts.removeElement (bookmarkID);
                else {
                    
                    endNode = bookMarkEndNodes.get (bookmarkID);
                    if (endNode != null) {
                        
                        outter = false;
                        // Outer case: the end directly follows some start. Example: S100, S101,
                        // E100 with E100 right after S101: E100 is moved before S101, giving S100,
                        // E100, S101, and 100 leaves the stack so the later E101 matches the top.
                        Node previous = endNode.getPreviousSibling();
                        if (previous != null)
                            for (Iterator<Integer> it = bookMarkStartNodes.keySet().iterator();
                                 it.hasNext();) {
                                
                                Integer id1 = it.next();
                                if (bookMarkStartNodes.get(id1).equals (previous)) {
                                    
                                    outter = true;
                                    Node parent = endNode.getParentNode();
                                    parent.removeChild (endNode);
                                    parent.insertBefore (endNode, previous);
                                    // Store the new sequence
                                    bookMarkStarts.removeElement (bookmarkID);
                                    break;
                                }
                            }
                        
                        if (! outter) {
                            
                            inner = false;
                            // Inner case: the end is directly followed by another end. Example:
                            // S100, S101, E100, E101: E101 is moved before E100 so the inner
                            // bookmark closes first; both ids leave the stack and i is advanced
                            // past E101's entry, which is handled already.
                            Node next = endNode.getNextSibling();
                            if (next != null)
                                for (Iterator<Integer> it = bookMarkEndNodes.keySet().iterator();
                                     it.hasNext();) {
                                    
                                    Integer id1 = it.next();
                                    if (bookMarkEndNodes.get(id1).equals (next)) {
                                        
                                        inner = true;
                                        // Swap the two nodes & put the new sequence.
                                        Node parent = endNode.getParentNode();
                                        parent.removeChild (next);
                                        parent.insertBefore (next, endNode);
                                        bookMarkStarts.removeElement (id1);
                                        bookMarkStarts.removeElement (bookmarkID);
                                        i++;
                                        break;
                                    }
                                }
                            
                            if (! inner) {
                                
                                // Neither neighbour allowed a swap; the message names the bookmark
                                // expected to close, from the top of the stack, and the one
                                // closing instead.
                                String value = bookMarkStartNodes.get (bookMarkStarts.lastElement()).getAttributes().getNamedItem ("w:name").getNodeValue();
                                String value2 = bookMarkStartNodes.get(bookmarkID).getAttributes().getNamedItem ("w:name").getNodeValue();
                                System.err.println ("WARNING!!! SEPARATE THESE BOOKMARKS!");
                                System.err.println ("  " + value + " IS EXPECTED, BUT " + value2 + " IS COMING.\n");
                                if (check) System.exit (-1);
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Depth of the node in the document tree.
    private int getNodeLevel (Node n) {
        
        // Counting includes the node itself and the Document node, so the document element has
        // level 2 and each of its children level 3.
        int level = 1;
        Node parent = n.getParentNode();
        while (parent != null) {
            parent = parent.getParentNode();
            level++;
        }
        return level;
    }

    // A dok struktúrájának felderítése rekurzív módon.
    private void traverse (Node node, int phase) throws DOCExc {
        
        // DOM NodeLists are live, so nodes inserted or removed by the field handlers below change
        // what the loop at the end of this method sees.
        NodeList children = node.getChildNodes();
        // A bookmark kezdete w:name és aml:id attribútumot is tartalmaz. A vége csak utóbbit.
        if (node.getNodeName().equalsIgnoreCase ("aml:annotation") &&
            (node.getAttributes().getNamedItem ("w:type").getNodeValue().startsWith ("Word.Bookmark"))) {
            
            Node annotationName = node.getAttributes().getNamedItem ("w:name");
            // Every bookmark annotation needs a numeric aml:id; a missing or non-numeric id throws
            // and ends work.
            Integer anotationID = Integer.parseInt (node.getAttributes().getNamedItem ("aml:id").getNodeValue());
            if (phase == BMPHASE) {
                
                if (annotationName != null) {
                    
                    bookMarkStartNodes.put (anotationID, node);
                    bookMarks.add (new String[] {STARTBLOCK, anotationID + ""});
                }
                else {
                    
                    bookMarkEndNodes.put (anotationID, node);
                    bookMarks.add (new String[] {ENDBLOCK, anotationID + ""});
                }
            }
            else if (phase == CHKPHASE) {
                
                // CHKPHASE replays the same stack check as checkSiblings, now on the repaired
                // tree; a mismatched end is reported by the names of both starts.
                if (annotationName != null) bookMarkStarts.add (anotationID);
                else {
                    
                    Integer lastStore = bookMarkStarts.lastElement();
                    if (lastStore.equals (anotationID)) {
                        // the order is just right, remove the ID from the expected IDs
                        bookMarkStarts.removeElement (anotationID);
                    }
                    else {
                        // the order is incorrect, create a user message
                        Node startNode = bookMarkStartNodes.get (anotationID);
                        Node startName = startNode.getAttributes().getNamedItem ("w:name");
                        Node lastNode = bookMarkStartNodes.get (lastStore);
                        Node lastName = lastNode.getAttributes().getNamedItem ("w:name");
                        System.err.println ("ERROR!!! WRONG BOOKMARK END. ID: " + anotationID + " " + startName.getNodeValue());
                        System.err.println ("  TRY TO SEPARATE THESE BOOKMARKS: " + startName.getNodeValue() +
                                " AND " + lastName.getNodeValue() + "\n");
                        if (check) System.exit (-1);
                    }
                }
            }
        }
        else if (phase == BMPHASE && node.getNodeName().equalsIgnoreCase ("v:imagedata")) {

            // Only an embedded wordml: source or the exact relative path below, compared in lower
            // case with either slash style, passes; any other source gets a warning that never
            // exits.
            String src = node.getAttributes().getNamedItem ("src").getNodeValue();
            if (! src.startsWith ("wordml:") && !("../logo/logo.png".equals (src.toLowerCase()) || "..\\logo\\logo.png".equals (src.toLowerCase()))) {
                
                System.err.println ("WARNING!!! WRONG LOGO RELATIVE PATH: " + src);
                System.err.println ("  LOGO PATH SHOULD BE: ../logo/logo.png\n");
            }
        }
        else if (phase == FAKEPHASE && node.getNodeName().equalsIgnoreCase ("w:fldSimple")) {
            
            // A simple field carries its instruction in the w:instr attribute; L_ fields become
            // links, every other field goes to fakePhase, which ignores those without R_ or G_
            // markers.
            String str = ((Element) node).getAttribute ("w:instr");
            if (str.contains (" L_") || str.contains ("/L_")) replaceLink (node, str);
            else fakePhase (node, str, false);
        }
        else if (phase == FAKEPHASE && node.getNodeName().equalsIgnoreCase ("w:instrText")) {
            
                // A complex field keeps its instruction in w:instrText inside a run, so the run is
                // passed on and INCLUDEPICTURE clears the field code runs of the whole paragraph.
                String str = node.getTextContent();
                if (str != null) {
                    
                    if (str.contains ("INCLUDEPICTURE")) {
                        
                        removeUnusedLogoRefs (node.getParentNode().getParentNode());
                    }
                    else if (str.contains (" F_") || str.contains ("/F_")) {
                        
                        replace2010Field (node.getParentNode(), str);
                    }
                    else if (str.contains (" L_") || str.contains ("/L_")) {
                        
                        replaceLink (node.getParentNode(), str);
                    }
                    else if ((str.contains (" R_") || str.contains ("/R_") || str.contains (" G_") || str.contains ("/G_"))
                        || (str.contains (" !R_") || str.contains (" !G_"))) {
                        
                        // bothway is true because a complex field spans several runs that all have
                        // to be removed together.
                        fakePhase (node.getParentNode(), str, true);
                    }
                }
        }
        
        // Children are walked after the node itself; a handler that restarts the walk from the
        // parent and returns does so inside its own call, and this loop then goes on over the live
        // list.
        for (int i = 0; i < children.getLength(); i++) {
            
            traverse (children.item (i), phase);
        }
    }
    
    // XML elemét lementi az kiírófájlba.
    private void writeXmlFile (Document document, String infile) {
        
        try {
            
            // Prepare the DOM document for writing
            Source source = new DOMSource (document);
            // Prepare the output file
            File file = new File (infile);
            Result result = new StreamResult (file);
            // Write the DOM document to the file
            Transformer xformer = TransformerFactory.newInstance().newTransformer();
            // The default Transformer copies the DOM as it is; only the standalone declaration is
            // set.
            xformer.setOutputProperty (OutputKeys.STANDALONE, "yes");
            xformer.transform (source, result);
        }
        catch (TransformerException e) {
            
            System.err.println ("ERROR!!! Cannot write bookmark repaired file: " + infile + "!\n");
            if (check) System.exit (-1);
        }
    }
    
    /**
     * A start carries w:type, w:name and aml:id, an end only w:type and aml:id, matching how
     * traverse tells them apart by the presence of w:name.
     */
    private static Node getBookmarkNode (int id, String name, boolean isStart, Document document) {
        
        if (isStart) {
            
            // The template is created once per document and kept in a static field. Each call
            // overwrites its attributes and returns a shallow clone, so every bookmark gets its own
            // node with the attributes set just before.
            if ((bookmarkStartNode == null) || (bookmarkStartNode.getOwnerDocument() != document)) {
                
                bookmarkStartNode = document.createElement ("aml:annotation");
                ((Element) bookmarkStartNode).setAttribute ("w:type", "Word.Bookmark.Start");
            }
            ((Element) bookmarkStartNode).setAttribute ("w:name", name);
            ((Element) bookmarkStartNode).setAttribute ("aml:id", id + "");
            return bookmarkStartNode.cloneNode (false);
        }
        
        if ((bookmarkEndNode == null) || (bookmarkEndNode.getOwnerDocument() != document)) {
            
            bookmarkEndNode = document.createElement ("aml:annotation");
            ((Element) bookmarkEndNode).setAttribute ("w:type", "Word.Bookmark.End");
        }
        ((Element) bookmarkEndNode).setAttribute ("aml:id", id + "");
        return bookmarkEndNode.cloneNode (false);
    }
    
    // Finds the enclosing table row and returns {parent, reference node} for the insertion:
    // a start goes before its row, an end before the next row (null: at the end).
    private static Node[] getNewNodeLocation (Node n, boolean isStart) {
        
        Node parent = n.getParentNode();
        Node temp;
        while (parent != null) {
            
            if ("w:tr".equals (parent.getNodeName())) {
                
                if (isStart) return new Node[] {parent.getParentNode(), parent};
                else {
                    
                    temp = parent.getNextSibling();
                    while (temp != null) {
                        
                        // Non-row siblings, such as whitespace text nodes, are skipped, so the end
                        // is placed before the next real w:tr.
                        if ("w:tr".equals (temp.getNodeName())) return new Node[] {parent.getParentNode(), temp};
                        temp = temp.getNextSibling();
                    }
                    // A null reference node makes insertBefore append, so the end follows the last
                    // row of the table.
                    return new Node[] {parent.getParentNode(), null};
                }
            }
            parent = parent.getParentNode();
        }
        // Null means the node is not inside any table row, and callers then insert beside the
        // field itself.
        return null;
    }
    
    // Searches the subtree for a field whose instruction contains the given tag.
    private boolean getOtherNode (Node node, String mergetag) {

        if ("w:fldSimple".equals (node.getNodeName())) {
            
            try {
                
                String str = ((Element) node).getAttribute ("w:instr");
                // The tag passed in carries surrounding spaces, so only a whole token matches. Any
                // exception while reading the instruction is ignored and the search continues into
                // the children.
                if (str.contains (mergetag)) return true;
            }
            catch (Exception e) {}
        }
        else if (node.getNodeName().equalsIgnoreCase ("w:instrText")) {
            
            try {
                
                String str = node.getTextContent();
                if (str.contains (mergetag)) return true;
            }
            catch (Exception e) {}
        }
        
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
            if (getOtherNode (children.item (i), mergetag)) return true;
        return false;
    }
    
    // Checks whether the table cell of the node also contains the paired field.
    private boolean checkSameCell (Node node, String mergetag, boolean start) {
        
        // From the opening field (start true) the closing field " !R_Items " is searched for, from
        // the closing field the opening " R_Items "; the search covers the enclosing w:tc cell
        // only, and a node outside any cell gives false.
        String tag = " " + ((start) ? "!" + mergetag : mergetag) + " ";
        Node row = node.getParentNode();
        while (row != null) {
            
            if ("w:tc".equals (row.getNodeName())) {
                
                break;
            }
            row = row.getParentNode();
        }
        
        if (row != null) {
            
            if (getOtherNode (row, tag)) return true;
        }
        return false;
    }
    
    // Reports an opening field that is not in the first cell of its table row.
    private boolean checkFirstCell (Node node, String mergetag) {
        
        // Returns true only when the closing field is in the same cell, and false in every other
        // case; its real effect is the error report.
        if (checkSameCell (node, mergetag, true)) return true;
        Node node2, row = node.getParentNode();
        while (row != null) {
            
            if ("w:tc".equals (row.getNodeName())) {
                
                break;
            }
            
            row = row.getParentNode();
        }
        
        if (row != null) {
            
            // The cells of the row are scanned from the left; each w:tc met before the field's own
            // cell prints the error, so a field in the third cell prints it twice when check is
            // false.
            NodeList children = row.getParentNode().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                
                node2 = children.item (i);
                if ("w:tc".equals (node2.getNodeName())) {
                    
                    if (node2.equals (row)) return false;
                    
                    System.err.println ("ERROR!!! THE STARTER FIELD OF A REPETITIVE UNIT\n  " +
                        mergetag + " SHOULD START IN THE FIRST CELL OF A TABLE ROW!" + "\n");
                    if (check) System.exit (-1);
                }
            }
        }
        return false;
    }
    
    // Reports a closing field that is not in the last cell of its table row.
    private boolean checkLastCell (Node node, String mergetag) {
        
        // Mirror of checkFirstCell: true only when the opening field shares the cell, otherwise
        // false after the report.
        if (checkSameCell (node, mergetag, false)) return true;
        Node node2, row = node.getParentNode();
        while (row != null) {
            
            if ("w:tc".equals (row.getNodeName())) {
                
                break;
            }
            
            row = row.getParentNode();
        }
        
        if (row != null) {
            
            NodeList children = row.getParentNode().getChildNodes();
            int last = children.getLength() - 1;
            // Cells are scanned from the right, so every cell after the field's own cell prints
            // the error.
            for (int i = last; i >= 0; i--) {
                
                node2 = children.item (i);
                if ("w:tc".equals (node2.getNodeName())) {
                    
                    if (node2.equals (row)) return false;
                    
                    System.err.println ("ERROR!!! THE CLOSER FIELD OF A REPETITIVE UNIT\n  " +
                        mergetag + " SHOULD END IN THE LAST CELL OF A TABLE ROW!" + "\n");
                    if (check) System.exit (-1);
                }
            }
        }
        return false;
    }
    
    // Reports a repetitive unit whose start and end lie in different tables.
    private void checkMoreTable (int anotationID, String mergetag) {
        
        // Both nodes must already be registered, since this is called right after the end is
        // stored.
        Node startNode = bookMarkStartNodes.get (anotationID);
        Node endNode = bookMarkEndNodes.get (anotationID);
        Node tableStart = null, tableEnd = null, parent = startNode.getParentNode();
        while (parent != null) {
            
            if ("w:tbl".equals (parent.getNodeName())) {
                
                tableStart = parent;
                break;
            }
            parent = parent.getParentNode();
        }
        
        parent = endNode.getParentNode();
        while (parent != null) {
            
            if ("w:tbl".equals (parent.getNodeName())) {
                
                tableEnd = parent;
                break;
            }
            parent = parent.getParentNode();
        }
        
        // Nearest enclosing tables are compared by reference; both null, meaning neither is inside
        // a table, passes, while start in one table and end outside or in another table is
        // reported.
        if (tableStart != tableEnd) {
            
            System.err.println ("ERROR!!! MORE TABLE IN A REPETITIVE UNIT\n  " +
                mergetag + " SHOULD START AND END OUTSIDE THE TABLES\n  " +
                "INSTEAD OF INSIDE THE TABLE CELLS!" + "\n");
            
            if (check) System.exit (-1);
        }
    }
    
    public void copy (String infile, String outfile) throws IOException {
        
        File in = new File (infile);
        File out = new File (outfile);
        if (! in.exists()) throw new IOException ("FileCopy: no such source file: " + infile);
        if (! in.isFile()) throw new IOException ("FileCopy: can't copy directory: " + infile);
        if (! in.canRead()) throw new IOException ("FileCopy: source file is unreadable: " + infile);
        
        // A directory destination becomes a file of the same name inside it.
        if (out.isDirectory()) out = new File (out, in.getName());
        // Opening the destination empties it, so a file is never copied onto itself.
        if (in.getCanonicalFile().equals (out.getCanonicalFile())) throw new IOException ("FileCopy: source and destination are the same file: " + infile);
        if (out.exists()) {
            
            if (! out.canWrite()) throw new IOException ("FileCopy: destination file is unwriteable: " + outfile);
        }
        else {
            
            String parent = out.getParent();
            // A bare file name has no parent, so the current working directory is the one checked.
            if (parent == null) parent = System.getProperty ("user.dir");
            File dir = new File (parent);
            
            if (! dir.exists()) throw new IOException ("FileCopy: destination directory doesn't exist: " + parent);
            if (dir.isFile()) throw new IOException ("FileCopy: destination is not a directory: " + parent);
            if (! dir.canWrite())
                throw new IOException ("FileCopy: destination directory is unwriteable: " + parent);
        }
        // The source channel is opened before the try so the finally block closes it even when
        // opening the destination fails.
        FileChannel fin = new FileInputStream (in).getChannel();
        FileChannel fout = null;
        
        try {
            
            fout = new FileOutputStream (out).getChannel();
            // Each transferTo call moves at most 67,076,096 bytes, 64 MiB minus 32 KiB.
            int maxCount = (64 * 1024 * 1024) - (32 * 1024);
            long size = fin.size();
            long position = 0;
            while (position < size) position += fin.transferTo (position, maxCount, fout);
        }
        finally {
            
            if (fin != null) fin.close();
            if (fout != null) fout.close();
        }
    }
    
    // Replaces an opening R_/G_ field with a bookmark start and its closing !R_/!G_ field with the bookmark end.
    private void fakePhase (Node field, String instrTag, boolean bothway) throws DOCExc {
        
        String mergetag;
        // A null instruction changes nothing.
        if (instrTag != null) {
            
            Node parent = field.getParentNode();
            // This branch takes every instruction without an opening R_ or G_ marker and every F_
            // or L_ instruction; of these only closing !R_ or !G_ tags without F_, L_ or $ are
            // processed, the rest pass unchanged.
            if ((! (instrTag.contains (" R_") || instrTag.contains ("/R_") || instrTag.contains (" G_") || instrTag.contains ("/G_")))
                || instrTag.contains (" F_") || instrTag.contains ("/F_") || instrTag.contains (" L_") || instrTag.contains ("/L_")) {
                
                // Closing tag
                if ((instrTag.contains ("!R_") || instrTag.contains ("!G_")) && (! instrTag.contains (" F_")) && (! instrTag.contains ("/F_"))
                    && (! instrTag.contains (" L_")) && (! instrTag.contains ("/L_")) && (! instrTag.contains ("$"))) {
                    
                    int slash = instrTag.lastIndexOf ("\\");
                    // The tag runs from after the last "!" up to one character before the last
                    // backslash, trimmed. Example: " MERGEFIELD !R_Items \* MERGEFORMAT " gives
                    // R_Items, the same key the opening tag stored.
                    mergetag = instrTag.substring (instrTag.lastIndexOf ("!") + 1, ((slash >= 0) ? slash : instrTag.length()) - 1).trim();
                    if (fakeBookmarks.containsKey (mergetag)) {
                        
                        // Value 2 means the opening field found this closing field in its own
                        // cell, so the bookmark end stays beside the field and the last-cell check
                        // is skipped.
                        boolean inCell = fakeTable.lastElement() == 2;
                        if (! inCell) checkLastCell (field, mergetag);
                        int anotationID = fakeBookmarks.get (mergetag);
                        Node bookmarkEnd = getBookmarkNode (anotationID, mergetag, false, ajSamDOM);
                        fakeBookmarks.remove (mergetag);
                        fakeOrder.pop();
                        Node[] newNodes = getNewNodeLocation (field, false);
                        // The end's position has to match the start's: 1 with no enclosing row
                        // means the unit opened inside a table but closes outside, 0 with a row
                        // the reverse.
                        if (((fakeTable.lastElement() == 1) && (newNodes == null)) || ((fakeTable.lastElement() == 0) && (newNodes != null))) {
                            
                            System.err.println ("ERROR!!! OPENING TAG IS " + ((newNodes == null) ? "INSIDE" : "OUTSIDE") +
                                                " TABLE, BUT CLOSING TAG IS " + ((newNodes == null) ? "OUTSIDE" : "INSIDE") + "!");
                            System.err.println ("  TAG: " + mergetag + "\n");
                            if (check) System.exit (-1);
                        }
                        fakeTable.pop();
                        if (inCell) {
                            
                            // Same-cell case: the end goes directly before the field, then the
                            // field runs are removed.
                            parent.insertBefore (bookmarkEnd, field);
                            removeNode (field, mergetag, bothway, false);
                        }
                        else {
                            
                            if (newNodes == null) parent.insertBefore (bookmarkEnd, field);
                            else newNodes[0].insertBefore (bookmarkEnd, newNodes[1]);
                            // tabular tells removeNode whether the end went elsewhere, which
                            // decides where the field's begin run is found.
                            removeNode (field, mergetag, bothway, newNodes != null);
                            if (inCell) {
                                
                                parent.insertBefore (bookmarkEnd, field);
                                removeNode (field, mergetag, bothway, false);
                            }
                        }
                        // The new end is registered in the map and in the sequence.
                        bookMarkEndNodes.put (anotationID, bookmarkEnd);
                        bookMarks.add (new String[] {ENDBLOCK, anotationID + ""});
                        checkMoreTable (anotationID, mergetag);
                        // The field has been taken out of the tree, so the walk restarts from its
                        // parent to reach the fields that follow. Fields already handled were
                        // removed, so a rescan does not process them again; the return stops the
                        // walk into the removed node.
                        traverse (parent, FAKEPHASE);
                        return;
                    }
                    
                    // Before the error, the tags still open are listed on standard output for
                    // context.
                    for (String key : fakeBookmarks.keySet()) System.out.print (key + " ");
                    System.err.println ("ERROR!!! CLOSING TAG WITHOUT AN OPENING TAG");
                    System.err.println ("  END: " + mergetag + "\n");
                    if (check) System.exit (-1);
                }
            }
            // Opening tag
            else {
                
                int slash = instrTag.lastIndexOf ("\\");
                // An opening field without MERGEFIELD and MERGEFORMAT is reported with every
                // instruction text of its paragraph, yet processing continues when check is false.
                if ((! instrTag.contains ("MERGEFIELD")) || (! instrTag.contains ("MERGEFORMAT"))) {
                    
                    System.err.println ("ERROR!!! WRONG MERGEFIELD: " + instrTag + "\n");
                    String tempNode = getMoreNodeField (field.getParentNode());
                    System.err.println (tempNode);
                    System.err.println ("FIELD REINSERTION MAY HELP.");
                    if (check) System.exit (-1);
                }
                
                // The tag runs from index 11 up to one before the last backslash, trimmed.
                // Example: " MERGEFIELD R_Items \* MERGEFORMAT " gives R_Items.
                mergetag = instrTag.substring (11, ((slash >= 0) ? slash : instrTag.length()) - 1).trim();
                if (! fakeBookmarks.containsKey (mergetag)) {
                    
                    // True only when the closing field is in the same cell; otherwise the result
                    // is false and any misplacement has been reported.
                    boolean firstCell = checkFirstCell (field, mergetag);
                    // An R_ unit pushes true and a G_ group pushes false; opening either one
                    // directly inside a G_ group is an error, while a group inside an R_ unit is
                    // accepted.
                    if (! (instrTag.contains (" R_") || instrTag.contains ("/R_"))) {
                        
                        if (instrTag.contains (" G_") || instrTag.contains ("/G_")) {
                            
                            if ((fakeOrder.size() > 0) && (! fakeOrder.lastElement())) {
                                
                                System.err.println ("ERROR!!! CANNOT INSERT FIELDGROUP INTO A FIELDGROUP");
                                System.err.println ("  FIELDGROUP: " + mergetag + "\n");
                                if (check) System.exit (-1);
                                // Pushed all the same, as the tag is registered, so that its closer pops it.
                                fakeOrder.push (new Boolean (false));
                            }
                            else fakeOrder.push (new Boolean (false));
                        }
                    }
                    else if ((fakeOrder.size() > 0) && (! fakeOrder.lastElement())) {
                        
                        System.err.println ("ERROR!!! CANNOT INSERT REPORTUNIT INTO A FIELDGROUP");
                        System.err.println ("  REPORTUNIT: " + mergetag + "\n");
                        if (check) System.exit (-1);
                        fakeOrder.push (new Boolean (true));
                    }
                    else fakeOrder.push (new Boolean (true));
                    
                    boolean tabular = false;
                    // The new start takes the current counter value, and the tag is mapped to that
                    // id so the closing tag can find it.
                    Node bookmarkStart = getBookmarkNode (bookmarkCounter, mergetag, true, ajSamDOM);
                    fakeBookmarks.put (mergetag, bookmarkCounter);
                    // fakeTable: 2 = starts in the first cell, 1 = inside a table row, 0 = outside tables
                    if (firstCell) {
                        
                        fakeTable.push (new Integer (2));
                        parent.insertBefore (bookmarkStart, field);
                    }
                    else {
                        
                        // Outside the same-cell case the start is moved before the enclosing table
                        // row, when there is one, so the unit repeats whole rows.
                        Node[] newNodes = getNewNodeLocation (field, true);
                        fakeTable.push (new Integer ((newNodes != null) ? 1 : 0));
                        tabular = newNodes != null;
                        if (newNodes == null) parent.insertBefore (bookmarkStart, field);
                        else newNodes[0].insertBefore (bookmarkStart, newNodes[1]);
                    }
                    removeNode (field, mergetag, bothway, tabular);
                    bookMarkStartNodes.put (bookmarkCounter, bookmarkStart);
                    bookMarks.add (new String[] {STARTBLOCK, bookmarkCounter + ""});
                    // The counter advances only after the start is registered, so ids follow the
                    // order in which opening tags are met.
                    bookmarkCounter++;
                    // Restarting from the parent reaches the fields after the removed one; handled
                    // fields are gone from the tree, so they are not processed twice.
                    traverse (parent, FAKEPHASE);
                    return;
                }
                
                // The tag is already open, so the field is left in place and only reported.
                System.err.println ("ERROR!!! DUPLICATED OPENING TAG IN THE HIERARCHY");
                System.err.println ("  START: " + mergetag + "\n");
                if (check) System.exit (-1);
            }
        }
    }
    
    // Removes the field. For a complex field the begin run before it and up to three runs after it
    // (separate, result, end) are removed too; the begin run is one further back unless the
    // bookmark was inserted elsewhere.
    private void removeNode (Node last, String mergetag, boolean bothway, boolean tabular) {
        
        if (bothway) {
            
            Node parent = last.getParentNode();
            Node before;
            // Every caller passing tabular false has just inserted one node directly before last.
            // Example: runs begin, BM, instr, separate, result, end with last as instr: the begin
            // is two back, the three runs after instr are removed, then instr, leaving only BM.
            if (tabular) before = last.getPreviousSibling();
            else before = last.getPreviousSibling().getPreviousSibling();
            parent.removeChild (before);
            
            // Up to three following siblings go, fewer when the field code ends earlier in the
            // parent.
            Node nearestCell = last.getNextSibling();
            if (nearestCell != null) {
                
                parent.removeChild (nearestCell);
            }
            nearestCell = last.getNextSibling();
            if (nearestCell != null) {
                
                parent.removeChild (nearestCell);
            }
            nearestCell = last.getNextSibling();
            if (nearestCell != null) {
                
                parent.removeChild (nearestCell);
            }
            
            parent.removeChild (last);
        }
        else last.getParentNode().removeChild (last);
    }
    
    // Replaces a complex F_ field with a simple field.
    private void replace2010Field (Node last, String instrTag) {
        
        String mergetag;
        // Only well-formed MERGEFIELD instructions are converted; others are reported and left as
        // they are.
        if (instrTag.contains ("MERGEFORMAT") && instrTag.contains ("MERGEFIELD")) {
            
            int slash = instrTag.lastIndexOf ("\\");
            mergetag = instrTag.substring (11, ((slash >= 0) ? slash : instrTag.length()) - 1).trim();
            Node fldNode = getFldNode (last, instrTag, mergetag);
            // The new simple field still contains the F_ marker, so if the walk reaches it,
            // fakePhase leaves it unchanged.
            last.getParentNode().insertBefore (fldNode, last);
            removeNode (last, mergetag, true, false);
        }
        else {
            
            System.err.println ("ERROR!!! WRONG field insertion: " + instrTag);
            if (check) System.exit (-1);
        }
    }
    
    // Replaces an L_ field with a hyperlink.
    private void replaceLink (Node last, String instrTag) {
        
        if (instrTag.contains ("MERGEFORMAT") && instrTag.contains ("MERGEFIELD")) {
            
            int slash = instrTag.lastIndexOf ("\\");
            // The tag is cut from the instruction as in fakePhase, and becomes the visible text of
            // the link.
            Node context = getLinkContext (instrTag, instrTag.substring (11, ((slash >= 0) ? slash : instrTag.length()) - 1).trim());
            last.getParentNode().insertBefore (context, last);
            // A complex field (its instruction run) takes its begin, separate, result and end
            // runs along, as in replace2010Field.
            removeNode (last, null, "w:r".equals (last.getNodeName()), false);
        }
        else {
            
            System.err.println ("ERROR!!! WRONG field insertion: " + instrTag);
            if (check) System.exit (-1);
        }
    }
    
    /**
     * Builds a w:fldSimple holding the given instruction, with one run showing the tag wrapped in
     * the two quote characters.
     */
    private Node getFldNode (Node last, String instrTag, String mergetag) {
        
        Node frmChld = null;
        NodeList context = last.getChildNodes();
        for (int i = 0; i < context.getLength(); i++) {
            
            Node child = context.item (i);
            if ("w:rPr".equals (child.getNodeName())) {
                
                // appendChild moves this w:rPr out of the field's run, which is removed by the
                // caller right after.
                frmChld = child;
                break;
            }
        }
        
        String printText = "\u00ab" + mergetag + "\u00bb";
        // A new element is created each time, so overwriting the static field leaves earlier
        // returned nodes intact.
        FldSimpleNode = ajSamDOM.createElement ("w:fldSimple");
        ((Element) FldSimpleNode).setAttribute ("w:instr", instrTag);
        Node wR = ajSamDOM.createElement ("w:r");
        FldSimpleNode.appendChild (wR);
        // Reuse the run properties of the field, or create default ones.
        if (frmChld != null) wR.appendChild (frmChld);
        else {
            
            Node wrPr = ajSamDOM.createElement ("w:rPr");
            wR.appendChild (wrPr);
            Node wNoProof = ajSamDOM.createElement ("w:noProof");
            wrPr.appendChild (wNoProof);
            Element wSize = ajSamDOM.createElement ("w:sz");
            // WordprocessingML gives w:sz in half-points, so 22 sets 11 pt text.
            wSize.setAttribute ("w:val", "22");
            wrPr.appendChild (wSize);
            Element wSizeCs = ajSamDOM.createElement ("w:sz-cs");
            wSizeCs.setAttribute ("w:val", "22");
            wrPr.appendChild (wSizeCs);
        }
        Node wText = ajSamDOM.createElement ("w:t");
        wText.setTextContent (printText);
        wR.appendChild (wText);
        return FldSimpleNode;
    }
    
    // Removes the field code runs of the paragraph.
    private void removeUnusedLogoRefs (Node paragraph) {
        
        Node last = paragraph.getFirstChild();
        Node underframe;
        while (last != null) {
            
            if ("w:r".equals (last.getNodeName())) {
                
                underframe = last.getFirstChild();
                // The next sibling is read before the run may be removed, so removing it does not
                // break the walk. Only the first child of each run is tested, so a run starting
                // with w:rPr stays.
                last = last.getNextSibling();
                if (("w:instrText".equals (underframe.getNodeName())) || ("w:fldChar".equals (underframe.getNodeName())))
                    paragraph.removeChild (underframe.getParentNode());
            }
            else last = last.getNextSibling();
        }
    }
    
    /**
     * Joins the instruction texts of the runs directly under the node, one per line, for the
     * wrong-mergefield message; the result is empty when there are none.
     */
    private String getMoreNodeField (Node last) {
        
        Node context;
        String instrText = "";
        NodeList children = last.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            
            context = children.item (i);
            if ("w:r".equals (context.getNodeName())) {
                
                NodeList framechildren = context.getChildNodes();
                for (int j = 0; j < framechildren.getLength(); j++) {
                    
                    Node childd = framechildren.item (j);
                    if ("w:instrText".equals (childd.getNodeName())) instrText += childd.getTextContent() + "\n";
                }
            }
        }
        
        return instrText;
    }
    
    /**
     * Builds a w:hlink whose destination is the whole instruction text, holding one run with the
     * Hyperlink style, a fixed colour, a single underline and the merge tag as its text.
     */
    private Node getLinkContext (String instrTag, String mergetag) {
        
        Node wHlink = ajSamDOM.createElement ("w:hlink");
        ((Element) wHlink).setAttribute ("w:dest", instrTag);
        Node wR = ajSamDOM.createElement ("w:r");
        wHlink.appendChild (wR);
        Node wrPr = ajSamDOM.createElement ("w:rPr");
        wR.appendChild (wrPr);
        Element wrStyle = ajSamDOM.createElement ("w:rStyle");
        wrStyle.setAttribute ("w:val", "Hyperlink");
        wrPr.appendChild (wrStyle);
        Element wColor = ajSamDOM.createElement ("w:color");
        wColor.setAttribute ("w:val", "0000FF");
        wrPr.appendChild (wColor);
        Element wU = ajSamDOM.createElement ("w:u");
        wU.setAttribute ("w:val", "single");
        wrPr.appendChild (wU);
        Node wText = ajSamDOM.createElement ("w:t");
        wText.setTextContent (mergetag);
        wR.appendChild (wText);
        return wHlink;
    }
}
