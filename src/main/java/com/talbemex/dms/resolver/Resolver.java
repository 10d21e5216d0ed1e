package com.talbemex.dms.resolver;

import com.talbemex.dms.R;
import com.talbemex.dms.SdkSession;
import com.talbemex.dms.SdkSessionView;
import com.talbemex.dms.internal.SdkInitProvider;
import com.talbemex.dms.payload.Payload;
import com.talbemex.dms.readers.ReaderException;

import resolving.ListenerDispatcher;
import resolving.ResolverContext;
import resolving.ResolverCore;
import resolving.SessionSource;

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

	private final ListenerDispatcher listenerDispatcher;
	private final ResolverCore resolverCore;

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

		public Resolver build() throws ReaderException {

			if (sdkSession == null) {
				sdkSession = SdkSession.Builder()
						.build();
			}

			SdkSessionView sessionProvider = new SdkSessionView(sdkSession);

			if (!sessionProvider.hasValidKey()) {
				throw new ReaderException(R.string.error_dms_invalid_key);
			}

			if (resolveListener == null) {
				throw new ReaderException(R.string.error_dms_resolver_no_listener);
			}

			SessionSource sessionSource = new SessionSource(sessionProvider);
			ResolverContext resolverContext = new ResolverContext(SdkInitProvider.getAppContext());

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

	private final ResolverCore.Callback coreCallback = new ResolverCore.Callback() {
		@Override
		public void onPayloadResolved(ResolvedContent content) {
			listenerDispatcher.dispatchResult(content);
		}

		@Override
		public void onError(Payload payload, ResolveError error) {
			listenerDispatcher.dispatchError(payload, error);
		}
	};

	Resolver(SessionSource sessionSource, ResolverContext context, ResolveListener listener) {
		this(
		    new ResolverCore(sessionSource, context),
		    new ListenerDispatcher(listener)
        );
	}
	
	public void resolve(Payload payload) {
		resolverCore.resolve(payload, coreCallback);
	}

	public void start() {
		listenerDispatcher.start();
	}

	public void stop() {
		listenerDispatcher.stop();
	}

	Resolver(ResolverCore resolverCore, ListenerDispatcher dispatcher) {
		this.resolverCore = resolverCore;
		this.listenerDispatcher = dispatcher;
	}
}
