/*
 * Fills one page of an emoji grid from the keys of emojiParser.EmojiMap_self, with 27 emoji cells
 * per page followed by a delete cell. currentPager selects the page and must be set before the
 * grid asks for its count.
 */
package com.lornedor.aibaby.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lornedor.aibaby.R;
import com.lornedor.aibaby.view.EmojiTextView;
import com.lornedor.aibaby.view.emojiParser;

import java.util.Set;

public class EmojiAdapter extends BaseAdapter {

	private Context context;

	private LayoutInflater inflater;
	Object[] array;
	public EmojiAdapter(Context context) {
		Set<String> keys = emojiParser.EmojiMap_self.keySet();
		// The key order is fixed once here, and getView indexes this array by currentPager * 27 +
		// position.
		array = keys.toArray(); 

		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int currentPager = 0;

	@Override
	public int getCount() {
		// A full page has 27 emoji plus delete, 28 cells in all, and the last page has the
		// remaining keys plus one. For example, 30 keys on page 1 give 30 - 27 + 1 = 4 cells:
		// three emoji and delete.
		return emojiParser.EmojiMap_self.size() < ((currentPager + 1) * 27) ? emojiParser.EmojiMap_self
				.size()
				- (currentPager * 27) + 1 : 28;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View convertView1 = convertView;
		if (convertView == null) {
			convertView1 = inflater.inflate(R.layout.emojiadapter, null);
		}
		
		EmojiTextView etv_imoji = (EmojiTextView) convertView1.findViewById(R.id.etv_imoji);
		if (position != getCount() - 1) {
			String code = (String) array[(currentPager * 27) + position];
			try {
				etv_imoji.setTag(code);
				Resources res = context.getResources();				
				// The tag keeps the bracketed code for whoever reads the cell, while the drawable
				// is looked up by the code with the brackets removed.
				code = code.replace("[", "").replace("]", "");
				int emojiId = res.getIdentifier(""+ code, "drawable", context.getPackageName());
				etv_imoji.setBackgroundResource(emojiId);
			} catch (Exception e) {
				etv_imoji.setText(code);
			}

		} else {
			// last cell is the delete button
			etv_imoji.setTag("");
			etv_imoji.setBackgroundResource(R.drawable.deleteemoticonbtn_ios);
		}
		
		
		return convertView1;
	}
}
