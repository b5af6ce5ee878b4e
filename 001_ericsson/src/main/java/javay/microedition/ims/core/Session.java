/*
 * Session service method whose eight states run from initiated through negotiation, establishment
 * and renegotiation to terminated.
 */
package javay.microedition.ims.core;

public interface Session extends ServiceMethod {

	int STATE_INITIATED = 1;
	int STATE_NEGOTIATING = 2;
	int STATE_ESTABLISHING = 3;
	int STATE_ESTABLISHED = 4;
	int STATE_RENEGOTIATING = 5;
	int STATE_REESTABLISHING = 6;
	int STATE_TERMINATING = 7;
	int STATE_TERMINATED = 8;

	int getState();
}
