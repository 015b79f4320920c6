/*
 * Keeps a map from each registered listener to the message types it wants. notifyForMessage calls
 * every listener whose list contains the message's type, on the caller's thread. Registering again
 * replaces that listener's types, and a listener stays in the map until it is unregistered.
 */
package com.fenretec.mobile.util;

import com.fenretec.mobile.data.WMMessage;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.androidannotations.annotations.EBean;

/**
 * Hands messages that arrive while the app runs to the screens that registered for their type.
 */
@EBean(scope = EBean.Scope.Singleton)
public class AppMessageNotificationService {

	/**
	 * A concurrent map, so notifyForMessage can iterate while screens register or unregister. It
	 * rejects a null listener or a null type list with a NullPointerException.
	 */
	private final Map<MessageNofificationListener, List<Integer>> listeners = new ConcurrentHashMap<MessageNofificationListener, List<Integer>>();

	public void registerListener(MessageNofificationListener listener, List<Integer> messageTypes) {
		listeners.put(listener, messageTypes);
	}

	public void unregisterListener(MessageNofificationListener listener) {
		listeners.remove(listener);
	}

	public void notifyForMessage(WMMessage message) {
		for (Map.Entry<MessageNofificationListener, List<Integer>> entry : listeners.entrySet()) {
			if (entry.getValue().contains(message.getType())) {
				entry.getKey().onAppMessageNotificationReceived(message);
			}
		}
	}

	public interface MessageNofificationListener {
		void onAppMessageNotificationReceived(WMMessage message);
	}
}
