package fwork.view.img.sel;

/**
 * 相册 Bean
 */
public class Album {
	/**
	 * 相册名称
	 */
	public String mName;
	/**
	 * 照片数
	 */
	public String mNum;
	/**
	 * 相册封面图片路径
	 */
	public String mCoverUrl;

}
