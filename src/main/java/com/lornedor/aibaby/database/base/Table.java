package com.lornedor.aibaby.database.base;

import fwork.net008.base.BaseBean;

import java.util.List;

/**
 * 
 * @ClassName: Table
 * @Description: 定义通用数据库接口 ,所有需要缓存数据的请实现此接口
 */
public interface Table {
    /**
     * 添加新的数据
     * 
     * @param info
     *            要添加进入的实体对象
     */
    public long addData(BaseBean info);

    /**
     * 添加多条新的数据
     * 
     * @param data
     *            要添加进入的实体对象
     * @return 成功添加的数据记录数
     */
    public long addAllData(List<? extends BaseBean> data);

    /**
     * 返回数据的最后一次修改时间
     */
    public String findLastModify();

    /**
     * 修改数据
     * 
     * @param info
     *            需要修改的数据实体
     * @return 成功的执行的数量
     */
    public int modifyData(BaseBean info);

    /**
     * 删除所有数据
     */
    public int delData();

    /**
     * 删除指定数据
     * 
     * @param dataId
     */
    public int delData(String dataId);

    /**
     * 返回所有的数据
     */
    public <T extends List<? extends BaseBean>> T find();

    /**
     * 根据ID返回数据
     * 
     * @param id
     *            数据ID
     */
    public <T extends BaseBean> T find(String id);
    
}
