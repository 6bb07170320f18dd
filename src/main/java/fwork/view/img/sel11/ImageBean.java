/*
 * Holds one picture folder for the folder grid: its name, how many pictures it holds, and the
 * cover, which is stored as a whole Picture whose local path GroupAdapter reads.
 */
package fwork.view.img.sel11;

import com.lornedor.aibaby.model.bean.Picture;

/**
 * 一个图片文件夹：名字、图片数、封面
 */
public class ImageBean {
	private String folderName;
	private int imageCounts;
	private Picture topImagePath;

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public int getImageCounts() {
		return imageCounts;
	}

	public void setImageCounts(int imageCounts) {
		this.imageCounts = imageCounts;
	}

	public Picture getTopImagePath() {
		return topImagePath;
	}

	public void setTopImagePath(Picture topImagePath) {
		this.topImagePath = topImagePath;
	}
}
