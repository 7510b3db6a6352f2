/*
 * Runnable posted by stopAsync; on the decoder thread it runs the Builder's init.
 */
package org.solnedex;

class StopTask implements Runnable {

	final AsrDecoder decoder;
	
	StopTask(AsrDecoder asrDecoder) {
		super();
		this.decoder = asrDecoder;
	}

	@Override
	public void run() {
		this.decoder.params.init();
	}

}
