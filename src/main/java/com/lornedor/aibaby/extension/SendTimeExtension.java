package com.lornedor.aibaby.extension;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

/**
 * SendTime包的发送时间扩展，扩展包格式如下：<br>
 * <code>
 * &lt;sendtime xmlns='urn:xmpp:sendtime' stamp='...'/&gt;
 * </code>
 */
public class SendTimeExtension implements PacketExtension {
	/**
	 * ELEMENT and NAMESPACE are the key getFrom uses to find this extension. They must stay equal
	 * to the names written out literally in toXML.
	 */
	public static final String ELEMENT = "sendtime";

	public static final String NAMESPACE = "urn:xmpp:sendtime";
	// 时间戳
	private String stamp;

	public SendTimeExtension(String stamp) {
		this.stamp = stamp;
	}
	
	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		// A null stamp is written as the text null.
		return "<sendtime xmlns='urn:xmpp:sendtime' stamp='" + stamp + "'/>";
	}
	
	/**
	 * @return the Stamp
	 */
	public String getStamp() {
		return stamp;
	}

	/**
	 * @param stamp the Stamp to set
	 */
	public void setStamp(String stamp) {
		this.stamp = stamp;
	}

	/**
	 * Returns the SendTime extension sent in the packet.
	 * 
	 * @param packet the packet.
	 * @return the SendTime extension of the packet or <tt>null</tt> if none.
	 */
	public static SendTimeExtension getFrom(Packet packet) {
		// Returns null when the packet has no such extension. The cast relies on Provider being
		// registered for this element and namespace; with no provider registered, another
		// extension type comes back and the cast fails.
		return (SendTimeExtension) packet.getExtension(ELEMENT, NAMESPACE);
	}
	
	
	public static class Provider extends EmbeddedExtensionProvider {

		public Provider() {
			super();
		}

		@Override
		protected PacketExtension createReturnExtension(String currentElement, String currentNamespace,
				Map<String, String> attributeMap, List<? extends PacketExtension> content) {
			// Only the stamp attribute is read. Child elements are ignored, and a missing
			// attribute gives a null stamp.
			return new SendTimeExtension(attributeMap.get("stamp"));
		}

	}

}
