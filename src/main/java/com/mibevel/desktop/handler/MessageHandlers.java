package com.mibevel.desktop.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registered handlers, by destination id.
 */
public final class MessageHandlers {

	private static final Map<String, MessageHandler> HANDLERS = new ConcurrentHashMap<>();

	private MessageHandlers() {
	}

	/** @throws IllegalArgumentException for a malformed destination id or a null handler */
	public static void register(String id, MessageHandler handler) {
		// Ids are 1 to 64 lowercase letters, digits or underscores. For example, "ledger_closing"
		// passes and "Ledger" fails.
		if (id == null || !id.matches("[a-z0-9_]{1,64}") || handler == null) {
			throw new IllegalArgumentException("not a usable handler: " + id);
		}
		// Registering an existing id replaces its handler.
		HANDLERS.put(id, handler);
	}

	public static void registerAll(Map<String, MessageHandler> handlers) {
		if (handlers != null) {
			for (Map.Entry<String, MessageHandler> e : handlers.entrySet()) {
				// Entries before a rejected one stay registered.
				register(e.getKey(), e.getValue());
			}
		}
	}

	/** The handler registered for a destination, or null. */
	public static MessageHandler get(String id) {
		// ConcurrentHashMap rejects null keys, hence the null check.
		return id == null ? null : HANDLERS.get(id);
	}

	/** The registered destination ids, sorted. */
	public static List<String> ids() {
		List<String> ids = new ArrayList<>(HANDLERS.keySet());
		Collections.sort(ids);
		return ids;
	}

	/**
	 * A case-insensitive copy of the raw headers.
	 */
	public static Map<String, String> headers(Map<String, String> raw) {
		// Keys that differ only in case collapse into one entry.
		Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (raw != null) {
			h.putAll(raw);
		}
		return h;
	}
}
