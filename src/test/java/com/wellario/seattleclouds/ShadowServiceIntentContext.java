/*
 * Overrides validateServiceIntent so that Robolectric's check runs only when the app's
 * targetSdkVersion is 21 or more. It reads the value on every call, so a test can raise it before
 * opening a page.
 */
package com.wellario.seattleclouds;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Refuses implicit service intents only from targetSdkVersion 21 on, as Android does. */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceIntentContext extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
			super.validateServiceIntent(service);
		}
	}
}
