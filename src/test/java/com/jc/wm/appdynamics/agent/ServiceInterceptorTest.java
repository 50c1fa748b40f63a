/*
 * Runs webMethods service invocations, triggers, inbound requests and hand-offs to other threads
 * through StandInServer, and checks what the agent records for each. It checks transactions with
 * their name, entry type, collected data and error, exit calls with the correlation header the
 * plug-in writes into the pipeline, document or message, and segments on other threads. The
 * publish and JMS tests also check that the trigger's transaction continues the header the
 * sender's exit call wrote.
 */
package com.jc.wm.appdynamics.agent;

import static com.jc.wm.appdynamics.example.StandInServer.NOTHING;
import static com.jc.wm.appdynamics.example.StandInServer.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jc.wm.appdynamics.example.StandInServer;
import com.singularity.ee.agent.appagent.api.ApiExitCall;
import com.singularity.ee.agent.appagent.api.ApiTransaction;
import com.softwareag.is.circuitbreaker.CircuitBreakerThread;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.data.IData;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

public class ServiceInterceptorTest {

	private StandInServer _server;

	@Before
	public void setUp() throws Exception {
		_server = new StandInServer();
		// Set before each test as the thread's invoke state; its three values are what the
		// top-level test finds under CUSTOM_TRANSACTION_ID, STAGE_ID and TENANT_ID.
		InvokeState.setCurrentState(new InvokeState("order-1001", "stage-2", "tenant-eu"));
	}

	private ApiTransaction onlyTransaction() {
		List<ApiTransaction> transactions = _server.getTransactions();
		// Fails the test when the agent recorded none or more than one transaction, instead of
		// silently taking the first.
		assertEquals(1, transactions.size());
		return transactions.get(0);
	}

	@Test
	public void topLevelServiceIsATransactionWithItsData() throws Exception {
		_server.topLevel("orders.main:submitOrder", new IData(), NOTHING);

		ApiTransaction t = onlyTransaction();
		assertEquals("orders.main:submitOrder", t.getName());
		// Services enter as POJO, unlike inbound HTTP, which enters as SERVLET.
		assertEquals("POJO", t.getEntryType());
		// The brief name is what follows the last ':', so "orders.main:submitOrder" gives
		// "submitOrder".
		assertEquals("submitOrder", t.getData().get("SERVICE_NAME"));
		assertEquals("orders.main:submitOrder", t.getData().get("SERVICE_FULL_NAME"));
		// StandInServer gives package "Orders" to every service whose name does not start with
		// "pub.".
		assertEquals("Orders", t.getData().get("PACKAGE_NAME"));
		assertEquals("order-1001", t.getData().get("CUSTOM_TRANSACTION_ID"));
		assertEquals("stage-2", t.getData().get("STAGE_ID"));
		assertEquals("tenant-eu", t.getData().get("TENANT_ID"));
		assertNull(t.getError());
		assertTrue(t.isEnded());
	}

	@Test
	public void topLevelServiceContinuesTheRunningTransaction() throws Exception {
		// The top-level service runs inside the inbound request's transaction, so it starts none
		// of its own and its data lands on the running one.
		_server.inbound("/invoke/orders.api:submit", null,
				() -> _server.topLevel("orders.main:submitOrder", new IData(), NOTHING));

		ApiTransaction t = onlyTransaction();
		assertEquals("/invoke/orders.api:submit", t.getName());
		assertEquals("submitOrder", t.getData().get("SERVICE_NAME"));
	}

	@Test
	public void failingServiceIsMarkedAsErrorWhenItThrew() throws Exception {
		// Both statuses carry 0 where topLevel passes 1; only the first also carries an exception.
		_server.service("orders.main:cancelOrder", new IData(),
				new ServiceStatus(true, 0, new IllegalStateException("already shipped")), NOTHING);
		_server.service("orders.main:holdOrder", new IData(), new ServiceStatus(true, 0, null), NOTHING);

		ApiTransaction failed = _server.getTransactions().get(0);
		// The exception's message becomes the error. Its stack trace is collected as data and
		// contains this test class, because the exception was created here.
		assertEquals("already shipped", failed.getError());
		assertTrue(failed.getData().get("ERROR_STACK_TRACE").contains(getClass().getName()));
		assertTrue(failed.isEnded());
		ApiTransaction withoutException = _server.getTransactions().get(1);
		// A failing status without an exception marks no error, though the transaction still ends.
		assertNull(withoutException.getError());
		assertTrue(withoutException.isEnded());
	}

	@Test
	public void httpClientIsAnExitCallWithItsHeaderInThePipeline() throws Exception {
		IData pipeline = new IData("url", "https://stock.example.com/api/reserve?order=1001",
				"headers", new IData("Accept", "application/json"));
		_server.topLevel("orders.main:submitOrder", new IData(),
				() -> _server.nested("pub.client:http", pipeline, NOTHING));

		ApiExitCall exitCall = onlyTransaction().getExitCalls().get(0);
		// Identified by host alone: the scheme, path and query of the url are dropped.
		assertEquals("stock.example.com", exitCall.getIdentifyingProperty());
		assertEquals("HTTP", exitCall.getExitType());
		assertEquals(exitCall.getCorrelationHeader(), get(pipeline, "headers", "singularityheader"));
		assertEquals("application/json", get(pipeline, "headers", "Accept"));
		assertTrue(exitCall.isEnded());
	}

	@Test
	public void httpClientTakesAUrlWithoutPathAndCreatesTheHeaders() throws Exception {
		// With no headers document and no path, the plug-in has to create the headers and still
		// find the host.
		IData pipeline = new IData("url", "http://warehouse.example.com");
		_server.topLevel("orders.main:submitOrder", new IData(),
				() -> _server.nested("pub.client:http", pipeline, NOTHING));

		ApiExitCall exitCall = onlyTransaction().getExitCalls().get(0);
		assertEquals("warehouse.example.com", exitCall.getIdentifyingProperty());
		assertEquals(exitCall.getCorrelationHeader(), get(pipeline, "headers", "singularityheader"));
	}

	@Test
	public void publishedDocumentIsContinuedByTheNativeTrigger() throws Exception {
		IData document = new IData("orderId", "1001");
		// The published document gets an _env document whose transactionId holds the exit call's
		// header. The trigger then receives the same document under its type name and continues
		// that header.
		_server.topLevel("orders.main:submitOrder", new IData(), () -> _server.nested("pub.publish:publish",
				new IData("documentTypeName", "orders.docs:OrderCreated", "document", document), NOTHING));
		_server.trigger(new Trigger(), "orders.handlers:onOrderCreated",
				new IData("orders.docs:OrderCreated", document));

		ApiExitCall exitCall = _server.getTransactions().get(0).getExitCalls().get(0);
		assertEquals("orders.docs:OrderCreated", exitCall.getIdentifyingProperty());
		// Publishing is recorded as an asynchronous exit call.
		assertTrue(exitCall.isAsync());
		assertEquals(exitCall.getCorrelationHeader(), get(document, "_env", "transactionId"));
		ApiTransaction trigger = _server.getTransactions().get(1);
		assertEquals("orders.handlers:onOrderCreated", trigger.getName());
		assertEquals(exitCall.getCorrelationHeader(), trigger.getCorrelationHeader());
		assertTrue(trigger.isEnded());
	}

	@Test
	public void jmsMessageIsContinuedByTheJmsTrigger() throws Exception {
		IData message = new IData("body", "order 1001 created");
		// For JMS the exit call is identified by the connection alias, and the header goes into
		// the message's properties under singularityheader; the trigger later receives the same
		// message under JMSMessage.
		_server.topLevel("orders.main:submitOrder", new IData(), () -> _server.nested("pub.jms:send",
				new IData("connectionAliasName", "DEFAULT_IS_JMS_CONNECTION", "JMSMessage", message), NOTHING));
		_server.trigger(new JMSTrigger(), "orders.handlers:onOrderMessage", new IData("JMSMessage", message));

		ApiExitCall exitCall = _server.getTransactions().get(0).getExitCalls().get(0);
		assertEquals("DEFAULT_IS_JMS_CONNECTION", exitCall.getIdentifyingProperty());
		assertEquals(exitCall.getCorrelationHeader(), get(message, "properties", "singularityheader"));
		ApiTransaction trigger = _server.getTransactions().get(1);
		assertEquals("orders.handlers:onOrderMessage", trigger.getName());
		assertEquals(exitCall.getCorrelationHeader(), trigger.getCorrelationHeader());
		assertTrue(trigger.isEnded());
	}

	@Test
	public void inboundHttpContinuesTheRequestHeader() throws Exception {
		// The request carries a correlation header, so the inbound transaction continues it.
		_server.inbound("/invoke/stock.api:reserve", "txn-0*1", NOTHING);

		ApiTransaction t = onlyTransaction();
		assertEquals("/invoke/stock.api:reserve", t.getName());
		assertEquals("SERVLET", t.getEntryType());
		assertEquals("txn-0*1", t.getCorrelationHeader());
		assertTrue(t.isEnded());
	}

	@Test
	public void serviceThreadContinuesAsASegmentOnItsThread() throws Exception {
		_server.topLevel("orders.main:submitOrder", new IData(), () -> {
			// handOff calls init here, inside the top-level transaction, then runs the run method
			// on a new thread named service-thread-1 and waits for it. The segment has therefore
			// ended by the time the assertion runs.
			_server.handOff(new ServiceThread("session-1"), new Object[] {"orders.main:notify", "session-1",
					new IData()}, "run", "service-thread-1");
			return null;
		});

		assertEndedSegmentOn("service-thread-1", onlyTransaction());
	}

	@Test
	public void circuitBreakerThreadContinuesAsASegmentOnItsThread() throws Exception {
		_server.topLevel("orders.main:submitOrder", new IData(), () -> {
			// Same hand-off, with the circuit-breaker thread's init taking only service name and
			// session, and invokeService as the method run on the other thread.
			_server.handOff(new CircuitBreakerThread("session-2"), new Object[] {"orders.main:charge", "session-2"},
					"invokeService", "circuit-breaker-1");
			return null;
		});

		assertEndedSegmentOn("circuit-breaker-1", onlyTransaction());
	}

	private void assertEndedSegmentOn(String threadName, ApiTransaction t) {
		// Exactly one segment, on the named thread, and ended: the hand-off continued the
		// transaction once rather than starting a new one.
		assertEquals(1, t.getSegments().size());
		assertEquals(threadName, t.getSegments().get(0).getThread());
		assertTrue(t.getSegments().get(0).isEnded());
	}
}
