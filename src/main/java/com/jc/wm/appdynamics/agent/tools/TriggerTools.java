/*
 * Reads and writes a correlation ID carried in messaging documents, using IDataExtractor for every
 * access. JMS messages keep it under properties/singularityheader, and pub/sub documents keep it
 * under _env/transactionId.
 */
package com.jc.wm.appdynamics.agent.tools;

public class TriggerTools {

	public static final String PUB_ENV_ATTRIB_TRACE_ID = "transactionId";
	
	public static String getCorrelationIdFromPipeline(IDataExtractor extractor, Object pipeline) {
		Object msg = extractor.getAttribute(pipeline, "JMSMessage");
		if (msg != null){
			return TriggerTools.getTransactionIdInJMSMessage(extractor, msg);
		}
		
		// pub/sub
		Object c = extractor.getCursor(pipeline);
		String id = null;
		// Tries each pipeline value as a pub/sub document, stopping at the first that has an ID or
		// when hasMoreData reports false; the cursor is destroyed afterwards.
		do{
			id = TriggerTools.getTransactionIdInMessagingEnvelope(extractor, extractor.next(c));
		}while(id == null && extractor.hasMoreData(c));
		
		extractor.destroyCursor(c);
		
		return id;
	}
	
	
	public final static void updatePublishDocWithCorrelationId(IDataExtractor extractor, Object publishDocument, String correlationId){
		
		Object env = extractor.getAttribute(publishDocument, "_env");
		
		// When the document has no envelope, an empty one is created and attached before the ID is
		// written into it.
		if (env == null){
			env = extractor.create();
			extractor.putAttribute(publishDocument, "_env", env);
		}
		
		extractor.putAttribute(env, PUB_ENV_ATTRIB_TRACE_ID, correlationId);
	}
	
	public final static void updateJMSPublishDocWithCorrelationId(IDataExtractor extractor, Object publishDocument, String correlationId){
		
		Object env = extractor.getAttribute(publishDocument, "properties");
		
		// Same get-or-create pattern as above, using the JMS property keys.
		if (env == null){
			env = extractor.create();
			extractor.putAttribute(publishDocument, "properties", env);
		}
		
		extractor.putAttribute(env, "singularityheader", correlationId);
	}
	
	private final static String getTransactionIdInMessagingEnvelope(IDataExtractor extractor, Object doc){
		Object env = extractor.getAttribute(doc, "_env");
		if (env != null){
			return (String)extractor.getAttribute(env, PUB_ENV_ATTRIB_TRACE_ID);
		}
		
		return null;
	}
	
	private final static String getTransactionIdInJMSMessage(IDataExtractor extractor, Object doc){
		Object env = extractor.getAttribute(doc, "properties");
		if (env != null){
			return (String)extractor.getAttribute(env, "singularityheader");
		}
		
		return null;
	}

}
