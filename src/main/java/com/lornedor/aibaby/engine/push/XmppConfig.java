/*
 * Sets process-wide Smack defaults in one static call: the service discovery identity, the
 * keep-alive ping interval, and a parser for the sendtime extension on incoming stanzas. These are
 * static defaults shared by every connection, so they act on connections created afterwards rather
 * than on one instance.
 */
package com.lornedor.aibaby.engine.push;

import com.lornedor.aibaby.extension.SendTimeExtension;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * 连接前的XMPP配置。Smack applies the identity and ping interval to the managers it creates
 * when the connection first connects, so this must run before connect().
 */
public class XmppConfig {

	/** 心跳间隔（秒） */
	private static final int PING_INTERVAL = 60;

	/**
	 * A second call sets the same values again, and the provider registered for the same element
	 * and namespace replaces the earlier one, so repeating it is harmless.
	 */
	public static void configureConnection() {
		// 客户端标识
		ServiceDiscoveryManager.setDefaultIdentity(new DiscoverInfo.Identity("client", "aibaby", "phone"));
		// 定时PING服务器，保持连接
		PingManager.setDefaultPingInterval(PING_INTERVAL);
		// 群聊消息的发送时间扩展 <sendtime xmlns='urn:xmpp:sendtime' stamp='…'/>
		ProviderManager.addExtensionProvider(SendTimeExtension.ELEMENT, SendTimeExtension.NAMESPACE,
				new SendTimeExtension.Provider());
	}
}
