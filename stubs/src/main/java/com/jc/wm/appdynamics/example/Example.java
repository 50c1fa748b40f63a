package com.jc.wm.appdynamics.example;

import static com.jc.wm.appdynamics.example.StandInServer.NOTHING;
import static com.jc.wm.appdynamics.example.StandInServer.get;

import com.singularity.ee.agent.appagent.api.ApiExitCall;
import com.singularity.ee.agent.appagent.api.ApiTransaction;
import com.softwareag.is.circuitbreaker.CircuitBreakerThread;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.data.IData;
import com.wm.net.HttpContext;

import java.util.Collections;

/**
 * The example (a stand-in host, not deployed): loads the plug-in's interceptors through
 * the stand-in agent, plays webMethods calls for every job through them and prints what
 * the agent recorded.
 */
public class Example {

	private static StandInServer _server;

	public static void main(String[] args) throws Exception {
		_server = new StandInServer();

		// two orders, each a top-level service calling out and handing work to other threads
		IData stock1001 = new IData("url", "https://stock.example.com/api/reserve?order=1001",
				"headers", new IData("Accept", "application/json"));
		IData stock1002 = new IData("url", "http://warehouse.example.com");
		IData created = new IData("orderId", "1001");
		IData shipped = new IData("orderId", "1002", "_env", new IData("uuid", "msg-77"));
		IData message1001 = new IData("body", "order 1001 created");
		IData message1002 = new IData("body", "order 1002 shipped", "properties", new IData("JMSPriority", "4"));
		HttpContext crm1001 = new HttpContext("https://crm.example.com/api/customers/7", "https://crm.example.com");
		HttpContext crm1002 = new HttpContext("https://crm.example.com/api/customers/9", "https://crm.example.com");
		order("1001", stock1001, new IData("documentTypeName", "orders.docs:OrderCreated", "document", created),
				"pub.publish:publish", new IData("connectionAliasName", "DEFAULT_IS_JMS_CONNECTION", "JMSMessage",
						message1001), "pub.jms:send", crm1001);
		order("1002", stock1002, new IData("documentTypeName", "orders.docs:OrderShipped", "document", shipped),
				"pub.publish:publishAndWait", new IData("connectionAliasName", "PE_JMS", "JMSMessage", message1002),
				"pub.jms:sendAndWait", crm1002);

		// a failing top-level service
		InvokeState.setCurrentState(new InvokeState("order-1003", null, null));
		_server.service("orders.main:cancelOrder", new IData("orderId", "1003"),
				new ServiceStatus(true, 0, new IllegalStateException("order 1003 has already shipped")), NOTHING);

		// the triggers continue what the orders published and sent
		InvokeState.setCurrentState(new InvokeState(null, "stage-2", "tenant-eu"));
		_server.trigger(new Trigger(), "orders.handlers:onOrderCreated", new IData("orders.docs:OrderCreated", created));
		_server.trigger(new Trigger(), "orders.handlers:onOrderShipped", new IData("orders.docs:OrderShipped", shipped));
		_server.trigger(new JMSTrigger(), "orders.handlers:onOrderMessage", new IData("JMSMessage", message1001));
		_server.trigger(new JMSTrigger(), "orders.handlers:onOrderMessage", new IData("JMSMessage", message1002));

		// inbound HTTP: the stock calls arriving, the second one calling the gateway within its transaction
		_server.inbound("/invoke/stock.api:reserve", (String) get(stock1001, "headers", "singularityheader"), NOTHING);
		_server.inbound("/invoke/warehouse.api:home", (String) get(stock1002, "headers", "singularityheader"),
				() -> _server.gateway("WarehouseAPI", Collections.<String, String>emptyMap()));

		// API Gateway: the CRM calls arriving
		_server.gateway("CustomersAPI", crm1001.tempHeaderInfo.getFieldsMap());
		_server.gateway("CustomersAPI", crm1002.tempHeaderInfo.getFieldsMap());

		// an outbound call outside any transaction
		_server.call(new HttpContext("https://status.example.com/ping", "https://status.example.com"), "get");

		System.out.println("What the plug-in wrote into webMethods objects:");
		System.out.println("  pub.client:http headers:      " + get(stock1001, "headers") + ", " + get(stock1002, "headers"));
		System.out.println("  published documents' _env:    " + get(created, "_env") + ", " + get(shipped, "_env"));
		System.out.println("  JMS messages' properties:     " + get(message1001, "properties") + ", "
				+ get(message1002, "properties"));
		System.out.println("  HttpContext tempHeaderInfo:   " + crm1001.tempHeaderInfo.getFieldsMap() + ", "
				+ crm1002.tempHeaderInfo.getFieldsMap());
		System.out.println();
		System.out.println("Transactions the agent recorded:");
		for (ApiTransaction t : _server.getTransactions()) {
			System.out.println("  " + t.getUniqueIdentifier() + " " + t.getEntryType() + " '" + t.getName() + "'"
					+ (t.getCorrelationHeader() != null ? " continuing " + t.getCorrelationHeader() : "")
					+ (t.isEnded() ? ", ended" : ", NOT ended"));
			if (!t.getData().isEmpty()) {
				System.out.println("      data: " + t.getData());
			}
			if (t.getError() != null) {
				System.out.println("      error: " + t.getError());
			}
			for (ApiExitCall exitCall : t.getExitCalls()) {
				System.out.println("      exit call " + exitCall.getExitType() + (exitCall.isAsync() ? " async" : "")
						+ " to " + exitCall.getIdentifyingProperty() + " (" + exitCall.getDisplayName() + "), header "
						+ exitCall.getCorrelationHeader() + (exitCall.isEnded() ? ", ended" : ", NOT ended"));
			}
			for (ApiTransaction.Segment segment : t.getSegments()) {
				System.out.println("      segment on thread " + segment.getThread()
						+ (segment.isEnded() ? ", ended" : ", NOT ended"));
			}
		}
	}

	private static void order(String orderId, IData stockCall, IData publish, String publishService, IData send,
			String sendService, HttpContext crm) throws Exception {
		InvokeState.setCurrentState(new InvokeState("order-" + orderId, "stage-2", "tenant-eu"));
		_server.topLevel("orders.main:submitOrder", new IData("orderId", orderId), () -> {
			// pub.client:http sends through HttpContext, which then starts no exit call of its own
			String url = (String) get(stockCall, "url");
			_server.nested("pub.client:http", stockCall, () -> _server.call(new HttpContext(url, url), "get"));
			_server.nested(publishService, publish, NOTHING);
			_server.nested(sendService, send, NOTHING);
			_server.call(crm, "post");

			String session = "session-" + orderId;
			_server.handOff(new ServiceThread(session), new Object[] {"orders.main:notifyWarehouse", session,
					new IData()}, "run", "service-thread-" + orderId);
			String breakerSession = "breaker-session-" + orderId;
			_server.handOff(new CircuitBreakerThread(breakerSession), new Object[] {"orders.main:chargeCard",
					breakerSession}, "invokeService", "circuit-breaker-" + orderId);
			return null;
		});
	}
}
