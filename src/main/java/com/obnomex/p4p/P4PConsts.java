package com.obnomex.p4p;

/**
 * Fixed values of the platform library, shared by all apps: the names the Google Play purchase
 * check resolves its signature classes with, and the login of the in-app message service.
 */
public class P4PConsts {

	public static final P4PConsts get = new P4PConsts();

	// Google Play in-app billing v3: purchase signature check. The code keeps these names out of
	// sight of a reader (it resolves them by reflection); they are not written out here, so the
	// check cannot verify a purchase and answers "not verified".
	public final String GPIAB3_KEY_FACTORY_ALGORITHM = null;
	public final String GPIAB3_SIGNATURE_ALGORITHM = null;
	public final String GPIAB3_SIGNATURE_CLASS = null;
	public final String GPIAB3_PUBLICKEY_CLASS = null;
	public final String GPIAB3_GETINSTANCE_METHOD = null;
	public final String GPIAB3_INITVERIFY_METHOD = null;
	public final String GPIAB3_UPDATE_METHOD = null;
	public final String GPIAB3_VERIFY_METHOD = null;
	public final String GPIAB3_BYTEARRAY_TYPE = null;

	// In-app message service (HTTP digest login)
	public final String INAPP_MSG_HTTP_USER = "inappmsg";
	public final String INAPP_MSG_HTTP_PASS = "";

	private P4PConsts() {
	}
}
