package fwork.utils;

import android.text.TextUtils;

import java.util.Locale;

import net.sourceforge.pinyin4j.PinyinHelper;

public class StrUtils {
	
	/**
	 * Let string connected
	 * 
	 * @param strs
	 *            string will be spliced
	 * @return result
	 */
	public static String connStr(String... strs) {
		String res = "";
		// Null, empty and "null" items are skipped. This gives the same result as getConStr.
		for (String item : strs) {
			if (!isNull(item)) {
				res += item;
			}
		}
		return res;
	}

	/**
	 * compare value falls are equal
	 * 
	 * @param str1
	 * @param str2
	 * @return
	 */
	public static boolean isEquals(String str1, String str2) {
		return isNull(str1) ? isNull(str2) : str1.equals(str2);
	}

	/**
	 * judge value is empty
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNull(String str) {
		// The literal "null" in any case counts as empty. For example, isEquals("", "NULL")
		// returns true.
		return TextUtils.isEmpty(str) || "null".equalsIgnoreCase(str);
	}

	/**
	 * get not null string
	 * 
	 * @param strs
	 *            string array
	 * @return first not null string value
	 */
	public static String getNotNull(String... strs) {
		// Returns "" when every argument counts as empty.
		String res = "";
		for (String str : strs) {
			if (!isNull(str)) {
				res = str;
				break;
			}
		}
		return res;
	}

	/**
	 * Let notnull string of the object into which the spliced
	 * 
	 * @param strs
	 *            string array will be spliced
	 * @return result
	 */
	public static String getConStr(String... strs) {
		String res = "";
		for (String str : strs) {
			if (!isNull(str)) {
				res += str;
			}
		}
		return res;
	}
	
	
	/**
	 * Compare the two strings by their first letter (pinyin for Chinese)
	 * 
	 * @param str1
	 *            the first string
	 * @param str2
	 *            the second string
	 * @return <0 the first string is less than the second string;
	 *         ==0 the first string is equal to the second string;
	 *         >0 the first string is greater than the second string;
	 */
	public static int compare(String str1, String str2){
		int res=0;
		String pingyin="";
        // Only strings made entirely of characters in U+4E00 to U+9FA5 are converted, using the
        // first reading of the first character. A mixed string such as "张a" falls back to its
        // first char. A null argument throws.
        if(str1.matches("[\\u4E00-\\u9FA5]+")){
        	char[] temp=str1.toCharArray();
        	String[] pingyinArray = PinyinHelper.toHanyuPinyinStringArray(temp[0]);
        	str1 = pingyinArray[0];
        }else if(str1.length()>0){
        	pingyin=str1.substring(0,1);
        	str1=pingyin;
        }
        
        if(str2.matches("[\\u4E00-\\u9FA5]+")){
           	char[] temp=str2.toCharArray();
       	String[] pingyinArray = PinyinHelper.toHanyuPinyinStringArray(temp[0]);
       	str2 = pingyinArray[0];
        }else if(str2.length()>0){
           	pingyin=str2.substring(0,1);
           	str2=pingyin;
        }
        // The default locale's lowercasing applies to both sides, so "A" and "a" compare equal.
        str1=str1.toLowerCase(Locale.getDefault());
        str2=str2.toLowerCase(Locale.getDefault());
        // Only the first byte of each string in the platform charset is compared. "zhang" and "z"
        // therefore compare equal. An empty string gives 0.
        if (str1.getBytes().length>0&&str2.getBytes().length>0) {
        	res= str1.getBytes()[0]-str2.getBytes()[0];
		}
        return res;
	}

}
