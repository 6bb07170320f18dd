/*
 * Holds one shared chat-creation listener that attaches a single MessageListener to every chat the
 * ChatManager creates, whether opened locally or by a remote party.
 */
package com.lornedor.aibaby.engine;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;

public class ChatManagerListenerSingleInstance implements ChatManagerListener {

	public static ChatManagerListenerSingleInstance instance;
	public MessageListener listener;

	private ChatManagerListenerSingleInstance(MessageListener l) {
		this.listener = l;
	}

	/**
	 * Only the first call's listener is kept; later calls return the existing instance and ignore
	 * their argument, so passing null afterwards still returns the registered object.
	 */
	public static ChatManagerListenerSingleInstance getInstance(MessageListener l) {
		if (instance == null) {
			instance = new ChatManagerListenerSingleInstance(l);
		}
		return instance;
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		chat.addMessageListener(listener);
	}

}
