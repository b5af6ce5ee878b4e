/*
 * Parses SIP requests, responses, addresses, URIs and single header values into the message,
 * address and header objects of the surrounding library. It is a recursive-descent parser: each
 * rule method reads tokens through consumeToken, peekKind and getToken from a linked chain of
 * lookahead tokens that hangs off the current token. When a rule needs a token from another
 * lexical state, expectOneOf or switchLexicalState gives the already-lexed characters back to the
 * stream and switches the token manager, so the same text is lexed again under the new rules.
 * Rules record where they are by pushing ERROR_LOCATIONS indices with enter, bounded by mark and
 * unmark. A failing rule skips its unmark, so generateParseException can report the path to the
 * failure. A full message is parsed as start line, headers, blank line and then a body whose size
 * comes from the parsed Content-Length header.
 */
package com.ericsson.research.sip.parser;

import com.ericsson.research.sip.SipMessage;
import com.ericsson.research.sip.SipRequest;
import com.ericsson.research.sip.SipResponse;
import com.ericsson.research.sip.address.Address;
import com.ericsson.research.sip.address.HostPort;
import com.ericsson.research.sip.address.URI;
import com.ericsson.research.sip.address.UserInfo;
import com.ericsson.research.sip.header.Accept_ContactHeader;
import com.ericsson.research.sip.header.AllowEventsHeader;
import com.ericsson.research.sip.header.AuthorizationHeader;
import com.ericsson.research.sip.header.CSeqHeader;
import com.ericsson.research.sip.header.CallIDHeader;
import com.ericsson.research.sip.header.Contact;
import com.ericsson.research.sip.header.ContactHeader;
import com.ericsson.research.sip.header.ContentLengthHeader;
import com.ericsson.research.sip.header.ContentTypeHeader;
import com.ericsson.research.sip.header.EventHeader;
import com.ericsson.research.sip.header.ExpiresHeader;
import com.ericsson.research.sip.header.ExtensionHeader;
import com.ericsson.research.sip.header.FromHeader;
import com.ericsson.research.sip.header.Header;
import com.ericsson.research.sip.header.MaxForwardsHeader;
import com.ericsson.research.sip.header.MinSEHeader;
import com.ericsson.research.sip.header.ProxyAuthenticateHeader;
import com.ericsson.research.sip.header.ProxyAuthorizationHeader;
import com.ericsson.research.sip.header.RAckHeader;
import com.ericsson.research.sip.header.RSeqHeader;
import com.ericsson.research.sip.header.RecordRouteHeader;
import com.ericsson.research.sip.header.ReferToHeader;
import com.ericsson.research.sip.header.Reject_ContactHeader;
import com.ericsson.research.sip.header.Request_DispositionHeader;
import com.ericsson.research.sip.header.RequireHeader;
import com.ericsson.research.sip.header.RetryAfterHeader;
import com.ericsson.research.sip.header.RouteHeader;
import com.ericsson.research.sip.header.SessionExpiresHeader;
import com.ericsson.research.sip.header.SipETagHeader;
import com.ericsson.research.sip.header.SipIfMatchHeader;
import com.ericsson.research.sip.header.SubscriptionStateHeader;
import com.ericsson.research.sip.header.SupportedHeader;
import com.ericsson.research.sip.header.ToHeader;
import com.ericsson.research.sip.header.ViaHeader;
import com.ericsson.research.sip.header.ViaHop;
import com.ericsson.research.sip.header.WWWAuthenticateHeader;
import com.ericsson.research.sip.util.Parameterable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Stack;

/**
 * The lookahead chain, the cached kind and both location stacks are plain instance fields with no
 * synchronization. Calls on one parser instance therefore have to run one at a time, one input
 * after another.
 */
public class SipParser implements SipParserConstants
{
    /**
     * Encodes the text with the platform default charset through String.getBytes() and wraps the
     * bytes in a SipBackupCharStream. A null input throws NullPointerException before any stream
     * is built.
     */
    public static SipParser getParser(String input)
    {
        if (input == null)
            throw new NullPointerException();
        return new SipParser(new SipBackupCharStream(new ByteArrayInputStream(input.getBytes())));
    }

    /**
     * Wraps the caller's stream as it is, with no copy. A null stream is rejected up front with
     * NullPointerException.
     */
    public static SipParser getParser(InputStream input)
    {
        if (input == null)
            throw new NullPointerException();
        return new SipParser(new SipBackupCharStream(input));
    }

    /**
     * Linear membership test used by the lookahead filters in Method, SipHeader, _via_params and
     * the digest rules. An empty array always gives false.
     */
    private static boolean containsKind(int kind, int[] kinds)
    {
        for (int i = 0; i < kinds.length; i++) {
            if (kind == kinds[i])
                return true;
        }

        return false;
    }

    /* Lexical state switch handler: pushes all lookahead tokens back into
     * the token manager before switching.
     */
    private void switchLexicalState(int nextState)
    {
        // Nothing is pushed back when the state is already current, so lookahead tokens lexed in
        // that state stay valid and are reused.
        if (nextState != token_source.curLexicalState ) {
            Token futureTokens = new Token();
            Token lastFuture = futureTokens;
            futureTokens.next = null;

            // Each pass finds the last token of the lookahead chain after the current token and
            // moves it onto futureTokens, together with the special tokens attached before it. The
            // pass then cuts that token off. The chain shrinks from its end until only the current
            // token is left.
            while (token.next != null) {
                Token lastConsumed = token;

                // Stops on the second-to-last token, so lastConsumed.next is the last token of the
                // chain.
                while (lastConsumed.next != null && lastConsumed.next.next != null)
                    lastConsumed = lastConsumed.next;

                lastFuture.next = lastConsumed.next;
                lastFuture = lastConsumed.next;
                // Special tokens are text the lexer skipped in front of this token. Their
                // characters were also read from the stream, so they must be given back as well.
                if (lastConsumed.next.specialToken != null) {
                    Token spToken = lastConsumed.next.specialToken;
                    do {
                        lastFuture.next = spToken;
                        lastFuture = spToken;
                        spToken.next = null;
                        spToken = spToken.specialToken;
                    }
                    while( spToken != null );
                }
                lastConsumed.next = null;
            }

            // Only the total count of characters matters to backup, so the reversed order of
            // futureTokens does no harm. For example, lookahead tokens '5060' and ';' with no
            // special tokens give back 4 + 1 = 5 characters, which are then lexed again in the new
            // state.
            while (futureTokens.next != null) {
                token_source.backup(futureTokens.next.image.length());
                futureTokens.next = futureTokens.next.next;
            }

            // The cached kind belonged to a token that was just discarded. Clearing it forces the
            // next peekKind to lex again under the new state.
            jj_kind = -1;
            token_source.SwitchTo(nextState);
        }
    }

    /* Expect one of a list of entries, each a lexical state followed by
     * the token kinds accepted in that state
     */
    private Token expectOneOf(int[][] kindState) throws ParseException
    {
        Token oldToken;

        // Entries are tried in the given order, and the first state that lexes the next token as
        // one of its listed kinds wins. For example, _sentProtocol passes DEFAULT with the
        // transport keywords first and then LS_TOKEN, so 'UDP' matches as a keyword kind and any
        // other transport name matches as a plain token.
        for (int i = 0; i < kindState.length; i++) {
            // Switching gives back whatever the previous entry lexed, so each entry reads the same
            // characters again in its own state.
            switchLexicalState(kindState[i][0]);

            // Peek without consuming: token keeps its old position and only the lookahead chain
            // grows.
            if ((oldToken = token).next != null) {
                token = token.next;
            }
            else {
                token = token.next = token_source.getNextToken();
            }

            for (int j = 1; j < kindState[i].length; j++) {
                if (token.kind == kindState[i][j]) {
                    // The matched token is accepted through consumeToken, so jj_kind is cleared
                    // the same way as for any other consumed token. The lexical state of the
                    // matching entry stays selected, because this method does not switch back to
                    // DEFAULT itself.
                    token = oldToken;
                    return consumeToken(kindState[i][j]);
                }
            }

            // On a miss the peeked token stays in the chain. The next entry's state switch gives
            // its characters back before they are lexed again.
            token = oldToken;
        }

        // No entry matched. The lexer is left in the last entry's state, with that entry's token
        // still pending in the chain.
        throw generateParseException();
    }

    private byte[] readBody(SipMessage message) throws ParseException
    {
        Header cl;
        int length;
        ByteArrayOutputStream data;

        // When the message has no Content-Length header, it has no body. Null is returned and
        // nothing after the blank line is read.
        if ((cl = message.getHeader("Content-Length")) == null)
            return null;

        // The length comes from the header's value text. A length of 0 also gives null rather than
        // an empty array.
        if ((length = Integer.valueOf(cl.getValue()).intValue()) == 0)
            return null;

        data = new ByteArrayOutputStream();

        // the body is read octet by octet in its own lexical state
        switchLexicalState(LS_MESSAGE_BODY);
        // Each token in state LS_MESSAGE_BODY must be of kind MB_MESSAGE_BODY_CHAR and carry one character. That character is
        // narrowed to a byte, so only the low 8 bits of each char are kept.
        for (int i = 0; i < length; i++) {
            // Exactly length tokens are read. With Content-Length 3 the loop takes three tokens
            // and leaves any further input unread for whatever reads the stream next.
            Token oldToken;

            // Same peek as in expectOneOf: the next token is looked at before it is accepted, so a
            // wrong kind can be reported without consuming it.
            if ((oldToken = token).next != null) {
                token = token.next;
            }
            else {
                token = token.next = token_source.getNextToken();
            }

            if (token.kind != MB_MESSAGE_BODY_CHAR) {
                // The state is switched back to DEFAULT before the exception is thrown, so a later parse
                // with this parser does not start in body mode.
                switchLexicalState(DEFAULT);
                throw generateParseException();
            }

            data.write((byte)token.image.charAt(0));
            token = oldToken;

            // The kind was already checked above, so this call only advances past the token and
            // clears jj_kind.
            consumeToken(MB_MESSAGE_BODY_CHAR);
        }
        // Header parsing happens in state DEFAULT, so the parser is returned to it after the last octet.
        switchLexicalState(DEFAULT);

        return data.toByteArray();
    }


    /**
     * Indexed by the EL_ constants below. Each EL_ value must equal the position of its name in
     * this array, because getErrorString turns the location stack into names by index.
     */
    public static final String[] ERROR_LOCATIONS = {
        "SIP address",          //0
        "SIP URI",              //1
        "Password",             //2
        "Scheme",               //3
        "Call-ID",              //4
        "Contact",              //5
        "CSeq",                 //6
        "From",                 //7
        "Host",                 //8
        "IPv4 address",         //9
        "LR param",             //10
        "MADDR param",          //11
        "Max-Forwards",         //12
        "Message body",         //13
        "Method",               //14
        "Method param",         //15
        "Other param",          //16
        "Port",                 //17
        "Display name",         //18
        "Reason phrase",        //19
        "Request line",         //20
        "Record-Route",         //21
        "Route",                //22
        "Sent protocol",        //23
        "SIP request",          //24
        "SIP response",         //25
        "SIP version",          //26
        "Status code",          //27
        "Status line",          //28
        "To",                   //29
        "Content-Length",       //30
        "Content-Type",         //31
        "Transport param",      //32
        "TTL param",            //33
        "User",                 //34
        "User param",           //35
        "Via",                  //36
        "Server",               //37
        "Date",                 //38
        "WWW-Authenticate",     //39
        "Proxy-Authenticate",   //40
        "Authorization",        //41
        "Proxy-Authorization",  //42
        "Extension",            //43
        "Header",               //44
        "Params",               //45
        "Event",                //46
        "Subscription-State",   //47
        "Expires",              //48
        "Sip-If-Match",         //49
        "Sip-Etag",             //50
        "Allow-Events",         //51
        "Session-Expires",      //52
        "Require",              //53
        "Supported",            //54
        "Request-Disposition",  //55
        "Accept-Contact",       //56
        "Reject-Contact",       //57
        "RSeq",                 //58
        "RAck",                 //59
        "Retry-After",          //60
        "Refer-To",             //61
        "Min-SE"                //62
    };

    /* SIP address related error locations */
    public static final int EL_SIP_ADDRESS = 0;
    public static final int EL_SIP_URI = 1;
    public static final int EL_PASSWORD = 2;
    public static final int EL_SCHEME = 3;

    /* Call-ID related error locations */
    public static final int EL_CALLID_HEADER = 4;

    /* Contact header related error locations */
    public static final int EL_CONTACT_HEADER = 5;

    /* CSeq header related error locations */
    public static final int EL_CSEQ_HEADER = 6;

    /* From header related error locations */
    public static final int EL_FROM_HEADER = 7;

    /* Misc */
    public static final int EL_HOST = 8;
    public static final int EL_IPV4_ADDRESS = 9;
    public static final int EL_LR_PARAM = 10;
    public static final int EL_MADDR_PARAM = 11;

    /* Max-Forwards header related error locations */
    public static final int EL_MAXFORWARDS_HEADER = 12;

    /* Misc */
    public static final int EL_MESSAGE_BODY = 13;
    public static final int EL_METHOD = 14;
    public static final int EL_METHOD_PARAM = 15;
    public static final int EL_OTHER_PARAM = 16;
    public static final int EL_PORT = 17;

    /* Misc */
    public static final int EL_DISPLAY_NAME = 18;
    public static final int EL_REASON_PHRASE = 19;
    public static final int EL_REQUEST_LINE = 20;
    public static final int EL_RECORD_ROUTE_HEADER = 21;
    public static final int EL_ROUTE_HEADER = 22;
    public static final int EL_SENT_PROTOCOL = 23;
    public static final int EL_SIP_REQUEST = 24;
    public static final int EL_SIP_RESPONSE = 25;
    public static final int EL_SIP_VERSION = 26;
    public static final int EL_STATUS_CODE = 27;
    public static final int EL_STATUS_LINE = 28;

    /* To header related error locations */
    public static final int EL_TO_HEADER = 29;

    /* Misc */
    public static final int EL_CONTENT_LENGTH_HEADER = 30;
    public static final int EL_CONTENT_TYPE_HEADER = 31;
    public static final int EL_TRANSPORT_PARAM = 32;
    public static final int EL_TTL_PARAM = 33;
    public static final int EL_USER = 34;
    public static final int EL_USER_PARAM = 35;

    /* Via header related error locations */
    public static final int EL_VIA_HEADER = 36;

    /* Misc */
    public static final int EL_SERVER_HEADER = 37;
    public static final int EL_DATE_HEADER = 38;
    public static final int EL_WWW_AUTHENTICATE_HEADER = 39;
    public static final int EL_PROXY_AUTHENTICATE_HEADER = 40;
    public static final int EL_AUTHORIZATION_HEADER = 41;
    public static final int EL_PROXY_AUTHORIZATION_HEADER = 42;
    public static final int EL_EXTENSION_HEADER = 43;
    public static final int EL_HEADER = 44;
    public static final int EL_PARAMS = 45;
    public static final int EL_EVENT_HEADER = 46;
    public static final int EL_SUBSCRIPTION_STATE_HEADER = 47;
    public static final int EL_EXPIRES_HEADER = 48;
    public static final int EL_SIPIFMATCH_HEADER = 49;
    public static final int EL_SIPETAG_HEADER = 50;
    public static final int EL_ALLOW_EVENTS_HEADER = 51;

    public static final int EL_SESSION_EXPIRES_HEADER = 52;
    public static final int EL_REQUIRE_HEADER = 53;
    public static final int EL_SUPPORTED_HEADER = 54;
    public static final int EL_REQUEST_DISPOSITION_HEADER = 55;
    public static final int EL_ACCEPT_CONTACT_HEADER = 56;
    public static final int EL_REJECT_CONTACT_HEADER = 57;
    public static final int EL_RSEQ_HEADER = 58;
    public static final int EL_RACK_HEADER = 59;
    public static final int EL_RETRY_AFTER_HEADER = 60;
    public static final int EL_REFER_TO_HEADER = 61;
    public static final int EL_MIN_SE_HEADER = 62;


  /**
   * Parses a whole address and requires end of input (kind EOF) afterwards. Kinds SIP and SIPS start a
   * bare URI. Anything else is parsed as a name-addr that may carry a display name.
   */
  final public Address SipAddress() throws ParseException
  {
    // The address object is created first, so the URI and name-addr rules can fill its URI object
    // in place.
    final Address address = new Address();
    // mark saves the location-stack depth and unmark trims back to it on success. If a nested rule
    // throws, the pushed locations stay in place for the error message.
    mark();
    enter(EL_SIP_ADDRESS);
    // The jj_kind test reuses a kind already peeked in this rule. When it is -1, peekKind lexes
    // the next token and caches its kind, so repeated tests lex at most once.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case SIP:
    case SIPS:
      _sipURI(address.getURI());
      break;
    default:
      _name_addr(address);
      break;
    }
    // Requiring EOF rejects any trailing text, such as a second address after the first.
    consumeToken(EOF);
    unmark();
    return address;
  }

  /**
   * Parses a whole URI, parameters included, into the given object and requires end of input
   * afterwards.
   */
  final public void SipURI(URI uri) throws ParseException
  {
    _sipURIWithoutParams(uri);
    _uriParameters(uri);
    consumeToken(EOF);
  }

  /**
   * The parameters are still parsed, so a malformed one still throws, but they go into a
   * throw-away URI. The caller's URI receives only the scheme, user info and host/port.
   */
  final public void SipURIIgnoringParams(URI uri) throws ParseException
  {
    _sipURIWithoutParams(uri);
    _uriParameters(new URI());
    consumeToken(EOF);
  }

  /**
   * A name-addr is an optional display name, then the URI between tokens of kind LAQUOT and RAQUOT. The
   * separators flag is set on the address before any part is parsed.
   */
  final public void _name_addr(Address address) throws ParseException
  {
    // Set before anything is parsed, so the flag is already on the address even when a later step
    // throws.
    address.setSeparators(true);
    mark();
    // When the next token is already kind LAQUOT, there is no display name and it stays unset.
    if (getToken(1).kind != LAQUOT)
    {
      String displayName = _displayName();
      address.setDisplayName(displayName);
    }
    // The URI inside the brackets is parsed with its parameters. A ';' before RAQUOT therefore
    // belongs to the URI, while a ';' after it is left for the calling header rule.
    consumeToken(LAQUOT);
    _sipURI(address.getURI());
    consumeToken(RAQUOT);
    unmark();
  }

  final public String _displayName() throws ParseException
  {
    mark();
    enter(EL_DISPLAY_NAME);
    // The whole display name is one token in state LS_DISPLAY_NAME, so it may contain spaces. The
    // rules of that lexical state decide exactly what it may hold.
    expectOneOf(new int[][] { {LS_DISPLAY_NAME, DN_DISPLAY_NAME}});
    unmark();
    // The display name is trimmed of surrounding whitespace, which the LS_DISPLAY_NAME token may include.
    return token.image.trim();
  }

  final public void _sipURIWithoutParams(URI uri) throws ParseException
  {
    mark();
    // _scheme returns the keyword text lower-cased.
    uri.setScheme(_scheme());
    // Either separator kind, HCOLON or COLON, is accepted after the scheme.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case HCOLON:
      consumeToken(HCOLON);
      break;
    case COLON:
      consumeToken(COLON);
      break;
    default:
      // consumeToken(-1) throws generateParseException unless the next token has kind -1. The
      // error therefore carries the current location stack.
      consumeToken(-1);
      throw new ParseException();
    }
    // A URI may end straight after the scheme separator (end of input or kind SEMI). In that case
    // no host or user is set.
    if (getToken(1).kind == EOF || getToken(1).kind == SEMI)
    {
    }
    else
    {
      // Kind STAR makes the host the literal "*".
      if ((jj_kind == -1 ? peekKind() : jj_kind) == STAR)
      {
        consumeToken(STAR);
        uri.getHostPort().setHost("*");
      }
      else
      {
        // _userInfo either consumes 'user[:password]@' or gives all of that text back. Either way,
        // the code below starts at the host or port part.
        _userInfo(uri.getUserInfo());
        // t is the position before any host or port token, so the backup below can rewind to it.
        final Token t = token;
        // A number right after the scheme is ambiguous. It is taken as a port unless the token
        // after it is kind DOT, in which case it is the first part of a host.
        if (getToken(1).kind == NUMBER)
        {
          int port = _port();
          if (getToken(1).kind == DOT)
          {
            // the digits start a host: push them and the next token back
            token_source.backup(token.image.length() + getToken(1).image.length());
            token = t;
            // Dropping the lookahead chain makes the next read lex from the rewound stream, in
            // whatever state _host selects.
            token.next = null;
            _hostPort(uri.getHostPort());
          }
          else
          {
            // _port has already checked the range 0 to 65535.
            uri.getHostPort().setPort(port);
          }

        }
        else
        {
          _hostPort(uri.getHostPort());
        }
      }
    }
    unmark();
  }

  final public String _scheme() throws ParseException
  {
    mark();
    enter(EL_SCHEME);
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case SIP:
      consumeToken(SIP);
      break;
    case SIPS:
      consumeToken(SIPS);
      break;
    default:
      consumeToken(-1);
      throw new ParseException();
    }
    unmark();
    // Any upper-case letters in the matched keyword are lower-cased, so the URI always holds the
    // scheme in lower case.
    return token.image.toLowerCase();
  }

  final public void _sipURI(URI uri) throws ParseException
  {
    mark();
    enter(EL_SIP_URI);
    _sipURIWithoutParams(uri);
    _uriParameters(uri);
    unmark();
  }

  /**
   * Tries to read "user[sep password]" followed by kind AT. When there is no kind AT, everything
   * read here is given back to the stream so that the host parser can re-read it.
   */
  final public void _userInfo(UserInfo user) throws ParseException
  {
    String username;
    String password = null;
    int count = 0;
    // t is the last token consumed before the user part, and the rewind in the else branch returns
    // to it.
    final Token t = token;
    // The user part is lexed in state LS_USER. A host name can therefore also match here, and it
    // turns out not to be a user only when no AT follows.
    username = _user();
    count = username.length();
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case HCOLON:
    case COLON:
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case HCOLON:
        consumeToken(HCOLON);
        break;
      case COLON:
        consumeToken(COLON);
        break;
      default:
        consumeToken(-1);
        throw new ParseException();
      }
      // count adds up every character consumed since t, so the rewind can give all of them back.
      // Example: 'alice:pw' followed by something other than AT gives 5 + 1 + 2 = 8 characters,
      // plus the length of the pending lookahead token.
      count += token.image.length();
      password = _password();
      count += password.length();
      break;
    default:
      break;
    }
    // User and password are stored only when AT follows. Without AT, the UserInfo object is left
    // untouched.
    if (getToken(1).kind == AT)
    {
      consumeToken(AT);
      user.setUser(username);
      user.setPassword(password);
    }
    else
    {
      // no user info: push the consumed text back
      token_source.backup(count + getToken(1).image.length());
      token = t;
      // The chain is cut so the host parser lexes the rewound text afresh, in its own state,
      // instead of reusing tokens lexed in state LS_USER.
      token.next = null;
    }
  }

  final public String _user() throws ParseException
  {
    mark();
    enter(EL_USER);
    // The whole user part is one token of kind U_USERNAME, returned as lexed.
    expectOneOf(new int[][] { {LS_USER, U_USERNAME}});
    unmark();
    return token.image;
  }

  final public String _password() throws ParseException
  {
    mark();
    enter(EL_PASSWORD);
    // The password is one token of kind P_PASSWORD. Its length also feeds the character count in
    // _userInfo.
    expectOneOf(new int[][] { {LS_PASSWORD, P_PASSWORD}});
    unmark();
    return token.image;
  }

  /**
   * Parses a host and an optional port. The port is only set when a separator of kind HCOLON or COLON
   * follows the host.
   */
  final public void _hostPort(HostPort hostPort) throws ParseException
  {
    final String host = _host();
    hostPort.setHost(host);
    // Only a separator of kind HCOLON or COLON starts a port. Any other token, such as SEMI or SP,
    // ends the host/port part and is left for the caller.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case HCOLON:
    case COLON:
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case HCOLON:
        consumeToken(HCOLON);
        break;
      case COLON:
        consumeToken(COLON);
        break;
      default:
        consumeToken(-1);
        throw new ParseException();
      }
      int port = _port();
      hostPort.setPort(port);
      break;
    default:
      break;
    }
  }

  /**
   * Accepts either of two host token kinds in lexical state LS_HOST. _ipv4address accepts only the
   * first of these.
   */
  final public String _host() throws ParseException
  {
    mark();
    enter(EL_HOST);
    // H_IPV4ADDRESS is listed first, but both kinds are tried in the same state. Which one matches
    // depends on what the LS_HOST lexer produces for the text.
    expectOneOf(new int[][] { {LS_HOST, H_IPV4ADDRESS, H_HOSTNAME}});
    unmark();
    return token.image;
  }

  final public String _ipv4address() throws ParseException
  {
    mark();
    enter(EL_IPV4_ADDRESS);
    // Used by the Via received parameter, where a host name is not accepted.
    expectOneOf(new int[][] { {LS_HOST, H_IPV4ADDRESS}});
    unmark();
    return token.image;
  }

  final public int _port() throws ParseException
  {
    mark();
    enter(EL_PORT);
    // No digit-count limit is set. _natural rejects values that overflow an int, and the test
    // below rejects anything above 65535.
    int number = _natural(-1, -1);
    unmark();
    // Example: 5060 passes. 65536 throws, and EL_PORT stays on the location stack because unmark
    // is skipped.
    if (number >= 0 && number <= 65535)
    {
      return number;
    }
    else
    {
      throw generateParseException();
    }
  }

  /**
   * Consumes zero or more ";param" groups while the next token is kind SEMI. An empty parameter
   * list is fine.
   */
  final public void _uriParameters(URI uri) throws ParseException
  {
    mark();
    // The loop ends on the first token that is not SEMI and leaves that token for the caller, for
    // example SP in a request line or RAQUOT in a name-addr.
    label_1:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case SEMI:
        break;
      default:
        break label_1;
      }
      consumeToken(SEMI);
      _uriParameter(uri);
    }
    unmark();
  }

  final public void _uriParameter(URI uri) throws ParseException
  {
    // Known parameter names dispatch on their keyword kind. Any other kind goes to _other_param,
    // which lexes the name again in state LS_PARAM_STRING.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case LR:
      _lr_param(uri);
      break;
    case MADDR:
      _maddr_param(uri);
      break;
    case METHOD:
      _method_param(uri);
      break;
    case TRANSPORT:
      _transport_param(uri);
      break;
    case TTL:
      _ttl_param(uri);
      break;
    case USER:
      _user_param(uri);
      break;
    default:
      _other_param(uri);
      break;
    }
  }

  /**
   * The value is either one of four keyword kinds or a free token in state LS_TOKEN. In both cases the
   * stored value is the token text as written.
   */
  final public void _transport_param(URI uri) throws ParseException
  {
    mark();
    enter(EL_TRANSPORT_PARAM);
    consumeToken(TRANSPORT);
    // The stored key is the name token's text, so it keeps the spelling used in the input.
    String param = token.image;
    consumeToken(EQUAL);
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case TCP:
      consumeToken(TCP);
      break;
    case UDP:
      consumeToken(UDP);
      break;
    case TLS:
      consumeToken(TLS);
      break;
    case SCTP:
      consumeToken(SCTP);
      break;
    default:
      expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
      break;
    }
    uri.setParameter(param, token.image);
    unmark();
  }

  final public void _user_param(URI uri) throws ParseException
  {
    mark();
    enter(EL_USER_PARAM);
    consumeToken(USER);
    String param = token.image;
    consumeToken(EQUAL);
    // IP and PHONE are keyword kinds. Any other value is lexed again as a plain token, and its
    // text is stored all the same.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case IP:
      consumeToken(IP);
      break;
    case PHONE:
      consumeToken(PHONE);
      break;
    default:
      expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
      break;
    }
    uri.setParameter(param, token.image);
    unmark();
  }

  final public void _method_param(URI uri) throws ParseException
  {
    mark();
    enter(EL_METHOD_PARAM);
    consumeToken(METHOD);
    String param = token.image;
    consumeToken(EQUAL);
    // Method takes the keyword path only when SP or EOF follows. In 'method=INVITE;lr' a SEMI
    // follows, so INVITE is read again as a plain token, and the same text is stored.
    String value = Method();
    uri.setParameter(param, value);
    unmark();
  }

  final public void _ttl_param(URI uri) throws ParseException
  {
    mark();
    enter(EL_TTL_PARAM);
    consumeToken(TTL);
    String param = token.image;
    consumeToken(EQUAL);
    // One to three digits: '255' passes, while '0255' has four digits and throws. The stored text
    // is the parsed int, so '007' becomes '7'.
    int ttl = _natural(1, 3);
    uri.setParameter(param, new Integer(ttl).toString());
    unmark();
  }

  final public void _maddr_param(URI uri) throws ParseException
  {
    mark();
    enter(EL_MADDR_PARAM);
    consumeToken(MADDR);
    String param = token.image;
    consumeToken(EQUAL);
    // The value is lexed in state LS_HOST as either an IPv4 address or a host name.
    String value = _host();
    uri.setParameter(param, value);
    unmark();
  }

  final public void _lr_param(URI uri) throws ParseException
  {
    mark();
    enter(EL_LR_PARAM);
    consumeToken(LR);
    String param = token.image;
    // lr is stored as a flag with a null value before any value is looked at.
    uri.setParameter(param, null);
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case EQUAL:
      // a value after lr is accepted but not stored
      consumeToken(EQUAL);
      expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
      break;
    default:
      break;
    }
    unmark();
  }

  /**
   * The name and the value both use state LS_PARAM_STRING. A parameter without a value is stored with null.
   */
  final public void _other_param(URI uri) throws ParseException
  {
    String param = null;
    String value = null;
    mark();
    enter(EL_OTHER_PARAM);
    // The name is one token of kind PS_PARAM_STRING, and the value uses the same kind.
    expectOneOf(new int[][] { {LS_PARAM_STRING, PS_PARAM_STRING}});
    param = token.image;
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case EQUAL:
      consumeToken(EQUAL);
      expectOneOf(new int[][] { {LS_PARAM_STRING, PS_PARAM_STRING}});
      value = token.image;
      break;
    default:
      break;
    }
    // Example: ';foo' stores foo with null, and ';foo=bar' stores foo with bar.
    uri.setParameter(param, value);
    unmark();
  }

  /**
   * Returns null when the input is empty (end of input right away). A leading kind C_SIP token means
   * a status line. Anything else is parsed as a request.
   */
  final public SipMessage SipMessage() throws ParseException
  {
  SipMessage sm;
    // The C_SIP token starts the version of a status line, while a request starts with a method.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case C_SIP:
      sm = SipResponse();
      break;
    default:
      if ((jj_kind == -1 ? peekKind() : jj_kind) == EOF)
      {
        // EOF is consumed before null is returned, so the parser stays at the end of input.
        consumeToken(EOF);
        return null;
      }
      else
      {
        sm = SipRequest();
      }
    }
    return sm;
  }

  /**
   * At least one header is required, because the loop runs before it checks for the blank line
   * (kind CRLF). Headers are added in arrival order. The body is read only after the blank line has
   * been consumed.
   */
  final public SipRequest SipRequest() throws ParseException
  {
    final SipRequest sr = new SipRequest();
    mark();
    enter(EL_SIP_REQUEST);
    // The request line consumes its own CRLF, so the loop starts on the first header line.
    _requestLine(sr);
    do
    {
      // true makes every header require the colon, a value and its own CRLF.
      Header h = SipHeader(true);
      sr.addHeader(h, false);
    }
    while (getToken(1).kind != CRLF);
    consumeToken(CRLF);
    // Runs only after the blank line is consumed, so the body starts at the first octet after it.
    // It also relies on the Content-Length header already added in the loop above.
    byte[] body = readBody(sr);
    sr.setBody(body);
    unmark();
    return sr;
  }

  final public SipResponse SipResponse() throws ParseException
  {
    final SipResponse sr = new SipResponse();
    mark();
    enter(EL_SIP_RESPONSE);
    // Same header and body steps as SipRequest, after a status line instead of a request line.
    _statusLine(sr);

    do
    {
      Header h = SipHeader(true);
      sr.addHeader(h, false);
    }
    while (getToken(1).kind != CRLF);
    consumeToken(CRLF);
    byte[] body = readBody(sr);
    sr.setBody(body);
    unmark();
    return sr;
  }

  /**
   * The request line is method, kind SP, URI with parameters, kind SP, version, then end of line.
   */
  final public void _requestLine(SipRequest sr) throws ParseException
  {
    mark();
    enter(EL_REQUEST_LINE);
    String mt = Method();
    sr.setMethod(mt);
    consumeToken(SP);
    // URI parameters are read here, so a ';' before the SP belongs to the request URI.
    _sipURI(sr.getRequestURI());
    consumeToken(SP);
    _sipVersion(sr);
    consumeToken(CRLF);
    unmark();
  }

  final public String Method() throws ParseException
  {
    // Only these seven names have keyword kinds. Any other method name is read as a plain token.
    int[] METHODS = { INVITE, ACK, BYE, CANCEL, REGISTER, OPTIONS, MESSAGE };
    mark();
    enter(EL_METHOD);
    // A keyword is taken only when SP or EOF follows. Otherwise, for example in CSeq where CRLF
    // follows, the same characters are read again in state LS_TOKEN, so the returned text is the
    // same either way.
    if (containsKind(getToken(1).kind, METHODS) && (getToken(2).kind == SP || getToken(2).kind == EOF))
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case ACK:
        consumeToken(ACK);
        break;
      case BYE:
        consumeToken(BYE);
        break;
      case CANCEL:
        consumeToken(CANCEL);
        break;
      case INVITE:
        consumeToken(INVITE);
        break;
      case MESSAGE:
        consumeToken(MESSAGE);
        break;
      case OPTIONS:
        consumeToken(OPTIONS);
        break;
      case REGISTER:
        consumeToken(REGISTER);
        break;
      default:
        consumeToken(-1);
        throw new ParseException();
      }
    }
    else
    {
      expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
    }
    unmark();
    // token is the consumed keyword or plain token, and its text is returned as written.
    return token.image;
  }

  /**
   * The version is stored as major + separator + minor, built from the parsed integers, so leading
   * zeros are removed. For example, "02.0" is stored as "2.0". The protocol name comes from the
   * kind C_SIP token.
   */
  final public void _sipVersion(SipMessage sm) throws ParseException
  {
    int number;
    StringBuffer sb = new StringBuffer();
    mark();
    enter(EL_SIP_VERSION);
    consumeToken(C_SIP);
    // The protocol name keeps the C_SIP token's text as written.
    sm.setProtocolName(token.image);
    consumeToken(SLASH);

    // major
    number = _natural(-1, -1);
    sb.append(number);
    consumeToken(DOT);

    // token is the DOT just consumed, so the separator comes from the input text.
    sb.append(token.image);

    number = _natural(-1, -1);
    sb.append(number);
    sm.setProtocolVersion(sb.toString());
    unmark();
  }

  /**
   * Parses one header name and builds the matching header object. When comma is true, the name
   * must be followed by kind HCOLON, then a value and end of line. When comma is false, the name
   * alone must reach end of input, and no value is parsed here.
   */
  final public Header SipHeader(boolean comma) throws ParseException
  {
    int[] TOKENS = {
                     CALLID, I, CONTACT, M, CSEQ, MAXFORWARDS, FROM, F, TO, T, RECORDROUTE, ROUTE, VIA, V, CONTENTLENGTH, L, CONTENTTYPE, C, WWW_AUTHENTICATE, PROXY_AUTHENTICATE, AUTHORIZATION, PROXY_AUTHORIZATION, EVENT,
                     SUBSCRIPTION_STATE, EXPIRES_HEADER, SESSION_EXPIRES_HEADER, SIP_ETAG, SIP_IF_MATCH, ALLOW_EVENTS, REQUIRE, SUPPORTED, REQUEST_DISPOSITION, ACCEPT_CONTACT, REJECT_CONTACT, RSEQ, RACK, RETRY_AFTER, REFER_TO, MIN_SE
                   };
    Header header = null;
    mark();
    enter(EL_HEADER);
    // Example: 'Via: ...' in comma mode passes because HCOLON follows the name. A known name
    // followed by anything else falls to the extension path, where the name is read as a plain
    // token.
    if (containsKind(getToken(1).kind, TOKENS) &&
            ((comma && getToken(2).kind == HCOLON) || (!comma && getToken(2).kind == EOF))) // filter
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      // The long and compact forms map to the same header class. The inner switch consumes
      // whichever form was seen.
      case V:
      case VIA:
        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case V:
          consumeToken(V);
          break;
        case VIA:
          consumeToken(VIA);
          break;
        default:
          consumeToken(-1);
          throw new ParseException();
        }
        header = new ViaHeader();
        break;
      case F:
      case FROM:
        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case F:
          consumeToken(F);
          break;
        case FROM:
          consumeToken(FROM);
          break;
        default:
          consumeToken(-1);
          throw new ParseException();
        }
        header = new FromHeader();
        break;
      case T:
      case TO:
        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case T:
          consumeToken(T);
          break;
        case TO:
          consumeToken(TO);
          break;
        default:
          consumeToken(-1);
          throw new ParseException();
        }
        header = new ToHeader();
        break;
      case M:
      case CONTACT:
        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case M:
          consumeToken(M);
          break;
        case CONTACT:
          consumeToken(CONTACT);
          break;
        default:
          consumeToken(-1);
          throw new ParseException();
        }
        header = new ContactHeader();
        break;
      case I:
      case CALLID:
        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case I:
          consumeToken(I);
          break;
        case CALLID:
          consumeToken(CALLID);
          break;
        default:
          consumeToken(-1);
          throw new ParseException();
        }
        header = new CallIDHeader();
        break;
      case RECORDROUTE:
        consumeToken(RECORDROUTE);
        header = new RecordRouteHeader();
        break;
      case CSEQ:
        consumeToken(CSEQ);
        header = new CSeqHeader();
        break;
      case L:
      case CONTENTLENGTH:
        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case L:
          consumeToken(L);
          break;
        case CONTENTLENGTH:
          consumeToken(CONTENTLENGTH);
          break;
        default:
          consumeToken(-1);
          throw new ParseException();
        }
        header = new ContentLengthHeader();
        break;
      case C:
      case CONTENTTYPE:
        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case C:
          consumeToken(C);
          break;
        case CONTENTTYPE:
          consumeToken(CONTENTTYPE);
          break;
        default:
          consumeToken(-1);
          throw new ParseException();
        }
        header = new ContentTypeHeader();
        break;
      case MAXFORWARDS:
        consumeToken(MAXFORWARDS);
        header = new MaxForwardsHeader();
        break;
      case ROUTE:
        consumeToken(ROUTE);
        header = new RouteHeader();
        break;
      case AUTHORIZATION:
        consumeToken(AUTHORIZATION);
        header = new AuthorizationHeader();
        break;
      case WWW_AUTHENTICATE:
        consumeToken(WWW_AUTHENTICATE);
        header = new WWWAuthenticateHeader();
        break;
      case PROXY_AUTHENTICATE:
        consumeToken(PROXY_AUTHENTICATE);
        header = new ProxyAuthenticateHeader();
        break;
      case PROXY_AUTHORIZATION:
        consumeToken(PROXY_AUTHORIZATION);
        header = new ProxyAuthorizationHeader();
        break;
      case EVENT:
        consumeToken(EVENT);
        header = new EventHeader();
        break;
      case SUBSCRIPTION_STATE:
        consumeToken(SUBSCRIPTION_STATE);
        header = new SubscriptionStateHeader();
        break;
      case SIP_ETAG:
        consumeToken(SIP_ETAG);
        header = new SipETagHeader();
        break;
      case SIP_IF_MATCH:
        consumeToken(SIP_IF_MATCH);
        header = new SipIfMatchHeader();
        break;
      case ALLOW_EVENTS:
        consumeToken(ALLOW_EVENTS);
        header = new AllowEventsHeader();
        break;
      case EXPIRES_HEADER:
        consumeToken(EXPIRES_HEADER);
        header = new ExpiresHeader();
        break;
      case SESSION_EXPIRES_HEADER:
        consumeToken(SESSION_EXPIRES_HEADER);
        header = new SessionExpiresHeader();
        break;
      case REQUIRE:
        consumeToken(REQUIRE);
        header = new RequireHeader();
        break;
      case SUPPORTED:
        consumeToken(SUPPORTED);
        header = new SupportedHeader();
        break;
      case REQUEST_DISPOSITION:
      case D:
        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case REQUEST_DISPOSITION:
          consumeToken(REQUEST_DISPOSITION);
          break;
        case D:
          consumeToken(D);
          break;
        default:
          consumeToken(-1);
          throw new ParseException();
        }
        header = new Request_DispositionHeader();
        break;
      case ACCEPT_CONTACT:
      case A:
        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case ACCEPT_CONTACT:
          consumeToken(ACCEPT_CONTACT);
          break;
        case A:
          consumeToken(A);
          break;
        default:
          consumeToken(-1);
          throw new ParseException();
        }
        // Accept-Contact and Reject-Contact become ExtensionHeader objects with a fixed name.
        // SipHeaderValue therefore parses their values with _Extension as raw text.
        header = new ExtensionHeader();
        ((ExtensionHeader) header).setName("Accept-Contact");
        break;
      case REJECT_CONTACT:
      case J:
        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case REJECT_CONTACT:
          consumeToken(REJECT_CONTACT);
          break;
        case J:
          consumeToken(J);
          break;
        default:
          consumeToken(-1);
          throw new ParseException();
        }
        header = new ExtensionHeader();
        ((ExtensionHeader) header).setName("Reject-Contact");
        break;
      case RSEQ:
        consumeToken(RSEQ);
        header = new RSeqHeader();
        break;
      case RACK:
        consumeToken(RACK);
        header = new RAckHeader();
        break;
      case RETRY_AFTER:
        consumeToken(RETRY_AFTER);
        header = new RetryAfterHeader();
        break;
      case REFER_TO:
        consumeToken(REFER_TO);
        header = new ReferToHeader();
        break;
      case MIN_SE:
        consumeToken(MIN_SE);
        header = new MinSEHeader();
        break;
      default:
        consumeToken(-1);
        throw new ParseException();
      }
    }
    else
    {
      // Unknown names become an ExtensionHeader named by the token text as written.
      expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
      header = new ExtensionHeader();
      ((ExtensionHeader) header).setName(token.image);
    }
    // In comma mode the whole line is parsed here: colon, value and the line's own CRLF.
    if (comma)
    {
      consumeToken(HCOLON);
      SipHeaderValue(header, true);
      consumeToken(CRLF);
    }
    else
    {
      // Name-only mode: nothing may follow the name.
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case EOF:
        consumeToken(EOF);
        break;
      default:
        consumeToken(-1);
        throw new ParseException();
      }
    }
    unmark();
    return header;
  }

  final public void SipHeaderValue(Header header, boolean comma) throws ParseException
  {
    // Dispatches on the header's runtime class, and the first matching instanceof wins. A class
    // that extends another listed class is handled by whichever check comes first. comma is passed
    // on only to the rules that read trailing ';' parameters.
    if (header instanceof CallIDHeader)
    {
      _CallID((CallIDHeader) header);
      return;
    }
    if (header instanceof ContactHeader)
    {
      _Contact((ContactHeader) header, comma);
      return;
    }
    if (header instanceof CSeqHeader)
    {
      _CSeq((CSeqHeader) header);
      return;
    }
    if (header instanceof MaxForwardsHeader)
    {
      _MaxForwards((MaxForwardsHeader) header);
      return;
    }
    if (header instanceof FromHeader)
    {
      _From((FromHeader) header, comma);
      return;
    }
    if (header instanceof ReferToHeader)
    {
      _ReferTo((ReferToHeader) header, comma);
      return;
    }
    if (header instanceof ToHeader)
    {
      _To((ToHeader) header, comma);
      return;
    }
    if (header instanceof RecordRouteHeader)
    {
      _RecordRoute((RecordRouteHeader) header);
      return;
    }
    if (header instanceof RouteHeader)
    {
      _Route((RouteHeader) header);
      return;
    }
    if (header instanceof ViaHeader)
    {
      _Via((ViaHeader) header);
      return;
    }
    if (header instanceof ContentLengthHeader)
    {
      _ContentLength((ContentLengthHeader) header);
      return;
    }
    if (header instanceof ContentTypeHeader)
    {
      _ContentType((ContentTypeHeader) header, comma);
      return;
    }
    if (header instanceof WWWAuthenticateHeader)
    {
      _Authenticate((WWWAuthenticateHeader) header);
      return;
    }
    if (header instanceof AuthorizationHeader)
    {
      _Authorization((AuthorizationHeader) header);
      return;
    }
    if (header instanceof ExtensionHeader)
    {
      _Extension((ExtensionHeader) header);
      return;
    }
    if (header instanceof MinSEHeader)
    {
      _MinSE((MinSEHeader) header);
      return;
    }
    if (header instanceof SessionExpiresHeader)

    {
      _SessionExpires((SessionExpiresHeader) header);
      return;
    }

    if (header instanceof ExpiresHeader)
    {
      _Expires((ExpiresHeader) header);
      return;
    }
    if (header instanceof EventHeader)
    {
      _Event((EventHeader) header);
      return;
    }
    if (header instanceof SubscriptionStateHeader)
    {
      _SubscriptionState((SubscriptionStateHeader) header);
      return;
    }
    if (header instanceof SipIfMatchHeader)
    {
      _SipIfMatch((SipIfMatchHeader) header);
      return;
    }
    if (header instanceof SipETagHeader)
    {
      _SipETag((SipETagHeader) header);
      return;
    }
    if (header instanceof AllowEventsHeader)
    {
      _AllowEvents((AllowEventsHeader) header);
      return;
    }
    if (header instanceof RequireHeader)
    {
      _Require((RequireHeader) header);
      return;
    }
    if (header instanceof SupportedHeader)
    {
      _Supported((SupportedHeader) header);
      return;
    }
    if (header instanceof Request_DispositionHeader)
    {
      _Request_Disposition((Request_DispositionHeader) header);
      return;
    }
    if (header instanceof Accept_ContactHeader)
    {
      _Accept_Contact((Accept_ContactHeader) header);
      return;
    }
    if (header instanceof Reject_ContactHeader)
    {
      _Reject_Contact((Reject_ContactHeader) header);
      return;
    }
    if (header instanceof RSeqHeader)
    {
      _RSeq((RSeqHeader) header);
      return;
    }
    if (header instanceof RAckHeader)
    {
      _RAck((RAckHeader) header);
      return;
    }
    if (header instanceof RetryAfterHeader)
    {
      _RetryAfter((RetryAfterHeader) header);
      return;
    }
    else
    {
      // Any header class not matched above ends here with a located ParseException.
      consumeToken(-1);
      throw new ParseException();
    }
  }

  /**
   * A Call-ID is one word, or word + kind AT + word. It is stored as one string with the separator
   * included, for example "abc" + the separator + "host".
   */
  final public void _CallID(CallIDHeader callId) throws ParseException
  {
    StringBuffer value = new StringBuffer();
    mark();
    enter(EL_CALLID_HEADER);
    // Each part of the Call-ID is one token in state LS_WORD.
    expectOneOf(new int[][] { {LS_WORD, W_WORD}});
    value.append(token.image);
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case AT:
      consumeToken(AT);
      // token is the AT just consumed, so the separator text placed between the two words comes
      // from the input.
      value.append(token.image);
      expectOneOf(new int[][] { {LS_WORD, W_WORD}});
      value.append(token.image);
      break;
    default:
      break;
    }
    callId.setCallId(value.toString());

    unmark();
  }

  /**
   * A Contact value is either the wildcard (kind STAR) or one or more contacts separated by kind
   * COMMA.
   */
  final public void _Contact(ContactHeader contact, boolean comma) throws ParseException
  {
    Contact c;
    mark();
    enter(EL_CONTACT_HEADER);
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case STAR:
      consumeToken(STAR);
      // A wildcard header gets no Contact entries.
      contact.setWildcard(true);
      break;
    default:
      label_2:
      while (true)
      {
        // Each entry is added in input order. The loop continues only while a COMMA follows an
        // entry.
        c = _contact_param(comma);
        contact.addContact(c, false);
        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case COMMA:
          break;
        default:
          break label_2;
        }
        consumeToken(COMMA);
      }
    }
    unmark();
  }

  final public Contact _contact_param(boolean comma) throws ParseException
  {
    Contact c;
    mark();
    c = new Contact();
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case SIP:
    case SIPS:
      // A bare URI is read without its parameters, so in 'sip:a@h;expires=60' the expires belongs
      // to the contact, not the URI. A URI in angle brackets keeps its own parameters.
      _sipURIWithoutParams(c.getAddress().getURI());
      break;
    default:
      _name_addr(c.getAddress());
      break;
    }
    // Without comma, the ';' parameters are left unread for the caller.
    if (!comma)
    {
      return c;
    }
    enter(EL_PARAMS);
    label_3:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case SEMI:
        break;
      default:
        break label_3;
      }
      consumeToken(SEMI);
      _contact_params(c);
    }
    unmark();
    return c;
  }

  final public void _contact_params(Contact c) throws ParseException
  {
    String param, value;
    // Four names are parsed with typed values, and every other name goes to _generic_param.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case Q:
    case EXPIRES:
    case SIP_INSTANCE:
    case REG_ID:
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case EXPIRES:
        consumeToken(EXPIRES);
        param = token.image;
        consumeToken(EQUAL);
        // expires may exceed int range, so it is parsed as a long and stored as decimal text:
        // '0600' is stored as '600'.
        long expires = _longnatural(-1, -1);
        value = new Long(expires).toString();
        break;
      case REG_ID:
        consumeToken(REG_ID);
        param = token.image;
        consumeToken(EQUAL);
        // reg-id is an int, and a value above Integer.MAX_VALUE throws.
        int id = _natural(-1, -1);
        value = new Integer(id).toString();
        break;
      case Q:
        consumeToken(Q);
        param = token.image;
        consumeToken(EQUAL);
        // The q-value is one token read in state LS_Q_VALUE and kept as written, for example
        // '0.5'.
        expectOneOf(new int[][] { {LS_Q_VALUE, QV_Q_VALUE}});
        value = token.image;
        break;
      case SIP_INSTANCE:
        consumeToken(SIP_INSTANCE);
        param = token.image;
        consumeToken(EQUAL);
        // This value is lexed in state LS_CPARAM. The state is restored to DEFAULT afterwards, and the value is
        // stored as an empty string, not as the token text.
        switchLexicalState(LS_CPARAM);
        consumeToken(SIP_INSTANCE_PRM);
        switchLexicalState(DEFAULT);
        value = "";
        break;
      default:
        consumeToken(-1);
        throw new ParseException();
      }
      c.setParameter(param, value);
      break;
    default:
      _generic_param(c);
    }
  }

  /**
   * CSeq is a number, then a space token of kind SP or LWS, then a method. A number that does not fit
   * in an int throws a ParseException.
   */
  final public void _CSeq(CSeqHeader cSeq) throws ParseException
  {
    int number;
    String method;
    mark();
    enter(EL_CSEQ_HEADER);
    // The sequence number is an int with no digit-count limit.
    number = _natural(-1, -1);
    cSeq.setNumber(number);
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case SP:
      consumeToken(SP);
      break;
    case LWS:
      consumeToken(LWS);
      break;
    default:
      consumeToken(-1);
      throw new ParseException();
    }
    // Method returns the name as written, whether or not it is a known keyword.
    method = Method();
    cSeq.setMethod(method);
    unmark();
  }

  final public void _RSeq(RSeqHeader rseq) throws ParseException
  {
    mark();
    enter(EL_RSEQ_HEADER);
    int number;
    // Any number of digits is accepted, but a value that overflows an int throws.
    number = _natural(-1, -1);
    rseq.setNumber(number);
    unmark();
  }

  /**
   * RAck is made of three fields: an RSeq number, a CSeq number and a method, each pair separated
   * by kind SP or LWS.
   */
  final public void _RAck(RAckHeader rack) throws ParseException
  {
    mark();
    enter(EL_RACK_HEADER);

    int number;
    String method;
    // Example: '776656 1 INVITE' gives RSeq 776656, CSeq 1 and method INVITE.
    number = _natural(-1, -1);
    rack.setRSeqNumber(number);
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case SP:
      consumeToken(SP);
      break;
    case LWS:
      consumeToken(LWS);
      break;
    default:
      consumeToken(-1);
      throw new ParseException();
    }
    number = _natural(-1, -1);
    rack.setCSeqNumber(number);

    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case SP:
      consumeToken(SP);
      break;
    case LWS:
      consumeToken(LWS);
      break;
    default:
      consumeToken(-1);
      throw new ParseException();
    }
    method = Method();
    rack.setMethod(method);
    unmark();
  }

  final public void _MaxForwards(MaxForwardsHeader maxForwards) throws ParseException
  {
    int numero;
    mark();
    enter(EL_MAXFORWARDS_HEADER);
    // No bound apart from int range: '70' is stored as 70.
    numero = _natural(-1, -1);
    maxForwards.setNumber(numero);
    unmark();
  }

  final public void _From(FromHeader from, boolean comma) throws ParseException
  {
    mark();
    enter(EL_FROM_HEADER);
    // As in Contact, a bare URI is read without parameters, so its ';' parameters become header
    // parameters such as tag.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case SIP:
    case SIPS:
      _sipURIWithoutParams(from.getAddress().getURI());
      break;
    default:
      _name_addr(from.getAddress());
      break;
    }
    if (!comma)
    {
      return;
    }
    enter(EL_PARAMS);
    label_4:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case SEMI:
        break;
      default:
        break label_4;
      }
      consumeToken(SEMI);
      // Each ';' parameter is stored on the header, not on the URI.
      _from_to_params(from);
    }
    unmark();
  }

  final public void _To(ToHeader to, boolean comma) throws ParseException
  {
    mark();
    enter(EL_TO_HEADER);
    // Same structure as _From, so the tag of a bare-URI To header lands on the header.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case SIP:
    case SIPS:
      _sipURIWithoutParams(to.getAddress().getURI());
      break;
    default:
      _name_addr(to.getAddress());
      break;
    }
    if (!comma)
    {
      return;
    }
    enter(EL_PARAMS);
    label_5:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case SEMI:
        break;
      default:
        break label_5;
      }
      consumeToken(SEMI);
      _from_to_params(to);
    }
    unmark();
  }

  /**
   * Parameters of kind TAG take an LS_TOKEN token value. Every other parameter goes through
   * _generic_param.
   */
  final public void _from_to_params(Header from_to) throws ParseException
  {
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case TAG:
      consumeToken(TAG);
      final String param = token.image;
      consumeToken(EQUAL);
      // The tag value is one LS_TOKEN token, stored as written.
      expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
      final String value = token.image;
      from_to.setParameter(param, value);
      break;
    default:
      _generic_param(from_to);
    }
  }

  /**
   * One or more route entries separated by kind COMMA, each added in order.
   */
  final public void _RecordRoute(RecordRouteHeader routes) throws ParseException
  {
    mark();
    enter(EL_RECORD_ROUTE_HEADER);
    // _route_param accepts only the name-addr form, so a route entry needs angle brackets around
    // its URI.
    final Contact c = _route_param();
    routes.addRoute(c, false);
    label_6:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case COMMA:
        break;
      default:
        break label_6;
      }
      consumeToken(COMMA);
      final Contact contact = _route_param();
      routes.addRoute(contact, false);
    }
    unmark();
  }

  final public void _Route(RouteHeader route) throws ParseException
  {
    mark();
    enter(EL_ROUTE_HEADER);
    // Same list structure as _RecordRoute, with entries added in input order.
    final Contact c = _route_param();
    route.addRoute(c, false);
    label_7:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case COMMA:
        break;
      default:
        break label_7;
      }
      consumeToken(COMMA);
      final Contact contact = _route_param();
      route.addRoute(contact, false);
    }
    unmark();
  }

  final public Contact _route_param() throws ParseException
  {
    final Contact contact = new Contact();
    mark();
    // The bracketed URI keeps its own parameters. A ';' after RAQUOT is a parameter of this route
    // entry.
    _name_addr(contact.getAddress());
    enter(EL_PARAMS);
    label_8:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case SEMI:
        break;
      default:
        break label_8;
      }
      consumeToken(SEMI);
      _generic_param(contact);
    }
    unmark();
    return contact;
  }

  /**
   * One or more hops separated by kind COMMA. Each hop is added to the header only after its
   * parameters have been parsed.
   */
  final public void _Via(ViaHeader via) throws ParseException
  {
    mark();
    enter(EL_VIA_HEADER);
    _via_param(via);
    label_9:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case COMMA:
        break;
      default:
        break label_9;
      }
      consumeToken(COMMA);
      _via_param(via);

    }
    unmark();
  }

  final public void _via_param(ViaHeader via) throws ParseException
  {
    final ViaHop hop = new ViaHop();
    mark();
    _sentProtocol(hop);
    // The second mark covers the sent-by part. The unmark after _hostPort trims back to it, and
    // the last unmark trims back to the first mark.
    mark();
    // Exactly one SP or LWS token must separate the sent protocol from the host. In 'SIP/2.0/UDP
    // host:5060' the host/port part is 'host:5060'.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case SP:
      consumeToken(SP);
      break;
    case LWS:
      consumeToken(LWS);
      break;
    default:
      consumeToken(-1);
      throw new ParseException();
    }
    _hostPort(hop.getSentBy());
    unmark();
    enter(EL_PARAMS);
    label_10:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case SEMI:
        break;
      default:
        break label_10;
      }
      consumeToken(SEMI);
      _via_params(hop);
    }
    // A parse error inside the parameters therefore leaves no partial hop in the header.
    via.addHop(hop, false);
    unmark();
  }

  /**
   * Protocol, version and transport are separated by kind SLASH. The transport accepts the keywords
   * of state DEFAULT first, then falls back to a generic token.
   */
  final public void _sentProtocol(ViaHop hop) throws ParseException
  {
    mark();
    enter(EL_SENT_PROTOCOL);
    // 'SIP' lexes as C_SIP. Any other protocol name is read again as a plain token.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case C_SIP:
      consumeToken(C_SIP);
      break;
    default:
      expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
      break;
    }
    hop.setProtocol(token.image);
    consumeToken(SLASH);
    // The version is one plain token stored as written, so '2.0' stays '2.0'. _sipVersion instead
    // rebuilds the version from numbers.
    expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
    hop.setVersion(token.image);
    consumeToken(SLASH);
    expectOneOf(new int[][] { {DEFAULT, C_TCP, C_UDP, C_TLS, C_SCTP}, {LS_TOKEN, T_TOKEN}});
    hop.setTransport(token.image);
    unmark();
  }

  final public void _via_params(ViaHop hop) throws ParseException
  {
    String param, value;
    // The special handling applies only when one of the four known names is directly followed by
    // kind EQUAL. Otherwise the parameter is read as a generic one.
    if (containsKind(getToken(1).kind, new int[] { TTL, MADDR, RECEIVED, BRANCH })
    && (getToken(2).kind == EQUAL))
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case TTL:
        consumeToken(TTL);
        param = token.image;
        consumeToken(EQUAL);
        // ttl takes one to three digits and is stored as parsed: '064' becomes '64'.
        int ttl = _natural(1, 3);
        value = new Integer(ttl).toString();
        break;
      case MADDR:
        consumeToken(MADDR);
        param = token.image;
        consumeToken(EQUAL);
        value = _host();
        break;
      case RECEIVED:
        consumeToken(RECEIVED);
        param = token.image;
        consumeToken(EQUAL);
        // received accepts only an IPv4 address token, not a host name.
        value = _ipv4address();
        break;
      case BRANCH:
        consumeToken(BRANCH);
        param = token.image;
        consumeToken(EQUAL);

        // The branch value is one plain token kept as written.
        expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
        value = token.image;
        break;
      default:
        consumeToken(-1);
        throw new ParseException();
      }
      hop.setParameter(param, value);
    }
    else
    {
      _generic_param(hop);
    }
  }

  final public void _ContentLength(ContentLengthHeader length) throws ParseException
  {
    mark();
    enter(EL_CONTENT_LENGTH_HEADER);
    int number;
    // readBody later looks this header up by name after the blank line to size the body.
    number = _natural(-1, -1);
    length.setNumber(number);
    unmark();
  }

  /**
   * The media type is discrete type, kind SLASH, then subtype. Each part tries keyword kinds in
   * state DEFAULT before a generic token. Parameters are read only when comma is true.
   */
  final public void _ContentType(ContentTypeHeader ct, boolean comma) throws ParseException
  {
    mark();
    enter(EL_CONTENT_TYPE_HEADER);
    // Example: 'application/sdp' matches APPLICATION in state DEFAULT for the first part. 'sdp'
    // matches neither MESSAGE_C nor MULTIPART, so it is read again as a plain token.
    expectOneOf(new int[][] { {DEFAULT, TEXT, IMAGE, AUDIO, VIDEO, APPLICATION}, {LS_TOKEN, T_TOKEN}});
    ct.setDiscrete(token.image);
    consumeToken(SLASH);
    expectOneOf(new int[][] { {DEFAULT, MESSAGE_C, MULTIPART}, {LS_TOKEN, T_TOKEN}});
    ct.setComposite(token.image);
    if (!comma)
    {
      return;
    }
    enter(EL_PARAMS);
    label_11:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case SEMI:
        break;
      default:
        break label_11;
      }
      consumeToken(SEMI);
      _contenttype_params(ct);
    }
    unmark();
  }

  final public void _contenttype_params(ContentTypeHeader ct) throws ParseException
  {
    String param;
    String value;
    // Example: 'charset=utf-8' stores charset with the value utf-8.
    expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
    param = token.image;
    consumeToken(EQUAL);
    // A parameter value is either a quoted string (kind QUOTED_STRING) or a plain token. Quotes are kept as
    // they are.
    expectOneOf(new int[][] { {DEFAULT, QUOTED_STRING}, {LS_TOKEN, T_TOKEN}});
    value = token.image;
    ct.setParameter(param, value);
  }

  /**
   * The scheme token (kind DIGEST) is followed by a space and then comma-separated challenge
   * parameters. The error location follows the runtime class.
   */
  final public void _Authenticate(WWWAuthenticateHeader authenticate) throws ParseException
  {
    mark();
    if (authenticate instanceof ProxyAuthenticateHeader)
      enter(EL_PROXY_AUTHENTICATE_HEADER);
    else
      enter(EL_WWW_AUTHENTICATE_HEADER);
    // Only the DIGEST scheme kind is accepted, and any other scheme throws.
    consumeToken(DIGEST);
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case SP:
      consumeToken(SP);
      break;
    case LWS:
      consumeToken(LWS);
      break;
    default:
      consumeToken(-1);
      throw new ParseException();
    }
    label_12:
    while (true)
    {
      // At least one parameter is required, and COMMA separates the rest.
      _digest_cln(authenticate);
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case COMMA:
        break;
      default:
        break label_12;
      }
      consumeToken(COMMA);
    }
    unmark();
  }

  final public void _digest_cln(WWWAuthenticateHeader authenticate) throws ParseException
  {
    int[] TOKENS = { REALM, DOMAIN, NONCE, OPAQUE, STALE, ALGORITHM, QOP };
    String param;
    String value;
    // A known name gets typed handling only when its keyword kind is next. Anything else takes the
    // generic branch below.
    if (containsKind(getToken(1).kind, TOKENS))
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case ALGORITHM:
        consumeToken(ALGORITHM);
        consumeToken(EQUAL);
        // MD5 and MD5_SESS are tried in state DEFAULT first, and other algorithm names as plain
        // tokens. The text is stored as written.
        expectOneOf(new int[][] { {DEFAULT, MD5, MD5_SESS}, {LS_TOKEN, T_TOKEN}});
        authenticate.setAlgorithm(token.image);
        break;
      case DOMAIN:
        consumeToken(DOMAIN);
        consumeToken(EQUAL);
        expectOneOf(new int[][] { {DEFAULT, QUOTED_STRING}});
        // substring(1, length - 1) drops the first and last characters, which are the quotes:
        // '"abc"' becomes 'abc'. Each quoted field below is handled the same way.
        value = token.image.substring(1, token.image.length() - 1);
        authenticate.setDomain(value);
        break;
      case NONCE:
        consumeToken(NONCE);
        consumeToken(EQUAL);
        expectOneOf(new int[][] { {DEFAULT, QUOTED_STRING}});
        value = token.image.substring(1, token.image.length() - 1);
        authenticate.setNonce(value);
        break;
      case OPAQUE:
        consumeToken(OPAQUE);
        consumeToken(EQUAL);
        expectOneOf(new int[][] { {DEFAULT, QUOTED_STRING}});
        value = token.image.substring(1, token.image.length() - 1);
        authenticate.setOpaque(value);
        break;
      case QOP:
        consumeToken(QOP);
        consumeToken(EQUAL);
        // The qop list is lexed in state LS_QOP, between two kind Q_QUOT tokens, with kind Q_COMMA between
        // values. The parser goes back to state DEFAULT after the closing token.
        switchLexicalState(LS_QOP);
        consumeToken(Q_QUOT);
        // At least one qop value is required inside the quotes.
        _qop(authenticate);
        label_13:
        while (true)
        {
          switch (jj_kind == -1 ? peekKind() : jj_kind)
          {
          case Q_COMMA:
            break;
          default:
            break label_13;
          }
          consumeToken(Q_COMMA);
          _qop(authenticate);
        }
        consumeToken(Q_QUOT);
        switchLexicalState(DEFAULT);
        break;
      case REALM:
        consumeToken(REALM);
        consumeToken(EQUAL);
        expectOneOf(new int[][] { {DEFAULT, QUOTED_STRING}});
        value = token.image.substring(1, token.image.length() - 1);
        authenticate.setRealm(value);
        break;
      case STALE:
        consumeToken(STALE);
        consumeToken(EQUAL);
        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case TRUE:
          consumeToken(TRUE);
          break;
        case FALSE:
          consumeToken(FALSE);
          break;
        default:
          consumeToken(-1);
          throw new ParseException();
        }
        value = token.image;
        // stale is true only for the text 'true' in any letter case. Any other accepted text gives
        // false.
        authenticate.setStale("true".equalsIgnoreCase(value));
        break;
      default:
        consumeToken(-1);
        throw new ParseException();
      }
    }
    else
    {
      expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
      param = token.image;
      consumeToken(EQUAL);
      // LS_TOKEN is tried before a quoted string. A quoted value keeps its quotes here, because no
      // substring is taken.
      expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}, {DEFAULT, QUOTED_STRING}});
      value = token.image;
      authenticate.setParameter(param, value);
    }
  }

  final public void _qop(WWWAuthenticateHeader authenticate) throws ParseException
  {
    String qop = null;
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case Q_AUTH:
      consumeToken(Q_AUTH);
      break;
    case Q_AUTH_INT:
      consumeToken(Q_AUTH_INT);
      break;
    case Q_TOKEN:
      consumeToken(Q_TOKEN);
      break;
    default:
      consumeToken(-1);
      throw new ParseException();
    }
    // Each accepted value is added in order, so a list of two values adds two entries.
    qop = token.image;
    authenticate.addQopValue(qop);
  }

  final public void _Authorization(AuthorizationHeader authorization) throws ParseException
  {
    mark();
    if (authorization instanceof ProxyAuthorizationHeader)
      enter(EL_PROXY_AUTHORIZATION_HEADER);
    else
      enter(EL_AUTHORIZATION_HEADER);
    // Same DIGEST-then-space prefix as _Authenticate. The error location follows the runtime class
    // here too.
    consumeToken(DIGEST);
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case SP:
      consumeToken(SP);
      break;
    case LWS:
      consumeToken(LWS);
      break;
    default:
      consumeToken(-1);
      throw new ParseException();
    }
    label_14:
    while (true)
    {
      // At least one parameter is required, and COMMA separates the rest.
      _digest_resp(authorization);
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case COMMA:
        break;
      default:
        break label_14;
      }
      consumeToken(COMMA);
    }
    unmark();
  }

  /**
   * Known response parameters are handled the same way as in _digest_cln. The response value is
   * taken between two kind H_QUOT tokens in state LS_HEX, and stored without the delimiters.
   */
  final public void _digest_resp(AuthorizationHeader authorization) throws ParseException
  {
    int[] TOKENS = { USERNAME, REALM, NONCE, URI, QOP, NC, CNONCE, RESPONSE, OPAQUE, ALGORITHM };
    String param;
    String value;
    if (containsKind(getToken(1).kind, TOKENS))
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case ALGORITHM:
        consumeToken(ALGORITHM);
        consumeToken(EQUAL);
        expectOneOf(new int[][] { {DEFAULT, MD5, MD5_SESS}, {LS_TOKEN, T_TOKEN}});
        authorization.setAlgorithm(token.image);
        break;
      case USERNAME:
        consumeToken(USERNAME);
        consumeToken(EQUAL);
        expectOneOf(new int[][] { {DEFAULT, QUOTED_STRING}});
        value = token.image.substring(1, token.image.length() - 1);
        authorization.setUsername(value);
        break;
      case RESPONSE:
        consumeToken(RESPONSE);
        consumeToken(EQUAL);
        switchLexicalState(LS_HEX);
        // The value must be exactly one H_32LHEX token between the H_QUOT tokens. Any other
        // content throws while the lexer is still in state LS_HEX.
        consumeToken(H_QUOT);
        consumeToken(H_32LHEX);
        value = token.image;
        authorization.setResponse(token.image);
        consumeToken(H_QUOT);
        switchLexicalState(DEFAULT);
        break;
      case OPAQUE:
        consumeToken(OPAQUE);
        consumeToken(EQUAL);
        expectOneOf(new int[][] { {DEFAULT, QUOTED_STRING}});
        value = token.image.substring(1, token.image.length() - 1);
        authorization.setOpaque(value);
        break;
      case NC:
        consumeToken(NC);
        consumeToken(EQUAL);
        // nc is lexed in state LS_HEX and stored as text, so leading zeros are kept.
        expectOneOf(new int[][] { {LS_HEX, H_8LHEX}});
        value = token.image;
        authorization.setNc(value);
        break;
      case URI:
        consumeToken(URI);
        consumeToken(EQUAL);
        expectOneOf(new int[][] { {DEFAULT, QUOTED_STRING}});
        value = token.image.substring(1, token.image.length() - 1);
        authorization.setUri(value);
        break;
      case REALM:
        consumeToken(REALM);
        consumeToken(EQUAL);
        expectOneOf(new int[][] { {DEFAULT, QUOTED_STRING}});
        value = token.image.substring(1, token.image.length() - 1);
        authorization.setRealm(value);
        break;
      case QOP:
        consumeToken(QOP);
        consumeToken(EQUAL);
        // Unlike in a challenge, qop here is a single unquoted value lexed in state LS_QOP. It is
        // set rather than added.
        switchLexicalState(LS_QOP);

        switch (jj_kind == -1 ? peekKind() : jj_kind)
        {
        case Q_AUTH:
          consumeToken(Q_AUTH);
          break;
        case Q_AUTH_INT:
          consumeToken(Q_AUTH_INT);
          break;
        case Q_TOKEN:
          consumeToken(Q_TOKEN);
          break;
        default:
          consumeToken(-1);
          throw new ParseException();
        }
        authorization.setQop(token.image);
        switchLexicalState(DEFAULT);
        break;
      case NONCE:
        consumeToken(NONCE);
        consumeToken(EQUAL);
        expectOneOf(new int[][] { {DEFAULT, QUOTED_STRING}});
        value = token.image.substring(1, token.image.length() - 1);
        authorization.setNonce(value);
        break;
      case CNONCE:
        consumeToken(CNONCE);
        consumeToken(EQUAL);
        expectOneOf(new int[][] { {DEFAULT, QUOTED_STRING}});
        value = token.image.substring(1, token.image.length() - 1);
        authorization.setCnonce(value);
        break;
      default:
        consumeToken(-1);
        throw new ParseException();
      }
    }
    else
    {
      expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
      param = token.image;
      consumeToken(EQUAL);
      // Unknown parameters try a plain token first and then a quoted string. Their value text is
      // stored as lexed, quotes included.
      expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}, {DEFAULT, QUOTED_STRING}});
      value = token.image;
      authorization.setParameter(param, value);
    }
  }

  /**
   * The rest of the line is taken as one raw value token in state LS_UTF.
   */
  final public void _Extension(ExtensionHeader extension) throws ParseException
  {
    mark();
    enter(EL_EXTENSION_HEADER);
    // The whole value is one LS_UTF token stored as it comes. No parameters are split out.
    expectOneOf(new int[][] { {LS_UTF, U_UTF8_HEADER_VALUE}});
    extension.setValue(token.image);
    unmark();
  }

  final public void _generic_param(Parameterable header) throws ParseException
  {
    String param = null;
    String value = null;
    // Serves the unnamed parameters of Contact, From, To, Refer-To, route entries, Via hops,
    // Session-Expires, Retry-After and Accept-Contact.
    expectOneOf(new int[][] { {LS_TOKEN, T_TOKEN}});
    param = token.image;
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case EQUAL:
      consumeToken(EQUAL);
      // Value states are tried in order: a quoted string in DEFAULT, then an IPv4 address, then a
      // plain token. Quoted values keep their quotes.
      expectOneOf(new int[][] { {DEFAULT, QUOTED_STRING}, {LS_HOST, H_IPV4ADDRESS}, {LS_TOKEN, T_TOKEN}});
      value = token.image;
      break;
    default:
      break;
    }
    // A parameter without a value is stored with null, so ';lr' stores lr with null.
    header.setParameter(param, value);
  }

  /**
   * The status line is version, kind SP, code, kind SP, reason phrase, end of line.
   */
  final public void _statusLine(SipResponse sr) throws ParseException
  {
    mark();
    enter(EL_STATUS_LINE);
    _sipVersion(sr);
    consumeToken(SP);
    // The code is stored as an int, so leading zeros are lost.
    _statusCode(sr);
    consumeToken(SP);
    _reasonPhrase(sr);
    consumeToken(CRLF);
    unmark();
  }

  final public void _statusCode(SipResponse sr) throws ParseException
  {
    int statuscode;
    mark();
    enter(EL_STATUS_CODE);
    // One to three digits: '200' passes and '2000' throws. Fewer than three digits are not
    // rejected, so '20' also passes.
    statuscode = _natural(1, 3);
    sr.setStatusCode(statuscode);
    unmark();
  }

  final public void ReasonPhrase() throws ParseException
  {
    // null makes _reasonPhrase check the phrase without storing it, and EOF must follow.
    _reasonPhrase(null);
    consumeToken(EOF);
  }

  /**
   * The phrase is read as one token in state LS_REASON_PHRASE, so it can contain spaces. It is only stored when a
   * response is given.
   */
  final public void _reasonPhrase(SipResponse sr) throws ParseException
  {
    mark();
    enter(EL_REASON_PHRASE);
    expectOneOf(new int[][] { {LS_REASON_PHRASE, RP_REASON_PHRASE}});
    // Only stored when a response object was passed in.
    if (sr != null)
      sr.setReasonPhrase(token.image);
    unmark();
  }

  final public void _Expires(ExpiresHeader expires) throws ParseException
  {
    long number;
    mark();
    enter(EL_EXPIRES_HEADER);
    // Parsed as a long, so values past int range, such as 4294967296, are accepted.
    number = _longnatural(-1, -1);
    expires.setExpires(number);
    unmark();
  }

  final public void _MinSE(MinSEHeader expires) throws ParseException
  {
    long number;
    mark();
    enter(EL_MIN_SE_HEADER);
    // Same as _Expires: a long with no digit-count limit, stored through setExpires.
    number = _longnatural(-1, -1);
    expires.setExpires(number);
    unmark();
  }

  final public void _SessionExpires_param(SessionExpiresHeader expires) throws ParseException
  {
    String value;
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case REFRESHER:
      consumeToken(REFRESHER);
      consumeToken(EQUAL);
      // refresher accepts only the UAC or UAS keyword. The key is always the literal 'refresher',
      // while the value keeps the token text.
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case UAC:
        consumeToken(UAC);
        break;
      case UAS:
        consumeToken(UAS);
        break;
      default:
        consumeToken(-1);
        throw new ParseException();
      }
      value = token.image;
      expires.setParameter("refresher", value);
      break;
    default:
      _generic_param(expires);
    }
  }

  final public void _SessionExpires(SessionExpiresHeader expires) throws ParseException
  {
    long number;
    mark();
    enter(EL_SESSION_EXPIRES_HEADER);
    // Example: '1800;refresher=uac' sets 1800 and refresher=uac.
    number = _longnatural(-1, -1);
    expires.setExpires(number);

    label_15:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case SEMI:
        break;
      default:
        break label_15;
      }
      consumeToken(SEMI);
      _SessionExpires_param(expires);

    }
    unmark();
  }

  /**
   * The first value replaces the header's value. Each further value after kind COMMA is appended.
   */
  final public void _Require(RequireHeader require) throws ParseException
  {
    mark();
    enter(EL_REQUIRE_HEADER);
    String value;
    // Option tags are tokens in state LS_WORD.
    expectOneOf(new int[][] { {LS_WORD, W_WORD}});
    value = token.image;
    require.setValue(value);
    label_16:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case COMMA:
        break;
      default:
        break label_16;
      }
      consumeToken(COMMA);
      expectOneOf(new int[][] { {LS_WORD, W_WORD}});
      value = token.image;
      require.addValue(value);
    }
    unmark();
  }

  final public void _Supported(SupportedHeader supported) throws ParseException
  {
    mark();
    enter(EL_SUPPORTED_HEADER);
    String value;
    expectOneOf(new int[][] { {LS_WORD, W_WORD}});
    value = token.image;
    // Same pattern as _Require: the first word replaces the value, and the rest are appended in
    // order.
    supported.setValue(value);
    label_17:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case COMMA:
        break;
      default:
        break label_17;
      }
      consumeToken(COMMA);
      expectOneOf(new int[][] { {LS_WORD, W_WORD}});
      value = token.image;
      supported.addValue(value);
    }
    unmark();
  }

  /**
   * Accepts zero or more directive keywords (kinds PROXY to NO_QUEUE) one after another, with no
   * separator. An empty value is accepted.
   */
  final public void _Request_Disposition(Request_DispositionHeader request_disp) throws ParseException
  {
    mark();
    enter(EL_REQUEST_DISPOSITION_HEADER);
    label_18:
    while (true)
    {
      // The first switch only decides whether to keep looping. The second consumes the keyword and
      // records its text.
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case PROXY:
      case REDIRECT:
      case CANCEL_PRM:
      case NO_CANCEL:
      case FORK:
      case NO_FORK:
      case RECURSE:
      case NO_RECURSE:
      case PARALLEL:
      case SEQUENTIAL:
      case QUEUE:
      case NO_QUEUE:
        break;
      default:
        break label_18;
      }
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case PROXY:
        consumeToken(PROXY);
        request_disp.addValue(token.image);
        break;
      case REDIRECT:
        consumeToken(REDIRECT);
        request_disp.addValue(token.image);
        break;
      case CANCEL_PRM:
        consumeToken(CANCEL_PRM);
        request_disp.addValue(token.image);
        break;
      case NO_CANCEL:
        consumeToken(NO_CANCEL);
        request_disp.addValue(token.image);
        break;
      case FORK:
        consumeToken(FORK);
        request_disp.addValue(token.image);
        break;
      case NO_FORK:
        consumeToken(NO_FORK);
        request_disp.addValue(token.image);
        break;
      case RECURSE:
        consumeToken(RECURSE);
        request_disp.addValue(token.image);
        break;
      case NO_RECURSE:
        consumeToken(NO_RECURSE);
        request_disp.addValue(token.image);
        break;
      case PARALLEL:
        consumeToken(PARALLEL);
        request_disp.addValue(token.image);
        break;
      case SEQUENTIAL:
        consumeToken(SEQUENTIAL);
        request_disp.addValue(token.image);
        break;
      case QUEUE:
        consumeToken(QUEUE);
        request_disp.addValue(token.image);
        break;
      case NO_QUEUE:
        consumeToken(NO_QUEUE);
        request_disp.addValue(token.image);
        break;
      default:
        consumeToken(-1);
        throw new ParseException();
      }
    }
    unmark();
  }

  /**
   * The parameter name is one of the feature keywords. Its value is wrapped in kind DQUOT tokens and
   * is either a list between kind LT and GT in state LS_FTAG or a single token in state LS_FTAG. The
   * stored value is the last token read, not the whole quoted text.
   */
  final public void _feature_param(Parameterable header) throws ParseException
  {
    String param;
    String value = null;
    // The name is either a media keyword, a PLUS followed by a name read in state LS_FTAG, or one
    // of the listed numbered kinds.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case TEXT:
      consumeToken(TEXT);
      break;
    case AUDIO:
      consumeToken(AUDIO);
      break;
    case APPLICATION:
      consumeToken(APPLICATION);
      break;
    case PLUS:
      consumeToken(PLUS);
      // After PLUS, the name token is the one stored, so for '+name' the key is the text without
      // the plus.
      expectOneOf(new int[][] { {LS_FTAG, _NAME, _TOKEN_NO_BANG}});
      break;
    case 217:
      consumeToken(217);
      break;
    case 218:
      consumeToken(218);
      break;
    case 219:
      consumeToken(219);
      break;
    case 220:
      consumeToken(220);
      break;
    case 221:
      consumeToken(221);
      break;
    case 222:
      consumeToken(222);
      break;
    case 223:
      consumeToken(223);
      break;
    case 224:
      consumeToken(224);
      break;
    case 225:
      consumeToken(225);
      break;
    case 226:
      consumeToken(226);
      break;
    case 227:
      consumeToken(227);
      break;
    case 228:
      consumeToken(228);
      break;
    case 229:
      consumeToken(229);
      break;
    case 230:
      consumeToken(230);
      break;
    case 231:
      consumeToken(231);
      break;
    case 232:
      consumeToken(232);
      break;
    case 233:
      consumeToken(233);
      break;
    default:
      consumeToken(-1);
      throw new ParseException();
    }
    param = token.image;
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case EQUAL:
      consumeToken(EQUAL);
      consumeToken(DQUOT);
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case LT:
        consumeToken(LT);
        // Only one token is read between LT and GT, so the stored value is that inner text without
        // the brackets.
        expectOneOf(new int[][] { {LS_FTAG, _QUOTED_PAIR, _QDTEXT_NO_ABKT}});
        consumeToken(GT);
        break;
      default:
        // A list value is lexed as one _VALUE_LIST token, and its full text becomes the value.
        expectOneOf(new int[][] { {LS_FTAG, _VALUE_LIST}});
        break;
      }
      value = token.image;
      consumeToken(DQUOT);
      break;
    default:
      break;
    }
    header.setParameter(param, value);
  }

  final public void _ac_value(Accept_ContactHeader header) throws ParseException
  {
    // Feature kinds and unknown names both take the generic path here. Only REQUIRE and EXPLICIT
    // are stored as flags, with null values under fixed lower-case keys.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case TEXT:
    case AUDIO:
    case APPLICATION:
    case PLUS:
    case 217:
    case 218:
    case 219:
    case 220:
    case 221:
    case 222:
    case 223:
    case 224:
    case 225:
    case 226:
    case 227:
    case 228:
    case 229:
    case 230:
    case 231:
    case 232:
    case 233:
      _generic_param(header);
      break;
    case REQUIRE:
      consumeToken(REQUIRE);
      header.setParameter("require", null);
      break;
    case EXPLICIT:
      consumeToken(EXPLICIT);
      header.setParameter("explicit", null);
      break;
    default:
      _generic_param(header);
    }
  }

  final public void _rc_param(Parameterable header) throws ParseException
  {
    // Feature kinds use the quoted feature-value syntax, and anything else is a generic parameter.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case TEXT:
    case AUDIO:
    case APPLICATION:
    case PLUS:
    case 217:
    case 218:
    case 219:
    case 220:
    case 221:
    case 222:
    case 223:
    case 224:
    case 225:
    case 226:
    case 227:
    case 228:
    case 229:
    case 230:
    case 231:
    case 232:
    case 233:
      _feature_param(header);
      break;
    default:
      _generic_param(header);
    }
  }

  /**
   * Starts with the wildcard token (kind STAR) and then any number of ";" parameters.
   */
  final public void _Accept_Contact(Accept_ContactHeader ac) throws ParseException
  {
    mark();
    enter(EL_ACCEPT_CONTACT_HEADER);
    // The wildcard is required but not stored. Only the parameters after it are recorded.
    consumeToken(STAR);
    label_19:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case SEMI:
        break;
      default:
        break label_19;
      }
      consumeToken(SEMI);
      _ac_value(ac);

    }
    unmark();
  }

  final public void _Reject_Contact(Reject_ContactHeader rc) throws ParseException
  {
    mark();
    enter(EL_REJECT_CONTACT_HEADER);
    // Same wildcard-then-parameters structure as Accept-Contact, with feature parameters read by
    // _rc_param.
    consumeToken(STAR);
    label_20:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case SEMI:
        break;
      default:
        break label_20;
      }
      consumeToken(SEMI);
      _rc_param(rc);

    }
    unmark();
  }

  final public void _ReferTo(ReferToHeader refer, boolean comma) throws ParseException
  {
    mark();
    enter(EL_REFER_TO_HEADER);
    // A bare URI is read without parameters, so its ';' parameters go through _rc_param to the
    // header.
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case SIP:
    case SIPS:
      _sipURIWithoutParams(refer.getAddress().getURI());
      break;
    default:
      _name_addr(refer.getAddress());
      break;
    }
    if (!comma)
    {
      return;
    }
    enter(EL_PARAMS);
    label_21:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case SEMI:
        break;
      default:
        break label_21;
      }
      consumeToken(SEMI);
      _rc_param(refer);
    }
    unmark();
  }

  final public void _RetryAfter(RetryAfterHeader retryAfter) throws ParseException
  {
    int secs;
    mark();
    enter(EL_RETRY_AFTER_HEADER);
    // The seconds value is an int.
    secs = _natural(-1, -1);
    retryAfter.setSeconds(secs);
    label_22:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case SEMI:
        break;
      default:
        break label_22;
      }
      consumeToken(SEMI);
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case DURATION:
        consumeToken(DURATION);
        consumeToken(EQUAL);
        // The parsed long is discarded, and the stored value is token.image, the digits as
        // written. So 'duration=0060' stores '0060'.
        _longnatural(-1, -1);
        retryAfter.setParameter("duration", token.image);
        break;
      default:
        _generic_param(retryAfter);
      }
    }
    unmark();
  }

  final public void _Event(EventHeader event) throws ParseException
  {
    StringBuffer sb = new StringBuffer();
    mark();
    enter(EL_EVENT_HEADER);
    // One LS_WORD token and no ';' parameters. In a full header line anything else before CRLF
    // makes SipHeader throw.
    expectOneOf(new int[][] { {LS_WORD, W_WORD}});

    sb.append(token.image);
    event.setEvent(sb.toString());
    unmark();
  }

  final public void _SubscriptionState(SubscriptionStateHeader state) throws ParseException
  {
    StringBuffer sb = new StringBuffer();
    mark();
    enter(EL_SUBSCRIPTION_STATE_HEADER);
    expectOneOf(new int[][] { {LS_WORD, W_WORD}});
    // The stored state is the joined text of five tokens: word, SEMI, EXPIRES or REASON, EQUAL and
    // word. 'active;expires=60' is stored as 'active;expires=60', and exactly one such parameter
    // is required.
    sb.append(token.image);
    consumeToken(SEMI);
    sb.append(token.image);
    switch (jj_kind == -1 ? peekKind() : jj_kind)
    {
    case EXPIRES:
      consumeToken(EXPIRES);
      sb.append(token.image);
      break;
    case REASON:
      consumeToken(REASON);
      sb.append(token.image);
      break;
    default:
      consumeToken(-1);
      throw new ParseException();
    }
    consumeToken(EQUAL);
    sb.append(token.image);
    expectOneOf(new int[][] { {LS_WORD, W_WORD}});
    sb.append(token.image);
    state.setState(sb.toString());
    unmark();
  }

  final public void _SipETag(SipETagHeader sipETag) throws ParseException
  {
    mark();
    enter(EL_SIPETAG_HEADER);
    // The entity tag is the raw LS_UTF value text.
    expectOneOf(new int[][] { {LS_UTF, U_UTF8_HEADER_VALUE}});
    sipETag.setEntityTag(token.image);
    unmark();
  }

  final public void _SipIfMatch(SipIfMatchHeader sipIfMatch) throws ParseException
  {
    mark();
    enter(EL_SIPIFMATCH_HEADER);
    // Same raw LS_UTF value as Sip-ETag.
    expectOneOf(new int[][] { {LS_UTF, U_UTF8_HEADER_VALUE}});
    sipIfMatch.setEntityTag(token.image);
    unmark();
  }

  final public void _AllowEvents(AllowEventsHeader events) throws ParseException
  {
    String value;
    StringBuffer sb = new StringBuffer();
    mark();
    enter(EL_ALLOW_EVENTS_HEADER);
    expectOneOf(new int[][] { {LS_WORD, W_WORD}});

    sb.append(token.image);
    label_23:
    while (true)
    {
      switch (jj_kind == -1 ? peekKind() : jj_kind)
      {
      case COMMA:
        break;
      default:
        break label_23;
      }
      consumeToken(COMMA);
      // token is the COMMA just consumed, so its text becomes the separator. 'presence,dialog' is
      // stored as one string, 'presence,dialog'.
      sb.append(token.image);
      expectOneOf(new int[][] { {LS_WORD, W_WORD}});
      value = token.image;
      sb.append(value);
    }
    events.setEvents(sb.toString());
    unmark();
  }

  /**
   * Consumes one digit token (kind NUMBER). A bound of -1 means no limit on that side. Values too large
   * for an int throw a ParseException instead of a NumberFormatException. For example,
   * "99999999999" is rejected.
   */
  final public int _natural(int minDigits, int maxDigits) throws ParseException
  {
    consumeToken(NUMBER);
    int n;
    try
    {
      // The digit count is checked on the text before conversion, so leading zeros count. With a
      // maximum of 3, '0200' is rejected.
      if ((minDigits != -1 && token.image.length() < minDigits) || (maxDigits != -1 && token.image.length() > maxDigits))
      {
        throw generateParseException();
      }
      n = Integer.valueOf(token.image).intValue();
      return n;
    }
    catch (java.lang.NumberFormatException e)
    {
      throw generateParseException();
    }
  }

  final public long _longnatural(int minDigits, int maxDigits) throws ParseException
  {
    consumeToken(NUMBER);
    long n;
    try
    {
      if ((minDigits != -1 && token.image.length() < minDigits) || (maxDigits != -1 && token.image.length() > maxDigits))
      {
        throw generateParseException();
      }
      // Same checks as _natural with a long result. Text past Long.MAX_VALUE makes parseLong fail
      // and is turned into a ParseException.
      n = Long.parseLong(token.image);
      return n;
    }
    catch (java.lang.NumberFormatException e)
    {
      throw generateParseException();
    }
  }

    /**
     * Supplies tokens and takes the backup and state-switch calls used for re-lexing.
     */
    public SipParserTokenManager token_source;
    /**
     * Last consumed token. token.next starts the chain of tokens already lexed but not yet
     * consumed.
     */
    public Token token;
    /**
     * Scratch slot used by peekKind for the next token.
     */
    public Token jj_nt;

    /**
     * EL_ indices of the rules entered, innermost last, read by getErrorString.
     */
    private Stack locationStack = new Stack();
    /**
     * Each entry is the locationStack size at the matching mark call.
     */
    private Stack markStack = new Stack();

    public SipParser(CharStream stream)
    {
        token_source = new SipParserTokenManager(stream);
        // A blank starting token gives the chain a head, so token.next can hold lookahead before
        // anything is consumed.
        token = new Token();
        jj_kind = -1;
    }

    public void enter(int l)
    {
        locationStack.push(new Integer(l));
    }

    public void mark()
    {
        markStack.push(new Integer(locationStack.size()));
    }

    public void unmark()
    {
        // Pops back to the depth saved by the matching mark. Rules that throw never get here, so
        // the stack still shows where parsing stopped.
        int mps = ((Integer)markStack.pop()).intValue();
        while (locationStack.size() > mps)
            locationStack.pop();
    }

    public String getErrorString()
    {
        StringBuffer buf = new StringBuffer("Error in ");
        for (int i = 0; i < locationStack.size(); i++)
        {
            // Example: a stack of 24, 20, 14 gives 'Error in SIP request->Request line->Method'.
            int index = ((Integer)locationStack.elementAt(i)).intValue();
            buf.append(ERROR_LOCATIONS[index]);
            if (i < locationStack.size() - 1)
                buf.append("->");
        }
        return buf.toString();
    }

    public void ReInit(CharStream stream)
    {
        // Drops all lookahead and the cached kind, so the next read comes from the new stream.
        token_source.ReInit(stream);
        token = new Token();
        jj_kind = -1;
    }

    public SipParser(SipParserTokenManager tm)
    {
        // Same start state as the stream constructor, using a token manager the caller built.
        token_source = tm;
        token = new Token();
        jj_kind = -1;
    }

    public void ReInit(SipParserTokenManager tm)
    {
        // Installs the caller's token manager and drops all lookahead and the cached kind.
        token_source = tm;
        token = new Token();
        jj_kind = -1;
    }

    private final Token consumeToken(int kind) throws ParseException
    {
        Token oldToken;
        // Takes the pending lookahead token if there is one. Otherwise it lexes a new token and
        // links it into the chain.
        if ((oldToken = token).next != null)
            token = token.next;
        else
            token = token.next = token_source.getNextToken();
        jj_kind = -1;
        if (token.kind == kind) {
            return token;
        }
        // On a mismatch the old position is restored, so the unexpected token stays as lookahead.
        // The current location stack becomes the message.
        token = oldToken;
        throw generateParseException();
    }

    public final  Token getNextToken()
    {
        // Unlike consumeToken, accepts a token of any kind.
        if (token.next != null)
            token = token.next;
        else
            token = token.next = token_source.getNextToken();
        jj_kind = -1;
        return token;
    }

    public final  Token getToken(int index)
    {
        // getToken(0) is the current token and getToken(1) the next. Missing tokens are lexed and
        // appended, so looking ahead never consumes anything, and jj_kind is left as it is.
        Token t = token;
        for (int i = 0; i < index; i++)
        {
            if (t.next != null)
                t = t.next;
            else
                t = t.next = token_source.getNextToken();
        }
        return t;
    }

    private final int peekKind()
    {
        // The kind is cached in jj_kind, so the repeated 'jj_kind == -1 ? peekKind() : jj_kind'
        // tests within one rule lex at most once.
        if ((jj_nt = token.next) == null) {
            return (jj_kind = (token.next = token_source.getNextToken()).kind);
        } else {
            return (jj_kind = jj_nt.kind);
        }
    }

    /* kind of the next token, -1 when not yet looked up */
    private int jj_kind;

    public ParseException generateParseException()
    {
        // The message is built from the location stack as it stands at the moment of failure.
        String before = getErrorString();
        return new ParseException(before);
    }

    /**
     * Empty: calls to turn tracing on or off have no effect.
     */
    public final void enable_tracing()
    {
    }

    public final void disable_tracing()
    {
    }

}
