/*
 * Marker interface that makes implementing beans Serializable; declares no methods.
 */
package fwork.net008.base;

import java.io.Serializable;

public interface BaseBean extends Serializable {
	public static final long serialVersionUID = -5012402363875919298L;
	
}
