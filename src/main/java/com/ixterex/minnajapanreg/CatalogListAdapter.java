/*
 * Adapter that shows one row per chapter with the chapter's name, backed by the list taken from
 * the MinnaBook shared instance. The list is read at construction and again in refreshContent,
 * after which the caller must call notifyDataSetChanged to redraw.
 */
package com.ixterex.minnajapanreg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class CatalogListAdapter extends BaseAdapter {

	private final Context mContext;
	
	public CatalogListAdapter(Context context) {
		mContext = context;

		MinnaBook minnaBook = MinnaBook.getSharedInstance();
		mArrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
	}

	public void refreshContent() {
		
		MinnaBook minnaBook = MinnaBook.getSharedInstance();
		mArrayOfChapterInfo = minnaBook.getArrayOfChapterInfo();
	}
	
	@Override
	public int getCount() {
		return mArrayOfChapterInfo.size();
	}

	@Override
	public ChapterInfo getItem(int position) {
		return mArrayOfChapterInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is inflated on every call, and convertView is not reused.
		View chapterCellView = LayoutInflater.from(mContext).inflate(R.layout.layout_chapter_cell, parent, false);
		
		ChapterInfo chapterInfo = mArrayOfChapterInfo.get(position);
		
		TextView chapterNameView = (TextView) chapterCellView.findViewById(R.id.textview_chaptername);
		chapterNameView.setText(chapterInfo.chapterName);
		
		return chapterCellView;
	}
	
	/**
	 * There is one row per element in list order, so row positions equal list indices.
	 */
	private ArrayList<ChapterInfo> mArrayOfChapterInfo;
	
}
