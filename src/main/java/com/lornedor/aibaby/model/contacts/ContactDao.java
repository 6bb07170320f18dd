/*
 * Reads the device's contacts through the ContentResolver into a list of Contact objects, each
 * holding a display name, a contact id and, when the contact reports phone numbers, a list of
 * Phone entries. For each row of the contacts table it looks up the raw contact with that contact
 * id, then queries phone data by that raw contact's id. The optional listener is told the new list
 * size just before each contact is added. The one-argument overload runs the same query with no
 * listener.
 */
package com.lornedor.aibaby.model.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人DAO：查询所有联系人
 */
public class ContactDao {

	/** 查询所有的联系人 */
	public static List<Contact> queryAll(Context context) {
		return ContactDao.queryAll(context, null);
	}

	/** 查询所有的联系人，带查询个数变化回调 */
	public static List<Contact> queryAll(Context context,
			OnAddCountListener listener) {
		// 准备一个容器存放查到的数据
		List<Contact> cons = new ArrayList<Contact>();
		// 联系人的内容解析者
		ContentResolver cr = context.getContentResolver();
		// 通过内容解析者查询联系人数据,参数1：查询数据的URI；参数2：希望查询出来的字段；参数3：查询的条件；参数4：条件的转变；
		Cursor cursorCon = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		// A null cursor skips all work, so the caller gets an empty list rather than null.
		if (cursorCon != null) {
			// 开始一行一行的读取
			while (cursorCon.moveToNext()) {
				Contact contact = new Contact();
				// 此时已经操作联系人给表了，所以姓名、电话存放在了联系人表里
				// 联系人的id编号（唯一的）
				String conId = cursorCon.getString(cursorCon.getColumnIndex("_id"));
				// 联系人姓名的字段
				String name = cursorCon.getString(cursorCon
						.getColumnIndex("display_name"));
				contact.setName(name);
				contact.setContactId(conId);
				// 希望把这条数据中指定的字段全部最终封装成实体对象
				// 联系人姓名在 -----------联系人的数据表：contracts
				// 联系人的电话号码在--------------原始的联系人的数据表：raw_contracts
				// --------------通过已经获取到的联系人的主键来过去获取raw_contracts表中相应的联系人的原始主键
				Cursor cursorRawCon = cr.query(ContactsContract.RawContacts.CONTENT_URI, null,
						"contact_id=?", new String[] { conId },
						null);
				// A contact is added whenever this cursor is non-null, even when it has no rows,
				// so such contacts keep a name and id but no phones.
				if (cursorRawCon != null) {// 已经获得原始主键
					String rawConId;
					// Only the first raw contact row is read, so phones are taken from that raw
					// contact alone.
					if (cursorRawCon.moveToNext()) {
						rawConId = cursorRawCon.getString(cursorRawCon
								.getColumnIndex("_id"));
						String haspno = cursorCon.getString(cursorCon
								.getColumnIndex("has_phone_number"));
						// has_phone_number is parsed as an int; a null or non-numeric value would
						// throw out of the whole query.
						int hasPno = Integer.parseInt(haspno);
						if (hasPno > 0) {// 这个联系人有电话号码
							// 在原始的联系人的数据表中根据你联系人的id编号获取这个人的所有电话号码
							Cursor cursorPhone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null, "raw_contact_id=?",
									new String[] { rawConId }, null);
							if (cursorPhone != null) {
								// 开始一行一行的读取数据
								// 准备一个容器存放电话号码
								List<Phone> phones = new ArrayList<Phone>();
								while (cursorPhone.moveToNext()) {
									// 获取电话号码
									String pno = cursorPhone.getString(cursorPhone
											.getColumnIndex("data1"));
									String type = cursorPhone.getString(cursorPhone.getColumnIndex("data2"));
									// Spaces and hyphens are stripped from the number, e.g. "12
									// 34-56" becomes "123456"; data2 is kept as the phone type
									// string.
									phones.add(new Phone(pno.replaceAll(" ", "").replaceAll("-", ""), type));
								}
								// 把电话号码塞进Contact实体中
								contact.setPhones(phones);
								cursorPhone.close();
							}
						}
						cursorRawCon.close();
					}
					// The count passed is the size after this add, so the first contact reports 1,
					// the second 2.
					if (listener != null)
						listener.onAddCountChange(cons.size() + 1);
					cons.add(contact);
					cursorRawCon.close();
				}
			}
			// 关闭
			cursorCon.close();
		}
		return cons;
	}


	/** 添加联系人回调 */
	public interface OnAddCountListener {
		/** 添加联系人个数变化
		 *
		 * @param count 传入当前已添加的联系人个数 */
		void onAddCountChange(int count);
	}
}
