/*
 * Checks how the plug-in treats an HttpContext call. Inside a top-level service it becomes an exit
 * call, identified by the context's first argument and displayed by its second. Its correlation
 * header is written into the context's tempHeaderInfo, and the call has ended once it returns.
 * When pub.client:http already opened an exit call for the same request, or no transaction runs,
 * the call records nothing and writes no header.
 */
package com.jc.wm.appdynamics.agent;

import static com.jc.wm.appdynamics.example.StandInServer.NOTHING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jc.wm.appdynamics.example.StandInServer;
import com.singularity.ee.agent.appagent.api.ApiExitCall;
import com.singularity.ee.agent.appagent.api.ApiTransaction;
import com.wm.data.IData;
import com.wm.net.HttpContext;

import org.junit.Before;
import org.junit.Test;

public class HttpContextInterceptorTest {

	private StandInServer _server;
	private HttpContext _crm = new HttpContext("https://crm.example.com/api/customers/7", "https://crm.example.com");

	@Before
	public void setUp() throws Exception {
		_server = new StandInServer();
	}

	@Test
	public void callInsideATransactionIsAnExitCallWithItsHeader() throws Exception {
		_server.topLevel("orders.main:submitOrder", new IData(), () -> _server.call(_crm, "post"));

		ApiExitCall exitCall = _server.getTransactions().get(0).getExitCalls().get(0);
		assertEquals("https://crm.example.com/api/customers/7", exitCall.getIdentifyingProperty());
		assertEquals("https://crm.example.com", exitCall.getDisplayName());
		assertEquals(exitCall.getCorrelationHeader(), _crm.tempHeaderInfo.getFieldsMap().get("singularityheader"));
		assertTrue(exitCall.isEnded());
	}

	@Test
	public void callIsSkippedWhenAnExitCallIsStashedOrOutsideATransaction() throws Exception {
		_server.topLevel("orders.main:submitOrder", new IData(), () -> _server.nested("pub.client:http",
				new IData("url", "https://crm.example.com/api/customers/7"), () -> _server.call(_crm, "get")));
		// Made after topLevel returned, so no transaction is current on this thread.
		_server.call(_crm, "delete");

		ApiTransaction t = _server.getTransactions().get(0);
		assertEquals(1, _server.getTransactions().size());
		assertEquals(1, t.getExitCalls().size());
		// The one exit call is the one pub.client:http started, identified by host alone; the
		// context's call inside it added none.
		assertEquals("crm.example.com", t.getExitCalls().get(0).getIdentifyingProperty());
		assertTrue(_crm.tempHeaderInfo.getFieldsMap().isEmpty());
	}
}
