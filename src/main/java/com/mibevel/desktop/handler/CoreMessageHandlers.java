/*
 * Maps fixed string ids to new instances of the built-in message handlers. create walks the
 * requested ids in order and asks handler for each one. It collects the results in an
 * insertion-ordered map that can be passed to MessageHandlers.registerAll. Every id constant here
 * matches the [a-z0-9_]{1,64} pattern that register enforces.
 */
package com.mibevel.desktop.handler;

import com.mibevel.desktop.agent.DesktopAgentCommands;
import com.mibevel.desktop.handler.impl.GodownClosingDownstreamHandler;
import com.mibevel.desktop.handler.impl.GodownDownstreamHandler;
import com.mibevel.desktop.handler.impl.GodownStockClosingDownstreamHandler;
import com.mibevel.desktop.handler.impl.LedgerClosingDownstreamHandler;
import com.mibevel.desktop.handler.impl.LedgerDownstreamHandler;
import com.mibevel.desktop.handler.impl.LedgerGroupClosingDownstreamHandler;
import com.mibevel.desktop.handler.impl.StockClosingDownstreamHandler;
import com.mibevel.desktop.handler.impl.StockDownstreamHandler;
import com.mibevel.desktop.handler.impl.StockGroupClosingDownstreamHandler;
import com.mibevel.desktop.handler.impl.TransactionDownstreamHandler;
import com.mibevel.desktop.handler.impl.TransactionWorkflowDownstreamHandler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The catalogue of handlers that ship with the library, by id.
 */
public final class CoreMessageHandlers {

	/**
	 * Each constant is both a key that create accepts and a case label in handler that picks the
	 * class. A new id needs a constant here and a matching case, or create rejects it.
	 */
	public static final String TRANSACTION = "transaction";
	public static final String TRANSACTION_WORKFLOW = "transaction_workflow";
	public static final String STOCK = "stock";
	public static final String STOCK_CLOSING = "stock_closing";
	public static final String STOCK_GROUP_CLOSING = "stock_group_closing";
	public static final String LEDGER = "ledger";
	public static final String LEDGER_CLOSING = "ledger_closing";
	public static final String LEDGER_GROUP_CLOSING = "ledger_group_closing";
	public static final String GODOWN = "godown";
	public static final String GODOWN_CLOSING = "godown_closing";
	public static final String GODOWN_STOCK_CLOSING = "godown_stock_closing";
	public static final String COMMAND = "command";

	private CoreMessageHandlers() {
	}

	/**
	 * Builds handler instances for the given ids, in the given order.
	 *
	 * @throws IllegalArgumentException for an id that names no core handler
	 */
	public static Map<String, MessageHandler> create(String... ids) {
		// LinkedHashMap keeps the order of the ids. A repeated id replaces the earlier instance
		// but keeps its first position, so create("stock", "ledger", "stock") yields two entries
		// with stock first.
		Map<String, MessageHandler> out = new LinkedHashMap<>();
		for (String id : ids) {
			// An unknown id throws out of the loop, so no partial map is returned. A null id makes
			// the string switch throw NullPointerException.
			out.put(id, handler(id));
		}
		return out;
	}

	private static MessageHandler handler(String id) {
		switch (id) {
		case TRANSACTION:
			return new TransactionDownstreamHandler();
		case TRANSACTION_WORKFLOW:
			return new TransactionWorkflowDownstreamHandler();
		case STOCK:
			return new StockDownstreamHandler();
		case STOCK_CLOSING:
			return new StockClosingDownstreamHandler();
		case STOCK_GROUP_CLOSING:
			return new StockGroupClosingDownstreamHandler();
		case LEDGER:
			return new LedgerDownstreamHandler();
		case LEDGER_CLOSING:
			return new LedgerClosingDownstreamHandler();
		case LEDGER_GROUP_CLOSING:
			return new LedgerGroupClosingDownstreamHandler();
		case GODOWN:
			return new GodownDownstreamHandler();
		case GODOWN_CLOSING:
			return new GodownClosingDownstreamHandler();
		case GODOWN_STOCK_CLOSING:
			return new GodownStockClosingDownstreamHandler();
		case COMMAND:
			// The command id has no handler class of its own; on each call the lambda forwards
			// body and headers to DesktopAgentCommands.handle.
			return (b, h) -> DesktopAgentCommands.handle(b, h);
		default:
			throw new IllegalArgumentException("No such core handler: " + id);
		}
	}
}
