/*
 * Builds a menu topic from the current language's topics table: one row for the topic itself, plus
 * one shallow child for each row whose parentID matches, each child holding only identifier,
 * translated title, type and content. Titles pass through DataProxy.translate, so the translation
 * table is applied too. getIcon draws a downloaded image from extra/ scaled by the screen factor,
 * and otherwise falls back to a bundled drawable looked up by icon name.
 */
package com.privator.data;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public class TopicData {

	HashMap<String, String> moreInfo;
	public String identifier;
	public String topicTitle;
	public TopicViewType topicType;
	public String icon;
	Vector<TopicData> subtopics = new Vector<TopicData>();
	public String content;

	public String html;
	
	TopicData() {

	}

	/**
	 * When several rows share the id, the lowest pk wins because of the ordering and moveToFirst;
	 * when none match, every field stays null and subtopics stays empty.
	 */
	TopicData(SQLiteDatabase database, String ident) {
		this();
		final DataProxy proxy = DataProxy.getInstance();
		String query = "select pk as _id, parentID, type, title, icon, content from topics_" + proxy.getLanguage()
				+ " where id == ? order by pk";
		final String[] bind = { ident };
		Cursor cursor = database.rawQuery(query, bind);
		cursor.moveToFirst();
		if (cursor.getCount() == 0) {
			cursor.close();
			return;
		}
		identifier = ident;
		final int type = cursor.getInt(2);
		topicTitle = proxy.translate(cursor.getString(3));
		icon = cursor.getString(4);
		content = cursor.getString(5);
		// A type code other than 0, 1 or 2 leaves topicType null.
		switch (type) {
		case 0:
			topicType = TopicViewType.TopicTypeTreeElem;
			break;

		case 1:
			topicType = TopicViewType.TopicTypeVideo;
			break;

		case 2:
			topicType = TopicViewType.TopicTypePdf;
			break;
		}

		cursor.close();

		query = "select pk as _id, id, title, type, content from topics_" + proxy.getLanguage()
				+ " where parentID == ?";
		// bind still holds ident, so this selects the direct children; their own children are not
		// loaded here.
		cursor = database.rawQuery(query, bind);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			final TopicData sub = new TopicData();
			sub.identifier = cursor.getString(1);
			sub.topicTitle = proxy.translate(cursor.getString(2));
			final int subtype = cursor.getInt(3);
			switch (subtype) {
			case 0:
				sub.topicType = TopicViewType.TopicTypeTreeElem;
				break;

			case 1:
				sub.topicType = TopicViewType.TopicTypeVideo;
				break;

			case 2:
				sub.topicType = TopicViewType.TopicTypePdf;
				break;
			}
			sub.content = cursor.getString(4);
			addSubtopic(sub);
			cursor.moveToNext();
		}
		cursor.close();
		return;
	}

	/**
	 * Icon name to drawable resource id, read by the fallback in getIcon.
	 */
	private static HashMap<String, Integer> idMap = new HashMap<String, Integer>();


	
	public Drawable getIcon() {
		Drawable retval;
		final Activity act = DataProxy.getActivity();
		File file = Config.getInstance().getTargetFile("extra/" + icon, null);
		if (file.exists()) {
			
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			float scale = Config.getInstance().getScreenScaleFactor();
			Matrix matrix = new Matrix();
			// Scales both axes equally; with a factor of 1.5 a 40 by 40 icon becomes 60 by 60.
			matrix.postScale(scale,scale);
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix ,true);
			retval = new BitmapDrawable(resizedBitmap);
			System.gc();
		}
		else {
			// Used when no downloaded icon exists in extra/; an icon without a bundled drawable
			// is left out.
			final Integer id = idMap.get(icon);
			retval = id == null ? null : act.getResources().getDrawable(id);
		}

		return retval;
	}

	public TopicData getSubtopic(int i) {
		TopicData retval = null;
		// An index at or past the number of subtopics yields null.
		if ((subtopics != null) && (i < subtopics.size())) {
			retval = subtopics.elementAt(i);
		}
		return retval;
	}

	public void addSubtopic(TopicData td) {
		subtopics.add(td);
	}

	public int getNumSubtopics() {
		return subtopics.size();
	}

}
