package com.obnomex.p4p;

/**
 * Fixed values of the platform library, shared by all apps: the names the Google Play purchase
 * check resolves its signature classes with, and the login of the in-app message service.
 */
public class P4PConsts {

	public static final P4PConsts get = new P4PConsts();

	// Google Play in-app billing v3: purchase signature check
	public final String GPIAB3_KEY_FACTORY_ALGORITHM = "RSA";
	public final String GPIAB3_SIGNATURE_ALGORITHM = "SHA1withRSA";
	public final String GPIAB3_SIGNATURE_CLASS = "java.security.Signature";
	public final String GPIAB3_PUBLICKEY_CLASS = "java.security.PublicKey";
	public final String GPIAB3_GETINSTANCE_METHOD = "getInstance";
	public final String GPIAB3_INITVERIFY_METHOD = "initVerify";
	public final String GPIAB3_UPDATE_METHOD = "update";
	public final String GPIAB3_VERIFY_METHOD = "verify";
	public final String GPIAB3_BYTEARRAY_TYPE = "[B";

	// In-app message service (HTTP digest login)
	public final String INAPP_MSG_HTTP_USER = "inappmsg";
	public final String INAPP_MSG_HTTP_PASS = "";

	private P4PConsts() {
	}
}
