/*
 * Publication service method with inactive, pending and active states.
 */
package javay.microedition.ims.core;

public interface Publication extends ServiceMethod {

	int STATE_INACTIVE = 1;
	int STATE_PENDING = 2;
	int STATE_ACTIVE = 3;
}
