package com.mibevel.common.infra.server.impl;

/** An HTTP API server of the agent. */
public abstract class ApiServer {

	public abstract void start();
}
