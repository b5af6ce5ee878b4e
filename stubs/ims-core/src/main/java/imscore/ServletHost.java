// A stand-in, not a real SIP servlet container: the part of the IMS core stand-in that hosts one SIP servlet.
// It creates the servlet class named at start, injects its @Resource SipFactory and calls service() for each
// request. The javax.servlet.sip objects it hands over are proxies implementing only the members TicketsServlet
// calls, over JAIN-SIP messages; any other member throws UnsupportedOperationException.
package imscore;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.annotation.Resource;
import javax.servlet.sip.SipApplicationSession;
import javax.servlet.sip.SipServlet;
import javax.servlet.sip.SipServletRequest;
import javax.servlet.sip.SipServletResponse;
import javax.sip.ServerTransaction;
import javax.sip.address.Address;
import javax.sip.address.URI;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

final class ServletHost implements InvocationHandler {

	private final ImsCore core;
	/** the JAIN-SIP object behind a proxy (Request, Response, Address, URI), null for the factory and session */
	private final Object sip;
	private final ServerTransaction transaction;
	private String charset;
	private SipServlet servlet;

	ServletHost(ImsCore core, String servletClass) throws Exception {
		this(core, null, null);
		servlet = (SipServlet) Class.forName(servletClass).getDeclaredConstructor().newInstance();
		for (Class<?> c = servlet.getClass(); c != null; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.isAnnotationPresent(Resource.class) && f.getType() == javax.servlet.sip.SipFactory.class) {
					f.setAccessible(true);
					f.set(servlet, proxy(javax.servlet.sip.SipFactory.class, null, null));
				}
	}

	private ServletHost(ImsCore core, Object sip, ServerTransaction transaction) {
		this.core = core;
		this.sip = sip;
		this.transaction = transaction;
	}

	void service(Request request, ServerTransaction st) {
		try {
			servlet.service(proxy(SipServletRequest.class, request, st), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private <T> T proxy(Class<T> type, Object sip, ServerTransaction st) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				new ServletHost(core, sip, st)));
	}

	private static Object unwrap(Object proxy) {
		return ((ServletHost) Proxy.getInvocationHandler(proxy)).sip;
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		Request request = sip instanceof Request r ? r : null;
		switch (method.getName()) {
		case "toString":
			return String.valueOf(sip);
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		case "getMethod":
			return request.getMethod();
		case "isInitial":
			// Always true in this stub, whereas a SIP servlet container returns false for a
			// subsequent request within an existing dialog.
			return true;
		case "getRequestURI":
			return proxy(javax.servlet.sip.URI.class, request.getRequestURI(), null);
		case "getRawContent":
			return request.getRawContent();
		case "getHeader":
			Header header = request.getHeader((String) args[0]);
			return header == null ? null : header.toString().substring(header.toString().indexOf(':') + 1).trim();
		case "getTo":
			return proxy(javax.servlet.sip.Address.class, ((ToHeader) request.getHeader(ToHeader.NAME)).getAddress(), null);
		case "getFrom":
			return proxy(javax.servlet.sip.Address.class, ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress(), null);
		case "getURI":
			return proxy(javax.servlet.sip.URI.class, ((Address) sip).getURI(), null);
		case "getApplicationSession":
			return proxy(SipApplicationSession.class, null, null);
		case "createResponse":
			Response response = core.messages.createResponse((Integer) args[0], request);
			if (args.length > 1)
				response.setReasonPhrase((String) args[1]);
			ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
			if (to.getTag() == null)
				to.setTag(core.tag());
			return proxy(SipServletResponse.class, response, transaction);
		case "send":
			if (sip instanceof Response r)
				transaction.sendResponse(r);
			else
				core.send(request, null);
			return null;
		case "createRequest": // (application session, method, Address from, Address to)
			Address from = (Address) ((Address) unwrap(args[2])).clone(), target = (Address) ((Address) unwrap(args[3])).clone();
			return proxy(SipServletRequest.class, core.messages.createRequest(target.getURI(), (String) args[1],
					core.provider.getNewCallId(), core.headers.createCSeqHeader(1L, (String) args[1]),
					core.headers.createFromHeader(from, core.tag()), core.headers.createToHeader(target, null),
					new ArrayList<>(), core.headers.createMaxForwardsHeader(70)), null);
		case "createSipURI":
			return proxy(javax.servlet.sip.SipURI.class, core.addresses.createSipURI((String) args[0], (String) args[1]), null);
		case "pushRoute":
			request.addFirst(core.headers.createRouteHeader(core.addresses.createAddress((URI) unwrap(args[0]))));
			return null;
		case "addHeader":
			if (args[1] != null)
				request.addHeader(core.headers.createHeader((String) args[0], (String) args[1]));
			return null;
		case "setCharacterEncoding":
			charset = (String) args[0];
			return null;
		case "setContent":
			String[] type = ((String) args[1]).split("/");
			var contentType = core.headers.createContentTypeHeader(type[0], type[1]);
			byte[] body = args[0] instanceof byte[] b ? b : args[0].toString().getBytes(charset == null ? "UTF-8" : charset);
			if (!(args[0] instanceof byte[]))
				contentType.setParameter("charset", charset == null ? "UTF-8" : charset);
			request.setContent(body, contentType);
			return null;
		default:
			throw new UnsupportedOperationException(method.toString());
		}
	}
}
