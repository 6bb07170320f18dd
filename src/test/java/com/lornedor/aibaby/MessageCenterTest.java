package com.lornedor.aibaby;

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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornedor.aibaby.model.bean.MessageCenterBean;
import com.lornedor.aibaby.ui.act.MessageCenterActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordDetailActivity;
import com.lornedor.aibaby.ui.act.baby.BabyRecordsActivity;

import backend.Backend;
import fwork.utils.DataUtils;

/** The message centre (growth records' menu → 评论): comments and praise on the parent's records, paged; a row opens the record. */
public class MessageCenterTest extends AppTest {

	/** Another parent's phone posting a form to the backend (as the app does); returns the reply. */
	static JSONObject post(String cookie, String path, String... kv) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080" + Backend.BASE + path).openConnection();
		c.setDoOutput(true);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(body);
		}
		JSONObject o = JSON.parseObject(body.toString("UTF-8"));
		if (c.getHeaderField("Set-Cookie") != null)
			o.put("cookie", c.getHeaderField("Set-Cookie").split(";")[0]);
		return o;
	}

	static String session(String phone) throws Exception {
		return post(null, "/ajax_login", "j_username", phone + "_1", "j_password", DataUtils.md5(PASS)).getString("cookie");
	}

	private static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static String row(ListView list, int i, int id) {
		View v = rows(list).getView(i, null, (ViewGroup) list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void messageCentre() throws Exception {
		// the parent's record; the other parent of the child praises it and comments 16 times
		String text = "今天画画了 " + System.nanoTime();
		String item = post(session(PHONE), "/space/children-growing-space-item!create.action", "childId", "1",
				"model.textContent", text).getJSONArray("data").getJSONObject(0).getString("itemId");
		String other = session("13800000004");
		post(other, "/space/children-growing-space-comment!create.action", "itemId", item, "model.praise", "true");
		for (int i = 0; i < 16; i++)
			post(other, "/space/children-growing-space-comment!create.action", "itemId", item, "model.content", "评论" + i + " " + text);

		click(login(PHONE, PASS), R.id.btnRecords);
		BabyRecordsActivity records = next(BabyRecordsActivity.class);
		click(records, R.id.ibtnRight);
		records.findViewById(R.id.btnS1).performClick();
		MessageCenterActivity centre = next(MessageCenterActivity.class);
		ListView list = (ListView) centre.findViewById(R.id.list);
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
		assertFalse(open.getBooleanExtra("t", true));
		assertEquals(item, ((MessageCenterBean.Message) open.getSerializableExtra("BASE_INTENT_DATA")).getItemId());
		BabyRecordDetailActivity detail = next(BabyRecordDetailActivity.class);
		until("record", () -> text.equals(((TextView) detail.findViewById(R.id.tvContent)).getText().toString()));
	}
}
