/*
 * Stand-in for libApollo's AROService natives (instance and static), as a Robolectric shadow.
 * Only the natives the Java code calls; each forwards to Engine.
 */
package com.calsalio.standin;

import android.os.Handler;

import com.calsalio.android.object.AROBasicUserProfile;
import com.calsalio.android.service.AROService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;

@Implements(AROService.class)
public class ShadowAROService {
	@RealObject
	AROService service;

	@Implementation
	protected void AROSystem_start(String restorePrefs) {
		Engine.start(service);
	}

	@Implementation
	protected void AROSystem_run(Handler handler) {
		Engine.run(service, handler);
	}

	@Implementation
	protected void AROSystem_stop() {
		Engine.stop(service);
	}

	@Implementation
	protected void AROObjectController_setServiceLevel(int serviceLevel, long tag) {
		Engine.objectController(service, serviceLevel, tag);
	}

	@Implementation
	protected void AROObjectController_setServiceLevelOnApplication(byte[] objectID, int serviceLevel, long tag) {
		Engine.untag(service, objectID);
	}

	@Implementation
	protected void AROServerConnection_SendPushDeviceGoogleID(String gid) {
		Engine.pushToken(service, gid);
	}

	@Implementation
	protected void AROUtil_processRawPayload(byte[] rawPayload, int len, byte[] certificate, long tag) {
		Engine.rawPayload(service, rawPayload, len, certificate, tag);
	}

	@Implementation
	protected void AROAuthenticator_clearIdentityForUser() {
		Engine.clearIdentity(service);
	}

	@Implementation
	protected static void AROServerConnection_setServiceLevelWithDeadline(int serviceLevel, long deadline, long tag) {
		Engine.setServiceLevel(serviceLevel, tag);
	}

	@Implementation
	protected static void AROServerConnection_setServiceLevel(int serviceLevel, long tag) {
		Engine.setServiceLevel(serviceLevel, tag);
	}

	/** A real hash: SHA-256, lower-case hex. */
	@Implementation
	protected static String AROUtil_hashStringToString(String string) {
		return Engine.hash(string);
	}

	@Implementation
	protected static void AROUtil_parseSearchBlockToArray(byte[] searchBlock, int decryptedLength, ArrayList<AROBasicUserProfile> searchResultsArray) {
		Engine.searchBlock(searchBlock, decryptedLength, searchResultsArray);
	}

	/** The caller passes the whole body (status byte '1' included) and its length. */
	@Implementation
	protected static void AROUtil_processSignupBlock(byte[] unencryptedBlock, int length) {
		Engine.signupBlock(unencryptedBlock, length);
	}

	/** Microseconds since the epoch. */
	@Implementation
	protected static long AROUtil_localTimestamp() {
		return System.currentTimeMillis() * 1000L;
	}

	/** Callers pass (conversation key, iv, ciphertext). */
	@Implementation
	protected static Object AROUtil_decryptByteArray(byte[] vector, byte[] key, byte[] initialValue) {
		return Conversations.decrypt(vector, key, initialValue);
	}

	@Implementation
	protected static void AROAuthenticator_setCredentials(String userName, String userPass) {
		Engine.setCredentials(userName, userPass);
	}

	@Implementation
	protected static boolean AROAuthenticator_checkCredentials() {
		return Engine.checkCredentials();
	}
}
