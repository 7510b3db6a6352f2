/*
 * Runnable posted by AsrDecoder.start so decodeLoop runs on the decoder's handler thread.
 */
package org.solnedex;

class DecodeTask implements Runnable {
	
	final AsrDecoder decoder;
	
	DecodeTask(AsrDecoder decoder) {
		super();
		this.decoder = decoder;
	}
	
	@Override
	public void run() {
		this.decoder.decodeLoop();
	}

}
