/*
 * Public entry point for turning a Payload into ResolvedContent. The builder checks the session
 * license and the listener, then wires a ResolverClient and an AppInfo into a ResolveDispatcher.
 * resolve hands each payload to that dispatcher with coreCallback, which forwards results and
 * errors to a ResolveNotifier wrapping the listener. start and stop resume and pause only that
 * notifier.
 */
package com.talbemex.dms.resolver;

import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionView;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.ReaderException;

import app.resolver.AppInfo;
import app.resolver.ResolveDispatcher;
import app.resolver.ResolveNotifier;
import app.resolver.ResolverClient;

public class Resolver {

	public enum ResolveError {
		Error_Invalid_License_Key,
		Error_Network,
		Error_Invalid_Response,
		Error_Unsupported_Resolver,
		Error_Unsupported_Symbology,
		Error_Secure_Watermark_Failure,
		None;

	}

	private final ResolveNotifier listenerDispatcher;
	private final ResolveDispatcher resolverCore;

	/**
	 * Has an empty body, so calling it frees nothing.
	 */
	public void release() {
	}

	public static class Builder {
		private SdkSession sdkSession;
		private ResolveListener resolveListener;

		protected Builder() {
		}

		public Builder setSdkSession(SdkSession sdkSession) {
			this.sdkSession = sdkSession;
			return this;
		}

		public Builder setResultListener (ResolveListener listener) {
			resolveListener = listener;
			return this;
		}

		/**
		 * Without a session a default one is built. The license is checked before the listener, so
		 * when both are invalid the license error is thrown.
		 */
		public Resolver build() throws ReaderException {

			if (sdkSession == null) {
				sdkSession = SdkSession.Builder()
						.build();
			}

			SdkSessionView sessionProvider = new SdkSessionView(sdkSession);

			if (!sessionProvider.isLicenseValid()) {
				throw new ReaderException(R.string.error_dms_invalid_key);
			}

			if (resolveListener == null) {
				throw new ReaderException(R.string.error_dms_resolver_no_listener);
			}

			ResolverClient sessionSource = new ResolverClient(sessionProvider);
			AppInfo resolverContext = new AppInfo(SdkInitProvider.getAppContext());

			return new Resolver(
			    sessionSource,
			    resolverContext,
			    resolveListener
            );
		}
	}

	public static Builder Builder() {
		return new Builder();
	}

	/**
	 * Initialized before the constructor body runs, but listenerDispatcher is read only when a
	 * callback fires, by which time the constructor has assigned it.
	 */
	private final ResolveDispatcher.ResolveCallback coreCallback = new ResolveDispatcher.ResolveCallback() {
		@Override
		public void onPayloadResolved(ResolvedContent content) {
			listenerDispatcher.notifyResolved(content);
		}

		@Override
		public void onError(Payload payload, ResolveError error) {
			listenerDispatcher.notifyError(payload, error);
		}
	};

	/**
	 * Package-private and used by the builder; it delegates to the two-argument form, which also
	 * lets a dispatcher and notifier be supplied directly.
	 */
	Resolver(ResolverClient sessionSource, AppInfo context, ResolveListener listener) {
		this(
		    new ResolveDispatcher(sessionSource, context),
		    new ResolveNotifier(listener)
        );
	}
	
	public void resolve(Payload payload) {
		resolverCore.resolve(payload, coreCallback);
	}

	public void start() {
		listenerDispatcher.resume();
	}

	public void stop() {
		listenerDispatcher.pause();
	}

	Resolver(ResolveDispatcher resolverCore, ResolveNotifier dispatcher) {
		this.resolverCore = resolverCore;
		this.listenerDispatcher = dispatcher;
	}
}
