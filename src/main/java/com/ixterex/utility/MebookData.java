/*
 * Abstract base for book content sources. Subclasses are loaded from a file or stream at an offset
 * and then serve named items through getData, selected by the type codes below.
 */
package com.ixterex.utility;

public abstract class MebookData {
	/*=================================================================================================
		Public Field
	==================================================================================================*/
    public static final int DATA_UNKNOW     = 0;
    /**
     * Type codes for getData: SyBook throws for DATA_TXT with ARTICLE, reads an image for DATA_IMG
     * and counts images for IMG_COUNT.
     */
    public static final int DATA_TXT        = 1;
    public static final int DATA_IMG        = 2;                 
    public static final int IMG_COUNT		= 3;

    public static final String ARTICLE      = "ARTICLE";
    public static final String FRAME_TABLE  = "FRMTBL";
	/*=================================================================================================
		Public Method
	==================================================================================================*/	
	abstract public SyItem getData(String name, int type) throws MebookException;
	/**
	 * These defaults do nothing and return null or false, so subclasses override only the variants
	 * they support.
	 */
	public SyItem getData(String name, int type, SyInputStream syin) throws MebookException {
		return null;
	}
	public boolean load(String fileName, long offset, int flag) {
		return false;
	}
	public boolean load(SyInputStream syin, long offset, int flag) {
		return false;
	}
	/**
	 * SyBook decrypts image data only when this mode is 1 or 2.
	 */
	public MebookData (int encMode) {mEncMode = encMode;}
	/*=================================================================================================
		Public Field
	==================================================================================================*/
	public int mEncMode = 0;
}
