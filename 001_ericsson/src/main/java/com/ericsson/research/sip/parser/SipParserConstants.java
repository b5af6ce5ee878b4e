/*
 * Holds the SIP parser's integer codes: token kinds numbered 0 to 216 without gaps, lexical states
 * numbered 0 to 16, and tokenImage, whose entry at a kind's number is that kind's text. Quoted
 * entries are fixed literal text, and entries in angle brackets name a pattern. Kind and state
 * numbers overlap, so EOF and DEFAULT are both 0, and a value means something only together with
 * the set it came from. As interface fields, all are implicitly static and final, so the ints are
 * compile-time constants usable as switch labels. Renumbering a kind means moving its tokenImage
 * entry too, because lookup is by position.
 */
package com.ericsson.research.sip.parser;

/**
 * Token literal values.
 */
public interface SipParserConstants {

	/** End of File. */
	public int	EOF					= 0;
	/** RegularExpression Id. */
	public int	_QUOTED_STRING		= 1;
	/** RegularExpression Id. */
	public int	_QUOTED_PAIR		= 2;
	/** RegularExpression Id. */
	public int	CRLF				= 3;
	/** RegularExpression Id. */
	public int	SP					= 4;
	/** RegularExpression Id. */
	public int	_HTAB				= 5;
	/** RegularExpression Id. */
	public int	LWS					= 6;
	/** RegularExpression Id. */
	public int	NUMBER				= 7;
	/** RegularExpression Id. */
	public int	DOT					= 8;
	/** RegularExpression Id. */
	public int	AT					= 9;
	/** RegularExpression Id. */
	public int	LR					= 10;
	/** RegularExpression Id. */
	public int	IP					= 11;
	/** RegularExpression Id. */
	public int	NC					= 12;
	/** RegularExpression Id. */
	public int	ACK					= 13;
	/** RegularExpression Id. */
	public int	BYE					= 14;
	/** RegularExpression Id. */
	public int	TCP					= 15;
	/** RegularExpression Id. */
	public int	C_TCP				= 16;
	/** RegularExpression Id. */
	public int	TAG					= 17;
	/** RegularExpression Id. */
	public int	TTL					= 18;
	/** RegularExpression Id. */
	public int	UDP					= 19;
	/** RegularExpression Id. */
	public int	C_UDP				= 20;
	/** RegularExpression Id. */
	public int	C_SIP				= 21;
	/** RegularExpression Id. */
	public int	SIP					= 22;
	/** RegularExpression Id. */
	public int	TLS					= 23;
	/** RegularExpression Id. */
	public int	C_TLS				= 24;
	/** RegularExpression Id. */
	public int	MON					= 25;
	/** RegularExpression Id. */
	public int	TUE					= 26;
	/** RegularExpression Id. */
	public int	WED					= 27;
	/** RegularExpression Id. */
	public int	THU					= 28;
	/** RegularExpression Id. */
	public int	FRI					= 29;
	/** RegularExpression Id. */
	public int	SAT					= 30;
	/** RegularExpression Id. */
	public int	SUN					= 31;
	/** RegularExpression Id. */
	public int	JAN					= 32;
	/** RegularExpression Id. */
	public int	FEB					= 33;
	/** RegularExpression Id. */
	public int	MAR					= 34;
	/** RegularExpression Id. */
	public int	APR					= 35;
	/** RegularExpression Id. */
	public int	MAY					= 36;
	/** RegularExpression Id. */
	public int	JUN					= 37;
	/** RegularExpression Id. */
	public int	JUL					= 38;
	/** RegularExpression Id. */
	public int	AUG					= 39;
	/** RegularExpression Id. */
	public int	SEP					= 40;
	/** RegularExpression Id. */
	public int	OCT					= 41;
	/** RegularExpression Id. */
	public int	NOV					= 42;
	/** RegularExpression Id. */
	public int	DEC					= 43;
	/** RegularExpression Id. */
	public int	QOP					= 44;

	/** RegularExpression Id. */
	public int	URI					= 45;
	/** RegularExpression Id. */
	public int	C_GMT				= 46;
	/** RegularExpression Id. */
	public int	SIPS				= 47;
	/** RegularExpression Id. */
	public int	SCTP				= 48;

	/** RegularExpression Id. */
	public int	C_SCTP				= 49;
	/** RegularExpression Id. */
	public int	USER				= 50;
	/** RegularExpression Id. */
	public int	TEXT				= 51;

	/** RegularExpression Id. */
	public int	NONCE				= 52;

	/** RegularExpression Id. */
	public int	REALM				= 53;
	/** RegularExpression Id. */
	public int	STALE				= 54;

	/** RegularExpression Id. */
	public int	IMAGE				= 55;
	/** RegularExpression Id. */
	public int	AUDIO				= 56;


	/** RegularExpression Id. */
	public int	VIDEO				= 57;
	/** RegularExpression Id. */
	public int	PHONE				= 58;
	/** RegularExpression Id. */
	public int	MADDR				= 59;

	/** RegularExpression Id. */
	public int	BRANCH				= 60;
	/** RegularExpression Id. */
	public int	DOMAIN				= 61;
	/** RegularExpression Id. */
	public int	OPAQUE				= 62;
	/** RegularExpression Id. */
	public int	CNONCE				= 63;


	/** RegularExpression Id. */
	public int	CANCEL				= 64;

	/** RegularExpression Id. */
	public int	INVITE				= 65;


	/** RegularExpression Id. */
	public int	METHOD				= 66;

	/** RegularExpression Id. */
	public int	MESSAGE				= 67;

	/** RegularExpression Id. */
	public int	MESSAGE_C			= 68;
	/** RegularExpression Id. */
	public int	OPTIONS				= 69;
	/** RegularExpression Id. */
	public int	USERNAME			= 70;
	/** RegularExpression Id. */
	public int	RESPONSE			= 71;
	/** RegularExpression Id. */
	public int	ALGORITHM			= 72;
	/** RegularExpression Id. */
	public int	F					= 73;
	/** RegularExpression Id. */
	public int	I					= 74;

	/** RegularExpression Id. */
	public int	M					= 75;

	/** RegularExpression Id. */
	public int	Q					= 76;

	/** RegularExpression Id. */
	public int	T					= 77;

	/** RegularExpression Id. */
	public int	V					= 78;

	/** RegularExpression Id. */
	public int	L					= 79;

	/** RegularExpression Id. */
	public int	C					= 80;

	/** RegularExpression Id. */
	public int	TO					= 81;
	/** RegularExpression Id. */
	public int	MD5					= 82;
	/** RegularExpression Id. */
	public int	MD5_SESS			= 83;
	/** RegularExpression Id. */
	public int	VIA					= 84;
	/** RegularExpression Id. */
	public int	TRUE				= 85;
	/** RegularExpression Id. */
	public int	FROM				= 86;

	/** RegularExpression Id. */
	public int	CSEQ				= 87;

	/** RegularExpression Id. */
	public int	FALSE				= 88;

	/** RegularExpression Id. */
	public int	ROUTE				= 89;
	/** RegularExpression Id. */
	public int	CALLID				= 90;

	/** RegularExpression Id. */
	public int	SERVER				= 91;
	/** RegularExpression Id. */
	public int	DIGEST				= 92;
	/** RegularExpression Id. */
	public int	CONTACT				= 93;
	/** RegularExpression Id. */
	public int	RECORDROUTE			= 94;
	/** RegularExpression Id. */
	public int	CONTENTTYPE			= 95;
	/** RegularExpression Id. */
	public int	MAXFORWARDS			= 96;
	/** RegularExpression Id. */
	public int	CONTENTLENGTH		= 97;
	/** RegularExpression Id. */
	public int	AUTHORIZATION		= 98;

	/** RegularExpression Id. */
	public int	WWW_AUTHENTICATE	= 99;

	/** RegularExpression Id. */
	public int	PROXY_AUTHENTICATE	= 100;
	/** RegularExpression Id. */
	public int	PROXY_AUTHORIZATION	= 101;
	/** RegularExpression Id. */
	public int	EVENT				= 102;
	/** RegularExpression Id. */
	public int	SUBSCRIPTION_STATE	= 103;
	/** RegularExpression Id. */
	public int	SIP_ETAG			= 104;
	/** RegularExpression Id. */
	public int	SIP_IF_MATCH		= 105;
	/** RegularExpression Id. */
	public int	ALLOW_EVENTS		= 106;
	/** RegularExpression Id. */
	public int	SESSION_EXPIRES_HEADER= 107;
	/** RegularExpression Id. */
	public int	REQUIRE				= 108;
	/** RegularExpression Id. */
	public int	SUPPORTED			= 109;
	/** RegularExpression Id. */
	public int	REQUEST_DISPOSITION	= 110;
	/** RegularExpression Id. */
	public int	D					= 111;
	/** RegularExpression Id. */
	public int	ACCEPT_CONTACT		= 112;
	/** RegularExpression Id. */
	public int	A					= 113;
	/** RegularExpression Id. */
	public int	REJECT_CONTACT		= 114;
	/** RegularExpression Id. */
	public int	J					= 115;
	/** RegularExpression Id. */
	public int	RSEQ				= 116;
	/** RegularExpression Id. */
	public int	RACK				= 117;
	/** RegularExpression Id. */
	public int	RETRY_AFTER			= 118;
	/** RegularExpression Id. */
	public int	REFER_TO			= 119;
	/** RegularExpression Id. */
	public int	MIN_SE				= 120;
	/** RegularExpression Id. */
	public int	EXPIRES				= 121;
	/** RegularExpression Id. */
	public int	EXPIRES_HEADER		= 122;
	/** RegularExpression Id. */
	public int	RECEIVED			= 123;
	/** RegularExpression Id. */
	public int	REGISTER			= 124;
	/** RegularExpression Id. */
	public int	TRANSPORT			= 125;
	/** RegularExpression Id. */
	public int	MULTIPART			= 126;
	/** RegularExpression Id. */
	public int	APPLICATION			= 127;
	/** RegularExpression Id. */
	public int	REFRESHER			= 128;
	/** RegularExpression Id. */
	public int	UAC					= 129;
	/** RegularExpression Id. */
	public int	UAS					= 130;

	/** RegularExpression Id. */
	public int	PROXY				= 131;
	/** RegularExpression Id. */
	public int	REDIRECT			= 132;
	/** RegularExpression Id. */
	public int	CANCEL_PRM			= 133;
	/** RegularExpression Id. */
	public int	NO_CANCEL			= 134;
	/** RegularExpression Id. */
	public int	FORK				= 135;
	/** RegularExpression Id. */
	public int	NO_FORK				= 136;
	/** RegularExpression Id. */
	public int	RECURSE				= 137;
	/** RegularExpression Id. */
	public int	NO_RECURSE			= 138;
	/** RegularExpression Id. */
	public int	PARALLEL			= 139;
	/** RegularExpression Id. */
	public int	SEQUENTIAL			= 140;
	/** RegularExpression Id. */
	public int	QUEUE				= 141;
	/** RegularExpression Id. */
	public int	NO_QUEUE			= 142;
	/** RegularExpression Id. */
	public int	EXPLICIT			= 143;
	/** RegularExpression Id. */
	public int	SIP_INSTANCE		= 144;
	/** RegularExpression Id. */
	public int	REG_ID				= 145;
	/** RegularExpression Id. */
	public int	DURATION			= 146;
	/** RegularExpression Id. */
	public int	_SWS				= 147;
	/** RegularExpression Id. */
	public int	HCOLON				= 148;
	/** RegularExpression Id. */
	public int	COLON				= 149;
	/** RegularExpression Id. */
	public int	SEMI				= 150;
	/** RegularExpression Id. */
	public int	EQUAL				= 151;
	/** RegularExpression Id. */
	public int	SLASH				= 152;
	/** RegularExpression Id. */
	public int	COMMA				= 153;
	/** RegularExpression Id. */
	public int	STAR				= 154;

	/** RegularExpression Id. */
	public int	LAQUOT				= 155;
	/** RegularExpression Id. */
	public int	RAQUOT				= 156;

	/** RegularExpression Id. */
	public int	LDQUOT				= 157;
	/** RegularExpression Id. */
	public int	RDQUOT				= 158;
	/** RegularExpression Id. */
	public int	LT					= 159;
	/** RegularExpression Id. */
	public int	GT					= 160;
	/** RegularExpression Id. */
	public int	DQUOT				= 161;
	/** RegularExpression Id. */
	public int	PLUS				= 162;
	/** RegularExpression Id. */
	public int	AST					= 163;

	/** RegularExpression Id. */
	public int	QUOTED_STRING		= 164;
	/** RegularExpression Id. */
	public int	REASON				= 165;

	/**
	 * Like the kinds above, 166 indexes tokenImage, whose entry here is the literal ","; Q_COMMA
	 * at 168 has the same text, and <COMMA> at 153 is a separate pattern kind.
	 */
	public int	S_COMMA				= 166;
	/**
	 * tokenImage[167] is the literal ":", a kind apart from the <COLON> pattern at 149 and
	 * <HCOLON> at 148.
	 */
	public int	S_COLON				= 167;
	/**
	 * Same "," image as S_COMMA; only the number tells the two apart, so the text in tokenImage
	 * cannot identify which kind was seen.
	 */
	public int	Q_COMMA				= 168;
	/**
	 * Pattern kind shown as <Q_SWS>, numbered apart from <_SWS> at 147.
	 */
	public int	Q_SWS				= 169;
	/**
	 * Its image is one double quote, the same text as DQUOT at 161 and H_QUOT at 175.
	 */
	public int	Q_QUOT				= 170;
	/**
	 * Fixed literal "auth", which is also the start of the Q_AUTH_INT image.
	 */
	public int	Q_AUTH				= 171;
	/**
	 * Fixed literal "auth-int", a kind of its own rather than Q_AUTH followed by more text.
	 */
	public int	Q_AUTH_INT			= 172;
	/**
	 * Shown as <Q_TOKEN>, a named pattern, so tokenImage gives no literal text for it.
	 */
	public int	Q_TOKEN				= 173;
	/**
	 * Named pattern kind 174; its number must not be confused with LS_HEX, the lexical state 5.
	 */
	public int	H_LHEX				= 174;
	/**
	 * Third kind whose image is a single double quote, after DQUOT and Q_QUOT.
	 */
	public int	H_QUOT				= 175;
	/**
	 * Pattern shown as <H_8LHEX>, a kind separate from H_LHEX at 174.
	 */
	public int	H_8LHEX				= 176;
	/**
	 * Pattern shown as <H_32LHEX>, the last kind before the run of bracketed names that starts at
	 * 178.
	 */
	public int	H_32LHEX			= 177;
	/**
	 * From 178 to 191, every tokenImage entry is a bracketed name rather than literal text.
	 */
	public int	_UNRESERVED			= 178;
	public int	_ALPHA				= 179;
	public int	_DIGIT				= 180;
	public int	_ALPHANUM			= 181;
	/**
	 * Pattern kind 182, separate from the H_LHEX, H_8LHEX and H_32LHEX kinds at 174, 176 and 177.
	 */
	public int	_HEXCHAR			= 182;
	/**
	 * Kind 183 differs from URI at 45, whose image is the literal "uri".
	 */
	public int	URIC_CHAR			= 183;
	public int	_NAME				= 184;
	/**
	 * Kind 185, shown as <_NUMBER>, is separate from NUMBER at 7, so a test against NUMBER does
	 * not match it.
	 */
	public int	_NUMBER				= 185;
	/**
	 * Kind 186, one more number next to _NUMBER at 185 and NUMBER at 7; each is compared on its
	 * own.
	 */
	public int	_NUMERIC			= 186;
	public int	_NOBANG_CHAR		= 187;
	/**
	 * Kind 188, a different number from _TOKEN at 205 and T_TOKEN at 206.
	 */
	public int	_TOKEN_NO_BANG		= 188;
	public int	_VALUE				= 189;
	public int	_VALUE_LIST			= 190;
	/**
	 * Last of the bracketed run that began at 178; the next kind, 192, has literal text.
	 */
	public int	_QDTEXT_NO_ABKT		= 191;
	/**
	 * Unlike its neighbours, kind 192 has the fixed literal "urn:uuid" as its image.
	 */
	public int	_UUID				= 192;
	/**
	 * Pattern kind 193, separate from SIP_INSTANCE at 144, whose image is the literal
	 * "+sip.instance".
	 */
	public int	SIP_INSTANCE_PRM	= 193;

	/**
	 * Numbering continues at 194 directly after 193, and kinds stay contiguous up to 216.
	 */
	public int	_ESCAPED			= 194;
	/**
	 * Kind 195, a pattern separate from USER at 50, whose image is the literal "user".
	 */
	public int	_USER_COMMON		= 195;
	/**
	 * Pattern kind 196, separate from USERNAME at 70, whose image is the literal "username", and
	 * from LS_USER, the lexical state 6.
	 */
	public int	U_USERNAME			= 196;
	public int	_USER_UNRESERVED	= 197;
	/**
	 * Kind 198; its number must not be confused with LS_PASSWORD, the lexical state 7.
	 */
	public int	P_PASSWORD			= 198;
	/**
	 * Kind 199; the lexical state LS_HOST is 10, a value from the other numbering.
	 */
	public int	H_HOSTNAME			= 199;
	public int	H_IPV4ADDRESS		= 200;
	/**
	 * Kind 201, separate from DOMAIN at 61, whose image is the literal "domain".
	 */
	public int	_DOMAINLABEL		= 201;
	public int	_TOPLABEL			= 202;
	/**
	 * Kind 203, a pattern numbered apart from _UNRESERVED at 178.
	 */
	public int	_RESERVED			= 203;
	/**
	 * Pattern kind 204, separate from REASON at 165, whose image is the literal "reason", and from
	 * LS_REASON_PHRASE, the lexical state 8.
	 */
	public int	RP_REASON_PHRASE	= 204;
	/**
	 * Kinds 205 <_TOKEN> and 206 <T_TOKEN> are separate numbers, and both differ from Q_TOKEN at
	 * 173.
	 */
	public int	_TOKEN				= 205;
	/**
	 * Kind 206; LS_TOKEN is the lexical state 11, not interchangeable with it.
	 */
	public int	T_TOKEN				= 206;
	/**
	 * Kind 207; LS_PARAM_STRING is the lexical state 9, from the other numbering.
	 */
	public int	PS_PARAM_STRING		= 207;
	/**
	 * Kind 208, separate from MESSAGE at 67 and MESSAGE_C at 68, and from LS_MESSAGE_BODY, the
	 * lexical state 14.
	 */
	public int	MB_MESSAGE_BODY_CHAR= 208;
	/**
	 * Kind 209; LS_DISPLAY_NAME is the lexical state 1 and not interchangeable with this kind.
	 */
	public int	DN_DISPLAY_NAME		= 209;
	/**
	 * Kind 210 differs from Q at 76, whose image is the literal "q", and from LS_Q_VALUE, the
	 * lexical state 15.
	 */
	public int	QV_Q_VALUE			= 210;
	/**
	 * Kind 211; LS_WORD is the lexical state 16.
	 */
	public int	W_WORD				= 211;
	/**
	 * Kinds 212 to 214 are three separate pattern numbers; each has its own bracketed name in
	 * tokenImage.
	 */
	public int	_U_UTF8_CONT		= 212;
	public int	_U_UTF8_NONASCII	= 213;
	public int	_U_TEXT_UTF8CHAR	= 214;
	/**
	 * Kind 215; LS_UTF is the lexical state 2, from the other numbering.
	 */
	public int	U_UTF8_HEADER_VALUE	= 215;
	/**
	 * Highest named kind, so named kinds run from 0 to 216; tokenImage continues past index 216
	 * with seventeen quoted words, at indexes 217 to 233, that no constant here names.
	 */
	public int	UNKNOWN_SYMBOL		= 216;

	/** Lexical state. */
	public int	DEFAULT				= 0;
	/** Lexical state. */
	public int	LS_DISPLAY_NAME		= 1;
	/** Lexical state. */
	public int	LS_UTF		= 2;
	/** Lexical state. */
	public int	LS_SYMBOLS			= 3;
	/** Lexical state. */
	public int	LS_QOP				= 4;
	/** Lexical state. */
	public int	LS_HEX				= 5;
	/** Lexical state. */
	public int	LS_USER				= 6;
	/** Lexical state. */
	public int	LS_PASSWORD			= 7;
	/** Lexical state. */
	public int	LS_REASON_PHRASE	= 8;
	/** Lexical state. */
	public int	LS_PARAM_STRING		= 9;
	/** Lexical state. */
	public int	LS_HOST				= 10;
	/** Lexical state. */
	public int	LS_TOKEN			= 11;
	/** Lexical state. */
	public int	LS_FTAG				= 12;
	/** Lexical state. */
	public int	LS_CPARAM			= 13;
	/** Lexical state. */
	public int	LS_MESSAGE_BODY		= 14;
	/** Lexical state. */
	public int	LS_Q_VALUE			= 15;
	/** Lexical state. */
	public int	LS_WORD				= 16;

	/** Literal token values. */
	public String	tokenImage[]	= { "<EOF>", "<_QUOTED_STRING>",
	        "<_QUOTED_PAIR>", "<CRLF>", "\" \"", "\"\\t\"", "<LWS>",
	        "<NUMBER>", "\".\"", "\"@\"", "\"lr\"", "\"ip\"", "\"nc\"",
	        "\"ACK\"", "\"BYE\"", "\"tcp\"", "\"TCP\"", "\"tag\"", "\"ttl\"",
	        "\"udp\"", "\"UDP\"", "\"SIP\"", "\"sip\"", "\"tls\"", "\"TLS\"",
	        "\"Mon\"", "\"Tue\"", "\"Wed\"", "\"Thu\"", "\"Fri\"", "\"Sat\"",
	        "\"Sun\"", "\"Jan\"", "\"Feb\"", "\"Mar\"", "\"Apr\"", "\"May\"",
	        "\"Jun\"", "\"Jul\"", "\"Aug\"", "\"Sep\"", "\"Oct\"", "\"Nov\"",
	        "\"Dec\"", "\"qop\"", "\"uri\"", "\"GMT\"", "\"sips\"",
	        "\"sctp\"", "\"SCTP\"", "\"user\"", "\"text\"", "\"nonce\"",
	        "\"realm\"", "\"stale\"", "\"image\"", "\"audio\"", "\"video\"",
	        "\"phone\"", "\"maddr\"", "\"branch\"", "\"domain\"",
	        "\"opaque\"", "\"cnonce\"", "\"CANCEL\"", "\"INVITE\"",
	        "\"method\"", "\"MESSAGE\"", "\"message\"", "\"OPTIONS\"",
	        "\"username\"", "\"response\"", "\"algorithm\"", "\"f\"",
	        "\"i\"", "\"m\"", "\"q\"", "\"t\"", "\"v\"", "\"l\"", "\"c\"",
	        "\"To\"", "\"MD5\"", "\"MD5-sess\"", "\"Via\"", "\"true\"",
	        "\"From\"", "\"CSeq\"", "\"false\"", "\"Route\"", "\"Call-ID\"",
	        "\"Server\"", "\"Digest\"", "\"Contact\"", "\"Record-Route\"",
	        "\"Content-Type\"", "\"Max-Forwards\"", "\"Content-Length\"",
	        "\"Authorization\"", "\"WWW-Authenticate\"",
	        "\"Proxy-Authenticate\"", "\"Proxy-Authorization\"",
	        "\"Event\"", "\"Subscription-State\"", "\"Sip-Etag\"",
	        "\"Sip-If-Match\"", "\"Allow-Events\"", "\"Session-Expires\"",
	        "\"Require\"", "\"Supported\"", "\"Request-Disposition\"",
	        "\"d\"", "\"Accept-Contact\"", "\"a\"", "\"Reject-Contact\"",
	        "\"j\"", "\"RSeq\"", "\"RAck\"", "\"Retry-After\"",
	        "\"Refer-To\"", "\"Min-SE\"", "\"expires\"", "\"Expires\"",
	        "\"received\"", "\"REGISTER\"", "\"transport\"",
	        "\"multipart\"", "\"application\"", "\"refresher\"",
	        "\"uac\"", "\"uas\"", "\"proxy\"", "\"redirect\"", "\"cancel\"",
	        "\"no-cancel\"", "\"fork\"", "\"no-fork\"", "\"recurse\"",
	        "\"no-recurse\"", "\"parallel\"", "\"sequential\"",
	        "\"queue\"", "\"no-queue\"", "\"explicit\"",
	        "\"+sip.instance\"", "\"reg-id\"", "\"duration\"", "<_SWS>",
	        "<HCOLON>", "<COLON>", "<SEMI>", "<EQUAL>", "<SLASH>",
	        "<COMMA>", "<STAR>", "<LAQUOT>", "<RAQUOT>", "<LDQUOT>",
	        "<RDQUOT>", "\"<\"", "\">\"", "\"\\\"\"", "\"+\"", "\"*\"",
	        "<QUOTED_STRING>", "\"reason\"", "\",\"", "\":\"", "\",\"",
	        "<Q_SWS>", "\"\\\"\"", "\"auth\"", "\"auth-int\"", "<Q_TOKEN>",
	        "<H_LHEX>", "\"\\\"\"", "<H_8LHEX>", "<H_32LHEX>",
	        "<_UNRESERVED>", "<_ALPHA>", "<_DIGIT>", "<_ALPHANUM>",
	        "<_HEXCHAR>", "<URIC_CHAR>", "<_NAME>", "<_NUMBER>",
	        "<_NUMERIC>", "<_NOBANG_CHAR>", "<_TOKEN_NO_BANG>", "<_VALUE>",
	        "<_VALUE_LIST>", "<_QDTEXT_NO_ABKT>", "\"urn:uuid\"",
	        "<SIP_INSTANCE_PRM>", "<_ESCAPED>", "<_USER_COMMON>",
	        "<U_USERNAME>", "<_USER_UNRESERVED>", "<P_PASSWORD>",
	        "<H_HOSTNAME>", "<H_IPV4ADDRESS>", "<_DOMAINLABEL>",
	        "<_TOPLABEL>", "<_RESERVED>", "<RP_REASON_PHRASE>", "<_TOKEN>",
	        "<T_TOKEN>", "<PS_PARAM_STRING>", "<MB_MESSAGE_BODY_CHAR>",
	        "<DN_DISPLAY_NAME>", "<QV_Q_VALUE>", "<W_WORD>",
	        "<_U_UTF8_CONT>", "<_U_UTF8_NONASCII>", "<_U_TEXT_UTF8CHAR>",
	        "<U_UTF8_HEADER_VALUE>", "<UNKNOWN_SYMBOL>", "\"automata\"",
	        "\"class\"", "\"duplex\"", "\"data\"", "\"control\"",
	        "\"mobility\"", "\"description\"", "\"events\"",
	        "\"priority\"", "\"methods\"", "\"schemes\"", "\"videos\"",
	        "\"languages\"", "\"type\"", "\"isfocus\"", "\"actor\"",
	        "\"extensions\"", };

}
