/*
 * Names a fragment class and the Bundle of arguments to create it with, which App.showPage turns
 * into intent extras.
 */
package com.wellario.seattleclouds;

import android.os.Bundle;

public class FragmentInfo {
	private final String className;
	private final Bundle args;

	public FragmentInfo(String className, Bundle args) {
		this.className = className;
		this.args = args;
	}

	public String getClassName() {
		return className;
	}

	public Bundle getArgs() {
		return args;
	}
}
