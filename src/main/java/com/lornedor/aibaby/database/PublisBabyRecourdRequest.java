/*
 * Plain public-field holder for a baby-record post's text, media lists and related values, with no
 * behavior of its own.
 */
package com.lornedor.aibaby.database;

import com.lornedor.aibaby.model.bean.Picture;

import java.util.ArrayList;

public class PublisBabyRecourdRequest{
	
	public ArrayList<Picture> upload;
    public ArrayList<Picture> video;
    public String childId;
    public String textContent;
    public long createTime;
    public String uuid;
    public String scope;
}
