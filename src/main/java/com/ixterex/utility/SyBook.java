/*
 * Holds a book's item directory as a tree of SyTreeNode built from a SyItemInputStream, then
 * serves images and image counts from it. load reads the items in order, and buildTree nests them
 * by the child count each node item declares; findNode searches a node's children by ID. getData
 * finds the image folder once and caches it in mImgRoot. It then reads the chosen leaf's bytes
 * from the book file, decrypts them for modes 1 and 2 and wraps DIB data as BMP. load must run
 * before any lookup, and each successful load clears the cached folder.
 */
package com.ixterex.utility;

import java.io.File;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * getT must return a fresh SyItem instance for each read, since the code casts T to SyItem and
 * every node keeps its own object.
 */
public abstract class SyBook<T> extends MebookData {
	/*=================================================================================================
		Protected Field
	==================================================================================================*/
    static final int BT_ALL            =0x0100;
    static final int BT_HEAD_ONLY      =0x0200;
    static final int BT_DATA_INCLUDE   =0x0400;
    static final int BT_DATA_EXCLUDE   =0x0800;
    /**
     * Bit flags for findNode: a node match, a leaf match, and descent into child nodes; they can
     * be combined.
     */
    static final int FIND_NODE         =0x0001;
    static final int FIND_LEAF         =0x0002;
    static final int FIND_ALL          =0x0004;
    
    static final String T_NODE_IMG     ="NDIMG";
    static final String T_NODE_PIC     ="NDPIC";
	/*=================================================================================================
		Public Method
	==================================================================================================*/
	public SyBook(int encMode) {
		super(encMode);
	}
	
	public final SyTreeNode<T> getRootNode() { return mRoot; }
	public final SyTreeNode<T> findNode(String id, int findType) {
		return findNode(mRoot, id, findType);
	}
	/**
	 * Only the children of startNode are tested, in order, never startNode itself. The first child
	 * whose type passes the filter and whose mID equals id is returned. FIND_ALL searches each
	 * node child's subtree before moving to the next sibling; without it, only one level is
	 * checked.
	 */
	public final SyTreeNode<T> findNode(SyTreeNode<T> startNode, String id, int findType) {
		if (startNode!=null) {
			for(SyTreeNode<T> node : startNode.getChildren()) {
				SyItem data = (SyItem)node.getData();
				boolean isNode = SyItem.isNode(data);
				if ((((findType&FIND_NODE)!=0) && isNode) ||
					(((findType&FIND_LEAF)!=0 && !isNode)))
				{
					if (data.mID.compareTo(id)==0) {
						return node;
					}
				}
				if (((findType&FIND_ALL)!=0 && isNode)) {
					SyTreeNode<T> retNode = findNode(node, id, findType);
					if (retNode!=null) return retNode;
				}
			}
		}
		return null;
	}
	/**
	 * Same as the two-argument version, except that the image bytes are read through the caller's
	 * stream and IMG_COUNT yields null.
	 */
	@Override
	public SyItem getData(String name, int type, SyInputStream syin) throws MebookException {
		SyItem item = null;
		// 取得內文被列為MebookException
		if (DATA_TXT == type && name.compareTo(ARTICLE)==0) {
			throw new MebookException ();
		}
		// 取得圖組
		if (DATA_IMG == type) {
			// The lookup stops at the root's direct children, since FIND_ALL is not set. NDIMG is
			// tried before NDPIC, and a miss is not cached, so the search repeats on later calls.
			SyTreeNode<T> imgRoot = mImgRoot;
			if (imgRoot == null) {				// Search image root
				imgRoot = findNode(T_NODE_IMG, FIND_NODE);
				if (imgRoot == null) {
					imgRoot = findNode(T_NODE_PIC, FIND_NODE);
				}
				if (imgRoot != null) {
					mImgRoot = imgRoot;
				}
			}

			if (imgRoot != null) {
				SyTreeNode<T> node = findNode(imgRoot, name, FIND_LEAF);
				if (node!=null) {
					SyItem childData = (SyItem)node.getData();
					byte[] imgBuf = getLeafData(childData,syin);
					if (mEncMode>0 && mEncMode<3) {
						SyDecrypt.decrypt(mEncMode, imgBuf);
					}
					if (SyItem.isDIB(childData)) {
						byte[] bmpbuf = imgBuf;
						try {
							// If encoding fails, the raw DIB bytes are still returned, tagged as
							// BMP.
							bmpbuf = BMPGenerator.encodeBMP(imgBuf);
						} catch (IOException e) {
							e.printStackTrace();
						}
						item = new SyItem(bmpbuf, SyItem.TAG_FLAG_TYPE_BMP);
					} else {
						item = new SyItem(imgBuf, childData);
					}
				}
			}
		}
		return item;
	}
	public SyItem getData(String name, int type) throws MebookException {
		SyItem item = null;
		// 取得內文被列為MebookException
		if (DATA_TXT == type && name.compareTo(ARTICLE)==0) {
			throw new MebookException ();
		}
		// 取得圖組
		if (DATA_IMG == type) {
			SyTreeNode<T> imgRoot = mImgRoot;
			if (imgRoot == null) {				// Search image root
				imgRoot = findNode(T_NODE_IMG, FIND_NODE);
				if (imgRoot == null) {
					imgRoot = findNode(T_NODE_PIC, FIND_NODE);
				}
				if (imgRoot != null) {
					mImgRoot = imgRoot;
				}
			}
			if (imgRoot != null) {
				SyTreeNode<T> node = findNode(imgRoot, name, FIND_LEAF);
				if (node!=null) {
					SyItem childData = (SyItem)node.getData();
					byte[] imgBuf = getLeafData(childData);
					if (mEncMode>0 && mEncMode<3) {
						SyDecrypt.decrypt(mEncMode, imgBuf);
					}
					if (SyItem.isDIB(childData)) {
						byte[] bmpbuf = imgBuf;
						try {
							bmpbuf = BMPGenerator.encodeBMP(imgBuf);
						} catch (IOException e) {
							e.printStackTrace();
						}
						item = new SyItem(bmpbuf, SyItem.TAG_FLAG_TYPE_BMP);
					} else {
						item = new SyItem(imgBuf, childData);
					}
				}
			}
		} else if(IMG_COUNT == type) {
			SyTreeNode<T> imgRoot = mImgRoot;
			if (imgRoot == null) {				// Search image root
				imgRoot = findNode(T_NODE_IMG, FIND_NODE);
				if (imgRoot == null) {
					imgRoot = findNode(T_NODE_PIC, FIND_NODE);
				}
				if (imgRoot != null) {
					mImgRoot = imgRoot;
				}
			}
			int count = 0;
			if (imgRoot == null) {
				item = new SyItem(count);
			} else {
				// Counts only direct leaf children; images inside sub-nodes are not counted.
				for(SyTreeNode<T> node : imgRoot.getChildren()) {
					SyItem data = (SyItem)node.getData();
					boolean isNode = SyItem.isNode(data);
					if (!isNode){
						count++;
					}
				}
				item = new SyItem(count);
			}
		}

		return item;
	}

	/*=================================================================================================
		Protected Method
	==================================================================================================*/	
	protected abstract T getT();
	
	/**
	 * Returns null when leafData is null or already holds its data, and an empty array when
	 * mPosition and mSize fall outside the file. After an IOException it returns the buffer as far
	 * as it was filled.
	 */
	final byte[] getLeafData(SyItem leafData, SyInputStream syin) {
		byte[] buf=null;
		if ((leafData!=null) && (leafData.mLeafData==null)) {
			if (!isWithinFile(leafData, syin.mFileName)) {
				return new byte[0];
			}
			try {
				buf = new byte[leafData.mSize];
				syin.seek(leafData.mPosition);
				syin.read(buf);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buf;
	}
	
	final byte[] getLeafData(SyItem leafData) {
		byte[] buf=null;
		if ((leafData!=null) && (leafData.mLeafData==null)) {
			// mBookFileName is set only by load(String, ...); before that it is null, and the
			// result is an empty array.
			if (!isWithinFile(leafData, mBookFileName)) {
				return new byte[0];
			}
			try {
				buf = new byte[leafData.mSize];
				// 因為不能傳入syin，所以利用路徑建構imageSyin來取代原本的syin
				SyInputStream imageSyin = new SyInputStream(mBookFileName);
				imageSyin.seek(leafData.mPosition);
				imageSyin.read(buf);
				imageSyin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buf;
	}
	
	private static boolean isWithinFile(SyItem leafData, String fileName) {
		if (fileName == null) return false;
		long fileLength = new File(fileName).length();
		// Subtracting instead of adding avoids overflow: for a 1000-byte file, position 900 allows
		// sizes up to 100.
		return leafData.mSize >= 0 && leafData.mPosition >= 0
				&& leafData.mPosition <= fileLength
				&& leafData.mSize <= fileLength - leafData.mPosition;
	}

	/**
	 * Expects a pre-order item stream in which each node item declares mItem children. The first
	 * item becomes the root, and every later one is added to the top stack node. A node with
	 * children is pushed; any other item counts one child as done. Example: root(2), leaf A, node
	 * B(1), leaf C. A leaves root at 1, B is pushed, and C drops B to 0, which pops B and then
	 * root.
	 */
	boolean buildTree(SyItemInputStream jin, int buildType) throws IOException {
		SyTreeNode<T> node;
		Stack<SyTreeNode<T>> stack = new Stack<SyTreeNode<T>>();
		mRoot = null;

		while (true) {				 //Iterative statement for building tree
			T data = getT();
			SyItem item = (SyItem)data;
			if (!jin.readSyItem(item, buildType)) break;
			node = new SyTreeNode<T>(data);
			if (mRoot == null) { //first node
				mRoot = node;
			} else {
				SyTreeNode<T> parent = stack.peek();
				if (parent==null) break;
				// add child
				stack.peek().addChild(node);
			}
			if (SyItem.isNode(item)) {
				if (item.mItem > 0) {
					pushStack(stack, node);
				} else {
					checkStackAndPop(stack);
				}
			} else {
				checkStackAndPop(stack);
			}
		}
		return true;
	}

	/**
	 * Counts down in mItemCount so that mItem keeps the declared child total.
	 */
	private final void pushStack(Stack<SyTreeNode<T>> stack, SyTreeNode<T> push) {
		SyItem item = (SyItem)push.getData();
		item.mItemCount = item.mItem;
		stack.push(push);
	}


	/**
	 * The recursion closes every ancestor whose last child has just completed; an empty stack, as
	 * after a leaf root, simply ends.
	 */
	private final void checkStackAndPop(Stack<SyTreeNode<T>> stack) {
		try {
			SyTreeNode<T> element = stack.peek();
			if (element==null) return;
			SyItem item = (SyItem)element.getData();
			item.mItemCount--;
			if (item.mItemCount == 0) {
				stack.pop();
				checkStackAndPop(stack);
			}
		} catch (EmptyStackException e) {
			// Stack empty, this is the end of the mebook
			return;
		}
	}
	public boolean load(String fileName, long offset, int flag) {
		super.load(fileName, offset, flag);
		boolean res = false;
		try (SyItemInputStream jin = new SyItemInputStream(fileName)) {
			jin.setCharsetName("UTF-16LE");
			jin.seek(offset);
			// The file name below is stored only after a successful build, so a failed read keeps
			// the previous name. Clearing mImgRoot makes image lookups search the new tree.
			res = buildTree(jin, BT_HEAD_ONLY);
            // 記錄檔名，讓getLeafData(SyItem)不需傳入syin即可讀取圖片
            mBookFileName = fileName;
            mImgRoot = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	/**
	 * Builds from a new stream on syin's file name without setting mBookFileName, so the
	 * two-argument getData still reads from whatever file an earlier load recorded.
	 */
	public boolean load(SyInputStream syin, long offset, int flag) {
		boolean res = false;
		try (SyItemInputStream jin = new SyItemInputStream(syin.mFileName)) {
			jin.setCharsetName("UTF-16LE");
			jin.seek(offset);
			res = buildTree(jin, BT_HEAD_ONLY);
			mImgRoot = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
	/*=================================================================================================
		Private Field
	==================================================================================================*/
	private SyTreeNode<T> mRoot;
	SyTreeNode<T> mImgRoot=null;
    private String mBookFileName;
}
