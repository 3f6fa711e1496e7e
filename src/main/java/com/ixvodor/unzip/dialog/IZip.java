/*
 * Callbacks for zipping to another place, zipping here, or cancelling.
 */
package com.ixvodor.unzip.dialog;

public interface IZip {

	void onZipToOtherListener();
	
	void onZipToThisListener();
	
	void onZipCancelListener();
}
