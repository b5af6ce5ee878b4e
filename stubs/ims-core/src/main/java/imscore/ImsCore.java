// A stand-in, not a real IMS core: one program on 127.0.0.1 that lets the phone and TicketsServlet run on
// this machine. It is a registrar with Digest (accounts given at start), a stateful proxy between registered
// users (any method), a plain PUBLISH/SUBSCRIBE/NOTIFY event server, and the SIP servlet container hosting the
// servlet class named at start (ServletHost). The SIP work is done by the JAIN-SIP stack.
package imscore;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.SIPIfMatchHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class ImsCore implements SipListener {

	static final String HOST = "127.0.0.1";

	final int port;
	final String domain;
	final SipStack stack;
	final SipProvider provider;
	final AddressFactory addresses;
	final HeaderFactory headers;
	final MessageFactory messages;
	private final ServletHost servlet;
	private final SecureRandom random = new SecureRandom();
	/** private id -> public id, realm, password */
	private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
	/** public id -> Contact */
	private final Map<String, Address> contacts = new ConcurrentHashMap<>();
	private final Map<ClientTransaction, ServerTransaction> relayed = new ConcurrentHashMap<>();
	/** "target event" -> the state last published */
	private final Map<String, State> states = new ConcurrentHashMap<>();
	/** Call-ID -> subscription */
	private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

	record State(String etag, ContentTypeHeader type, byte[] body) {
	}

	static final class Subscription {
		final Request subscribe;
		final String tag, key;
		long cseq;

		Subscription(Request subscribe, String tag, String key) {
			this.subscribe = subscribe;
			this.tag = tag;
			this.key = key;
		}
	}

	/**
	 * ImsCore &lt;port&gt; &lt;servlet class&gt; &lt;servlet domain&gt; [publicId,privateId,realm,password ...]
	 */
	public static void main(String[] args) throws Exception {
		new ImsCore(Integer.parseInt(args[0]), args[1], args[2], Arrays.copyOfRange(args, 3, args.length));
		System.out.println("IMS core stand-in on " + HOST + ":" + args[0] + " (udp, tcp)");
	}

	public ImsCore(int port, String servletClass, String domain, String... accounts) throws Exception {
		this.port = port;
		this.domain = domain;
		for (String account : accounts) {
			String[] a = account.split(",");
			this.accounts.put(a[1], new String[] { a[0], a[2], a[3] });
		}
		javax.sip.SipFactory factory = javax.sip.SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "ims-core-" + port);
		properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
		stack = factory.createSipStack(properties);
		addresses = factory.createAddressFactory();
		headers = factory.createHeaderFactory();
		messages = factory.createMessageFactory();
		provider = stack.createSipProvider(stack.createListeningPoint(HOST, port, "udp"));
		provider.addListeningPoint(stack.createListeningPoint(HOST, port, "tcp"));
		servlet = new ServletHost(this, servletClass);
		provider.addSipListener(this);
	}

	public void stop() {
		stack.stop();
	}

	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		try {
			ServerTransaction st = event.getServerTransaction();
			if (st == null && !Request.ACK.equals(request.getMethod()))
				st = provider.getNewServerTransaction(request);
			switch (request.getMethod()) {
			case Request.REGISTER -> register(request, st);
			case Request.PUBLISH -> publish(request, st);
			case Request.SUBSCRIBE -> subscribe(request, st);
			case Request.CANCEL -> cancel(request, st);
			default -> route(request, st);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processResponse(ResponseEvent event) {
		try {
			Response response = (Response) event.getResponse().clone();
			ServerTransaction st = event.getClientTransaction() == null ? null
					: relayed.get(event.getClientTransaction());
			if (st == null || response.getStatusCode() == Response.TRYING)
				return;
			if (response.getStatusCode() >= 200)
				relayed.remove(event.getClientTransaction());
			response.removeFirst(ViaHeader.NAME);
			st.sendResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processTimeout(TimeoutEvent event) {
		ServerTransaction st = event.getClientTransaction() == null ? null
				: relayed.remove(event.getClientTransaction());
		try {
			if (st != null)
				st.sendResponse(messages.createResponse(Response.REQUEST_TIMEOUT, st.getRequest()));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processIOException(IOExceptionEvent event) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent event) {
	}

	public void processDialogTerminated(DialogTerminatedEvent event) {
	}

	/** Binds the public id in To to the Contact once the Digest answer matches the account. */
	private void register(Request request, ServerTransaction st) throws Exception {
		// Bindings in this stub have no timer: the expires value only goes back in the 200. Each
		// public id keeps just its last Contact until a REGISTER with expires 0 or without a
		// Contact. A SIP registrar, unlike this stub, can hold several Contacts per address and
		// drops each one when it expires.
		String aor = aor(((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI());
		String[] account = null;
		for (Map.Entry<String, String[]> e : accounts.entrySet())
			if (e.getValue()[0].equals(aor))
				account = e.getValue();
		if (account == null) {
			st.sendResponse(messages.createResponse(Response.FORBIDDEN, request));
			return;
		}
		AuthorizationHeader auth = (AuthorizationHeader) request.getHeader(AuthorizationHeader.NAME);
		if (auth == null || accounts.get(auth.getUsername()) != account || !account[1].equals(auth.getRealm())
				|| !digest(auth, request.getMethod(), account[2]).equals(auth.getResponse())) {
			Response challenge = messages.createResponse(Response.UNAUTHORIZED, request);
			WWWAuthenticateHeader www = headers.createWWWAuthenticateHeader("Digest");
			www.setRealm(account[1]);
			www.setNonce(Long.toHexString(random.nextLong()));
			www.setAlgorithm("MD5");
			www.setQop("auth");
			challenge.addHeader(www);
			st.sendResponse(challenge);
			return;
		}
		ContactHeader contact = (ContactHeader) request.getHeader(ContactHeader.NAME);
		int seconds = contact != null && contact.getExpires() >= 0 ? contact.getExpires() : expires(request);
		Response ok = messages.createResponse(Response.OK, request);
		if (contact == null || seconds == 0) {
			contacts.remove(aor);
		} else {
			contacts.put(aor, contact.getAddress());
			ContactHeader bound = (ContactHeader) contact.clone();
			bound.setExpires(seconds);
			ok.addHeader(bound);
		}
		st.sendResponse(ok);
	}

	private static String digest(AuthorizationHeader auth, String method, String password) throws Exception {
		String ha1 = md5(auth.getUsername() + ":" + auth.getRealm() + ":" + password);
		String ha2 = md5(method + ":" + auth.getURI());
		if (auth.getQop() == null)
			return md5(ha1 + ":" + auth.getNonce() + ":" + ha2);
		return md5(ha1 + ":" + auth.getNonce() + ":" + String.format("%08x", auth.getNonceCount()) + ":"
				+ auth.getCNonce() + ":" + auth.getQop() + ":" + ha2);
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	/**
	 * A request for a registered public id goes to its Contact, one for the servlet's domain to the
	 * servlet, any other (in-dialog) one to its Request-URI.
	 */
	private void route(Request request, ServerTransaction st) throws Exception {
		Request out = (Request) request.clone();
		RouteHeader route = (RouteHeader) out.getHeader(RouteHeader.NAME);
		if (route != null && isMe(out.getRequestURI())) {
			// strict routing (a Route without lr): the last Route holds the Request-URI
			for (var i = out.getHeaders(RouteHeader.NAME); i.hasNext();)
				route = (RouteHeader) i.next();
			out.setRequestURI(route.getAddress().getURI());
			out.removeHeader(RouteHeader.NAME);
		} else if (route != null && isMe(route.getAddress().getURI())) {
			out.removeFirst(RouteHeader.NAME);
		}
		Address contact = contacts.get(aor(out.getRequestURI()));
		if (contact != null) {
			out.setRequestURI((URI) contact.getURI().clone());
		} else if (out.getRequestURI() instanceof SipURI uri && domain.equals(uri.getHost())
				&& out.getHeader(RouteHeader.NAME) == null) {
			servlet.service(request, st);
			return;
		}
		MaxForwardsHeader hops = (MaxForwardsHeader) out.getHeader(MaxForwardsHeader.NAME);
		if (hops != null)
			hops.decrementMaxForwards();
		if (Request.NOTIFY.equals(out.getMethod()))
			later(() -> send(out, st));
		else
			send(out, st);
	}

	private void cancel(Request cancel, ServerTransaction st) throws Exception {
		st.sendResponse(messages.createResponse(Response.OK, cancel));
		String branch = ((ViaHeader) cancel.getHeader(ViaHeader.NAME)).getBranch();
		for (Map.Entry<ClientTransaction, ServerTransaction> e : relayed.entrySet())
			if (e.getValue().getBranchId().equals(branch) && Request.INVITE.equals(e.getValue().getRequest().getMethod()))
				provider.getNewClientTransaction(e.getKey().createCancel()).sendRequest();
	}

	/** Stores the published state of the target and event under a new entity tag, then notifies. */
	private void publish(Request request, ServerTransaction st) throws Exception {
		String key = eventKey(request);
		SIPIfMatchHeader match = (SIPIfMatchHeader) request.getHeader(SIPIfMatchHeader.NAME);
		State old = states.get(key);
		if (match != null ? old == null || !old.etag().equals(match.getETag()) : request.getRawContent() == null) {
			st.sendResponse(messages.createResponse(match != null ? Response.CONDITIONAL_REQUEST_FAILED : Response.BAD_REQUEST, request));
			return;
		}
		// Published state likewise stays until a PUBLISH with expires 0, whereas a SIP event
		// server also drops it when its expiry passes.
		int seconds = expires(request);
		Response ok = messages.createResponse(Response.OK, request);
		if (seconds == 0) {
			states.remove(key);
		} else {
			State state = request.getRawContent() == null ? new State(tag(), old.type(), old.body())
					: new State(tag(), (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME), request.getRawContent());
			states.put(key, state);
			ok.addHeader(headers.createSIPETagHeader(state.etag()));
		}
		ok.addHeader(headers.createExpiresHeader(seconds));
		st.sendResponse(ok);
		for (Subscription s : subscriptions.values())
			if (s.key.equals(key))
				notify(s, SubscriptionStateHeader.ACTIVE);
	}

	/** Answers a SUBSCRIBE and sends a NOTIFY with the state last published, a final one when it ends. */
	private void subscribe(Request request, ServerTransaction st) throws Exception {
		String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
		Subscription s = subscriptions.computeIfAbsent(callId, id -> new Subscription(request, tag(), eventKey(request)));
		// A refreshing SUBSCRIBE keeps the Subscription built from the first one, so later NOTIFYs
		// still use that first request's Contact and expires. A subscription ends only by a
		// SUBSCRIBE with expires 0, never by its expiry passing.
		int seconds = expires(request);
		Response ok = messages.createResponse(Response.OK, request);
		((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(s.tag);
		ok.addHeader(headers.createExpiresHeader(seconds));
		ok.addHeader(contact(request));
		st.sendResponse(ok);
		if (seconds == 0) {
			subscriptions.remove(callId);
			later(() -> notify(s, SubscriptionStateHeader.TERMINATED));
			return;
		}
		later(() -> notify(s, SubscriptionStateHeader.ACTIVE));
	}

	interface Job {
		void run() throws Exception;
	}

	/**
	 * Runs a job that sends a NOTIFY a moment later: the NOTIFY goes on a connection of its own and
	 * could overtake the 2xx of the SUBSCRIBE or REFER that started its subscription, without which
	 * the phone refuses it, or the 2xx of the SUBSCRIBE that ends it, which the phone then drops.
	 */
	private static void later(Job job) {
		CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(() -> {
			try {
				job.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	private void notify(Subscription s, String state) throws Exception {
		FromHeader from = (FromHeader) s.subscribe.getHeader(FromHeader.NAME);
		ToHeader to = (ToHeader) s.subscribe.getHeader(ToHeader.NAME);
		Request notify = messages.createRequest(((ContactHeader) s.subscribe.getHeader(ContactHeader.NAME)).getAddress().getURI(),
				Request.NOTIFY, (CallIdHeader) s.subscribe.getHeader(CallIdHeader.NAME),
				headers.createCSeqHeader(++s.cseq, Request.NOTIFY), headers.createFromHeader(to.getAddress(), s.tag),
				headers.createToHeader(from.getAddress(), from.getTag()), new ArrayList<ViaHeader>(),
				headers.createMaxForwardsHeader(70));
		notify.addHeader(s.subscribe.getHeader(EventHeader.NAME));
		// with its expires or reason parameter: the phone's parser reads no bare state
		SubscriptionStateHeader subscriptionState = headers.createSubscriptionStateHeader(state);
		if (SubscriptionStateHeader.ACTIVE.equals(state))
			subscriptionState.setExpires(expires(s.subscribe));
		else
			subscriptionState.setReasonCode(SubscriptionStateHeader.TIMEOUT);
		notify.addHeader(subscriptionState);
		notify.addHeader(contact(s.subscribe));
		State published = states.get(s.key);
		if (published != null)
			notify.setContent(published.body(), published.type());
		send(notify, null);
	}

	/** Sends a request to its first Route or Request-URI through a new Via; a relayed one keeps its server transaction. */
	void send(Request out, ServerTransaction st) throws Exception {
		RouteHeader route = (RouteHeader) out.getHeader(RouteHeader.NAME);
		SipURI next = (SipURI) (route != null ? route.getAddress().getURI() : out.getRequestURI());
		String transport = next.getTransportParam() == null ? "udp" : next.getTransportParam();
		out.addFirst(headers.createViaHeader(HOST, port, transport, "z9hG4bK" + tag()));
		if (Request.ACK.equals(out.getMethod())) {
			provider.sendRequest(out);
			return;
		}
		ClientTransaction ct = provider.getNewClientTransaction(out);
		if (st != null)
			relayed.put(ct, st);
		ct.sendRequest();
	}

	/** This server, reached over the transport the request came by. */
	ContactHeader contact(Request request) throws Exception {
		String transport = ((ViaHeader) request.getHeader(ViaHeader.NAME)).getTransport().toLowerCase();
		return headers.createContactHeader(addresses.createAddress("sip:" + HOST + ":" + port + ";transport=" + transport));
	}

	String tag() {
		return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
	}

	private boolean isMe(URI uri) {
		return uri instanceof SipURI s && s.getUser() == null && HOST.equals(s.getHost()) && s.getPort() == port;
	}

	/** The target and event of a PUBLISH or SUBSCRIBE: "aor event". */
	private static String eventKey(Request request) {
		return aor(request.getRequestURI()) + " " + ((EventHeader) request.getHeader(EventHeader.NAME)).getEventType();
	}

	private static int expires(Request request) {
		return request.getExpires() == null ? 3600 : request.getExpires().getExpires();
	}

	private static String aor(URI uri) {
		if (!(uri instanceof SipURI s))
			return uri.toString();
		return "sip:" + (s.getUser() == null ? "" : s.getUser() + "@") + s.getHost();
	}
}
