package com.jc.wm.appdynamics.example;

import com.singularity.ee.agent.appagent.api.ApiExitCall;
import com.singularity.ee.agent.appagent.api.ApiTransaction;
import com.singularity.ee.agent.appagent.api.StandInAgent;
import com.softwareag.is.circuitbreaker.CircuitBreakerThread;
import com.softwareag.pg.http.MediatorHttpHandler;
import com.softwareag.pg.rest.ApiDefinition;
import com.softwareag.pg.rest.GatewayAPI;
import com.softwareag.pg.rest.RestMessageContext;
import com.softwareag.pg.rest.RestService;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.dispatcher.trigger.SimpleCondition;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The example (a stand-in host, not deployed): does the host's part for the plug-in. It
 * loads the plug-in's interceptors through the stand-in agent, plays webMethods calls
 * through it and prints what the agent recorded.
 */
public class Example {

	private static final Callable<Object> NOTHING = () -> null;
	private static StandInAgent _agent;

	public static void main(String[] args) throws Exception {
		_agent = new StandInAgent("com.jc.wm.appdynamics.agent.ServiceInterceptor",
				"com.jc.wm.appdynamics.agent.ApiGatewayInterceptor",
				"com.jc.wm.appdynamics.agent.HttpContextInterceptor");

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
		service("orders.main:cancelOrder", new IData("orderId", "1003"),
				new ServiceStatus(true, 0, new IllegalStateException("order 1003 has already shipped")), NOTHING);

		// the triggers continue what the orders published and sent
		InvokeState.setCurrentState(new InvokeState(null, "stage-2", "tenant-eu"));
		trigger(new Trigger(), "orders.handlers:onOrderCreated", new IData("orders.docs:OrderCreated", created));
		trigger(new Trigger(), "orders.handlers:onOrderShipped", new IData("orders.docs:OrderShipped", shipped));
		trigger(new JMSTrigger(), "orders.handlers:onOrderMessage", new IData("JMSMessage", message1001));
		trigger(new JMSTrigger(), "orders.handlers:onOrderMessage", new IData("JMSMessage", message1002));

		// inbound HTTP: the stock calls arriving, the second one calling the gateway within its transaction
		inbound("/invoke/stock.api:reserve", get(stock1001, "headers", "singularityheader"), NOTHING);
		inbound("/invoke/warehouse.api:home", get(stock1002, "headers", "singularityheader"),
				() -> gateway("WarehouseAPI", new HttpHeader().getFieldsMap()));

		// API Gateway: the CRM calls arriving
		gateway("CustomersAPI", crm1001.tempHeaderInfo.getFieldsMap());
		gateway("CustomersAPI", crm1002.tempHeaderInfo.getFieldsMap());

		// an outbound call outside any transaction
		_agent.call(new HttpContext("https://status.example.com/ping", "https://status.example.com"), "get",
				new Object[0], NOTHING);

		System.out.println("What the plug-in wrote into webMethods objects:");
		System.out.println("  pub.client:http headers:      " + get(stock1001, "headers") + ", " + get(stock1002, "headers"));
		System.out.println("  published documents' _env:    " + get(created, "_env") + ", " + get(shipped, "_env"));
		System.out.println("  JMS messages' properties:     " + get(message1001, "properties") + ", "
				+ get(message1002, "properties"));
		System.out.println("  HttpContext tempHeaderInfo:   " + crm1001.tempHeaderInfo.getFieldsMap() + ", "
				+ crm1002.tempHeaderInfo.getFieldsMap());
		System.out.println();
		System.out.println("Transactions the agent recorded:");
		for (ApiTransaction t : _agent.getTransactions()) {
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
		service("orders.main:submitOrder", new IData("orderId", orderId), new ServiceStatus(true, 1, null), () -> {
			// pub.client:http sends through HttpContext, which then starts no exit call of its own
			String url = (String) get(stockCall, "url");
			nested("pub.client:http", stockCall,
					() -> _agent.call(new HttpContext(url, url), "get", new Object[0], NOTHING));
			nested(publishService, publish, NOTHING);
			nested(sendService, send, NOTHING);
			_agent.call(crm, "post", new Object[0], NOTHING);

			String session = "session-" + orderId;
			ServiceThread serviceThread = new ServiceThread(session);
			_agent.call(serviceThread, "init", new Object[] {"orders.main:notifyWarehouse", session, new IData()},
					NOTHING);
			onOtherThread("service-thread-" + orderId, () -> _agent.call(serviceThread, "run", new Object[0], NOTHING));

			String breakerSession = "breaker-session-" + orderId;
			CircuitBreakerThread breakerThread = new CircuitBreakerThread(breakerSession);
			_agent.call(breakerThread, "init", new Object[] {"orders.main:chargeCard", breakerSession}, NOTHING);
			onOtherThread("circuit-breaker-" + orderId,
					() -> _agent.call(breakerThread, "invokeService", new Object[0], NOTHING));
			return null;
		});
	}

	private static Object service(String name, IData pipeline, ServiceStatus status, Callable<?> body)
			throws Exception {
		BaseService service = new BaseService(name, name.startsWith("pub.") ? "WmPublic" : "Orders");
		return _agent.call(new AuditLogManager(), "process", new Object[] {null, service, pipeline, status}, body);
	}

	private static Object nested(String name, IData pipeline, Callable<?> body) throws Exception {
		return service(name, pipeline, new ServiceStatus(false, 1, null), body);
	}

	private static Object trigger(Object trigger, String serviceName, IData pipeline) throws Exception {
		return _agent.call(trigger, "invokeService", new Object[] {new SimpleCondition(serviceName), pipeline},
				() -> service(serviceName, pipeline, new ServiceStatus(true, 1, null), NOTHING));
	}

	private static Object inbound(String url, Object correlationHeader, Callable<?> body) throws Exception {
		HttpHeader headers = new HttpHeader();
		if (correlationHeader != null) {
			headers.put("singularityheader", (String) correlationHeader);
		}
		return _agent.call(new HTTPDispatch(new ProtocolState(url, headers)), "handleRequest", new Object[0], body);
	}

	private static Object gateway(String apiName, Map<String, String> headers) throws Exception {
		ApiDefinition definition = new ApiDefinition(URI.create("https://backend.example.com/" + apiName),
				Arrays.asList("orders"));
		RestMessageContext context = new RestMessageContext(new RestService(apiName, new GatewayAPI(definition)),
				headers);
		return _agent.call(new MediatorHttpHandler(), "processContext", new Object[] {null, context}, NOTHING);
	}

	private static void onOtherThread(String name, Callable<?> body) throws Exception {
		FutureTask<?> task = new FutureTask<>(body);
		new Thread(task, name).start();
		task.get();
	}

	/** The value at the path of keys through nested documents, null when missing. */
	private static Object get(IData document, String... path) {
		Object value = document;
		for (String key : path) {
			value = value == null ? null : IDataUtil.get(((IData) value).getCursor(), key);
		}
		return value;
	}
}
