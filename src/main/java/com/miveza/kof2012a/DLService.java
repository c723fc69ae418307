/*
 * Configures the expansion-file download service: the library base class calls these overrides for
 * the licensing public key, the salt and the receiver class it wakes itself with.
 */
package com.miveza.kof2012a;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DLService extends DownloaderService {

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };

    @Override
    public byte[] getSALT() {
    	return SALT;
    }
	
	@Override
	public String getAlarmReceiverClassName(){
		return AlarmReceiver.class.getName();
	}
	
	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}
	    
}
