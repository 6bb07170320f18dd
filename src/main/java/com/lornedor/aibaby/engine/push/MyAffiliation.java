/*
 * Pairs a jid with a Smack affiliation type and turns the pair into one affiliation element by
 * string concatenation. The type's toString supplies the attribute value.
 */
package com.lornedor.aibaby.engine.push;

import org.jivesoftware.smackx.pubsub.Affiliation;

/**
 * 节点所有者设置的用户关系（pubsub#owner 命名空间）: unlike Smack's Affiliation, which names a
 * node, it names a jid.
 */
public class MyAffiliation {
	private String jid;
	private Affiliation.Type type;

	public MyAffiliation(String jid, Affiliation.Type type) {
		this.jid = jid;
		this.type = type;
	}

	/**
	 * &lt;affiliation jid='…' affiliation='owner'/&gt;
	 */
	public String toXML() {
		// Both values go in as they are, with no escaping, so a null jid or type prints as the
		// text null.
		return "<affiliation jid='" + jid + "' affiliation='" + type + "'/>";
	}
}
