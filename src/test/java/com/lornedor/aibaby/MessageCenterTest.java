/*
 * Drives the message centre end to end against the running server. One parent creates a growth
 * record, and a second parent's session praises it once and comments sixteen times. The app then
 * logs in and goes from the records screen's menu to the message centre. The test checks the first
 * page, loads the second through the footer, and counts every entry for the record, including the
 * praise. Finally it clicks a row and checks the intent and the detail screen it opens.
 */
package com.lornedor.aibaby;

import static com.lornedor.aibaby.ChildInfoTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;

import com.lornedor.aibaby.model.bean.MessageCenterBean;
import com.lornedor.aibaby.ui.act.MessageCenterActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordDetailActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordsActivity;

import backend.Backend;

/** The message centre (growth records' menu → 评论): comments and praise on the parent's records, paged; a row opens the record. */
public class MessageCenterTest extends AppTest {

	/**
	 * The list wraps its data adapter to add a paging footer, so counts and positions are read
	 * from the wrapped adapter, where only message rows exist.
	 */
	private static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String row(ListView list, int i, int id) {
		// A fresh row is built for position i with no convertView, so the text is what the adapter
		// binds now, whatever is on screen.
		View v = rows(list).getView(i, null, (ViewGroup) list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void messageCentre() throws Exception {
		// the parent's record; the other parent of the child praises it and comments 16 times
		String text = "今天画画了 " + System.nanoTime();
		String item = call(session(PHONE), "/space/children-growing-space-item!create.action", "childId", "1",
				"model.textContent", text).getJSONArray("data").getJSONObject(0).getString("itemId");
		String other = session("13800000004");
		call(other, "/space/children-growing-space-comment!create.action", "itemId", item, "model.praise", "true");
		for (int i = 0; i < 16; i++)
			call(other, "/space/children-growing-space-comment!create.action", "itemId", item, "model.content", "评论" + i + " " + text);

		click(login(PHONE, PASS), R.id.btnRecords);
		BabyRecordsActivity records = next(BabyRecordsActivity.class);
		click(records, R.id.ibtnRight);
		records.findViewById(R.id.btnS1).performClick();
		MessageCenterActivity centre = next(MessageCenterActivity.class);
		ListView list = (ListView) centre.findViewById(R.id.list);
		// A page holds 15 rows. The 16 comments plus 1 praise make 17 entries, so page one is full
		// and the rest must come from page two.
		until("first page", () -> rows(list).getCount() == 15);
		for (int i = 0; i < 15; i++)
			assertTrue(row(list, i, R.id.tvMessage).matches("评论\\d+ " + text));
		assertEquals("乐乐" + Backend.get().parent("13800000004").getString("bbNamed"), row(list, 0, R.id.tvTitle));
		assertEquals(text, row(list, 0, R.id.tvContent));

		// the next page: the rest, with the praise
		View footer = ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
		assertEquals("加载更多", ((TextView) footer).getText().toString());
		footer.performClick();
		until("second page", () -> rows(list).getCount() > 15);
		int mine = 0, praise = -1;
		// Rows are matched by itemId rather than text because the praise row shows no comment
		// text. The 16 comments plus 1 praise give 17, which proves the two pages hold every
		// entry; praise keeps the praise row's index.
		for (int i = 0; i < rows(list).getCount(); i++) {
			MessageCenterBean.Message m = (MessageCenterBean.Message) rows(list).getItem(i);
			if (item.equals(m.getItemId())) {
				mine++;
				if (m.isPraise())
					praise = i;
			}
		}
		assertEquals(17, mine);
		assertEquals("点赞", row(list, praise, R.id.tvMessage));

		// a row opens the record
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(app()).peekNextStartedActivity();
		// The default is true, so this passes only when the extra is present and false.
		assertFalse(open.getBooleanExtra("t", true));
		assertEquals(item, ((MessageCenterBean.Message) open.getSerializableExtra("BASE_INTENT_DATA")).getItemId());
		BabyRecordDetailActivity detail = next(BabyRecordDetailActivity.class);
		until("record", () -> text.equals(((TextView) detail.findViewById(R.id.tvContent)).getText().toString()));
	}
}
