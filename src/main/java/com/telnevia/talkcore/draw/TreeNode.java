/*
 * Plain node with a label, link, key, timestamp and child list; ProtocolConfig keeps a list of
 * them as chat history.
 */
package com.telnevia.talkcore.draw;

import java.util.List;

public class TreeNode {
	public String	      type;
	public String	      label;
	public String url;
	public boolean	      expanded;
	public String key;
	public long updatedAt;
	public long id;
	public long	parentId	= -1;
	public int	          depth;
	public List<TreeNode>	children;
    public TreeNode() {
    }

	/**
	 * The label argument is stored in type, so the label field stays null.
	 */
	public TreeNode(String label, int incDepth) {
		super();
		this.type = label;
		this.depth = incDepth;
	}

}
