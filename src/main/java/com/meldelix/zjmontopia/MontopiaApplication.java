/*
 * Initialises MontopiaConfig with the application context before the superclass onCreate runs its
 * own startup.
 */
package com.meldelix.zjmontopia;

import com.meldelix.zjmontopia.config.MontopiaConfig;

public class MontopiaApplication extends ZJCardApplication {	
	public MontopiaApplication() {
		super();
	}
	@Override
	public void onCreate() {
		MontopiaConfig.init(getApplicationContext());

		super.onCreate();
	}
}
