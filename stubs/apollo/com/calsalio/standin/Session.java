/*
 * Stand-in for libApollo's per-process state: one engine run per AROService (AROSystem_start),
 * its connection to the sync server (service level, signed-in account), the tags the app gave its
 * objects, the Handler events go to, and the threads parked in AROSystem_run.
 */
package com.calsalio.standin;

import android.os.Handler;

import com.calsalio.android.object.AROid;
import com.calsalio.android.service.AROService;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Session {
	final AROService service;
	private Handler handler;
	private final List<Runnable> queued = new ArrayList<Runnable>();
	private int generation;
	private boolean ended;

	Store.Account user;
	String device;
	int level;
	int wanted;
	long connectionTag = 1;
	boolean online = true;
	/** Object-controller levels asked for before sign-in; given once the account is known. */
	final List<long[]> deferred = new ArrayList<long[]>();
	final Map<AROid, Long> networkTags = new HashMap<AROid, Long>();
	final Map<AROid, Long> friendTags = new HashMap<AROid, Long>();
	final Map<AROid, Long> conversationTags = new HashMap<AROid, Long>();

	Session(AROService service) {
		this.service = service;
	}

	/** Events wait here until AROSystem_run hands over the Handler. */
	synchronized void post(Runnable event) {
		if (ended)
			return;
		if (handler == null)
			queued.add(event);
		else
			handler.post(event);
	}

	/** AROSystem_run: parks the calling thread until the next AROSystem_stop (or a newer engine run). */
	synchronized void run(Handler h) {
		if (handler == null) {
			handler = h;
			for (Runnable event : queued)
				handler.post(event);
			queued.clear();
		}
		int mine = generation;
		while (mine == generation && !ended) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** AROSystem_stop: releases the running threads and drops the connection and the tags. */
	synchronized void stop() {
		generation++;
		notifyAll();
		user = null;
		level = 0;
		wanted = 0;
		deferred.clear();
		networkTags.clear();
		friendTags.clear();
		conversationTags.clear();
	}

	synchronized void end() {
		ended = true;
		notifyAll();
	}

	/** The identity the app keeps for this engine (LTService's getPrefKey/getPrefCert/getPrefDID). */
	String pref(String getter) {
		return ReflectionHelpers.callInstanceMethod(service, getter);
	}

	void writeIdentity(String[] identity) {
		ReflectionHelpers.callInstanceMethod(service, "writePrefIdentity", ClassParameter.from(String.class, identity[0]),
				ClassParameter.from(String.class, identity[1]), ClassParameter.from(String.class, identity[2]));
	}
}
