/*
 * Pairs a pubsub node id with the listener to attach when that node is subscribed. Both are set
 * once in the constructor, and the listener field is package-visible while the node id has a
 * getter.
 */
package com.lornedor.aibaby.engine.push;

import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;

/**
 * 订阅任务：要订阅的节点和收到推送时的监听器
 */
public class Task {
	private String nodeId;
	/** 节点消息监听器 */
	ItemEventListener<Item> listener;

	public Task(String nodeId, ItemEventListener<Item> listener) {
		this.nodeId = nodeId;
		this.listener = listener;
	}

	public String getNodeId() {
		return nodeId;
	}
}
