/*
 * Reference service method moving through four states, initiated to terminated.
 */
package javay.microedition.ims.core;

public interface Reference extends ServiceMethod {

	int STATE_INITIATED = 1;
	int STATE_PROCEEDING = 2;
	int STATE_REFERRING = 3;
	int STATE_TERMINATED = 4;
}
