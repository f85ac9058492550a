/*
 * Generic tree node holding a value, a lazily created child list and a parent link. addChild and
 * insertChildAt set the child's parent so the tree can be walked both ways.
 */
package com.ixterex.utility;

import java.util.ArrayList;

public class SyTreeNode<T>
{
	T mData;
	ArrayList<SyTreeNode<T>> mChildren;
	SyTreeNode<T> mParent;

	public SyTreeNode(T data) { mData = data; }

	public final ArrayList<SyTreeNode<T>> getChildren()
	{
		// With no children this returns a new, unstored list, so adding to it attaches nothing.
		return ((mChildren==null)?new ArrayList<SyTreeNode<T>>():mChildren);
	}

	public void setChildren(ArrayList<SyTreeNode<T>> child) { mChildren = child; }

	public final SyTreeNode<T> getParent() { return mParent; }

	public void setParent(SyTreeNode<T> parent) { mParent = parent; }

	public final void setData(T data) { mData = data; }

	public T getData() { return mData; }

	public int getNumberOfChildren()
	{
		return ((mChildren==null)?0:mChildren.size());
	}

	public void addChild(SyTreeNode<T> child)
	{
		if(mChildren == null)
			mChildren = new ArrayList<SyTreeNode<T>>();
		mChildren.add(child);
		child.setParent(this);
	}

	public void insertChildAt(int index,  SyTreeNode<T> child) 
	{
		// Appending at the end goes through addChild, which creates the list; other indices shift
		// later children right.
		if(index == getNumberOfChildren())
			addChild(child);
		else
			mChildren.add(index,child);
		child.setParent(this);
	}

	/**
	 * The removed child keeps its parent link.
	 */
	public void removeChildAt(int index) { mChildren.remove(index); }
}
