package com.jc.wm.appdynamics.example;

import com.singularity.ee.agent.appagent.api.ApiTransaction;
import com.singularity.ee.agent.appagent.api.StandInAgent;
import com.softwareag.pg.http.MediatorHttpHandler;
import com.softwareag.pg.rest.ApiDefinition;
import com.softwareag.pg.rest.GatewayAPI;
import com.softwareag.pg.rest.RestMessageContext;
import com.softwareag.pg.rest.RestService;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.dispatcher.trigger.SimpleCondition;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.net.HttpHeader;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Stand-in for webMethods Integration Server and API Gateway (not deployed): makes the
 * calls they make (service invokes, triggers, requests, hand-offs to other threads)
 * through the stand-in agent, with the plug-in's interceptors loaded.
 */
public class StandInServer {

	public static final Callable<Object> NOTHING = () -> null;

	private StandInAgent _agent;

	public StandInServer() throws Exception {
		_agent = new StandInAgent("com.jc.wm.appdynamics.agent.ServiceInterceptor",
				"com.jc.wm.appdynamics.agent.ApiGatewayInterceptor",
				"com.jc.wm.appdynamics.agent.HttpContextInterceptor");
	}

	public List<ApiTransaction> getTransactions() {
		return _agent.getTransactions();
	}

	/** Calls a method of a webMethods object that does nothing more than the interceptors see. */
	public Object call(Object invokedObject, String methodName, Object... params) throws Exception {
		return _agent.call(invokedObject, methodName, params, NOTHING);
	}

	/** Invokes a service, doing body as its work, with the status it ends with. */
	public Object service(String name, IData pipeline, ServiceStatus status, Callable<?> body) throws Exception {
		BaseService service = new BaseService(name, name.startsWith("pub.") ? "WmPublic" : "Orders");
		return _agent.call(new AuditLogManager(), "process", new Object[] {null, service, pipeline, status}, body);
	}

	/** Invokes a service at the top of its thread, that succeeds. */
	public Object topLevel(String name, IData pipeline, Callable<?> body) throws Exception {
		return service(name, pipeline, new ServiceStatus(true, 1, null), body);
	}

	/** Invokes a service from within another one. */
	public Object nested(String name, IData pipeline, Callable<?> body) throws Exception {
		return service(name, pipeline, new ServiceStatus(false, 1, null), body);
	}

	/** A native or JMS trigger firing its service on the pipeline. */
	public Object trigger(Object trigger, String serviceName, IData pipeline) throws Exception {
		return _agent.call(trigger, "invokeService", new Object[] {new SimpleCondition(serviceName), pipeline},
				() -> topLevel(serviceName, pipeline, NOTHING));
	}

	/** An inbound HTTP request, with the correlation header when not null. */
	public Object inbound(String url, String correlationHeader, Callable<?> body) throws Exception {
		HttpHeader headers = new HttpHeader();
		if (correlationHeader != null) {
			headers.put("singularityheader", correlationHeader);
		}
		return _agent.call(new HTTPDispatch(new ProtocolState(url, headers)), "handleRequest", new Object[0], body);
	}

	/** An API Gateway call of the API, with the request headers. */
	public Object gateway(String apiName, Map<String, String> headers) throws Exception {
		ApiDefinition definition = new ApiDefinition(URI.create("https://backend.example.com/" + apiName),
				Collections.singletonList("orders"));
		RestMessageContext context = new RestMessageContext(new RestService(apiName, new GatewayAPI(definition)),
				headers);
		return call(new MediatorHttpHandler(), "processContext", null, context);
	}

	/** Calls init on the thread object in this thread, then runMethod on a new thread of that name. */
	public void handOff(Object threadObject, Object[] initParams, String runMethod, String threadName)
			throws Exception {
		call(threadObject, "init", initParams);
		FutureTask<?> task = new FutureTask<>(() -> call(threadObject, runMethod));
		new Thread(task, threadName).start();
		task.get();
	}

	/** The value at the path of keys through nested documents, null when missing. */
	public static Object get(IData document, String... path) {
		Object value = document;
		for (String key : path) {
			value = value == null ? null : IDataUtil.get(((IData) value).getCursor(), key);
		}
		return value;
	}
}
