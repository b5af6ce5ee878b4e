package javay.microedition.ims.core;

public interface Message {

	int STATE_UNSENT = 1;
	int STATE_SENT = 2;
	int STATE_RECEIVED = 3;

	int CAPABILITIES_QUERY = 1;
	int PAGEMESSAGE_SEND = 2;
	int PUBLICATION_PUBLISH = 3;
	int PUBLICATION_UNPUBLISH = 4;
	int REFERENCE_REFER = 5;
	int SESSION_START = 6;
	int SESSION_UPDATE = 7;
	int SESSION_TERMINATE = 8;
	int SUBSCRIPTION_SUBSCRIBE = 9;
	int SUBSCRIPTION_UNSUBSCRIBE = 10;

	int getState();

	MessageBodyPart[] getBodyParts();
}
