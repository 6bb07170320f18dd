/*
 * Base for handlers that turn an HtResp into results through parseObject.
 */
package fwork.net008.base;

import fwork.net008.bean.HtResp;

public abstract class HtParser{

	public abstract void parseObject(HtResp htResp);

}
