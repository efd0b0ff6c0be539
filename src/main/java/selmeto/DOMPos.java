package selmeto;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Contains the path (index list of a node relative to another node) in an DOM tree from root to an current node (leaf or branch).
* It is used with Node to mark a location in a DOM (sub)tree.
* duplicate() returns a deep copy of a DOMPos.
*/

class DOMPos implements Cloneable {

	/**
	 * This is both the array length and the depth limit: putNextIx and getDOMPos throw once a
	 * position would need more than 48 indices.
	 */
	private final static int cinArraySize = 48;// max deepth of DOM tree (0 = root level node)

	/**
	 * Only the first ainNOE entries are meaningful. set() and reset() leave older values beyond
	 * them, and every reader stops at ainNOE.
	 */
	private int[] aainIx;
	private int ainNOE;
	private int ainParent = -1;

/** Initializes an empty DOMPos. */
	
	public DOMPos()
		{ aainIx = new int[cinArraySize];  ainNOE = 0; }


	/**
	 * Throws when 48 indices are already held; the index value itself is not checked.
	 */
	void putNextIx(int ainIx) throws DOCExc
		// Put another index into the list.
		{
			if (ainNOE >= cinArraySize) { throw new DOCExc("DOMPos.putNextIx index overflow -- too many level in DOM tree.", "", null); }
			this.aainIx[this.ainNOE] = ainIx;  ++this.ainNOE;
		}
		
	int removeLastIx() throws DOCExc
		// Removes the last index from the list and returns it.
		{
			if (this.ainNOE < 1) { throw new DOCExc("DOMPos.removeLastIx index underflow.", "", null); }
			--this.ainNOE;  return this.aainIx[this.ainNOE];
		}
		
	void reset() throws DOCExc
		// Resets the DOMPos to empty DOMPos.
		
		{ this.ainNOE = 0; }
		
	void set(DOMPos ajDOMPosWrk) throws DOCExc
		// Copies the values of the source DOMPos into this DOMPos.
		{
			System.arraycopy(ajDOMPosWrk.aainIx, 0, this.aainIx, 0, ajDOMPosWrk.ainNOE);
			this.ainNOE = ajDOMPosWrk.ainNOE;
		}
		
	DOMPos duplicate() // Returns another DOMPos instance with data from the DOMPos.
		{
			DOMPos ajClone = new DOMPos();
			System.arraycopy(this.aainIx, 0, ajClone.aainIx, 0, this.ainNOE);
			ajClone.ainNOE = this.ainNOE;
			return ajClone;
		}

	boolean compare(DOMPos ajCompPosWrk)
		// Compares two DOMPos instances for equal position.
		// @return boolean Is true if both are equal or are both empty.
		{
			if (this.ainNOE != ajCompPosWrk.ainNOE) { return false; }  // both must have equal number of indices
			for (int ainIxX = 0; ainIxX < this.ainNOE; ++ainIxX) {
				if ( this.aainIx[ainIxX] != ajCompPosWrk.aainIx[ainIxX] ) { return false; }
			}
			return true;
		}


	/**
	 * Each index selects a child by position in getChildNodes(), so text and comment nodes count
	 * too. An out-of-range index gives a null item and the DOCExc.
	 */
	Node searchNode(Node ajNode) throws DOCExc
		// Searches in an DOM-tree below the given node for the node represented by this DOMPos.
		// @param Node Of this node, the DOMPos is applied.
		// @return Node The given node if empty DOMPos, or the node found (not a deep-copy).
		// @exeption Exception If search was not successful.
		{
			Node ajWrkNode = ajNode;
			NodeList ajThisChildren = null;
			for (int ainIx = 0;  ainIx < this.ainNOE;  ainIx++) {
				ajThisChildren = ajWrkNode.getChildNodes();
				ajWrkNode = ajThisChildren.item(this.aainIx[ainIx]);
				if (ajWrkNode == null) {
					throw new DOCExc("DOMPos.searchNode - Node of a DOM tree not found : " + this.toString()
						+ " root=" + Params.strProps(ajNode), "", null);
				}
			}
			return ajWrkNode;
		}


	/**
	 * Indices are collected from the destination upwards into the end of a scratch array, then
	 * copied to the front. Example: dst is child 2 of a node that is child 0 of root. Slots 47=2
	 * and 46=0 are filled, the loop breaks at 46, the count is 48-46=2, and the result is [0,2].
	 */
	static DOMPos getDOMPos(Node dst, Node root) throws DOCExc
		// Builds the DOMPos where Node is located in the DOM tree where Node root is root elem.
		// @param Node Destination node.
		// @param Node Root node.
		// @return DOMPos The build DOMPos, if "root" is destination elem, it is an empty DOMPos.
		// @exeption Exception
		{
			DOMPos ajDOMPosWrk = new DOMPos();
			int[] ainIxWrk = new int[cinArraySize];
			// A null destination gives the same empty DOMPos as dst == root.
			if (dst == null) { return ajDOMPosWrk; }
			if (dst == root) { return ajDOMPosWrk; }
			Node ajNodeWrk = dst;
			Node ajSiblingWrk = null;
			int ainIxX = cinArraySize;
			int ainNOE = 0;
			while (--ainIxX >= 0) {
				ainNOE = 0;
				// The number of previous siblings equals the node's index in its parent's
				// getChildNodes().
				ajSiblingWrk = ajNodeWrk.getPreviousSibling();
				while (ajSiblingWrk != null) {
					++ainNOE;
					ajSiblingWrk = ajSiblingWrk.getPreviousSibling();
				}
				ainIxWrk[ainIxX] = ainNOE;
				ajNodeWrk = ajNodeWrk.getParentNode();
				if (ajNodeWrk == root) { break; }
				if (ajNodeWrk == null) {
					throw new DOCExc(
						"getDOMPos: root element not found or node is not in tree. Root="
						+ Params.strProps(root) + " Node=" + Params.strProps(dst), "", null);
				}
			}
			// True only when all 48 slots were filled without meeting root.
			if (ainIxX < 0 && ajNodeWrk != root) {
				throw new DOCExc(
					"getDOMPos: too many levels in DOM tree or root element not found. Root="
					+ Params.strProps(root) + " Node="
					+ Params.strProps(dst), "", null);
			}
			ajDOMPosWrk.ainNOE = cinArraySize - ainIxX;
			System.arraycopy(ainIxWrk, ainIxX, ajDOMPosWrk.aainIx, 0, ajDOMPosWrk.ainNOE);
			return ajDOMPosWrk;
		}


				
/** Returns a readable string containing all DOM-positions with separating commas ",". */

	public String toString()
		{
			StringBuffer asbWrk = new StringBuffer(256);
			if (ainNOE == 0) { return "DP 0 []"; }
			asbWrk.append("DP "); asbWrk.append(ainNOE); asbWrk.append(" [");
			for (int ainIxX = 0; ainIxX < this.ainNOE; ++ainIxX) {
				asbWrk.append(aainIx[ainIxX]); asbWrk.append(",");
			}
			// Drops the trailing comma.
			asbWrk.setLength(asbWrk.length() - 1); asbWrk.append("]");
			return asbWrk.toString();
		}

	/**
	 * The count after "DP" is not read; the indices come from the list alone. "null" yields a null
	 * reference rather than an empty DOMPos.
	 */
	public static DOMPos convFromString(String astParm, String astErrMsgPre) throws DOCExc
		// Parses a string in the format of toString(); on error a DOCExc prefixed with astErrMsgPre is thrown.
		{
			DOMPos ajDOMPosWrk = new DOMPos();
			if ( astParm.equals("null")) { return null; }
			try {
				// "DP", a space, at least one digit and a space put '[' at position 5 or later.
				int ainIx1 = astParm.indexOf('[', 5);
				int ainIx2;
				// An empty list, "DP 0 []", gives an empty DOMPos.
				while ( ainIx1 != -1 && astParm.charAt(ainIx1 + 1) != ']' ) {
					// The last index ends one character before the closing ']'.
					ainIx2 = astParm.indexOf(',', ++ainIx1);
					ajDOMPosWrk.putNextIx(
						Integer.parseInt(astParm.substring(ainIx1, ainIx2 == -1 ? astParm.length()-1 : ainIx2))  );
					ainIx1 = ainIx2;
				}
				return ajDOMPosWrk;
			}
			catch (Exception ajExcWrk) {
				throw new DOCExc(astErrMsgPre + " -- " + ajExcWrk, "", null);
			}
		}


} // end of class DOMPos
