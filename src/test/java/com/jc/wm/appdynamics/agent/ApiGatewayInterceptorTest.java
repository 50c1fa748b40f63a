/*
 * Drives API Gateway calls through StandInServer, whose agent loads the plug-in's interceptors,
 * and checks the transactions the agent records. A gateway call outside any transaction becomes
 * its own ended transaction, named after the API and continuing the request's correlation header.
 * Inside a running inbound transaction it starts none and leaves that one running.
 */
package com.jc.wm.appdynamics.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jc.wm.appdynamics.example.StandInServer;
import com.singularity.ee.agent.appagent.api.ApiTransaction;

import org.junit.Before;
import org.junit.Test;

import java.util.Collections;

public class ApiGatewayInterceptorTest {

	private StandInServer _server;

	@Before
	public void setUp() throws Exception {
		_server = new StandInServer();
	}

	@Test
	public void gatewayCallIsATransactionContinuingTheRequestHeader() throws Exception {
		_server.gateway("CustomersAPI", Collections.singletonMap("singularityheader", "txn-0*4"));

		ApiTransaction t = _server.getTransactions().get(0);
		assertEquals("CustomersAPI", t.getName());
		assertEquals("txn-0*4", t.getCorrelationHeader());
		assertTrue(t.isEnded());
	}

	@Test
	public void gatewayCallInsideATransactionStartsNone() throws Exception {
		_server.inbound("/invoke/warehouse.api:home", null, () -> {
			_server.gateway("WarehouseAPI", Collections.<String, String>emptyMap());
			// Checked in the body, while the inbound transaction is still current: the gateway
			// call must not have ended it.
			assertFalse(_server.getTransactions().get(0).isEnded());
			return null;
		});

		// After the body there is still one transaction, the inbound one, so the gateway call
		// started none of its own.
		assertEquals(1, _server.getTransactions().size());
		assertEquals("/invoke/warehouse.api:home", _server.getTransactions().get(0).getName());
	}
}
